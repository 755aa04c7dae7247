/*
 * Writes one bean class's in-memory changes back to the database as a Runnable. run sends the
 * pending save, update and delete sets through the bean service in that order. It then passes the
 * class and all three sets to the lasting service's synDown, with null in place of any set whose
 * write threw.
 */
package com.privelix.cache.thread;

import com.privelix.cache.bean.BaseBean;
import com.privelix.cache.service.IBeanService;
import com.privelix.cache.service.impl.LastingService;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 将内存数据重新写入数据库
 */
public class Lasting implements Runnable {

    private static final Log logger = LogFactory.getLog(Lasting.class);
    private Class bean;
    private Set<BaseBean> saveList;
    private Set<BaseBean> deleteList;
    private Set<BaseBean> updateList;
    private IBeanService beanService;
    private LastingService lastingService;

    public Lasting(IBeanService beanService, LastingService lastingService, Class bean, Set<BaseBean> saveList,
                   Set<BaseBean> deleteList, Set<BaseBean> updateList) {
        this.bean = bean;
        this.saveList = saveList;
        this.deleteList = deleteList;
        this.updateList = updateList;
        this.beanService = beanService;
        this.lastingService = lastingService;
    }

    @Override
    public void run() {
        //入库失败的集合置空后再交给同步处理
        try {
            // Each write has its own try block, so a failed save still lets the updates and
            // deletes run. An empty set skips the service call but is still passed on non-null. A
            // null set throws inside the try, is caught and logged, and stays null.
            if (saveList.size() > 0) {
                beanService.saveAll(saveList);
            }
        } catch (Throwable e) {
            saveList = null;
            logger.error(e, e);
        }
        try {
            if (updateList.size() > 0) {
                beanService.updateAll(updateList);
            }
        } catch (Throwable e) {
            updateList = null;
            logger.error(e, e);

        }
        try {
            if (deleteList.size() > 0) {
                beanService.removeAll(deleteList);
            }
        } catch (Throwable e) {
            deleteList = null;
            logger.error(e, e);
        }
        lastingService.synDown(bean, saveList, deleteList, updateList);
    }

}
