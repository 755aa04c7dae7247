/*
 * Keeps persistent beans in memory, keyed by simple class name and id, with secondary indexes that
 * map cache-key strings to id sets, and defers database writes by recording created, updated and
 * deleted ids in per-class pending sets. Reads go through getBean and getBeanList: the private
 * getBeanList intersects the id sets that getBeanIdList returns, and for lazy classes
 * getBeanIdList loads a key from the database through ibs the first time it is queried, then marks
 * it in markTempMap. Start classes are loaded in full by reLoadData, which also marks every key
 * value. Writes (add, update, delete) only change the cache and the pending sets, and the
 * protected get*Temp and clear*Temp methods expose those pending beans to the LastingService that
 * the constructor starts on its own thread. All maps are static, so every instance shares them,
 * and lazy classes use a bounded map whose evicted entries are written out through synPending.
 */
package com.privelix.cache.service.impl;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.privelix.cache.annotation.BeanInfo;
import com.privelix.cache.bean.BaseBean;
import com.privelix.cache.service.IBeanService;
import com.privelix.cache.service.ICacheService;
import com.privelix.cache.thread.ShutDowm;
import com.privelix.cache.util.BeanUtil;
import com.privelix.cache.util.LockObjectUtil;
import com.privelix.cache.vo.Bean;
import com.privelix.db.page.PageList;
import com.privelix.redis.service.base.IRedisService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.util.ConcurrentHashSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 *  缓存核心服务
 *
 */
@Service("com.privelix.cache.service.impl.CacheService")
public class CacheService implements ICacheService {

    private static final Log log = LogFactory.getLog(CacheService.class);

    //主缓存数据
    private static Map<String, Map<String, Object>> baseCacheMap = new ConcurrentHashMap<String, Map<String, Object>>();
    //关联key数据 map<类名,map<key,set<id>>>
    private static Map<String, Map<String, Set<Integer>>> keyCacheMap = new ConcurrentHashMap<String, Map<String, Set<Integer>>>();
    //运行时查询过的key，用来判断load时有没有查询过，如果没有则要进行load
    private static Map<String, Set<String>> markTempMap = new ConcurrentHashMap<String, Set<String>>();
    //删除暂存
    private static Map<String, Set<Integer>> deleteTempMap = new ConcurrentHashMap<String, Set<Integer>>();
    //修改暂存
    private static Map<String, Set<Integer>> updateTempMap = new ConcurrentHashMap<String, Set<Integer>>();
    //新增暂存
    private static Map<String, Set<Integer>> createTempMap = new ConcurrentHashMap<String, Set<Integer>>();
    //固化服务
    private static LastingService lastingService = null;
    //DB hql 操作
    @Autowired
    @Qualifier("com.privelix.cache.service.impl.BeanService")
	private IBeanService ibs;

	/**
	 * Exposes the injected IBeanService, which this class uses for every direct database call:
	 * loadAll, get, getList, save, update and the HQL queries.
	 */
	public IBeanService getBeanService() {
		return ibs;
	}

    //redis操作
    @Autowired
    @Qualifier("com.privelix.redis.service.impl.RedisService")
    private IRedisService redisService;

    /**
     * Each construction replaces the static lastingService with a new one bound to this instance,
     * runs it on a new thread and registers a ShutDowm hook around the same object. ibs and
     * redisService are still null while this runs, since Spring injects fields only after
     * construction.
     */
    public CacheService() {
        lastingService = new LastingService(this);
        Thread lastingThread = new Thread(lastingService);
        lastingThread.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new ShutDowm(lastingService)));
    }

    /**
     * 增加关键字标记
     * @param bean
     * @param key
     */
    private void addKeyMark(Class<?> bean, String key) {
        // Creates the per-class mark set with double-checked locking on the Class object; the
        // second get inside the lock stops a thread from replacing a set another thread has just
        // put, which would lose its marks.
        Set<String> o = markTempMap.get(bean.getSimpleName());
        if (null == o) {
            synchronized (bean) {
                o = markTempMap.get(bean.getSimpleName());
                if (null == o) {
                    o = new ConcurrentHashSet<String>();
                    markTempMap.put(bean.getSimpleName(), o);
                }
            }
        }
        // Marks are only added here and are cleared per class by reLoadData and unLoadByLogout,
        // which sends the next lookup of any key of that class back to the database.
        o.add(key);

    }

    /**
     * 角色退出
     * @param playerId
     */
    @Override
    public void unLoadByLogout(Integer playerId) {
        // Only lazy classes are visited, and among them only those whose bean info has a player-id
        // method; start classes stay cached. Afterwards the whole mark set of the class is
        // dropped, not just this player's key, so queries on any key of the class go to the
        // database again once.
        for (Class<?> bean : BeanUtil.getLazyBeanList()) {
            Method pidMethod = BeanUtil.getBeanInfo(bean).getPlayerId();
            if (null == pidMethod) {
                continue;
            }
            //补存数据
            lastingService.synData(bean);
            //移除该角色的数据
            Set idList = getKeyCacheList(bean, BeanUtil.getCacheKey(pidMethod, playerId));
            if (null != idList) {
                // Iterates over a copy because remKeyCache removes ids from this same set during
                // the loop. Each cached bean is first written out by synPending if it has a
                // pending create or update, then dropped from the main map and from every index.
                for (Object id : new HashSet<Object>(idList)) {
                    BaseBean data = (BaseBean) getBaseCache(bean, id.toString());
                    if (null != data) {
                        synPending(data);
                        remCache(data);
                        remKeyCache(data);
                    }
                }
            }
            //清除key标记，再查询时从数据库加载
            markTempMap.remove(bean.getSimpleName());
        }
    }


    /**
     * 全局重加载全部数据
     */
    @Override
    public void reLoadAllData() {
        // For each start class, synData is called before reLoadData, because reLoadData discards
        // the class's pending create, update and delete sets.
        List<Class<?>> startBeanList = BeanUtil.getStartBeanList();
        for (Class<?> bean : startBeanList) {
        	//补存数据
        	lastingService.synData(bean);
            // Only the reload is guarded: a failure is logged and the loop goes on to the next
            // class, while an exception from synData still leaves the method.
            try {
                //重新載入数据
                reLoadData(bean);
            } catch (Throwable e) {
                log.error(e, e);
            }
        }
    }

    /**
     * 重加载类型
     * @param beanClass
     * @throws Throwable
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void reLoadData(Class beanClass) throws Throwable {
        // Drops every structure held for the class, including the pending sets, so ids staged but
        // not yet written are no longer tracked after this call.
        baseCacheMap.remove(beanClass.getSimpleName());
        keyCacheMap.remove(beanClass.getSimpleName());
        markTempMap.remove(beanClass.getSimpleName());
        deleteTempMap.remove(beanClass.getSimpleName());
        updateTempMap.remove(beanClass.getSimpleName());
        createTempMap.remove(beanClass.getSimpleName());
        // Lazy classes are left empty and refill on demand through getBean and getBeanIdList;
        // other classes are read in full with ibs.loadAll and indexed by addStartCache.
        if (!BeanUtil.isLazyBean(beanClass)) {
            System.out.println("loading " + beanClass.getName() + " ......");
            log.info("loading " + beanClass.getName() + " ......");
            List beanlist = ibs.loadAll(beanClass);
            addStartCache(beanClass, beanlist);
        }
    }

    //****************************************个人数据操作********************************

    /**
     * 重新加载角色数据
     * @param playerId
     */
    @Override
    public void reLoadPlayerData(Integer playerId) {
        // Same as unLoadByLogout: the player's lazy beans are written out and evicted, and the
        // next read loads them from the database again.
        unLoadByLogout(playerId);
    }


    /**
     * 根据ID取数据
     * @return
     * @throws Throwable
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass, Integer id) throws Throwable {
        //在删除列表中则不能再取
        if (isDelete(beanClass, id))
            return null;
        //先从主缓存中取
        Object data = getBaseCache(beanClass, String.valueOf(id));
        // A cache hit is returned for lazy and start classes alike; ids pending delete were
        // already turned away above.
        if (null != data) {
            return (T) data;
        }
        //从数据库中取
        if (BeanUtil.isLazyBean(beanClass)) {
            // Only lazy classes fall back to the database; for a start class a cache miss returns
            // null, because the whole table was loaded at start.
            data = ibs.get(beanClass, id);
            if (null != data) {
                //向cache增加
                addCache((BaseBean) data);
            }
            // Reads the cache again instead of returning data: if addCache skipped the bean
            // because its id is now pending delete, the result is null, and if another thread
            // cached the same id first, its instance is returned, since addCache keeps an existing
            // entry.
            return (T) getBaseCache(beanClass, String.valueOf(id));
        }
        return null;

    }

    /**
     * 根据多查询条件取一条数据
     * 当数据多于一条时，取ID最小的一条，同时log记录
     * @param beanClass
     * @param paramList
     * @return
     */
    @Override
    public <T> T getBean(Class<T> beanClass, final Map<String, Object>... paramList) throws Throwable {
        // Each map is one AND query, and the results of all maps are unioned, so several maps act
        // as OR alternatives.
        Set<T> dataList = new HashSet<T>();
        for (Map<String, Object> param : paramList) {
            Set<T> list = getBeanList(beanClass, param);
            dataList.addAll(list);
        }
        if (dataList.size() > 0) {
            //如果发现多于1条数据则记录并找到ID最小的一条
            if (dataList.size() > 1) {
                // With more than one match, the lowest id wins and is logged, e.g. matches with
                // ids {7, 3, 9} return the bean with id 3.
                BaseBean data = null;
                for (T t : dataList) {
                    BaseBean newData = (BaseBean) t;
                    if (data == null || newData.getId() < data.getId()) {
                        data = newData;
                    }
                }
                log.info("唯一数据重复:" + beanClass.getName() + " ID:" + data.getId());
                return (T) data;
            }
            return dataList.iterator().next();
        }
        return null;
    }

    /**
     * 取全部数据，只针对启动时加载的类型数据
     * 已删除的数据不会返回
     * @param beanClass
     * @return
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getAll(Class<T> beanClass) throws Exception {
        //检查是否有映射
        Bean beanInfo = BeanUtil.getBeanInfo(beanClass);
        // Unmapped classes and classes not loaded at start are rejected, because only a start
        // class holds its whole table in memory.
        if (null == beanInfo) {
            throw new Exception(beanClass.getName() + ": not be mapping");
        }
        //检查类型是否支持全查询
        if (beanInfo.getInfo().loadtype() != BeanInfo.LOAD_TYPE_START) {
            throw new Exception(beanClass.getName() + ": getall must be LOAD_TYPE_START");
        }
        // A start class keeps every row in its unbounded map, so the values are the complete set;
        // a class that was never loaded yields an empty list.
        Map<String, Object> dataMap = baseCacheMap.get(beanClass.getSimpleName());
        List<T> dataList = null;
        if (null != dataMap) {
            dataList = new ArrayList<T>((Collection<? extends T>) dataMap.values());
        } else {
            dataList = new ArrayList<T>();
        }
        //检查是否在删除列表中
        for (int i = dataList.size() - 1; i >= 0; i--) {
            // The loop runs backwards so that remove(i) only shifts elements already checked, and
            // no entry is skipped.
            BaseBean data = (BaseBean) dataList.get(i);
            if (isDelete(beanClass, data.getId()))
                dataList.remove(i);
        }
        return dataList;

    }

    /**
     * 取数据集合
     * 取来的数据可能重复，返回前需要过滤
     * @param beanClass
     * @param paramList
     * @return
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getBeanList(Class<T> beanClass, final Map<String, Object>... paramList) throws Throwable {
        // Results are merged in a HashSet, so a bean matched by several maps appears once and the
        // list order is not sorted by id.
        Set<T> dataList = new HashSet<T>();
        for (Map<String, Object> param : paramList) {
            Set<T> list = getBeanList(beanClass, param);
            dataList.addAll(list);
        }
        return new ArrayList<T>(dataList);
    }

    /**
     * 取给定条件数据的数量
     * @param beanClass
     * @param paramList
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public int getBeanSize(Class beanClass, final Map<String, Object>... paramList) throws Throwable {
        // Counts distinct beans across all maps, loading lazy keys just as a real query would.
        Set dataList = new HashSet();
        for (Map<String, Object> param : paramList) {
            Set list = getBeanList(beanClass, param);
            dataList.addAll(list);
        }
        return dataList.size();
    }

    /**
     * 分页
     * @param beanClass
     * @param pageIndex （从零开始）
     * @param pageSize
     * @param paramList
     * @return
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> PageList<T> getPageList(Class<T> beanClass, int pageIndex, int pageSize, final Map<String, Object>... paramList) throws Throwable {
        //负数页码与页大小取默认值
        pageIndex = pageIndex < 0 ? 0 : pageIndex;
        // A negative index falls back to page 0 and a negative size to 30; a size of 0 is kept and
        // yields an empty page.
        pageSize = pageSize < 0 ? 30 : pageSize;
        List<T> dataList = null;
        // No maps, or an empty first map, means the whole class through getAll, which accepts only
        // start classes.
        if (paramList == null || paramList.length == 0 || paramList[0].isEmpty())
            dataList = getAll(beanClass);
        else
            dataList = getBeanList(beanClass, paramList);
        //开始取要返回的数据
        int fullListSize = dataList.size();
        // Worked example with 45 rows and pageSize 30: pageIndex 1 gives from 30 and to 60,
        // clamped to 45, so 15 rows; pageIndex 2 gives from 60, clamped to 45, an empty page.
        int fromIndex = pageSize * pageIndex;
        int toIndex = fromIndex + pageSize;
        fromIndex = fromIndex > fullListSize ? fullListSize : fromIndex;
        toIndex = toIndex > fullListSize ? fullListSize : toIndex;
        // subList is a view of the list built for this call, not of the cache.
        dataList = dataList.subList(fromIndex, toIndex);

        // PageList receives the total row count from before paging, together with the page slice.
        return new PageList<T>(fullListSize, dataList, pageSize, pageIndex);
    }

    /**
     * 根据一个条件取数据集合
     * 取来的数据可能重复，返回前需要过滤
     * @param beanClass
     * @param param
     * @return
     */
    @SuppressWarnings("unchecked")
    private <T> Set<T> getBeanList(Class<T> beanClass, Map<String, Object> param)
            throws Throwable {
        // A null or empty condition returns all rows through getAll, so it throws for lazy
        // classes.
        if (null == param || param.size() == 0) {
            return new HashSet<T>(getAll(beanClass));
        }
        //取类信息
        Bean beanInfo = BeanUtil.getBeanInfo(beanClass);
        if (null == beanInfo) {
            throw new Exception(beanClass.getName() + ": not be mapping");
        }
        //验证key是否都是可查询key
        for (String key : param.keySet()) {
            // Every condition name must resolve to a key method in bean info; one unknown name
            // aborts the whole query instead of being ignored.
            Method method = beanInfo.getMethod(key);
            if (null == method) {
                throw new Exception(beanClass.getName() + ": param\"" + key + "\" must be catchkey");
            }
        }
        //根据key/value值取数据
        Set idList = null;
        // The first entry seeds idList and later entries are intersected with it, e.g. {type:1}
        // giving {3,5,8} and {level:2} giving {5,8,9} leave {5,8}. Once the set is empty, later
        // entries are skipped, and so are their database loads.
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            if (null == idList) {
                //取首个的ID集合
                idList = getBeanIdList(beanClass, entry.getKey(), entry.getValue());

            } else {
                //如果在循环中发现就没数据则不再取交集
                if (idList.size() > 0) {
                    //与首个ID取交集
                    idList.retainAll(getBeanIdList(beanClass, entry.getKey(), entry.getValue()));
                }
            }
        }
        //取得实体
        Set<T> dataList = new HashSet<T>();
        // idList is a private copy from getBeanIdList, so removing pending-delete ids here leaves
        // the index untouched.
        if (null != idList) {
            //取出已删除的ID
            Set<Integer> deleteIdList = deleteTempMap.get(beanClass.getSimpleName());
            if (null != deleteIdList) {
                //去除交集中的已删除ID
                idList.removeAll(deleteIdList);
            }
            //循环取数据
            for (Object id : idList) {
                // getBean may still return null for an id, so only non-null results are kept.
                Object obj = getBean(beanClass, (Integer) id);
                if (null != obj)
                    dataList.add((T) obj);
            }

        }
        return dataList;
    }

    /**
     * 根据键值对取ID集合
     * @param beanClass
     * @param param
     * @param value
     * @return
     */
    private Set getBeanIdList(Class<?> beanClass, String param, Object value) throws Throwable {
        //取类信息
        Bean beanInfo = BeanUtil.getBeanInfo(beanClass);
        //取key方法信息与cachekey
        Method keyMethod = beanInfo.getMethod(param);
        // The index key combines the key method with the string form of the value through
        // getCacheKey, so the value must be non-null.
        String key = BeanUtil.getCacheKey(keyMethod, value.toString());
        //如果没载入过这个cache则从DB中load一次
        if (!isLoadKey(beanClass, key)) {
            // For a lazy class, the first query of a key loads the matching rows, caches each one
            // and indexes it under the queried method. addCache has already indexed newly cached
            // beans under all key methods, and the id sets ignore the repeat.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(param, value);
            List dataList = ibs.getList(beanClass, params);

            for (Object obj : dataList) {
                BaseBean data = (BaseBean) obj;
                addCache(data);
                addKeyCache(data, keyMethod);
            }
            //打上标记
            addKeyMark(beanClass, key);
        }
        // Returns a copy, so callers may retainAll or removeAll without altering the index; null
        // means the key has no ids and becomes an empty set.
        Set idList = getKeyCacheList(beanClass, key);
        if (null != idList) {
            return new HashSet(idList);
        }
        //idList是null标记着该key没有数据，返回一个空集合给后面交集运算用，防止Null，且返回空代表所有与其交集的都是空
        return new HashSet();
    }

    //*********************************缓存操作***************************************

    /**
     * 程序初始时增加缓存
     * @param beanClass
     * @param dataList
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void addStartCache(Class<?> beanClass, List dataList) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        // Caches each loaded row and marks every key value it carries; for start classes isLoadKey
        // already returns true, so these marks only matter if the class is also checked as lazy.
        Bean beanInfo = BeanUtil.getBeanInfo(beanClass);
        BaseBean data = null;
        for (Object obj : dataList) {
            data = (BaseBean) obj;
            addCache(data);
            for (Method keyMethod : beanInfo.getCacheKey()) {
                // Each key getter must return non-null at load, since its value is turned into a
                // string to build the key.
                Object value = keyMethod.invoke(data);
                String key = BeanUtil.getCacheKey(keyMethod, value.toString());
                //增加关键字标记
                addKeyMark(beanClass, key);
            }
        }
    }

    //主数据模块 ***************************************************************************************************************

    /**
     * 增加主缓存
     * @param data
     */
    @SuppressWarnings("unchecked")
    private void addCache(BaseBean data) {
        // Returns early for ids pending delete, so a bean reloaded from the database cannot bring
        // a deleted id back into the cache.
        Class beanClass = data.getClass();
        //如果在可删除列表中则不再将缓存信息反馈回数据
        if (isDelete(data.getClass(), data.getId()))
            return;
        // The per-class map is created on first use with double-checked locking on the Class
        // object, as the other per-class maps are.
        Map<String, Object> baseData = baseCacheMap.get(beanClass.getSimpleName());
        if (null == baseData) {
            synchronized (beanClass) {
                baseData = baseCacheMap.get(beanClass.getSimpleName());
                if (null == baseData) {
                    Bean beanInfo = BeanUtil.getBeanInfo(beanClass);
                    // Lazy beans get a bounded ConcurrentLinkedHashMap that evicts entries past
                    // its capacity, and start beans an unbounded map. The default size
                    // BeanInfo.MCSD is replaced by BeanUtil.MCSD.
                    if (BeanUtil.isLazyBean(beanClass)) {
                        int maxcachesize = beanInfo.getInfo().maxcachesize();
                        if (maxcachesize == BeanInfo.MCSD) {
                            maxcachesize = BeanUtil.MCSD;
                        }
                        System.out.println(beanClass.getSimpleName() + " maxcachesize:" + maxcachesize);
                        //被挤出的待入库数据直接入库
                        baseData = new ConcurrentLinkedHashMap.Builder<String, Object>().maximumWeightedCapacity(maxcachesize)
                                .listener((id, evicted) -> synPending((BaseBean) evicted)).build();
                    } else {
                        baseData = new ConcurrentHashMap<String, Object>();
                    }
                    // The map is published only after it is fully built, so readers outside the
                    // lock never see a half-configured map.
                    baseCacheMap.put(beanClass.getSimpleName(), baseData);
                }
            }
        }
        String id = String.valueOf(data.getId());
        // An id already present keeps its existing instance and indexes, and the new object is
        // ignored; only a new entry is indexed, under every key method.
        if (!baseData.containsKey(id)) {
            baseData.put(id, data);
            //增加主要关键数据
            addKeyCache(data);
        }


    }

    /**
     * 待入库的数据移出缓存时直接入库，移出后入库线程已取不到它
     * @param data
     */
    private void synPending(BaseBean data) {
        // Writes one bean at once when its id has a pending create or update, then clears just
        // that id. It runs when a bounded map evicts a bean and when a player's beans are
        // unloaded, after which the bean is no longer in the cache for the lasting thread to find.
        Set<BaseBean> dataList = Collections.singleton(data);
        try {
            if (isSave(data.getClass(), data.getId())) {
                ibs.save(data);
                clearSaveTemp(data.getClass(), dataList);
            }
            Set<Integer> updateIdList = updateTempMap.get(data.getClass().getSimpleName());
            if (null != updateIdList && updateIdList.contains(data.getId())) {
                ibs.update(data);
                clearUpdateTemp(data.getClass(), dataList);
            }
        } catch (Throwable e) {
            // Errors are logged and not rethrown, so eviction and logout continue; when save or
            // update throws, its clear step is skipped and the id stays in the pending set.
            log.error(e, e);
        }
    }

    /**
     * 数据缓存中删除数据
     * @param data
     */
    private void remCache(BaseBean data) {
        // Removes only from the main map; the indexes are cleaned separately by remKeyCache.
        Map<String, Object> baseData = baseCacheMap.get(data.getClass().getSimpleName());
        if (null != baseData)
            baseData.remove(String.valueOf(data.getId()));
    }

    /**
     * 数据缓存中取数据
     * @param beanClass
     * @param id
     * @return
     */
    private Object getBaseCache(Class<?> beanClass, String id) {
        Map<String, Object> baseData = baseCacheMap.get(beanClass.getSimpleName());
        if (null != baseData)
            return baseData.get(id);
        return null;
    }

    /**
     * 检查对象是否有运行时动态加载(通过cachekey标记)
     * @param beanClass
     * @return
     */
    private boolean isLoadKey(Class<?> beanClass, String key) {
        //如果不是可延时加载则返回为真
        if (!BeanUtil.isLazyBean(beanClass))
            return true;
        // A lazy class with no mark set yet has loaded no key, so any key counts as unloaded.
        Set<String> keyData = markTempMap.get(beanClass.getSimpleName());
        if (null == keyData)
            return false;
        return keyData.contains(key);
    }


    //关联数据模块*******************************************************************************************************

    /**
     * 向关联缓存中增加数据
     * @param data
     */
    private void addKeyCache(BaseBean data) {
        //取类信息
        Bean beanInfo = BeanUtil.getBeanInfo(data.getClass());
        // Indexes the bean under every cache-key method listed in its bean info.
        for (Method keyMethod : beanInfo.getCacheKey()) {
            addKeyCache(data, keyMethod);
        }
    }

    /**
     * Puts the bean's id into the id set of the key built from one getter's current value, and
     * records that value on the bean through addMethodKey so that remKeyCache and isUpdateKey can
     * find the old key later. Reflection errors are logged and leave the bean unindexed for that
     * method.
     */
    private void addKeyCache(BaseBean data, Method keyMethod) {
        try {
            Class<?> beanClass = data.getClass();
            //取出类缓存数据
            Map<String, Set<Integer>> keyData = keyCacheMap.get(beanClass.getSimpleName());
            if (null == keyData) {
                synchronized (beanClass) {
                    keyData = keyCacheMap.get(beanClass.getSimpleName());
                    if (null == keyData) {
                        keyData = new ConcurrentHashMap<String, Set<Integer>>();
                        keyCacheMap.put(beanClass.getSimpleName(), keyData);
                    }
                }
            }
            //取出key值
            Object value = keyMethod.invoke(data);
            String key = BeanUtil.getCacheKey(keyMethod, value.toString());
            //添加到现有缓存值中
            data.addMethodKey(keyMethod.getName(), value);

            Set<Integer> o = keyData.get(key);
            if (null == o) {
                // The per-key set is created under a lock object from LockObjectUtil for the class
                // and key, not under the Class object used just above for the class map.
                synchronized (LockObjectUtil.getLockObject(beanClass, key)) {
                    o = keyData.get(key);
                    if (null == o) {
                        o = new ConcurrentHashSet<Integer>();
                        keyData.put(key, o);
                    }
                }
            }
            //将数据键值对加入集合
            o.add(data.getId());
        } catch (IllegalArgumentException e) {
            log.error(e, e);
        } catch (IllegalAccessException e) {
            log.error(e, e);
        } catch (InvocationTargetException e) {
            log.error(e, e);
        }

    }

    /**
     * 移除key关联Map数据
     * @param data
     */
    private void remKeyCache(BaseBean data) {
        //取类信息
        Bean beanInfo = BeanUtil.getBeanInfo(data.getClass());
        //取Key值的Map
        Map<String, Object> keyMap = data.getMethodKeyList();
        //未加入索引的数据没有可移除的key
        if (null == keyMap) {
            return;
        }
        for (Method keyMethod : beanInfo.getCacheKey()) {
            // The key is rebuilt from the recorded value, not the current getter value, so it
            // finds the set the id was actually placed in even if the field has changed since.
            String key = BeanUtil.getCacheKey(keyMethod, keyMap.get(keyMethod.getName()));
            //从本地Key的Map中删除
            data.delMethodKey(keyMethod.getName());
            //从关联数据中删除
            Map<String, Set<Integer>> publicData = keyCacheMap.get(data.getClass().getSimpleName());
            if (null != publicData) {
                // Emptied id sets stay in the index, and an empty set gives the same query result
                // as a missing key.
                Set publicList = publicData.get(key);
                if (null != publicList)
                    publicList.remove(data.getId());
            }
        }
    }

    /**
     * 从关键数据缓存中移除旧的key
     * @param data
     * @param method
     */
    private void remOldKeyCache(BaseBean data, Method method) {
        // Called by update only after isUpdateKey returned true, which means keyMap is non-null
        // here.
        Map<String, Object> keyMap = data.getMethodKeyList();
        String oldKey = BeanUtil.getCacheKey(method, keyMap.get(method.getName()));
        data.delMethodKey(method.getName());
        //从关联数据中删除
        Map<String, Set<Integer>> publicData = keyCacheMap.get(data.getClass().getSimpleName());
        if (null != publicData) {
            Set publicList = publicData.get(oldKey);
            if (null != publicList)
                publicList.remove(data.getId());
        }
    }

    /**
     * 取关联缓存中的key所对应的键值集合
     * @param beanClass
     * @param key
     * @return
     */
    private Set getKeyCacheList(Class<?> beanClass, String key) {
        // Returns the live index set or null; callers that change it or loop while changing it
        // first copy it, as getBeanIdList and unLoadByLogout do.
        Set idList = null;
        Map<String, Set<Integer>> publicData = keyCacheMap.get(beanClass.getSimpleName());
        if (null != publicData) {
            idList = publicData.get(key);

        }
        return idList;
    }

    /**
     * 是否修改了key值
     * @param data
     * @param method
     * @return
     */
    private boolean isUpdateKey(BaseBean data, Method method) {
        // Compares the recorded value with the getter's current value, e.g. recorded 3 and current
        // 4 returns true. A bean never indexed, a null new value, an equal value or a reflection
        // error all count as unchanged.
        try{
            Map<String, Object> keyMap = data.getMethodKeyList();
            if(null == keyMap){
                return false;
            }
            Object oldValue = keyMap.get(method.getName());
            //取值
            Object newValue = method.invoke(data);
            if (null == newValue || newValue.equals(oldValue)) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            log.error(e, e);
        } catch (IllegalAccessException e) {
            log.error(e, e);
        } catch (InvocationTargetException e) {
            log.error(e, e);
        } 	
        return false;
    }

    //暂存列表操作   ******************************************************************************************************

    /**
     * 向创建列表中添加创建对象ID
     * @param beanClass
     * @param id
     */
    private void addSaveTemp(Class<?> beanClass, Integer id) {
        // Same double-checked creation as addKeyMark, here for the set of ids created but not yet
        // stored.
        Set<Integer> o = createTempMap.get(beanClass.getSimpleName());
        if (null == o) {
            synchronized (beanClass) {
                o = createTempMap.get(beanClass.getSimpleName());
                if (null == o) {
                    o = new ConcurrentHashSet<Integer>();
                    createTempMap.put(beanClass.getSimpleName(), o);
                }
            }
        }
        o.add(id);
    }

    /**
     * 判断数据是否已创建
     * @param beanClass
     * @param id
     * @return
     */
    private boolean isSave(Class<?> beanClass, Integer id) {
        // True only while the id sits in the create set, i.e. from add or addWithId until
        // clearSaveTemp.
        Set<Integer> saveIdList = createTempMap.get(beanClass.getSimpleName());
        if (null != saveIdList) {
            return saveIdList.contains(id);
        }
        return false;
    }

    /**
     * 向修改列表中添加修改对象
     * @param beanClass
     * @param id
     */
    private void addUpdateTemp(Class<?> beanClass, Integer id) {
        Set<Integer> o = updateTempMap.get(beanClass.getSimpleName());
        if (null == o) {
            synchronized (beanClass) {
                o = updateTempMap.get(beanClass.getSimpleName());
                if (null == o) {
                    o = new ConcurrentHashSet<Integer>();
                    updateTempMap.put(beanClass.getSimpleName(), o);
                }
            }
        }
        o.add(id);

    }

    /**
     * 向删除列表中增加删除对象
     * @param beanClass
     * @param id
     */
    private void addDeleteTemp(Class<?> beanClass, Integer id) {
        // Only marks the id: the bean stays in the main map and indexes until clearDeleteTemp,
        // while isDelete hides it from getBean, getAll and query results.
        Set<Integer> o = deleteTempMap.get(beanClass.getSimpleName());
        if (null == o) {
            synchronized (beanClass) {
                o = deleteTempMap.get(beanClass.getSimpleName());
                if (null == o) {
                    o = new ConcurrentHashSet<Integer>();
                    deleteTempMap.put(beanClass.getSimpleName(), o);
                }
            }
        }
        o.add(id);

    }

    /**
     * 是否是删除数据
     * @param beanClass
     * @param id
     * @return
     */
    @Override
    public boolean isDelete(Class<?> beanClass, Integer id) {
        Set<Integer> deleteIdList = deleteTempMap.get(beanClass.getSimpleName());
        if (null != deleteIdList) {
            return deleteIdList.contains(id);
        }
        return false;
    }

    /**
     * 取得入库需要保存的数据
     * @param beanClass
     * @return
     */
    @SuppressWarnings("unchecked")
    protected Set<BaseBean> getSaveTemp(Class<?> beanClass) {
        // Copies the id set first so that concurrent adds cannot disturb the loop, and returns
        // only beans still in the main map; an id whose bean has left the cache is not returned
        // and stays in the set.
        Map<String, Object> baseCache = baseCacheMap.get(beanClass.getSimpleName());
        Set<BaseBean> bbList = new HashSet<BaseBean>();
        if (null != baseCache) {
            Set dataSet = createTempMap.get(beanClass.getSimpleName());
            if (null != dataSet) {
                //复制一份ID集合，只提取缓存中有数据的ID
                dataSet = new HashSet<Object>(dataSet);
                for (Object id : dataSet) {
                    BaseBean bb = (BaseBean) baseCache.get(id.toString());
                    if (null != bb)
                        bbList.add(bb);
                }
            }
        }
        return bbList;
    }

    /**
     * 清除已保存的数据
     * @param beanClass
     * @param dataList
     */
    protected void clearSaveTemp(Class<?> beanClass, Set<BaseBean> dataList) {
        // Removes only the given ids from the create set; the beans stay cached and indexed.
        Map<String, Object> baseCache = baseCacheMap.get(beanClass.getSimpleName());
        if (null != baseCache) {
            Set saveTemp = createTempMap.get(beanClass.getSimpleName());
            //只从标记中删除，缓存中数据不删除
            for (BaseBean data : dataList) {
                saveTemp.remove(data.getId());
            }
        }
    }

    /**
     * 取得需要更新入库的数据集合
     * @param beanClass
     * @return
     */
    @SuppressWarnings("unchecked")
    protected Set<BaseBean> getUpdateTemp(Class<?> beanClass) {
        // Same copy-and-lookup as getSaveTemp: ids whose bean is no longer cached are skipped and
        // stay marked.
        Map<String, Object> cacheMap = baseCacheMap.get(beanClass.getSimpleName());
        Set<BaseBean> bbList = new HashSet<BaseBean>();

        Set dataSet = updateTempMap.get(beanClass.getSimpleName());
        if (null != dataSet) {
            //复制一份ID集合，只提取缓存中有数据的ID
            dataSet = new HashSet<Object>(dataSet);
            for (Object id : dataSet) {
                BaseBean bb = null;
                if (null != cacheMap)
                    bb = (BaseBean) cacheMap.get(id.toString());
                if (null != bb)
                    bbList.add(bb);
            }
        }

        return bbList;
    }

    /**
     * 清除已保存的数据
     * @param beanClass
     * @param dataList
     */
    protected void clearUpdateTemp(Class<?> beanClass, Set<BaseBean> dataList) {
        Set updateTemp = updateTempMap.get(beanClass.getSimpleName());
        if (null != updateTemp) {
            //只从标记中删除，缓存中数据不删除
            for (BaseBean data : dataList) {
                updateTemp.remove(data.getId());

            }
        }
    }

    /**
     * 取得需要从数据库删除的数据
     * @param beanClass
     * @return
     */
    @SuppressWarnings("unchecked")
    protected Set<BaseBean> getDeleteTemp(Class<?> beanClass) throws Throwable {
        //使用ID直接从缓存和数据库中查询出来
        Map<String, Object> cacheMap = baseCacheMap.get(beanClass.getSimpleName());
        // Unlike the save and update lookups, an id missing from the cache is fetched from the
        // database through ibs.get, so deletes of evicted or never-loaded rows are still returned;
        // ids found nowhere are left out.
        Set<Integer> dataSet = deleteTempMap.get(beanClass.getSimpleName());
        Set<BaseBean> bbList = new HashSet<BaseBean>();
        if (null != dataSet) {
            //复制一份ID集合
            dataSet = new HashSet<Integer>(dataSet);
            for (Integer id : dataSet) {
                BaseBean bb = null;
                if (null != cacheMap)
                    bb = (BaseBean) cacheMap.get(id.toString());
                if (null == bb)
                    bb = (BaseBean) ibs.get(beanClass, id);
                if (null != bb)
                    bbList.add(bb);
            }
        }
        return bbList;
    }

    /**
     * 清除已删除的数据
     * @param beanClass
     * @param dataList
     */
    protected void clearDeleteTemp(Class<?> beanClass, Set<BaseBean> dataList) {
        // For each bean given, clears the delete mark, then removes the bean from the main map and
        // from every index it was recorded under; other pending ids stay marked.
        Set deleteTemp = deleteTempMap.get(beanClass.getSimpleName());
        if (null != deleteTemp) {
            //从删除标记中移除
            for (BaseBean data : dataList) {
                deleteTemp.remove(data.getId());
                //删除主缓存与关联数据
                remCache(data);
                remKeyCache(data);
            }
        }
    }

    /**
     * 根据HQL取值
     * @param hql
     * @return
     */
    @Override
    @Deprecated
    public List getList(String hql, Object[] values) {
        // Runs the query straight against the database through ibs, bypassing the cache and any
        // changes still pending in it.
        return ibs.getList(hql, values);

    }

    /**
     * 分页
     * @param hql 实体
     * @param params 查询条件
     * @param pageIndex 开始页
     * @param pageSize 页大小
     * @return
     */
    @Override
    @Deprecated
    public PageList getPageList(final String hql, Map<String, Object> params,
                                final int pageIndex, final int pageSize) {
        // The count query is built by prefixing hql, so hql must begin at its FROM clause
        // without its own select list.
        String countHql = "SELECT COUNT(*) " + hql;
        // Also goes straight to the database, so rows added, changed or deleted only in the cache
        // are not reflected in the page or the count.
        return ibs.getPageList(hql, countHql, params, pageIndex, pageSize);
    }

    /**
     * 根据角色ID取角色相关信息列表
     * @param beanClass
     * @param playerId
     * @return
     */
    @Override
    public <T> List<T> getListByPlayerId(Class<T> beanClass, Integer playerId) throws Throwable {
        Bean beanInfo = BeanUtil.getBeanInfo(beanClass);
        if (beanInfo == null) {
            throw new Exception(beanClass.getName() + " is not mapping");
        }
        if (beanInfo.getPlayerId() == null) {
            throw new Exception(beanClass.getName() + " is no playerId method");
        }

        // The player-id getter is turned into its property name so the lookup can go through
        // getBeanList, which requires that name to be a key method in bean info.
        String paramName = BeanUtil.getHibernateProperty(beanInfo.getPlayerId());
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(paramName, playerId);
        return new ArrayList<T>(getBeanList(beanClass, param));
    }

    /**
     * 通过角色ID获取唯一对象本方法只针对一个角色只有一条数据情况适用
     * @param beanClass 类型
     * @param playerId 角色ID
     * @return Java对象
     * @throws Exception  mapping错误、方法错误
     */
    @Override
    public <T> T getBeanByPlayerId(Class<T> beanClass, int playerId)
            throws Throwable {
        Bean beanInfo = BeanUtil.getBeanInfo(beanClass);
        if (beanInfo == null) {
            throw new Exception(beanClass.getName() + " is not mapping");
        }
        if (beanInfo.getPlayerId() == null) {
            throw new Exception(beanClass.getName() + " is no playerId method");
        }
        String paramName = BeanUtil.getHibernateProperty(beanInfo.getPlayerId());
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(paramName, playerId);
        // If the player has several rows, getBean returns the one with the lowest id and logs the
        // duplicate.
        return getBean(beanClass, param);
    }

    /**
     * 添加一个针对角色唯一的NEW对象，如果对象已存在则返回已有的对象
     * 此方法存在并发风险所以必须加锁
     * @param data
     * @param playerId
     * @return 返回已有或新增的对象
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T addBeanByPlayerOnly(BaseBean data, int playerId)
            throws Throwable {
        Class beanClass = data.getClass();
        Bean beanInfo = BeanUtil.getBeanInfo(beanClass);
        String paramName = BeanUtil.getHibernateProperty(beanInfo.getPlayerId());
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(paramName, playerId);

        // Lookup and add run under one lock object from LockObjectUtil for CacheService.class and
        // the player id, so callers that receive the same lock object cannot both miss and both
        // add.
        synchronized (LockObjectUtil.getLockObject(CacheService.class, playerId)) {
            //先从缓存获取
            BaseBean dTemp = (BaseBean) getBean(beanClass, param);
            // If no bean exists, add assigns an id and stages a create; otherwise the existing
            // bean is returned and the argument is discarded.
            if (null == dTemp) {
                data = add(data);
            } else {
                data = dTemp;
            }
        }
        return (T) data;
    }

    /**
     * 向暂存添加记录，ID由redis生成
     * @param data
     */
    @Override
    public <T> T add(BaseBean data) throws Throwable {
        Bean beanInfo = BeanUtil.getBeanInfo(data.getClass());
        if (null == beanInfo) {
            throw new Exception(data.getClass().getName() + ": not be mapping");
        }
        //如果有Id就直接更新
        if (0 != data.getId()) {
            // A bean that already has an id is treated as an update and keeps that id.
            update(data);
        } else {
        	//否则使用redis最大ID
        	int id = redisService.getTableID(data.getClass());
            // The id comes from redisService.getTableID for the class. The bean is cached before
            // its id is staged, so getSaveTemp, which returns only cached beans, can find it as
            // soon as the id appears in the create set.
            data.setId(id);
            addCache(data);
            addSaveTemp(data.getClass(), data.getId());
        }
        return (T) data;
    }

    /**
     * 向暂存添加记录(使用对象已有ID)
     * @param data
     */
    @Override
    public <T> T addWithId(BaseBean data) throws Throwable {
        // Uses the bean's own id as given, even 0, and caches and stages it without the id checks
        // that add and update make.
        Bean beanInfo = BeanUtil.getBeanInfo(data.getClass());
        if (null == beanInfo) {
            throw new Exception(data.getClass().getName() + ": not be mapping");
        } else {
            addCache(data);
            addSaveTemp(data.getClass(), data.getId());
        }
        return (T) data;
    }

    /**
     * 向数据库更新数据,这个方法不会去取本条数据进行修后再更新，如果这样应该使用自己从response中读出的数据进行修改再更新
     * 所以只适合修改已知全部参数的对象
     * @param data
     */
    @Override
    public void update(BaseBean data) throws Throwable {
        //检测传入参数
        if (0 == data.getId()) {
            // Id 0 means not yet stored, so the bean goes to add and receives a generated id; add
            // takes its own else branch, so the two methods do not loop.
            add(data);
        } else {
            // update never puts data into the main map; if a different instance with the same id
            // is cached, getUpdateTemp later returns that cached one.
            Class bean = data.getClass();
            //已删除的数据不再修改
            if (!isDelete(bean, data.getId())) {
                // For each key method whose getter value differs from the recorded one, the bean's
                // id is moved from the old key's set to the new key's set.
                Bean beanInfo = BeanUtil.getBeanInfo(data.getClass());
                String oldKey = null;
                for (Method keyMethod : beanInfo.getCacheKey()) {
                    //如果修改了key值，则在index中的key下增加数据
                    if (isUpdateKey(data, keyMethod)) {
                        Map<String, Object> keyMap = data.getMethodKeyList();
                        //如果有旧key则增加到缓存
                        Object oldValue = keyMap.get(keyMethod.getName());
                        if (null != oldValue) {
                            // A lazy class that never loaded the old key first indexes that key's
                            // database rows and marks it, without adding them to the main map.
                            // Without the mark, a later query on the old value would load rows
                            // where this bean may still carry the old value and index its id there
                            // again.
                            oldKey = BeanUtil.getCacheKey(keyMethod, oldValue);
                            //如果现有检测中没有检测过则要再check一下
                            if (!isLoadKey(data.getClass(), oldKey)) {
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put(BeanUtil.getHibernateProperty(keyMethod), oldValue);
                                List dataList = ibs.getList(data.getClass(), params);
                                for (Object obj : dataList) {
                                    addKeyCache((BaseBean) obj, keyMethod);
                                }
                                //打上标记
                                addKeyMark(data.getClass(), oldKey);
                            }
                        }

                        //无论怎么样先移除旧key，再增加新key
                        remOldKeyCache(data, keyMethod);
                        addKeyCache(data, keyMethod);
                    }
                }
                //新建未入库的数据不再加入修改列表
                if (!isSave(bean, data.getId()))
                    addUpdateTemp(data.getClass(), data.getId());
            }
        }
    }

    /**
     * 从暂存或数据库中删除
     * @param data
     */
    @Override
    public void delete(BaseBean data) {
        try {
            // Null beans and ids below 1 are rejected; the exception is logged here and not
            // rethrown.
            if (null == data || data.getId() < 1) {
                throw new Exception((null == data ? "null" : data.getClass().getName()) + ": must have id value");
            }
            addDeleteTemp(data.getClass(), data.getId());
        } catch (Exception e) {
            log.error(e, e);
        }

    }

    /**
     * 从暂存或数据库中删除
     * @param beanClass
     * @param id
     */
    @Override
    public void delete(Class beanClass, Integer id) {
        //加入删除列表
        addDeleteTemp(beanClass, id);
    }

    /**
     * 检查名称是否存在
     * @param bean
     * @param name
     * @return
     */
    @Override
    public boolean containsName(Class bean, String name) {
        // Name checks go to redis only, not to the cache or the database; removeName below
        // likewise changes only redis.
        return redisService.existName(bean, name);
    }

    /**
     * 在redis中删除名称
     * @param bean
     * @param name
     */
    @Override
    public void removeName(@SuppressWarnings("rawtypes") Class bean, String... name) {
        redisService.deleteName(bean, name);
    }
}
