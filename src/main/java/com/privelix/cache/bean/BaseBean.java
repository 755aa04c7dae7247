/*
 * Base class for cached, persisted entities. It supplies the integer primary key, mapped to column
 * "id", and a map from method names to values. The map is created only when first needed and is
 * kept out of both the database and JSON output.
 */
package com.privelix.cache.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

@MappedSuperclass
public abstract class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;

    private Map<String, Object> keyMap;

    @Id
    @Column(name = "id", unique = true, nullable = false)
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Transient
    @JsonIgnore
    public Map<String, Object> getMethodKeyList() {
        return keyMap;
    }

    @Transient
    public void addMethodKey(String method, Object value) {
        // The map is created on the first add, so getMethodKeyList returns null until then; adding
        // an existing method name overwrites its value.
        if (null == keyMap) {
            keyMap = new HashMap<String, Object>();
        }
        keyMap.put(method, value);
    }

    @Transient
    public void delMethodKey(String method) {
        if (null != keyMap) {
            keyMap.remove(method);
        }
    }
}
