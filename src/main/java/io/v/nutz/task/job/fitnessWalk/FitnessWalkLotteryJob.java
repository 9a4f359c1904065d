/*
 * A Quartz job that draws winners for one walking activity, reading its settings from the merged
 * job data map. It sums each user's daily peak step counts over a date window and keeps users who
 * pass either a step total or a count of qualifying days. It then shuffles them and inserts an
 * award row for each of the first N. The window is today alone unless mode is custom, in which
 * case it runs from startDate to endDate.
 */
package io.v.nutz.task.job.fitnessWalk;

import cn.hutool.core.date.DateUtil;

import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkAwardUser;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>健步走抽奖：从达标用户中随机抽取中奖者</p>
 * <p>everyday：当天步数达到 lotteryQualificationStep 的用户中抽 lotteryUserNum 人得幸运奖；
 * custom：startDate 至 endDate 间，有 lotteryQualificationDay 时取步数超过 lotteryQualificationStep 的天数达到它的用户，
 * 否则取累计步数达到 lotteryQualificationStep 的用户，抽 lotteryUserNum 人得 awardName</p>
 */
@IocBean
public class FitnessWalkLotteryJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(FitnessWalkLotteryJob.class);

    /**
     * Filled by Ioc injection, so the job only works when Quartz creates it through the Ioc
     * container.
     */
    @Inject
    private Dao dao;

    @Override
    public void execute(JobExecutionContext context) {
        // In the merged map, trigger data overrides job-detail data for the same key.
        JobDataMap data = context.getMergedJobDataMap();
        Date now = new Date();
        // A missing or non-numeric value throws NumberFormatException before anything is queried.
        // lotteryUserNum is parsed the same way, but only after the query.
        int step = Integer.parseInt(data.getString("lotteryQualificationStep"));
        // formatDate yields yyyy-MM-dd, the form the SQL compares against DATE(applyDate).
        String start = DateUtil.formatDate(now);
        String end = start;
        String awardName = "幸运奖";
        Predicate<NutMap> qualified = v -> v.getInt("steps") >= step;
        if ("custom".equals(data.getString("mode"))) {
            start = DateUtil.formatDate(DateUtil.parse(data.getString("startDate")));
            end = DateUtil.formatDate(DateUtil.parse(data.getString("endDate")));
            awardName = data.getString("awardName");
            Object day = data.get("lotteryQualificationDay");
            if (day != null) {
                int days = Integer.parseInt(day.toString());
                // Once a day count is set, the step total no longer decides eligibility; only the
                // days column does.
                qualified = v -> v.getInt("days") >= days;
            }
        }
        // The inner query keeps each user's highest step value per day, so several reports on one
        // day count once. The outer query sums those daily peaks into steps and counts days whose
        // peak is strictly above @step. Example: with step 10000 and daily peaks 12000, 10000 and
        // 9000, steps is 31000 and days is 1. User columns come from a LEFT JOIN, so they are null
        // for a userId with no user row.
        Sql sql = Sqls.queryRecord("SELECT d.userId, SUM(d.step) steps, SUM(d.step > @step) days,"
                + " u.loginname, u.username, u.unionname, u.unitname"
                + " FROM (SELECT userId, DATE(applyDate) day, MAX(step) step FROM fitness_walk_step"
                + " WHERE activityId = @activityId AND DATE(applyDate) >= @start AND DATE(applyDate) <= @end"
                + " GROUP BY userId, DATE(applyDate)) d LEFT JOIN `user` u ON u.id = d.userId"
                + " GROUP BY d.userId, u.loginname, u.username, u.unionname, u.unitname");
        sql.setParam("step", step).setParam("activityId", data.getString("id")).setParam("start", start).setParam("end", end);
        sql.setCallback(Sqls.callback.maps());
        dao.execute(sql);
        List<NutMap> candidates = sql.getList(NutMap.class).stream().filter(qualified).collect(Collectors.toList());
        // Putting the list in random order makes its first N entries a random draw.
        Collections.shuffle(candidates);
        // Caps the draw at the candidate count: 3 qualified users with lotteryUserNum 5 gives 3
        // winners, and no candidates gives none, so nothing is inserted.
        int winners = Math.min(candidates.size(), Integer.parseInt(data.getString("lotteryUserNum")));
        for (NutMap v : candidates.subList(0, winners)) {
            FitnessWalkAwardUser awardUser = new FitnessWalkAwardUser();
            awardUser.setActivityId(data.getString("id"));
            awardUser.setUserId(v.getString("userId"));
            awardUser.setLoginName(v.getString("loginname"));
            awardUser.setUsername(v.getString("username"));
            awardUser.setUnionName(v.getString("unionname"));
            awardUser.setUnitName(v.getString("unitname"));
            awardUser.setAwardName(awardName);
            // Stores the steps summed over the whole window, not a single day's count.
            awardUser.setAwardSteps(v.getInt("steps"));
            awardUser.setApplyDate(now);
            awardUser.setIsRead(0);
            // Each winner is inserted on its own and nothing checks earlier award rows, so a
            // second run over the same window adds another set.
            dao.insert(awardUser);
        }
        log.info(String.format("fitness walk lottery %s: %d of %d qualified users won %s", data.getString("id"), winners, candidates.size(), awardName));
    }
}
