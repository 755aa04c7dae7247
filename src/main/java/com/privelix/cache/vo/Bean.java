/*
 * Descriptor for one registered bean class: its BeanInfo annotation, a lasting time, the playerid
 * method and the CacheKey methods. Both method setters also index each method under its
 * lower-cased property name. getMethod lower-cases its argument as well, so userId and USERID both
 * find getUserId.
 */
package com.privelix.cache.vo;

import com.privelix.cache.annotation.BeanInfo;
import com.privelix.cache.util.BeanUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bean {
    //注解指定信息
    private BeanInfo info;
    //入库时间
    private long lastingTime;
    private Method playerId;
    private List<Method> cacheKey;

    private Map<String, Method> methodMap = new HashMap<String, Method>();

    public Bean(long nowTime) {
        lastingTime = nowTime;
    }

    public BeanInfo getInfo() {
        return info;
    }

    public void setInfo(BeanInfo info) {
        this.info = info;
    }

    public Method getPlayerId() {
        return playerId;
    }

    /**
     * A null playerId is stored without being indexed; a method without a get or is prefix makes
     * indexing throw before anything is stored.
     */
    public void setPlayerId(Method playerId) throws Exception {
        if (null != playerId) {
            methodMap.put(BeanUtil.getPropertyName(playerId), playerId);
        }
        this.playerId = playerId;
    }

    public List<Method> getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(List<Method> cacheKey) throws Exception {
        for (Method method : cacheKey) {
            methodMap.put(BeanUtil.getPropertyName(method), method);
        }
        this.cacheKey = cacheKey;
    }

    public Method getMethod(String property) {
        return methodMap.get(property.toLowerCase());
    }

    public long getLastingTime() {
        return lastingTime;
    }

    public void setLastingTime(long lastingTime) {
        this.lastingTime = lastingTime;
    }
}
