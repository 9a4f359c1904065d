/*
 * Nutz DAO entity for table fitness_walk_step, with one row per stored step count of a user in an
 * activity, tied to a date through applyDate. It is a plain bean: private columns, each exposed by
 * a getter and setter, and no validation or logic of its own.
 */
package io.v.nutz.zhgh.fitnessWalk.model;

import java.io.Serializable;
import java.util.Date;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * <p>用户每日步数</p>
 */
@Table("fitness_walk_step")
public class FitnessWalkStep implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Long id;

    @Column
    private String activityId;

    @Column
    private String userId;

    /**
     * Boxed Integer, so a missing count reads as null, not 0.
     */
    @Column
    private Integer step;

    @Column
    private Date applyDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }
}
