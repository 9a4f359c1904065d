/*
 * Nutz Dao entity for one question_reply row. It holds ids tying it to a question, an issue and an
 * option, free-text content, the responding user's id, an identity string, a save flag and a
 * timestamp.
 */
package io.v.nutz.question.model;

import java.io.Serializable;
import java.util.Date;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * <p>答卷中的一个回答</p>
 */
@Table("question_reply")
public class Question_reply implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Long rid;

    @Column
    private Long rqid;

    @Column
    private Long riid;

    /**
     * Boxed Long, so a reply may leave it null; rcontent is a separate text field that can be
     * filled independently.
     */
    @Column
    private Long rwid;

    @Column
    private String rcontent;

    @Column
    private String ruserid;

    /**
     * Boxed Boolean, so null, true and false read back as three distinct states.
     */
    @Column
    private Boolean save;

    @Column
    private String ridentity;

    /**
     * Mapped as a date column; nothing in this class fills it, so it holds whatever the caller
     * sets.
     */
    @Column
    private Date rtime;

    public Long getRid() {
        return rid;
    }

    public void setRid(Long rid) {
        this.rid = rid;
    }

    public Long getRqid() {
        return rqid;
    }

    public void setRqid(Long rqid) {
        this.rqid = rqid;
    }

    public Long getRiid() {
        return riid;
    }

    public void setRiid(Long riid) {
        this.riid = riid;
    }

    public Long getRwid() {
        return rwid;
    }

    public void setRwid(Long rwid) {
        this.rwid = rwid;
    }

    public String getRcontent() {
        return rcontent;
    }

    public void setRcontent(String rcontent) {
        this.rcontent = rcontent;
    }

    public String getRuserid() {
        return ruserid;
    }

    public void setRuserid(String ruserid) {
        this.ruserid = ruserid;
    }

    public Boolean getSave() {
        return save;
    }

    public void setSave(Boolean save) {
        this.save = save;
    }

    public String getRidentity() {
        return ridentity;
    }

    public void setRidentity(String ridentity) {
        this.ridentity = ridentity;
    }

    public Date getRtime() {
        return rtime;
    }

    public void setRtime(Date rtime) {
        this.rtime = rtime;
    }
}
