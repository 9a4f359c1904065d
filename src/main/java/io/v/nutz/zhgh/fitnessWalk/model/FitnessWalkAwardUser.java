/*
 * Nutz DAO entity for table fitness_walk_award_user, holding one award record: the activity and
 * user it belongs to, the user's login name, display name, union and unit names, the award name, a
 * step count, a date and an isRead flag. It has no logic: each field is private and read or
 * written only through its own getter and setter. Unnamed @Column annotations let Nutz map each
 * field to a column by the field's own name.
 */
package io.v.nutz.zhgh.fitnessWalk.model;

import java.io.Serializable;
import java.util.Date;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * <p>中奖用户</p>
 */
@Table("fitness_walk_award_user")
public class FitnessWalkAwardUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Long id;

    @Column
    private String activityId;

    @Column
    private String userId;

    @Column
    private String loginName;

    @Column
    private String username;

    @Column
    private String unionName;

    @Column
    private String unitName;

    @Column
    private String awardName;

    /**
     * Boxed Integer, so an unset step count is null rather than 0; callers unboxing it must handle
     * null.
     */
    @Column
    private Integer awardSteps;

    /**
     * Stored as java.util.Date, so it carries both date and time as written by the caller; this
     * class does not truncate it to a day.
     */
    @Column
    private Date applyDate;

    /**
     * Boxed Integer flag with no values defined in this class; like the other wrappers it is null
     * until set.
     */
    @Column
    private Integer isRead;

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

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUnionName() {
        return unionName;
    }

    public void setUnionName(String unionName) {
        this.unionName = unionName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getAwardName() {
        return awardName;
    }

    public void setAwardName(String awardName) {
        this.awardName = awardName;
    }

    public Integer getAwardSteps() {
        return awardSteps;
    }

    public void setAwardSteps(Integer awardSteps) {
        this.awardSteps = awardSteps;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public Integer getIsRead() {
        return isRead;
    }

    public void setIsRead(Integer isRead) {
        this.isRead = isRead;
    }
}
