package com.privelix.redis.service.base;

/**
 * redis操作
 *
 */
public interface IRedisService {

    /**
     * 取表的下一个ID
     *
     * @param bean
     * @return int
     */
    int getTableID(Class<?> bean);

    /**
     * 名称集合中是否有该名称
     *
     * @param bean
     * @param name
     * @return boolean
     */
    boolean existName(Class<?> bean, String name);

    /**
     * 从名称集合中删除
     *
     * @param bean
     * @param name
     */
    void deleteName(Class<?> bean, String... name);
}
