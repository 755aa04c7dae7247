/*
 * Background persistence loop. Once a second it walks every registered bean class, and when a
 * class's sync interval has passed and it has pending saves, updates or deletes, it hands the
 * three sets to a Lasting worker on a new thread. A static work mark per class stops a second run
 * from starting while one is recorded as in progress. synDown removes that mark and clears the
 * written entries from the cache's pending sets, while synAll and synData persist in the calling
 * thread instead.
 */
package com.privelix.cache.service.impl;

import com.privelix.cache.bean.BaseBean;
import com.privelix.cache.thread.Lasting;
import com.privelix.cache.util.BeanUtil;
import com.privelix.cache.vo.Bean;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 持久化线程
 *
 */
public class LastingService implements Runnable {
    private static final Log logger = LogFactory.getLog(LastingService.class);
    // Bean持久化数据标记
    private static Map<Class<?>, Long> workMark = new ConcurrentHashMap<Class<?>, Long>();
    private CacheService cacheService;

    public LastingService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(1000);
                for (Class<?> bean : BeanUtil.getAllBeanList()) {
                    try {
                        //判断持久化数据中的数据是否已经执行完成
                        if (checkWorkMark(bean)) {
                            continue;
                        }
                        Bean beanInfo = BeanUtil.getBeanInfo(bean);
                        // Whole seconds since the last run, by integer division: 3500 ms gives 3,
                        // so with synctime 5 the class is skipped until 5000 ms have passed.
                        long time = (System.currentTimeMillis() - beanInfo.getLastingTime()) / 1000;
                        // 满足持久化时间,则启动持久化
                        if (time < beanInfo.getInfo().synctime()) {
                            continue;
                        }
                        // The timer is reset before the emptiness check, so a class with nothing
                        // pending waits a full interval again.
                        beanInfo.setLastingTime(System.currentTimeMillis());
                        Set<BaseBean> saveList = cacheService.getSaveTemp(bean);
                        Set<BaseBean> deleteList = cacheService.getDeleteTemp(bean);
                        Set<BaseBean> updateList = cacheService.getUpdateTemp(bean);
                        if (0 == saveList.size() && 0 == deleteList.size()
                                && 0 == updateList.size()) {
                            continue;
                        }
                        // An entity also queued for deletion is neither saved nor updated, and one
                        // queued for saving is not also sent as an update.
                        saveList.removeAll(deleteList);
                        updateList.removeAll(deleteList);
                        updateList.removeAll(saveList);
                        Lasting lasting = new Lasting(cacheService.getBeanService(), this, bean, saveList,
                                deleteList, updateList);
                        Thread workThread = new Thread(lasting);
                        // The mark is set before the thread starts, so the next tick's
                        // checkWorkMark already sees this class as busy.
                        workMark.put(bean, System.currentTimeMillis());
                        workThread.start();
                    } catch (Throwable e) {
                        // Failures are logged per class, so one failing class does not stop the
                        // others or the loop.
                        logger.error(e, e);
                    }
                }
            } catch (Throwable e) {
                logger.error(e, e);
            }

        }
    }

    /**
     * 数据同步到数据库中
     *
     * @param bean       当前工作的对象
     * @param saveList   已保存的数据(为null时不清除)
     * @param deleteList 已删除的数据(为null时不清除)
     * @param updateList 已更新的数据(为null时不清除)
     */
    public void synDown(Class<?> bean, Set<BaseBean> saveList, Set<BaseBean> deleteList, Set<BaseBean> updateList) {
        // The mark is cleared first. A null set means that write failed, so its entries stay
        // pending for a later cycle.
        workMark.remove(bean);
        if (null != saveList) {
            cacheService.clearSaveTemp(bean, saveList);
        }
        if (null != updateList) {
            cacheService.clearUpdateTemp(bean, updateList);
        }
        if (null != deleteList) {
            cacheService.clearDeleteTemp(bean, deleteList);
        }
    }

    /**
     * 在当前线程中持久化所有类的数据
     */
    public void synAll() {
        // Unlike run, this ignores synctime, does no emptiness check or pruning, and calls
        // lasting.run() directly, so the caller blocks until each class's worker returns.
        for (Class<?> bean : BeanUtil.getAllBeanList()) {
            try {
                if (checkWorkMark(bean)) {
                    continue;
                }
                Lasting lasting = new Lasting(cacheService.getBeanService(), this, bean, cacheService.getSaveTemp(bean),
                        cacheService.getDeleteTemp(bean), cacheService.getUpdateTemp(bean));
                workMark.put(bean, System.currentTimeMillis());
                lasting.run();
            } catch (Throwable e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * 同步指定类数据持久化
     *
     * @param bean
     */
    public void synData(Class<?> bean) {
        try {
            if (checkWorkMark(bean)) {
                return;
            }
            Bean beanInfo = BeanUtil.getBeanInfo(bean);
            beanInfo.setLastingTime(System.currentTimeMillis());
            Set<BaseBean> saveList = cacheService.getSaveTemp(bean);
            Set<BaseBean> deleteList = cacheService.getDeleteTemp(bean);
            Set<BaseBean> updateList = cacheService.getUpdateTemp(bean);
            if (0 == saveList.size() && 0 == deleteList.size() && 0 == updateList.size()) {
                return;
            }
            workMark.put(bean, System.currentTimeMillis());
            //主动持久化的方法
            try {
                if (saveList.size() > 0) {
                    cacheService.getBeanService().saveAll(saveList);
                }
            } catch (Exception e) {
                saveList = null;
                logger.error(e, e);
            }
            try {
                if (updateList.size() > 0) {
                    cacheService.getBeanService().updateAll(updateList);
                }
            } catch (Exception e) {
                updateList = null;
                logger.error(e, e);
            }
            try {
                if (deleteList.size() > 0) {
                    cacheService.getBeanService().removeAll(deleteList);
                }
            } catch (Exception e) {
                deleteList = null;
                logger.error(e, e);
            }
            this.synDown(bean, saveList, deleteList, updateList);
        } catch (Throwable e) {
            logger.error(e, e);
        }

    }

    /**
     * 验证持久化是否已经完成。 一个持久化类的数据正在持久化的过程中不能同时进行持久化存储
     *
     * @param bean
     */
    private boolean checkWorkMark(Class<?> bean) {
        Long mark = workMark.get(bean);
        if (null == mark) {
            return false;
        }
        //标记超过一分钟则视为失效,允许重新持久化
        if ((System.currentTimeMillis() - mark) > 60 * 1000) {
            return false;
        }
        logger.info(bean.getSimpleName() + " 正在持久化中!");
        return true;

    }

}
