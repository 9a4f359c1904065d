/*
 * Nutz Dao entity for sys_union: a string key and a name.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * <p>分工会</p>
 */
@Table("sys_union")
public class Sys_union implements Serializable {
    private static final long serialVersionUID = 1L;

    @Name
    private String id;

    @Column
    private String unionname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnionname() {
        return unionname;
    }

    public void setUnionname(String unionname) {
        this.unionname = unionname;
    }
}
