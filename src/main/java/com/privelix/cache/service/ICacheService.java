package com.privelix.cache.service;

import com.privelix.cache.bean.BaseBean;
import com.privelix.db.page.PageList;

import java.util.List;
import java.util.Map;

/**
 * 数据处理操作(不要直接使用baseDao来操作数据库,操作持久化的对象在当前类中进行)
 *
 */
public interface ICacheService {

    /**
     * 登出unload
     */
    void unLoadByLogout(Integer playerId);

    /**
     * 重新加载缓存数据
     */
    void reLoadAllData();

    /**
     * 重新加载缓存数据
     *
     * @param clazz
     * @throws Throwable
     */
    void reLoadData(Class clazz) throws Throwable;

    /**
     * 重新加载玩家缓存数据
     *
     * @param playerId
     */
    void reLoadPlayerData(Integer playerId);

    /**
     * 查询缓存数据
     *
     * @param id
     * @return
     */
    <T> T getBean(Class<T> clazz, Integer id) throws Throwable;

    /**
     * 查询缓存数据
     *
     * @param params
     * @return
     */
    <T> T getBean(Class<T> clazz, Map<String, Object>... params) throws Throwable;

    /**
     * 通过playerd查询对象
     *
     * @param clazz
     * @param playerId
     * @return
     * @throws Throwable
     */
    <T> T getBeanByPlayerId(Class<T> clazz, int playerId) throws Throwable;

    /**
     * 查询缓存数据(只从缓存)
     *
     * @param clazz
     * @return
     */
    <T> List<T> getAll(Class<T> clazz) throws Throwable;

    /**
     * 查询缓存所有数据
     *
     * @param params
     * @return
     */
    <T> List<T> getBeanList(Class<T> clazz, Map<String, Object>... params) throws Throwable;

    /**
     * 通过playerId获得缓存所有数据
     *
     * @param clazz
     * @param playerId
     * @return
     * @throws Throwable
     */
    public <T> List<T> getListByPlayerId(Class<T> clazz, Integer playerId) throws Throwable;

    /**
     * 查询缓存数据在缓存的个数
     *
     * @param clazz
     * @param params
     * @return
     * @throws Throwable
     */
    int getBeanSize(Class clazz, Map<String, Object>... params) throws Throwable;

    <T> PageList<T> getPageList(Class<T> clazz, int pageIndex, int pageSize, Map<String, Object>... params)
            throws Throwable;

    /**
     * 添加缓存数据对象
     *
     * @param bean
     * @return
     */
    <T> T add(BaseBean bean) throws Throwable;

    /**
     * 添加缓存数据对象(手动设置id)
     *
     * @param bean
     * @return
     */
    <T> T addWithId(BaseBean bean) throws Throwable;

    /**
     * 针对关联playerId的数据,如果已经存在关联的playerid 则不会添加此对象，并返回已经存在的对象,如果不存在 则添加并返回该对象
     *
     * @param bean
     * @param playerId
     * @return
     */
    <T> T addBeanByPlayerOnly(BaseBean bean, int playerId) throws Throwable;

    /**
     * 更新缓存数据对象
     *
     * @param bean
     */
    void update(BaseBean bean) throws Throwable;

    /**
     * 缓存数据删除对象
     *
     * @param bean
     */
    void delete(BaseBean bean);

    /**
     * 缓存数据删除对象
     *
     * @param clazz
     * @param id
     */
    void delete(Class clazz, Integer id);

    /**
     * 判断集合中是否包含指定的名称
     *
     * @param clazz
     * @param name
     * @return
     */
    boolean containsName(Class clazz, String name);

    /**
     * 从集合中移除指定的名称
     *
     * @param clazz
     * @param name
     */
    void removeName(Class clazz, String... name);

    /**
     * 根据hql语句返回list
     *
     * @param hql
     * @param values
     * @return
     */
    @Deprecated
    List getList(String hql, Object[] values);

    /**
     * Deprecated paged query on raw HQL with named parameters. pageIndex and pageSize are passed
     * through to the implementation unchanged.
     */
    @Deprecated
    PageList getPageList(String hql, Map<String, Object> params, int pageIndex, int pageSize);

    /**
     * 判断是否已经删除
     *
     * @param clazz
     * @param id
     * @return
     */
    boolean isDelete(Class<?> clazz, Integer id);
}
