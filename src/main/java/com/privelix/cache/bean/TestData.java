/*
 * Entity stored in table tab_test with two integer columns. Its @BeanInfo asks for loading at
 * startup and for persistence once at least one second has passed since the last run, instead of
 * the default five.
 */
package com.privelix.cache.bean;

import com.privelix.cache.annotation.BeanInfo;
import com.privelix.cache.annotation.CacheKey;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity// 表示实体类，必须有
@Table(name = "tab_test")// 表示实体类对应的表名，必须有
@BeanInfo(loadtype = BeanInfo.LOAD_TYPE_START, synctime = 1)
public class TestData extends BaseBean {

    private static final long serialVersionUID = 1L;

    private int testKey1;

    private int testKey2;

    @Basic
    @CacheKey()
    @Column(name = "test_key1", precision = 10)
    public int getTestKey1() {
        return testKey1;
    }

    public void setTestKey1(int testKey1) {
        this.testKey1 = testKey1;
    }

    @Basic
    @Column(name = "test_key2", precision = 10)
    public int getTestKey2() {
        return testKey2;
    }

    public void setTestKey2(int testKey2) {
        this.testKey2 = testKey2;
    }
}
