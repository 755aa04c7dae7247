/*
 * Declares the database operations used by the services: load by id or by class, single and batch
 * writes, HQL lists with named or positional parameters, and paged queries that return a PageList.
 */
package com.privelix.db.dao;

import com.privelix.db.page.PageList;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 数据库操作
 *
 */
public interface IBaseDao {

    <T> T get(Class<T> entityClass, Serializable id);

    <T> List<T> loadAll(Class<T> bean);

    /**
     * Takes the entity object itself, not its id.
     */
    void remove(Object object);

    /**
     * 批量删除(同一事务)
     */
    void removeAll(Collection<?> collection);

    void save(Object entity);

    void update(Object entity);

    /**
     * 批量保存(同一事务)
     */
    void saveAll(Collection<?> collection);

    /**
     * 批量更新(同一事务)
     */
    void updateAll(Collection<?> collection);

    /**
     * hql查询,命名参数(:name)
     */
    List getList(Class<?> bean, String hql, Map<String, Object> params);

    /**
     * hql查询,位置参数(?1, ?2 ...)
     */
    List getList(String hql, Object[] values);

    /**
     * 分页查询,pageIndex从零开始
     */
    PageList getPageList(String hql, String countHql, Map<String, Object> params, int pageIndex, int pageSize);
}
