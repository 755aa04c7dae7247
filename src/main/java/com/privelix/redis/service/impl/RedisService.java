/*
 * Keeps per-class id counters and name sets in Redis, borrowing a pooled Jedis connection for each
 * call and returning it through try-with-resources. getTableID falls back to the database through
 * IBaseDao only when a counter key is absent.
 */
package com.privelix.redis.service.impl;

import com.privelix.db.dao.IBaseDao;
import com.privelix.redis.service.base.IRedisService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Ids come from one counter per bean class ("tableid:" + simple name) and names are kept in one
 * set per bean class ("names:" + simple name).
 */
@Service("com.privelix.redis.service.impl.RedisService")
public class RedisService implements IRedisService {

    private static final String TABLE_ID = "tableid:";

    private static final String NAMES = "names:";

    @Autowired
    @Qualifier("redis.clients.jedis.JedisPool")
    private JedisPool jedisPool;

    @Autowired
    @Qualifier("com.privelix.db.dao.impl.BaseDao")
    private IBaseDao dao;

    @Override
    public int getTableID(Class<?> bean) {
        String key = TABLE_ID + bean.getSimpleName();
        try (Jedis jedis = jedisPool.getResource()) {
            // A missing counter starts at the table's max(id), so stored rows are never reused.
            if (!jedis.exists(key)) {
                // Runs with no parameters; the result is a single row whose value is null on an
                // empty table.
                Object maxId = dao.getList("select max(id) from " + bean.getName(), null).get(0);
                // An empty table seeds 0, so the first id is 1. If two callers both find the key
                // missing, setnx lets only the first seed stand.
                jedis.setnx(key, String.valueOf(null == maxId ? 0 : maxId));
            }
            // incr is atomic, so concurrent callers get distinct ids; with max(id) 41 the counter
            // is seeded to 41 and this returns 42.
            return (int) jedis.incr(key);
        }
    }

    @Override
    public boolean existName(Class<?> bean, String name) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.sismember(NAMES + bean.getSimpleName(), name);
        }
    }

    @Override
    public void deleteName(Class<?> bean, String... name) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.srem(NAMES + bean.getSimpleName(), name);
        }
    }
}
