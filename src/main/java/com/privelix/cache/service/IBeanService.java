package com.privelix.cache.service;

import com.privelix.db.page.PageList;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Direct persistence calls with no cache in between. Most methods declare Throwable, so callers
 * have to catch broadly.
 */
public interface IBeanService {
    /**
     * 获得对象
     *
     * @param <T>
     * @param entityClass
     * @param id
     * @return T
     */
    <T> T get(Class<T> entityClass, Serializable id) throws Throwable;

    /**
     * 查询出所有的对象
     *
     * @param <T>
     * @param bean
     * @return List<T>
     */
    <T> List<T> loadAll(Class<T> bean) throws Throwable;

    /**
     * 删除指定的对象
     *
     * @param object
     * @return void
     */
    void remove(Object object);

    /**
     * 删除管理组中的所有对象
     *
     * @param collection
     * @return void
     */
    void removeAll(Collection<?> collection) throws Throwable;

    /**
     * 保存对象
     *
     * @param entity
     * @return void
     */
    void save(Object entity) throws Throwable;

    /**
     * 更新对象
     *
     * @param entity
     * @return void
     */
    void update(Object entity) throws Throwable;

    /**
     * 批量保存对象
     *
     * @param collection
     * @return void
     */
    void saveAll(Collection<?> collection) throws Throwable;

    /**
     * 批量更新对象
     *
     * @param collection
     * @return void
     */
    void updateAll(Collection<?> collection) throws Throwable;

    /**
     * 获得 List
     *
     * @param bean
     * @param params
     * @return List
     */
    List getList(Class<?> bean, Map<String, Object> params) throws Throwable;

    /**
     * 根据hql语句返回list
     *
     * @param hql
     * @param values
     * @return List
     */
    @Deprecated
    List getList(String hql, Object[] values);

    /**
     * 获得分页的list
     *
     * @param hql
     * @param countHql 总页数的语句
     * @param params
     * @param pageIndex
     * @param pageSize
     * @return PageList
     */
    PageList getPageList(String hql, String countHql, Map<String, Object> params, int pageIndex, int pageSize);
}
