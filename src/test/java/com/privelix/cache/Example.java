/*
 * Demonstrates the cache's public calls on TestData in order: build the context, register the
 * class, load its rows, then add, read by id and by key, page, update and delete, printing each
 * result. The bean is registered before reLoadAllData so its rows are part of the load.
 */
package com.privelix.cache;

import com.privelix.cache.bean.TestData;
import com.privelix.cache.service.ICacheService;
import com.privelix.cache.util.BeanUtil;
import com.privelix.db.page.PageList;

import java.util.Collections;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the cache as a game server does, works on TestData and exits; ShutDowm writes what is
 * still pending, so the next run loads these rows from the database.
 */
public class Example {

    public static void main(String[] args) throws Throwable {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        BeanUtil.initBeanInfo(TestData.class);
        ICacheService cacheService = context.getBean("com.privelix.cache.service.impl.CacheService", ICacheService.class);
        cacheService.reLoadAllData();
        System.out.println("rows loaded: " + cacheService.getAll(TestData.class).size());

        TestData first = new TestData();
        first.setTestKey1(7);
        first.setTestKey2(100);
        cacheService.add(first);
        TestData second = new TestData();
        second.setTestKey1(8);
        second.setTestKey2(200);
        cacheService.add(second);
        System.out.println("added ids " + first.getId() + " and " + second.getId());

        TestData byId = cacheService.getBean(TestData.class, second.getId());
        System.out.println("by id " + second.getId() + ": testKey2=" + byId.getTestKey2());
        Map<String, Object> key = Collections.singletonMap("testKey1", 7);
        // If earlier runs left rows with testKey1 = 7, this returns the one with the smallest id,
        // not necessarily first.
        TestData byKey = cacheService.getBean(TestData.class, key);
        System.out.println("by testKey1=7: id " + byKey.getId());

        // Page 0 holds at most 5 beans, while the full size counts every cached TestData.
        PageList<TestData> page = cacheService.getPageList(TestData.class, 0, 5);
        System.out.println("page 0: " + page.getDataList().size() + " of " + page.getFullListSize());

        second.setTestKey2(201);
        cacheService.update(second);
        cacheService.delete(first);
        // After the delete, isDelete reports true and getAll no longer includes first.
        System.out.println("updated " + second.getId() + ", deleted " + first.getId() + ", deleted? "
                + cacheService.isDelete(TestData.class, first.getId()) + ", cached now: "
                + cacheService.getAll(TestData.class).size());
        // System.exit runs the JVM's registered shutdown hooks; the context is never closed here.
        System.exit(0);
    }
}
