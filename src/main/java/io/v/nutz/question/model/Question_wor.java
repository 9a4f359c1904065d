/*
 * Nutz Dao entity for question_wor rows: an option's own id, a parent id in wiid, a title and a
 * sort number.
 */
package io.v.nutz.question.model;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * <p>题目的选项，按 wpxbh 排序</p>
 */
@Table("question_wor")
public class Question_wor implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Long wid;

    @Column
    private Long wiid;

    @Column
    private String wtitle;

    /**
     * A stored number only; ordering by it is left to the query that loads options.
     */
    @Column
    private Integer wpxbh;

    public Long getWid() {
        return wid;
    }

    public void setWid(Long wid) {
        this.wid = wid;
    }

    public Long getWiid() {
        return wiid;
    }

    public void setWiid(Long wiid) {
        this.wiid = wiid;
    }

    public String getWtitle() {
        return wtitle;
    }

    public void setWtitle(String wtitle) {
        this.wtitle = wtitle;
    }

    public Integer getWpxbh() {
        return wpxbh;
    }

    public void setWpxbh(Integer wpxbh) {
        this.wpxbh = wpxbh;
    }
}
