/*
 * Hands out one shared lock object per bean class and key, creating it on first request. The outer
 * map, keyed by class, holds one bounded inner map per class. Both levels use double-checked
 * creation under a lock on the class or the inner map, so concurrent first callers get the same
 * object.
 */
package com.privelix.cache.util;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LockObjectUtil {
    private static Map<Object, Map<Object, Object>> lockObjectMap = new ConcurrentHashMap<Object, Map<Object, Object>>();

    public static Object getLockObject(Class<?> bean, Object key) {
        Map<Object, Object> o = lockObjectMap.get(bean);
        if (null == o) {
            synchronized (bean) {
                o = lockObjectMap.get(bean);
                if (null == o) {
                    // Capped at 20000 entries; when this is exceeded, older keys are evicted, and
                    // a later request for an evicted key creates a new object.
                    o = new ConcurrentLinkedHashMap.Builder().maximumWeightedCapacity(20000L).build();
                    lockObjectMap.put(bean, o);
                }
            }
        }
        //按key获取锁对象，不存在时创建
        Object object = o.get(key);
        if (null == object) {
            synchronized (o) {
                object = o.get(key);
                if (null == object) {
                    object = new Object();
                    o.put(key, object);
                }
            }
        }
        return object;
    }
}
