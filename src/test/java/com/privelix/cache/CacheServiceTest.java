/*
 * Exercises CacheService end to end through a context built once in start, with TestData as the
 * start-loaded class and PlayerData as the lazy one. All tests share one cache, database and
 * Redis, so each draws fresh key values and player ids from next instead of cleaning up. Rows
 * either go through the cache, whose database writes arrive later and are awaited with waitFor, or
 * are saved directly with stored, bypassing the cache. Helpers build key maps, expect failures and
 * read private fields to check the wiring.
 */
package com.privelix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privelix.cache.annotation.BeanInfo;
import com.privelix.cache.bean.BaseBean;
import com.privelix.cache.bean.TestData;
import com.privelix.cache.service.IBeanService;
import com.privelix.cache.service.impl.CacheService;
import com.privelix.cache.service.impl.LastingService;
import com.privelix.cache.thread.ShutDowm;
import com.privelix.cache.util.BeanUtil;
import com.privelix.db.page.PageList;
import com.privelix.redis.service.base.IRedisService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The cache as a game server starts it, on an in-memory H2 database and the real Redis; one
 * context for the whole run.
 */
public class CacheServiceTest {

    /**
     * Lets test lambdas throw checked exceptions; waitFor and assertRefused both take one.
     */
    private interface Call {
        Object run() throws Throwable;
    }

    private static ClassPathXmlApplicationContext context;
    private static CacheService cacheService;
    private static IBeanService beanService;
    private static IRedisService redisService;
    //key values and player ids of this run
    private static int next = 1;

    /**
     * The jdbc.url property is set before the context is created so the context can read it;
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open. Both
     * classes are registered before reLoadAllData, which loads the start class's rows.
     */
    @BeforeClass
    public static void start() throws Throwable {
        System.setProperty("jdbc.url", "jdbc:h2:mem:cache;DB_CLOSE_DELAY=-1;DB_CLOSE_ON_EXIT=FALSE");
        context = new ClassPathXmlApplicationContext("applicationContext.xml");
        BeanUtil.initBeanInfo(TestData.class);
        BeanUtil.initBeanInfo(PlayerData.class);
        cacheService = context.getBean("com.privelix.cache.service.impl.CacheService", CacheService.class);
        beanService = context.getBean("com.privelix.cache.service.impl.BeanService", IBeanService.class);
        redisService = context.getBean("com.privelix.redis.service.impl.RedisService", IRedisService.class);
        cacheService.reLoadAllData();
    }

    private static TestData testData(int testKey1, int testKey2) {
        TestData data = new TestData();
        data.setTestKey1(testKey1);
        data.setTestKey2(testKey2);
        return data;
    }

    private static PlayerData playerData(int playerId, int kind, int score) {
        PlayerData data = new PlayerData();
        data.setPlayerId(playerId);
        data.setKind(kind);
        data.setScore(score);
        return data;
    }

    //stored straight in the database, with an id from Redis
    private static <T extends BaseBean> T stored(T data) throws Throwable {
        data.setId(redisService.getTableID(data.getClass()));
        beanService.save(data);
        return data;
    }

    /**
     * Arguments alternate name and value: keys("playerId", 5, "kind", 2) gives {playerId=5,
     * kind=2}. An odd count throws on the missing last value.
     */
    private static Map<String, Object> keys(Object... nameValues) {
        Map<String, Object> keys = new HashMap<String, Object>();
        for (int i = 0; i < nameValues.length; i += 2) {
            keys.put((String) nameValues[i], nameValues[i + 1]);
        }
        return keys;
    }

    /**
     * Polls every 100 ms and fails the assertion once 30 s have passed without the condition
     * holding.
     */
    private static void waitFor(Call done) throws Throwable {
        long end = System.currentTimeMillis() + 30000;
        while (!(Boolean) done.run()) {
            assertTrue("not written within 30 s", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Passes only when the call throws an Exception; an Error propagates, and a normal return
     * reaches fail.
     */
    private static void assertRefused(Call call) throws Throwable {
        try {
            call.run();
        } catch (Exception e) {
            return;
        }
        fail("not refused");
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The cache service, bean service and Redis service must be the context's own singletons, and
     * the bean service must hold the context's BaseDao.
     */
    @Test
    public void contextHandsCacheServiceItsServices() throws Exception {
        assertSame(beanService, cacheService.getBeanService());
        assertSame(context.getBean("com.privelix.db.dao.impl.BaseDao"), field(beanService, "dao"));
        assertSame(redisService, field(cacheService, "redisService"));
    }

    /**
     * A row stored behind the cache's back is invisible until reLoadAllData reads the database
     * again.
     */
    @Test
    public void reLoadAllDataLoadsStartRowsFromTheDatabase() throws Throwable {
        TestData row = stored(testData(next++, 3));
        assertNull(cacheService.getBean(TestData.class, row.getId()));
        cacheService.reLoadAllData();
        assertEquals(3, cacheService.getBean(TestData.class, row.getId()).getTestKey2());
    }

    /**
     * A start bean added through the cache is returned as the same instance. A lazy row is read
     * from the database on first access and then served as the same cached instance. A delete
     * hides the bean at once.
     */
    @Test
    public void getBeanByIdFromCacheOrLazilyFromTheDatabase() throws Throwable {
        TestData added = cacheService.add(testData(next++, 1));
        assertSame(added, cacheService.getBean(TestData.class, added.getId()));
        PlayerData row = stored(playerData(next++, 1, 5));
        PlayerData loaded = cacheService.getBean(PlayerData.class, row.getId());
        assertEquals(5, loaded.getScore());
        assertSame(loaded, cacheService.getBean(PlayerData.class, row.getId()));
        cacheService.delete(added);
        assertNull(cacheService.getBean(TestData.class, added.getId()));
    }

    /**
     * Both beans share testKey1, and the earlier-added one, which has the smaller id, must win; a
     * key value nobody used returns null.
     */
    @Test
    public void getBeanByKeysTakesTheSmallestId() throws Throwable {
        int key = next++;
        TestData first = cacheService.add(testData(key, 1));
        cacheService.add(testData(key, 2));
        assertSame(first, cacheService.getBean(TestData.class, keys("testKey1", key)));
        assertNull(cacheService.getBean(TestData.class, keys("testKey1", next++)));
    }

    /**
     * getAll serves only start classes, so both the lazy PlayerData and the unregistered String
     * must throw.
     */
    @Test
    public void getAllSkipsDeletedAndRefusesLazyOrUnmappedClasses() throws Throwable {
        TestData kept = cacheService.add(testData(next++, 1));
        TestData deleted = cacheService.add(testData(next++, 1));
        cacheService.delete(deleted);
        List<TestData> all = cacheService.getAll(TestData.class);
        assertTrue(all.contains(kept));
        assertFalse(all.contains(deleted));
        assertRefused(() -> cacheService.getAll(PlayerData.class));
        assertRefused(() -> cacheService.getAll(String.class));
    }

    /**
     * player has rows of kind and of another kind, and other has one row of kind. So (player,
     * kind) lists 1 row, and the two maps together count 1 + 1 = 2.
     */
    @Test
    public void getBeanListAndSizeAndKeysAcrossMaps() throws Throwable {
        int player = next++;
        int other = next++;
        int kind = next++;
        stored(playerData(player, kind, 0));
        stored(playerData(player, next++, 0));
        stored(playerData(other, kind, 0));
        assertEquals(1, cacheService.getBeanList(PlayerData.class, keys("playerId", player, "kind", kind)).size());
        assertEquals(2, cacheService.getBeanSize(PlayerData.class, keys("playerId", player, "kind", kind),
                keys("playerId", other)));
        //a lazy key is loaded from the database once
        stored(playerData(player, kind, 0));
        // player had two rows when first loaded; the third, stored afterwards, is not counted, so
        // the size stays 2.
        assertEquals(2, cacheService.getBeanSize(PlayerData.class, keys("playerId", player)));
        assertRefused(() -> cacheService.getBeanList(TestData.class, keys("testKey2", 1)));
    }

    /**
     * An empty key map matches every start bean, so both counts equal getAll's size.
     */
    @Test
    public void anEmptyMapListsAndCountsEveryStartBean() throws Throwable {
        cacheService.add(testData(next++, 0));
        int all = cacheService.getAll(TestData.class).size();
        assertEquals(all, cacheService.getBeanSize(TestData.class, new HashMap<String, Object>()));
        assertEquals(all, cacheService.getBeanList(TestData.class, new HashMap<String, Object>()).size());
    }

    /**
     * Three beans share testKey1; pages of 2 put two on page 0 and the third alone on page 1,
     * while the full size stays 3. Without a key map, the full size counts every cached TestData.
     */
    @Test
    public void getPageListPagesTheCache() throws Throwable {
        int key = next++;
        for (int i = 0; i < 3; i++) {
            cacheService.add(testData(key, i));
        }
        PageList<TestData> page = cacheService.getPageList(TestData.class, 1, 2, keys("testKey1", key));
        assertEquals(3, page.getFullListSize());
        assertEquals(1, page.getDataList().size());
        assertEquals(cacheService.getAll(TestData.class).size(),
                cacheService.getPageList(TestData.class, 0, 2).getFullListSize());
    }

    /**
     * add assigns a positive id itself; addWithId keeps the id the caller took from Redis. Both
     * are cached at once and reach the database later.
     */
    @Test
    public void addAndAddWithIdAreCachedAndWritten() throws Throwable {
        TestData added = cacheService.add(testData(next++, 1));
        TestData withId = testData(next++, 2);
        withId.setId(redisService.getTableID(TestData.class));
        cacheService.addWithId(withId);
        assertTrue(added.getId() > 0);
        assertSame(withId, cacheService.getBean(TestData.class, withId.getId()));
        waitFor(() -> null != beanService.get(TestData.class, added.getId())
                && null != beanService.get(TestData.class, withId.getId()));
    }

    /**
     * If the counter was at n, the row gets id n+1001. With the key deleted, getTableID reseeds
     * from max(id) = n+1001 and returns n+1002, which is row.getId() + 1. The key name matches
     * RedisService's "tableid:" prefix plus the simple class name.
     */
    @Test
    public void aMissingIdCounterStartsAboveTheStoredRows() throws Throwable {
        PlayerData row = playerData(next++, 0, 0);
        row.setId(redisService.getTableID(PlayerData.class) + 1000);
        beanService.save(row);
        try (Jedis jedis = context.getBean(JedisPool.class).getResource()) {
            jedis.del("tableid:PlayerData");
        }
        assertEquals(row.getId() + 1, redisService.getTableID(PlayerData.class));
    }

    /**
     * The insert is awaited first so the update reaches an existing row. After the update the bean
     * is found under newKey and no longer under oldKey, and testKey2 = 2 reaches the database.
     */
    @Test
    public void updateIsWrittenAndMovesTheBeanToItsNewKey() throws Throwable {
        int oldKey = next++;
        int newKey = next++;
        TestData data = cacheService.add(testData(oldKey, 1));
        waitFor(() -> null != beanService.get(TestData.class, data.getId()));
        data.setTestKey1(newKey);
        data.setTestKey2(2);
        cacheService.update(data);
        assertSame(data, cacheService.getBean(TestData.class, keys("testKey1", newKey)));
        assertNull(cacheService.getBean(TestData.class, keys("testKey1", oldKey)));
        waitFor(() -> 2 == beanService.get(TestData.class, data.getId()).getTestKey2());
        //a bean not yet written moves too
        TestData unsaved = cacheService.add(testData(oldKey, 1));
        unsaved.setTestKey1(newKey);
        cacheService.update(unsaved);
        // newKey now holds data and unsaved, and oldKey holds none.
        assertEquals(2, cacheService.getBeanSize(TestData.class, keys("testKey1", newKey)));
        assertEquals(0, cacheService.getBeanSize(TestData.class, keys("testKey1", oldKey)));
    }

    /**
     * With BeanUtil.MCSD set to 1 and PlayerData reloaded, adding one more bean must leave both
     * the created and the updated bean already in the database. The finally block restores
     * BeanInfo.MCSD and reloads, so later tests run with the normal setting.
     */
    @Test
    public void pendingBeansPushedOutOfAFullCacheAreWritten() throws Throwable {
        BeanUtil.MCSD = 1;
        cacheService.reLoadData(PlayerData.class);
        try {
            PlayerData created = cacheService.add(playerData(next++, 0, 0));
            PlayerData updated = cacheService.getBean(PlayerData.class, stored(playerData(next++, 0, 0)).getId());
            updated.setScore(3);
            cacheService.update(updated);
            cacheService.add(playerData(next++, 0, 0));
            assertNotNull(beanService.get(PlayerData.class, created.getId()));
            assertEquals(3, beanService.get(PlayerData.class, updated.getId()).getScore());
        } finally {
            BeanUtil.MCSD = BeanInfo.MCSD;
            cacheService.reLoadData(PlayerData.class);
        }
    }

    /**
     * Both delete forms are tried on rows already written. isDelete is true right after the call,
     * and the rows later vanish from the database.
     */
    @Test
    public void deleteHidesAtOnceAndIsWritten() throws Throwable {
        TestData byBean = cacheService.add(testData(next++, 1));
        TestData byId = cacheService.add(testData(next++, 1));
        waitFor(() -> null != beanService.get(TestData.class, byBean.getId())
                && null != beanService.get(TestData.class, byId.getId()));
        cacheService.delete(byBean);
        cacheService.delete(TestData.class, byId.getId());
        assertTrue(cacheService.isDelete(TestData.class, byId.getId()));
        assertNull(cacheService.getBean(TestData.class, byBean.getId()));
        waitFor(() -> null == beanService.get(TestData.class, byBean.getId())
                && null == beanService.get(TestData.class, byId.getId()));
        //only logged
        cacheService.delete((BaseBean) null);
        cacheService.delete(new TestData());
        // A fresh TestData has id 0, and no deletion is recorded for it.
        assertFalse(cacheService.isDelete(TestData.class, 0));
    }

    /**
     * The rows were never cached. isDelete turning false is taken as the sign that the deletes
     * were written, after which both rows must be gone.
     */
    @Test
    public void deleteOfUncachedLazyRowsIsWritten() throws Throwable {
        PlayerData one = stored(playerData(next++, 0, 0));
        PlayerData two = stored(playerData(next++, 0, 0));
        cacheService.delete(PlayerData.class, one.getId());
        cacheService.delete(PlayerData.class, two.getId());
        waitFor(() -> !cacheService.isDelete(PlayerData.class, one.getId())
                && !cacheService.isDelete(PlayerData.class, two.getId()));
        assertNull(beanService.get(PlayerData.class, one.getId()));
        assertNull(beanService.get(PlayerData.class, two.getId()));
    }

    /**
     * Loading by player id returns the stored row with extField intact, and getBeanByPlayerId
     * returns that same instance. A second addBeanByPlayerOnly for the same player returns the
     * first bean, not the new one with score 2.
     */
    @Test
    public void playerLinkedBeans() throws Throwable {
        int player = next++;
        PlayerData row = playerData(player, 1, 1);
        row.setExtField("ext");
        stored(row);
        List<PlayerData> list = cacheService.getListByPlayerId(PlayerData.class, player);
        assertEquals(1, list.size());
        assertEquals("ext", list.get(0).getExtField());
        assertSame(list.get(0), cacheService.getBeanByPlayerId(PlayerData.class, player));
        int newPlayer = next++;
        PlayerData first = cacheService.addBeanByPlayerOnly(playerData(newPlayer, 1, 1), newPlayer);
        assertSame(first, cacheService.addBeanByPlayerOnly(playerData(newPlayer, 1, 2), newPlayer));
    }

    /**
     * Only player's rows are read again: the score changed in the database shows up, while other's
     * cached instance stays the same object.
     */
    @Test
    public void reLoadPlayerDataReadsThePlayersRowsAgain() throws Throwable {
        int player = next++;
        int other = next++;
        PlayerData row = stored(playerData(player, 1, 1));
        stored(playerData(other, 1, 1));
        assertEquals(1, cacheService.getBeanByPlayerId(PlayerData.class, player).getScore());
        PlayerData otherBean = cacheService.getBeanByPlayerId(PlayerData.class, other);
        row.setScore(2);
        beanService.update(row);
        cacheService.reLoadPlayerData(player);
        assertEquals(2, cacheService.getBeanByPlayerId(PlayerData.class, player).getScore());
        assertSame(otherBean, cacheService.getBeanByPlayerId(PlayerData.class, other));
    }

    /**
     * The set is filled directly under "names:TestData", the key RedisService builds, and both
     * names are removed again because the real Redis keeps them across runs.
     */
    @Test
    public void namesInRedis() throws Throwable {
        try (Jedis jedis = context.getBean(JedisPool.class).getResource()) {
            jedis.sadd("names:TestData", "alice", "bob");
        }
        assertTrue(cacheService.containsName(TestData.class, "alice"));
        cacheService.removeName(TestData.class, "alice");
        assertFalse(cacheService.containsName(TestData.class, "alice"));
        assertTrue(cacheService.containsName(TestData.class, "bob"));
        cacheService.removeName(TestData.class, "bob");
    }

    /**
     * These queries go to the database: the list uses positional ?1, the page uses named :key, and
     * page 1 of size 2 holds 1 of the 3 rows.
     */
    @Test
    public void deprecatedQueriesGoToTheDatabase() throws Throwable {
        int key = next++;
        for (int i = 0; i < 3; i++) {
            stored(testData(key, i));
        }
        assertEquals(3, cacheService.getList("from TestData where testKey1 = ?1", new Object[] {key}).size());
        PageList page = cacheService.getPageList("from TestData where testKey1 = :key", keys("key", key), 1, 2);
        assertEquals(3, page.getFullListSize());
        assertEquals(1, page.getDataList().size());
    }

    /**
     * ShutDowm is run directly on the calling thread; the bean added just before must already be
     * in the database when run returns.
     */
    @Test
    public void shutDowmWritesEverythingPending() throws Throwable {
        PlayerData data = cacheService.add(playerData(next++, 1, 1));
        new ShutDowm(new LastingService(cacheService)).run();
        assertNotNull(beanService.get(PlayerData.class, data.getId()));
    }
}
