/*
 * Checks how BeanUtil registers annotated classes: the start-loaded TestData and the lazy
 * PlayerData with their cache keys, and refusal of classes it will not accept. Registration is
 * static, so the assertions read back what initBeanInfo stored.
 */
package com.privelix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privelix.cache.annotation.BeanInfo;
import com.privelix.cache.annotation.CacheKey;
import com.privelix.cache.bean.BaseBean;
import com.privelix.cache.bean.TestData;
import com.privelix.cache.util.BeanUtil;
import com.privelix.cache.vo.Bean;

import org.junit.Test;

public class BeanUtilTest {

    /**
     * Two getters marked playerid = true make this class invalid to register.
     */
    @BeanInfo
    public static class TwoPlayerKeys extends BaseBean {
        @CacheKey(playerid = true)
        public int getOwnerId() {
            return 0;
        }

        @CacheKey(playerid = true)
        public int getPlayerId() {
            return 0;
        }
    }

    /**
     * PlayerData's two keys are counted, and its player-id method is also found by property name
     * without the "get" prefix.
     */
    @Test
    public void registersStartAndLazyClassesWithTheirKeys() throws Exception {
        BeanUtil.initBeanInfo(TestData.class);
        BeanUtil.initBeanInfo(PlayerData.class);
        assertTrue(BeanUtil.getStartBeanList().contains(TestData.class));
        assertFalse(BeanUtil.isLazyBean(TestData.class));
        assertTrue(BeanUtil.getLazyBeanList().contains(PlayerData.class));
        assertNull(BeanUtil.getBeanInfo(TestData.class).getPlayerId());
        Bean info = BeanUtil.getBeanInfo(PlayerData.class);
        assertEquals(2, info.getCacheKey().size());
        assertEquals("getPlayerId", info.getPlayerId().getName());
        assertEquals(info.getPlayerId(), info.getMethod("PlayerId"));
    }

    @Test
    public void refusesAClassOutsideBaseBeanOrWithTwoPlayerIdKeys() {
        // String does not extend BaseBean; TwoPlayerKeys has two player-id keys.
        for (Class<?> bean : new Class<?>[] {String.class, TwoPlayerKeys.class}) {
            try {
                BeanUtil.initBeanInfo(bean);
                fail(bean.getName() + " was registered");
            } catch (Exception e) {
                // A refused class must leave no bean info behind.
                assertNull(BeanUtil.getBeanInfo(bean));
            }
        }
    }
}
