/*
 * Nutz Dao entity for question_issue rows. Each row holds its own id, a question id in iqid, a
 * title, an integer type and a sort number, plus an unmapped list of options.
 */
package io.v.nutz.question.model;

import java.io.Serializable;
import java.util.List;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * <p>问卷的题目，按 ipxbh 排序；wors 为其选项</p>
 */
@Table("question_issue")
public class Question_issue implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Long iid;

    @Column
    private Long iqid;

    @Column
    private String ititle;

    @Column
    private Integer itype;

    /**
     * Only a stored number; any ordering by it happens in the query that loads the rows.
     */
    @Column
    private Integer ipxbh;

    private List<Question_wor> wors;

    public Long getIid() {
        return iid;
    }

    public void setIid(Long iid) {
        this.iid = iid;
    }

    public Long getIqid() {
        return iqid;
    }

    public void setIqid(Long iqid) {
        this.iqid = iqid;
    }

    public String getItitle() {
        return ititle;
    }

    public void setItitle(String ititle) {
        this.ititle = ititle;
    }

    public Integer getItype() {
        return itype;
    }

    public void setItype(Integer itype) {
        this.itype = itype;
    }

    public Integer getIpxbh() {
        return ipxbh;
    }

    public void setIpxbh(Integer ipxbh) {
        this.ipxbh = ipxbh;
    }

    public List<Question_wor> getWors() {
        return wors;
    }

    public void setWors(List<Question_wor> wors) {
        this.wors = wors;
    }
}
