/*
 * Wraps the Nutz QuartzManager. add builds a QuartzJob from plain values and schedules it, delete
 * removes a job by name and group, and getCronExeTimesPlus previews when a cron expression will
 * fire.
 */
package io.v.nutz.task.services;

import cn.hutool.core.date.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.nutz.integration.quartz.QuartzJob;
import org.nutz.integration.quartz.QuartzManager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.quartz.CronExpression;
import org.quartz.JobKey;

/**
 * <p>调度平台：把定时任务交给 Quartz</p>
 */
@IocBean
public class TaskPlatformService {

    @Inject
    private QuartzManager quartzManager;

    /**
     * <p>按 cron 调度任务类，data 为任务的 JSON 数据</p>
     */
    public void add(String name, String group, String jobClass, String cron, String note, String data) {
        QuartzJob job = new QuartzJob();
        job.setJobName(name);
        job.setJobGroup(group);
        job.setClassName(jobClass);
        job.setCron(cron);
        job.setComment(note);
        job.setDataMap(data);
        quartzManager.add(job);
    }

    /**
     * Name and group must match what add was given; MainSetup uses the task id for both. Returns
     * QuartzManager's result for that key.
     */
    public boolean delete(String name, String group) {
        return quartzManager.delete(new JobKey(name, group));
    }

    /**
     * <p>cron 接下来的执行时间；cron 不合法时抛出</p>
     */
    public List<String> getCronExeTimesPlus(String cron) throws ParseException {
        CronExpression expression = new CronExpression(cron);
        List<String> times = new ArrayList<>();
        // Counting starts from the current moment, in the expression's time zone, which defaults
        // to the system one.
        Date next = expression.getNextValidTimeAfter(new Date());
        // Stops after five times or when the expression has no later firing, so the list can be
        // shorter or empty. Example: "0 0 2 * * ?" gives the next five days at 02:00:00, formatted
        // as yyyy-MM-dd HH:mm:ss.
        while (next != null && times.size() < 5) {
            times.add(DateUtil.formatDateTime(next));
            next = expression.getNextValidTimeAfter(next);
        }
        return times;
    }
}
