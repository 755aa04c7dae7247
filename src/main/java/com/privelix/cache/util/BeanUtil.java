/*
 * Keeps reflective metadata for cached bean classes in static registries. initBeanInfo checks that
 * a class extends BaseBean and reads its BeanInfo annotation and CacheKey methods. It stores a
 * Bean descriptor keyed by class name and adds the class, without duplicates, to the all, start
 * and lazy lists. The other methods read these registries, or turn getter names into property
 * names and cache keys. The registries are plain HashMap and ArrayList shared by every caller, and
 * the list getters return the live lists.
 */
package com.privelix.cache.util;

import com.privelix.cache.annotation.BeanInfo;
import com.privelix.cache.annotation.CacheKey;
import com.privelix.cache.bean.BaseBean;
import com.privelix.cache.vo.Bean;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * bean属性工具类
 */
public class BeanUtil {

    public static int MCSD = 10000;
    //bean信息
    private static Map<String, Bean> beanInfoMap = new HashMap<String, Bean>();
    //所有bean
    private static List<Class<?>> allBeanList = new ArrayList<>();
    //启动时加载bean
    private static List<Class<?>> startBeanList = new ArrayList<>();
    //延迟加载bean
    private static List<Class<?>> lazyBeanList = new ArrayList<>();

    /**
     * Calling this again for the same class replaces its descriptor but keeps single list entries.
     * The class must carry BeanInfo, because loadtype() is read without a null check.
     */
    public static void initBeanInfo(Class<?> bean) throws Exception {
        if (!BaseBean.class.isAssignableFrom(bean)) {
            throw new Exception("bean " + bean.getName() + " id not extends " + BaseBean.class.getName());
        }
        BeanInfo beanInfo = bean.getAnnotation(BeanInfo.class);
        Method pidMethod = getPIDMethod(bean);
        List<Method> keyMethod = getKeyMethod(bean);
        Bean beanObj = new Bean(System.currentTimeMillis());
        beanObj.setInfo(beanInfo);
        beanObj.setPlayerId(pidMethod);
        beanObj.setCacheKey(keyMethod);
        beanInfoMap.put(bean.getName(), beanObj);
        if (!allBeanList.contains(bean)) {
            allBeanList.add(bean);
        }
        // LOAD_TYPE_START adds the class to the start list and LOAD_TYPE_LAZY adds it to the lazy
        // list. Any other value leaves it only in allBeanList.
        if (beanInfo.loadtype() == BeanInfo.LOAD_TYPE_START && !startBeanList.contains(bean)) {
            startBeanList.add(bean);
        }
        if (beanInfo.loadtype() == BeanInfo.LOAD_TYPE_LAZY && !lazyBeanList.contains(bean)) {
            lazyBeanList.add(bean);
        }
    }

    private static List<Method> getKeyMethod(Class<?> bean) {
        List<Method> methodList = new ArrayList<>();
        // Only methods declared on the class itself are scanned, and the playerid method is
        // included too; order follows getDeclaredMethods.
        for (Method m : bean.getDeclaredMethods()) {
            CacheKey annot = m.getAnnotation(CacheKey.class);
            if (annot != null) {
                methodList.add(m);
            }
        }
        return methodList;
    }

    /**
     * Returns the one CacheKey method marked playerid, or null when none is marked; two or more
     * throw.
     */
    private static Method getPIDMethod(Class<?> bean) throws Exception {
        Method method = null;
        int i = 0;
        for (Method m : bean.getDeclaredMethods()) {
            CacheKey annot = m.getAnnotation(CacheKey.class);
            if (annot != null && annot.playerid()) {
                i++;
                method = m;
            }
        }
        if (i >= 2) {
            throw new Exception("bean " + bean.getSimpleName() + " have more than one playerId key");
        }
        return method;
    }

    public static Bean getBeanInfo(Class<?> bean) {
        return beanInfoMap.get(bean.getName());
    }

    /**
     * 获取属性名称
     */
    public static String getPropertyName(Method method) throws Exception {
        String name = method.getName();
        if (name.startsWith("get")) {
            name = name.substring(3);
        } else if (name.startsWith("is")) {
            name = name.substring(2);
        } else {
            throw new Exception(" method " + name + " is no Property");
        }
        return name.toLowerCase();
    }

    /**
     * 获取程序属性名
     */
    public static String getHibernateProperty(Method method) throws Exception {
        String name = method.getName();
        if (name.startsWith("get")) {
            name = name.substring(3);
        } else if (name.startsWith("is")) {
            name = name.substring(2);
        } else {
            throw new Exception(" method " + name + " is no Property");
        }
        return name.substring(0, 1).toLowerCase() + name.substring(1);
    }

    /**
     * An unregistered class has no descriptor and is reported as not lazy.
     */
    public static boolean isLazyBean(Class<?> bean) {
        Bean beanInfo = getBeanInfo(bean);
        if (null != beanInfo && beanInfo.getInfo().loadtype() == BeanInfo.LOAD_TYPE_LAZY) {
            return true;
        }
        return false;
    }

    public static List<Class<?>> getAllBeanList() {
        return allBeanList;
    }

    public static List<Class<?>> getStartBeanList() {
        return startBeanList;
    }

    public static List<Class<?>> getLazyBeanList() {
        return lazyBeanList;
    }

    /**
     * The key is the method name followed by the value's string form, so getId with 42 gives
     * getId42, and a null value appends null.
     */
    public static String getCacheKey(Method method, Object value) {
        StringBuffer sb = new StringBuffer();
        sb.append(method.getName());
        sb.append(value);
        return sb.toString();
    }
}
