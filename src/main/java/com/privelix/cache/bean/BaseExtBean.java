/*
 * Adds one string column, ext_field, to BaseBean; it is stored in the database but left out of
 * JSON by the @JsonIgnore on its getter.
 */
package com.privelix.cache.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 *基础实体类(保存字符串属性)
 *
 */
@MappedSuperclass
public abstract class BaseExtBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private String extField;

    @JsonIgnore
    @Basic
    @Column(name = "ext_field")
    public String getExtField() {
        return extField;
    }

    public void setExtField(String extField) {
        this.extField = extField;
    }
}
