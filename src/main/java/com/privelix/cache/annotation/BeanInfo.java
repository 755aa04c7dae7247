package com.privelix.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * bean配置信息
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BeanInfo {

    /**
     * 每次持久化个数
     */
    public static int MCSD = 10000;

    /**
     * 启动加载
     */
    public static int LOAD_TYPE_START = 0;

    /**
     * 首次访问加载
     */
    public static int LOAD_TYPE_LAZY = 1;

    /**
     * 加载方式 启动加载：0 首次访问加载：1
     *
     * @return int
     */
    int loadtype() default LOAD_TYPE_LAZY;

    /**
     * 是否与玩家关联
     *
     * @return boolean
     */
    boolean isplayer() default false;

    /**
     * 同步到数据的时间每隔
     *
     * @return int
     */
    int synctime() default 5;

    /**
     * 最大容量
     *
     * @return int
     */
    int maxcachesize() default MCSD;
}
