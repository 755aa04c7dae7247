/*
 * Spring service that passes each call straight to the IBaseDao bean qualified as BaseDao, with no
 * caching or checks of its own. Only getList(Class, Map) does any work: it turns a map of property
 * values into an HQL query before delegating.
 */
package com.privelix.cache.service.impl;

import com.privelix.cache.service.IBeanService;
import com.privelix.db.dao.IBaseDao;
import com.privelix.db.page.PageList;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("com.privelix.cache.service.impl.BeanService")
public class BeanService implements IBeanService {

    @Autowired
    @Qualifier("com.privelix.db.dao.impl.BaseDao")
    private IBaseDao dao;

    @Override
    public <T> T get(Class<T> entityClass, Serializable id) throws Throwable {
        return this.dao.get(entityClass, id);
    }

    @Override
    public <T> List<T> loadAll(Class<T> bean) throws Throwable {
        return this.dao.loadAll(bean);
    }

    @Override
    public void remove(Object object) {
        this.dao.remove(object);
    }

    @Override
    public void removeAll(Collection<?> collection) throws Throwable {
        this.dao.removeAll(collection);
    }

    @Override
    public void save(Object entity) throws Throwable {
        this.dao.save(entity);
    }

    @Override
    public void update(Object entity) throws Throwable {
        this.dao.update(entity);
    }

    @Override
    public void saveAll(Collection<?> collection) throws Throwable {
        this.dao.saveAll(collection);
    }

    @Override
    public void updateAll(Collection<?> collection) throws Throwable {
        this.dao.updateAll(collection);
    }

    @Override
    public List getList(Class<?> bean, Map<String, Object> params) throws Throwable {
        // Builds "from <SimpleName> where 1=1" plus " and key=:key" for each map entry; the 1=1
        // lets every condition start with " and ", and an empty map selects all rows. For TestData
        // with {testKey1=5, testKey2=7} the text is "from TestData where 1=1 and
        // testKey1=:testKey1 and testKey2=:testKey2", with the terms in the map's key order. Keys
        // go into the query text unchanged, so they must be entity property names, and a null map
        // fails at keySet.
        StringBuffer sb = new StringBuffer();
        sb.append("from ");
        sb.append(bean.getSimpleName());
        sb.append(" where 1=1");
        for (String key : params.keySet()) {
            sb.append(" and ");
            sb.append(key);
            sb.append("=:");
            sb.append(key);
        }
        return this.dao.getList(bean, sb.toString(), params);
    }

    @Override
    @Deprecated
    public List getList(String hql, Object[] values) {
        return this.dao.getList(hql, values);
    }

    @Override
    public PageList getPageList(String hql, String countHql, Map<String, Object> params, int pageIndex, int pageSize) {
        return this.dao.getPageList(hql, countHql, params, pageIndex, pageSize);
    }
}
