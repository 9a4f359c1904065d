/*
 * Nutz Dao entity for the question table: a numeric id, a title and an integer flag.
 */
package io.v.nutz.question.model;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * <p>问卷；qflag 为 2 的问卷对小程序开放</p>
 */
@Table("question")
public class Question implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Long qid;

    @Column
    private String qtitle;

    /**
     * Boxed, so a row without a flag reads as null rather than 0.
     */
    @Column
    private Integer qflag;

    public Long getQid() {
        return qid;
    }

    public void setQid(Long qid) {
        this.qid = qid;
    }

    public String getQtitle() {
        return qtitle;
    }

    public void setQtitle(String qtitle) {
        this.qtitle = qtitle;
    }

    public Integer getQflag() {
        return qflag;
    }

    public void setQflag(Integer qflag) {
        this.qflag = qflag;
    }
}
