/*
 * Implements IBaseDao on Hibernate's current session. The class-level @Transactional gives each
 * public call made through the Spring proxy its own transaction, so getCurrentSession has a
 * session bound. The batch methods loop over the single-item methods on this, not through the
 * proxy, so the whole loop shares the batch call's one transaction. Named-parameter binding goes
 * through setParams, which getList and both queries of getPageList share.
 */
package com.privelix.db.dao.impl;

import com.privelix.db.dao.IBaseDao;
import com.privelix.db.page.PageList;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate实现,每个方法一个事务
 *
 */
@Repository("com.privelix.db.dao.impl.BaseDao")
@Transactional
public class BaseDao implements IBaseDao {

    /**
     * Injected by bean name, so a context must define a SessionFactory under exactly that name.
     */
    @Autowired
    @Qualifier("org.hibernate.SessionFactory")
    private SessionFactory sessionFactory;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public <T> T get(Class<T> entityClass, Serializable id) {
        return session().get(entityClass, id);
    }

    @Override
    public <T> List<T> loadAll(Class<T> bean) {
        // Uses the fully qualified class name as the HQL entity name, e.g. "from
        // com.privelix.cache.bean.TestData".
        return session().createQuery("from " + bean.getName(), bean).list();
    }

    @Override
    public void remove(Object object) {
        session().delete(object);
    }

    @Override
    public void removeAll(Collection<?> collection) {
        // A runtime exception from any delete rolls back the deletes already done in this call; an
        // empty collection does nothing.
        for (Object object : collection) {
            remove(object);
        }
    }

    @Override
    public void save(Object entity) {
        session().save(entity);
    }

    @Override
    public void update(Object entity) {
        session().update(entity);
    }

    @Override
    public void saveAll(Collection<?> collection) {
        for (Object entity : collection) {
            save(entity);
        }
    }

    @Override
    public void updateAll(Collection<?> collection) {
        for (Object entity : collection) {
            update(entity);
        }
    }

    @Override
    public List getList(Class<?> bean, String hql, Map<String, Object> params) {
        // The query is typed to bean, and the map's entries become named parameters.
        return setParams(session().createQuery(hql, bean), params).list();
    }

    @Override
    public List getList(String hql, Object[] values) {
        Query query = session().createQuery(hql);
        if (null != values) {
            // values[0] binds ?1, values[1] binds ?2, and so on; a null array runs the query with
            // nothing bound.
            for (int i = 0; i < values.length; i++) {
                query.setParameter(i + 1, values[i]);
            }
        }
        return query.list();
    }

    @Override
    public PageList getPageList(String hql, String countHql, Map<String, Object> params, int pageIndex, int pageSize) {
        // The count runs first with the same parameter map, so countHql must use the same names
        // and return a single numeric row.
        Number count = (Number) setParams(session().createQuery(countHql), params).uniqueResult();
        // pageIndex 2 with pageSize 10 skips 20 rows and returns at most rows 21 to 30.
        List dataList = setParams(session().createQuery(hql), params)
                .setFirstResult(pageIndex * pageSize).setMaxResults(pageSize).list();
        // The argument order matches the PageList constructor: total, rows, page size, page index.
        return new PageList(count.intValue(), dataList, pageSize, pageIndex);
    }

    /**
     * A null map leaves the query unchanged; the same query is returned so calls can be chained.
     */
    private Query setParams(Query query, Map<String, Object> params) {
        if (null != params) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                query.setParameter(entry.getKey(), entry.getValue());
            }
        }
        return query;
    }
}
