/*
 * Nutz Dao entity for the sys_task table, describing one scheduled job: its job class name, cron
 * expression, note, JSON data and a disabled flag.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * <p>定时任务</p>
 */
@Table("sys_task")
public class Sys_task implements Serializable {
    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = {@EL("uuid()")})
    private String id;

    /**
     * Not used when scheduling, because MainSetup names the Quartz job by id.
     */
    @Column
    private String name;

    @Column
    private String note;

    /**
     * Class name handed to QuartzJob.setClassName when the task is scheduled.
     */
    @Column
    private String jobClass;

    @Column
    private String cron;

    /**
     * Passed to QuartzJob.setDataMap. FitnessWalkLotteryJob reads keys such as id, mode and
     * lotteryQualificationStep from the resulting job data map.
     */
    @Column
    private String data;

    /**
     * Primitive, so it defaults to false; only rows with false are scheduled at startup.
     */
    @Column
    private boolean disabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass(String jobClass) {
        this.jobClass = jobClass;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
