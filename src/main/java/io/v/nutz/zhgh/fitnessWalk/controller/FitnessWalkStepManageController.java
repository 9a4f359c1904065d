/*
 * Lets a client upload a user's monthly step history and read back daily steps,
 * lottery-qualification progress and award records for a walking activity. updateStepMonth turns
 * the uploaded JSON array into FitnessWalkStep rows and replaces stored days inside a
 * read-committed transaction. The read endpoints query those rows by activityId and userId and
 * shape them for display. Progress depends on the activity's lotteryMode. In "everyday" mode,
 * today's steps are measured against one daily threshold. In "custom" mode, each custom rule is
 * evaluated over its own date range. winningRecord returns a user's awards and then marks them as
 * read.
 */
package io.v.nutz.zhgh.fitnessWalk.controller;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkActivity;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkAwardUser;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkStep;
import io.v.nutz.zhgh.fitnessWalk.service.FitnessWalkCommonService;
import io.v.nutz.zhgh.fitnessWalk.utils.WeAppCloudUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * @Description
 * 运动步数管理
 */

@IocBean
@Ok("json")
@At("/platform/fitnessWalk/stepManage")
public class FitnessWalkStepManageController {



    /**
     * Supplies the Dao behind every query and write in this controller.
     */
    @Inject
    private BaseService baseService;

    @Inject
    private WeAppCloudUtil weAppCloudUtil;

    @Inject
    private RedisService redisService;


    /**
     * Supplies the activity definitions: time window, lottery mode and lottery rules.
     */
    @Inject
    private FitnessWalkCommonService fitnessWalkCommonService;




    /**
     * Expects monthSteps as a JSON array of objects holding step and a timestamp in seconds.
     * Returns null on success, or an error Result when userId is blank.
     */
    @At
    @Ok("json:full")
    @ViReturn
    @Aop("txREAD_COMMITTED")
    public Object updateStepMonth(String activityId,String userId,String monthSteps,Long start_time ,Long end_time) {

        // Checks the user id before any parsing, so no step row is written without an owner.
        if(StrUtil.isBlank(userId)){
            return Result.error("上传步数失败，请重新登录后再次上传!");
        }
        DateTime date1 = DateUtil.date(start_time);
        DateTime date2 = DateUtil.date(end_time);

        List<NutMap> steps= Json.fromJsonAsList(NutMap.class,monthSteps);
        // An array of exactly 31 entries loses its first element, so 31 entries become 30 rows.
        // Any other length is kept whole.
        if(Lang.isNotEmpty(steps) && steps.size()==31){
            steps.remove(0);
        }

        List<FitnessWalkStep> insertWxSteps = steps.stream().map(v -> {
            FitnessWalkStep step = new FitnessWalkStep();
            step.setActivityId(activityId);
            step.setUserId(userId);
            step.setStep(v.getInt("step"));
            // Timestamps arrive in seconds and are scaled to milliseconds, for example 1700000000
            // becomes 1700000000000.
            DateTime date = DateUtil.date(v.getLong("timestamp") * 1000);

            step.setApplyDate(date);
            return step;
        }).collect(Collectors.toList());

        // The dates to replace are gathered from the rows just built, one per uploaded entry.
        List<Date> applyDates = insertWxSteps.stream().map(v2 -> v2.getApplyDate()).collect(Collectors.toList());

        // 最早的日期不参与删除，已存有该日步数时也不再插入
        applyDates.remove(applyDates.stream().min(Date::compareTo).orElse(null));


        System.out.println(insertWxSteps.size());
        System.out.println(applyDates.size());
        System.out.println(Json.toJson(applyDates));



        // Clearing before inserting makes a re-upload overwrite every uploaded date except the
        // earliest one. Those dates are deleted here and rewritten from the new payload.
        baseService.dao().clear(FitnessWalkStep.class, Cnd.where("activityId","=",activityId).and("userId","=",userId).and("applyDate","in",applyDates));
        // A row is inserted when its date was just cleared. For the earliest date, a row is
        // inserted only when a count query finds nothing stored. Two entries with the same
        // timestamp both pass this filter and become two rows.
        baseService.dao().insert(insertWxSteps.stream().filter(v -> applyDates.contains(v.getApplyDate())
                || baseService.dao().count(FitnessWalkStep.class, Cnd.where("activityId","=",activityId).and("userId","=",userId).and("applyDate","=",v.getApplyDate())) == 0)
                .collect(Collectors.toList()));

        return null;
    }


    /**
     * Returns the stored steps inside the activity's start-to-end window, oldest first, as step
     * and millisecond-timestamp pairs.
     */
    @At
    @Ok("json:full")
    @ViReturn
    public Object getActivityDateStep(String activityId,String userId) {
        try {
            Cnd cnd = Cnd.NEW();
            FitnessWalkActivity activity = fitnessWalkCommonService.getActivity(activityId);
            DateTime startTime = DateUtil.date(activity.getStartTime());
            DateTime endTime = DateUtil.date(activity.getEndTime());
            cnd.and("activityId", "=", activityId);
            cnd.and("userId", "=", userId);
            cnd.and("applyDate", ">=", startTime);
            cnd.and("applyDate", "<=", endTime);
            cnd.asc("applyDate");
            // Grouping by applyDate collapses several rows for the same date into a single result
            // row.
            cnd.groupBy("applyDate");

            List<FitnessWalkStep> stepList = baseService.dao().query(FitnessWalkStep.class, cnd);
            return stepList.stream().map(v -> {
                return Map.of("step",v.getStep(),"timestamp",v.getApplyDate().getTime());
            }).collect(Collectors.toList());


        }catch (Exception e){
            // Any exception comes back as an error Result instead of the list, so callers receive
            // one of two response shapes.
            return Result.error(e.getMessage());

        }
    }

    /**
     * Returns a map holding everyDayLotteryMode or customLotteryMode, depending on lotteryMode.
     * Any other mode returns an empty map.
     */
    @At
    @Ok("json:full")
    @ViReturn
    public Object getActivityQualifyProgressBar(String activityId,String userId) {
        NutMap resultMap = NutMap.NEW();

        FitnessWalkActivity activity = fitnessWalkCommonService.getActivity(activityId);
        String lotteryMode = activity.getLotteryMode();

        if("everyday".equals(lotteryMode)){
            FitnessWalkActivity.DayLotteryRule dayLotteryRule = activity.getDayLotteryRule();
            // 每天抽奖
            Integer lotteryQualificationStep = dayLotteryRule.getLotteryQualificationStep();
            // 获取用户今天的步数
            FitnessWalkStep userWalkStep = baseService.dao().fetch(FitnessWalkStep.class, Cnd.where("userId", "=", userId)
                    .and("DATE( applyDate )", "=", DateUtil.today())
                    .and("activityId", "=", activityId));

            // 合格天数
            int complianceDay = baseService.dao().count(FitnessWalkStep.class, Cnd.where("userId", "=", userId)
                    .and("DATE(applyDate)", ">=", DateUtil.format(DateUtil.date(activity.getStartTime()), "yyyy-MM-dd"))
                    .and("DATE(applyDate)", "<=", DateUtil.format(DateUtil.date(activity.getEndTime()), "yyyy-MM-dd"))
                    .and("activityId", "=", activityId)
                    .and("step", ">", lotteryQualificationStep));

            // If no row exists for today, the step count is 0, which gives a 0% bar.
            Integer thisDayStep = userWalkStep == null ? Integer.valueOf(0) : userWalkStep.getStep();
            // The ratio is rounded half-up to four decimals, scaled by 100 and formatted with at
            // most two decimals. For example, 4500 of 6000 gives 0.7500, then 75.0000, then 75;
            // 1000 of 3000 gives 33.33. Steps above the threshold give more than 100, and a zero
            // threshold makes the division throw.
            BigDecimal lotteryQualificationStepBig = new BigDecimal(lotteryQualificationStep);
            BigDecimal thisDayStepBig = new BigDecimal(thisDayStep);
            // 计算进度条比例
            BigDecimal divide = thisDayStepBig.divide(lotteryQualificationStepBig,4,RoundingMode.HALF_UP);
            // 计算百分比值
            BigDecimal percentValue = divide.multiply(new BigDecimal("100"));

// 创建DecimalFormat对象，指定格式化模式
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
// 使用DecimalFormat格式化百分比值
            String formattedPercent = decimalFormat.format(percentValue);

            // between yields the absolute gap in whole days, so a start on the 1st and an end on
            // the 10th gives 9, not 10.
            long betweenDay = DateUtil.date(activity.getStartTime()).between(DateUtil.date(activity.getEndTime()), DateUnit.DAY);

            NutMap map = new NutMap();
            map.setv("mode","everyDayLottery");
            map.setv("userStep",thisDayStep);
            // In this mode complianceSumStep carries the single daily threshold, not a total.
            map.setv("complianceSumStep",lotteryQualificationStep);
            map.setv("complianceProportion",Double.parseDouble(formattedPercent));
            map.setv("betweenDay",betweenDay);
            // complianceDay counts stored days within the activity dates whose steps strictly
            // exceed the threshold. A day that exactly meets the threshold does not count.
            map.setv("complianceDay",complianceDay);

            resultMap.addv("everyDayLotteryMode",map);


        } else if ("custom".equals(lotteryMode)) {
            List<FitnessWalkActivity.CustomLotteryRule> customLotteryRules = activity.getCustomLotteryRules();

            // Loads every stored day inside the activity window once. Each rule then filters this
            // list in memory.
            List<FitnessWalkStep> userWalkSteps = baseService.dao().query(FitnessWalkStep.class, Cnd.where("userId", "=", userId)
                    .and("activityId", "=", activityId)
                    .and("DATE(applyDate)", ">=", DateUtil.format(DateUtil.date(activity.getStartTime()), "yyyy-MM-dd"))
                    .and("DATE(applyDate)", "<=", DateUtil.format(DateUtil.date(activity.getEndTime()), "yyyy-MM-dd")));

            // 规则进度
            List<NutMap> result = new ArrayList<>();

            // Rules are handled in list order, and each one adds one entry to the result. A rule
            // that matches neither branch below still adds its map, empty.
            for (FitnessWalkActivity.CustomLotteryRule rule:customLotteryRules){
                NutMap nutMap = NutMap.NEW();
                // 获取这区间的数据
                List<FitnessWalkStep> partSteps = userWalkSteps.stream().filter(
                        s -> DateUtil.compare(s.getApplyDate(), rule.getStartDate()) >= 0
                                && DateUtil.compare(s.getApplyDate(), rule.getEndDate()) <= 0)
                        .collect(Collectors.toList());

                Integer lotteryQualificationDay = rule.getLotteryQualificationDay();
                Integer lotteryQualificationStep = rule.getLotteryQualificationStep();

                // When both a day count and a step threshold are set, the rule uses a daily
                // threshold. userSumStep is today's steps only if today falls inside the rule
                // range, otherwise 0.
                if(lotteryQualificationDay != null  && lotteryQualificationStep != null){
                    // 每天步数进度条
                    nutMap.put("mode", "customLotteryEveryDayStepMode");
                    nutMap.put("userSumStep", partSteps.stream()
                            .filter(s -> DateUtil.compare(s.getApplyDate(), new Date(),"yyyy-MM-dd") == 0)
                            .findFirst().map(s-> s.getStep()).orElse(0));
                    nutMap.put("complianceStep",lotteryQualificationStep);
                    // For example, 5 days at 8000 steps gives 40000.
                    nutMap.put("complianceSumStep",lotteryQualificationDay*lotteryQualificationStep);
                    // A day counts only when its steps strictly exceed the threshold.
                    nutMap.put("userComplianceSumDay", partSteps.stream().filter(s -> s.getStep() > lotteryQualificationStep).count());
                    nutMap.put("complianceSumDay",lotteryQualificationDay);
                } else if (lotteryQualificationDay == null  && lotteryQualificationStep != null) {
                    // 累计步数进度条
                    nutMap.put("mode", "customLotterySumStepMode");
                    // When only a step threshold is set, the steps in the range are summed and
                    // compared with it as a total. A rule with a day count but no step threshold
                    // fits neither branch.
                    nutMap.put("userSumStep", partSteps.stream().mapToInt(s -> s.getStep()).sum());
                    nutMap.put("complianceSumStep",lotteryQualificationStep);
                    nutMap.put("title", DateUtil.format(rule.getStartDate(),"MM月dd日") + "至" + DateUtil.format(rule.getEndDate(),"MM月dd日"));

                }

                result.add(nutMap);
            }

            resultMap.addv("customLotteryMode",result);
        }



        return resultMap;
    }




    /**
     * Queries the user's award rows for the activity before setting isRead to 1 on all of them, so
     * the returned rows keep their earlier read state.
     */
    @At
    @Ok("json:full")
    public Result winningRecord(String activityId,String userId) {
        List<FitnessWalkAwardUser> awardUsers = baseService.dao().query(FitnessWalkAwardUser.class, Cnd
                .where("activityId", "=", activityId)
                .and("userId","=",userId));

        // 清除未读
        baseService.dao().update(FitnessWalkAwardUser.class,Chain.make("isRead",1),Cnd
                .where("activityId", "=", activityId)
                .and("userId","=",userId));
        return Result.success(awardUsers);

    }

    /**
     * Answers with a success Result that carries no data.
     */
    @At
    @Ok("json:full")
    public Result hasReadAward(String activityId) {
        return Result.success();

    }



}
