/*
 * Serves fitness-walk activity data held in a remote document collection reached through
 * weAppCloudUtil, and keeps JSON copies of single activities and the activity list in Redis under
 * keys starting with "FitnessWalk:". Shiro roles narrow the results, so a holder of H04 without
 * one of the exempt roles sees only activities of their own union. Single activities are returned
 * with temporary URLs resolved for their cover, certificate cover and random pictures. After a
 * save, addOrEditDoSaveRedis refreshes the caches, and addLotteryTask turns the lottery settings
 * into cron tasks that are stored in the local task table and registered with the task platform,
 * after any old tasks for the same activity are removed. Step rankings and award lists are read
 * from the relational database with the Nutz Dao, bounded by the activity's dates.
 */
package io.v.nutz.zhgh.fitnessWalk.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.wizzer.framework.page.Pagination;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysTaskService;
import io.v.nutz.task.services.TaskPlatformService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zhgh.fitnessWalk.contants.Cascader;
import io.v.nutz.zhgh.fitnessWalk.contants.FitnessWalkMode;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkActivity;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkAwardUser;
import io.v.nutz.zhgh.fitnessWalk.service.FitnessWalkCommonService;
import io.v.nutz.zhgh.fitnessWalk.utils.WeAppCloudUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * Created by the Nutz IoC container, which passes the bean named dao to the constructor below.
 */
@IocBean(args = "refer:dao")
public class FitnessWalkCommonServiceImpl extends ViServiceImpl implements FitnessWalkCommonService {

    /**
     * Holds activity JSON under FitnessWalk:<id> for one activity and FitnessWalk:ActivityList for
     * the summary list.
     */
    @Inject
    private RedisService redisService;
    /**
     * Runs query scripts against the activity collection and, through httpFile, turns stored
     * picture references into temporary URLs.
     */
    @Inject
    private WeAppCloudUtil weAppCloudUtil;
    /**
     * sysTaskService keeps task rows in the local database and taskPlatformService registers them
     * with the scheduler; addLotteryTask keeps the two in step.
     */
    @Inject
    private SysTaskService sysTaskService;
    @Inject
    private TaskPlatformService taskPlatformService;

    public FitnessWalkCommonServiceImpl(Dao dao) {
        super(dao);
    }

    /**
     * Returns the activity with the given id, or null when the query finds no document or when a
     * restricted caller asks for another union's activity. A failure of the remote query or of URL
     * resolution reaches the caller as a RuntimeException.
     */
    @Override
    public FitnessWalkActivity getActivity(String activityId) {
        // Same key that addOrEditDoSaveRedis overwrites after a save.
        String redisKey = "FitnessWalk:" + activityId;
        Boolean exists = redisService.exists(redisKey);
        FitnessWalkActivity activity = null;
        exists = false;
        if (exists) {
            String string = redisService.get(redisKey);
            activity = JSONObject.parseObject(string, FitnessWalkActivity.class);
            if (Lang.isNotEmpty(activity.getRandomPics())) {
                List<String> urlStr = new ArrayList<>();
                for (String url : activity.getRandomPics()) {
                    String tempUrl = weAppCloudUtil.httpFile(url);
                    urlStr.add(tempUrl);
                }
                activity.setTemplateRandomPics(urlStr);
                redisService.set(redisKey, JSONObject.toJSONString(activity));
            }
            //封面临时URL
            if (Strings.isNotBlank(activity.getCover())) {
                String tempUrl = weAppCloudUtil.httpFile(activity.getCover());
                activity.setTempCover(tempUrl);
            }
            //完成证书封面临时链接
            if (Strings.isNotBlank(activity.getCompletionCertificateCover())) {
                String tempUrl = weAppCloudUtil.httpFile(activity.getCompletionCertificateCover());
                activity.setTempCompletionCertificateCover(tempUrl);
            }
        } else {
            StringBuilder sql = new StringBuilder();
            // Json.toJson quotes the id as a JSON string, so an id abc yields the script
            // db.collection('activity').doc("abc").get().
            sql.append("db.collection('activity').doc(").append(Json.toJson(activityId)).append(").get()");
            try {
                JSONObject jsonObject = weAppCloudUtil.request(WeAppCloudUtil.CRUD.QUERY, sql.toString());
                // The response's data array holds each document as a JSON string; only the first
                // one is mapped, and an empty array gives null.
                activity = jsonObject.getJSONArray("data").stream().map(v -> JSON.parseObject((String) v, FitnessWalkActivity.class))
                        .findFirst().orElse(null);
                if (activity == null) {
                    return null;
                }
                // Temporary URLs are resolved before caching, so the cached JSON carries them next
                // to the stored references.
                if (Lang.isNotEmpty(activity.getRandomPics())) {
                    List<String> urlStr = new ArrayList<>();
                    for (String url : activity.getRandomPics()) {
                        String tempUrl = weAppCloudUtil.httpFile(url);
                        urlStr.add(tempUrl);
                    }
                    activity.setTemplateRandomPics(urlStr);
                }
                //封面临时URL
                if (Strings.isNotBlank(activity.getCover())) {
                    String tempCover = weAppCloudUtil.httpFile(activity.getCover());
                    activity.setTempCover(tempCover);
                }
                if (Strings.isNotBlank(activity.getCompletionCertificateCover())) {
                    String tempUrl = weAppCloudUtil.httpFile(activity.getCompletionCertificateCover());
                    activity.setTempCompletionCertificateCover(tempUrl);
                }
                // Stored with the CACHE_TIME expiry, unlike the write in addOrEditDoSaveRedis,
                // which has none.
                redisService.setex(redisKey, CACHE_TIME, JSONObject.toJSONString(activity));
            } catch (Exception e) {
                // The original exception is only printed; callers receive a new RuntimeException
                // with a fixed message and no cause attached.
                e.printStackTrace();
                throw new RuntimeException("获取数据异常!");
            }
        }
        //权限筛选
        if (ShiroUtil.hasRole("H04") && !ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            // Restricted callers (H04 without sysadmin or A06) get the activity only when its
            // unionId equals their own, and null otherwise, just as if it did not exist.
            return Vi.getUnionId().equals(activity.getUnionId()) ? activity : null;
        } else {
            return activity;
        }
    }

    /**
     * Returns the summary list of every activity, newest start time first, with only the projected
     * fields filled. The list is cached without expiry until addOrEditDoSaveRedis deletes it, and
     * it is stored before role filtering, so one cached copy serves every caller.
     */
    @Override
    public List<FitnessWalkActivity> getAllActivity() {
        List<FitnessWalkActivity> fitnessWalkActivities;
        if (redisService.exists("FitnessWalk:ActivityList")) {
            String dataString = redisService.get("FitnessWalk:ActivityList");
            fitnessWalkActivities = JSONObject.parseArray(dataString, FitnessWalkActivity.class);
        } else {
            StringBuilder sql = new StringBuilder();
            // The projection keeps the names, mode, start and end times and unionId, which is all
            // that the list and cascaderActivity read.
            sql.append("db.collection('activity').field({")
                    .append("masterActivityName:true,")
                    .append("branchActivityName:true,")
                    .append("activityModel:true,")
                    .append("endTime:true,")
                    .append("startTime:true,")
                    .append("unionId:true")
                    .append("}).orderBy('startTime', 'desc').get()");
            JSONObject jsonObject = weAppCloudUtil.request(WeAppCloudUtil.CRUD.QUERY, sql.toString());
            fitnessWalkActivities = jsonObject.getJSONArray("data").stream()
                    .map(v -> JSON.parseObject((String) v, FitnessWalkActivity.class))
                    .collect(Collectors.toList());
            // 缓存未经权限筛选的完整列表
            redisService.set("FitnessWalk:ActivityList", JSONObject.toJSONString(fitnessWalkActivities));
        }
        //权限筛选
        if (ShiroUtil.hasRole("H04") && !ShiroUtil.hasAnyRoles("sysadmin,SchoolUnionAdmin,SchoolUnionFitnessWalkAdmin,A06")) {
            // Besides sysadmin and A06, the two school-union roles are exempt here, whereas
            // getActivity does not exempt them; such a user can see an activity in this list that
            // getActivity then returns as null.
            fitnessWalkActivities = fitnessWalkActivities.stream().filter(v -> Vi.getUnionId().equals(v.getUnionId()))
                    .collect(Collectors.toList());
        }
        return fitnessWalkActivities;
    }

    /**
     * Builds cascader options for activities of the given mode that start within the given
     * calendar year, grouped by master activity name. A group with one activity becomes a leaf
     * whose value is that activity's id. A group with several activities keeps the first id as its
     * own value and gets one child per activity, labelled with its branch name. For example, two
     * matching activities named Walk with branches A and B give one node Walk with children A and
     * B. Groups come out in the order of the HashMap that groupingBy builds, not in start-time
     * order.
     */
    @Override
    public List<Cascader> cascaderActivity(int year, FitnessWalkMode mode) {
        Calendar calendar = Calendar.getInstance();
        // Only the year is replaced; beginOfYear and endOfYear then widen the date to the whole
        // year in the default time zone, and startTime is compared against those bounds in epoch
        // milliseconds.
        calendar.set(Calendar.YEAR, year);
        long startTs = DateUtil.beginOfYear(calendar.getTime()).getTime();
        long endTs = DateUtil.endOfYear(calendar.getTime()).getTime();
        return this.getAllActivity().stream()
                .filter(v -> (v.getActivityModel().equals(mode.getValue()) && v.getStartTime() >= startTs && v.getStartTime() <= endTs))
                .collect(Collectors.groupingBy(FitnessWalkActivity::getMasterActivityName))
                .entrySet()
                .stream().map(entry -> {
                    Cascader cascader = new Cascader();
                    cascader.setValue(entry.getValue().stream().findFirst().map(FitnessWalkActivity::get_id).orElse(null));
                    cascader.setLabel(entry.getKey());
                    if (entry.getValue().size() > 1) {
                        List<Cascader> children = entry.getValue().stream().map(z -> {
                            Cascader cascader2 = new Cascader();
                            cascader2.setLabel(z.getBranchActivityName());
                            cascader2.setValue(z.get_id());
                            return cascader2;
                        }).collect(Collectors.toList());
                        cascader.setChildren(children);
                    }
                    return cascader;
                }).collect(Collectors.toList());
    }

    /**
     * Refreshes the caches after a save: the list key is dropped, so the next getAllActivity call
     * reloads it from the collection, and the saved activity is written under FitnessWalk:<id>
     * without expiry. For an edit, the old key is deleted first.
     */
    @Override
    public void addOrEditDoSaveRedis(FitnessWalkActivity activity, Boolean isAdd) {
        if (!isAdd) {
            redisService.del("FitnessWalk:" + activity.get_id());
        }
        redisService.del("FitnessWalk:ActivityList");
        redisService.set("FitnessWalk:" + activity.get_id(), JSONObject.toJSONString(activity));
    }

    /**
     * Replaces the scheduled lottery jobs of an activity. Tasks whose note equals the activity id
     * are removed from both the platform and the table. New tasks are then created by lottery
     * mode: one daily task for everyday, and one task per rule for custom. Any other mode only
     * clears the old tasks. A failure part way through leaves the tasks created before it in
     * place.
     */
    @Override
    public void addLotteryTask(FitnessWalkActivity fitnessWalkActivity) {

        //删除旧的任务
        List<Sys_task> sys_tasks = sysTaskService.query(Cnd.where("note", "=", fitnessWalkActivity.get_id()));
        if (CollectionUtil.isNotEmpty(sys_tasks)) {
            sys_tasks.forEach(v -> {
                // The platform job is addressed by the task's database id in both arguments, the
                // same way add registers it below.
                taskPlatformService.delete(v.getId(), v.getId());
                sysTaskService.delete(v.getId());
            });
        }

        //每天
        if ("everyday".equals(fitnessWalkActivity.getLotteryMode())) {
            //获取设置的规则
            FitnessWalkActivity.DayLotteryRule dayLotteryRule = fitnessWalkActivity.getDayLotteryRule();
            // Without a day rule nothing new is scheduled, although the old tasks are already
            // gone.
            if (Lang.isNotEmpty(dayLotteryRule)) {
                String lotteryTime = dayLotteryRule.getEveryDayLotteryTime();
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                Date timeDate = null;
                try {
                    // The time must be in HH:mm:ss form; an unparseable value aborts with a
                    // RuntimeException after the old tasks have been deleted.
                    timeDate = timeFormat.parse(lotteryTime);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                // Builds a six-field cron with seconds first and wildcard day and month, so a time
                // of 20:30:05 gives "5 30 20 * * ?", which fires every day at that time.
                String cron = timeDate.getSeconds() + " " + timeDate.getMinutes() + " " + timeDate.getHours() + " * * ?";
                try {
                    Sys_task sys_task = new Sys_task();
                    sys_task.setCron(cron);
                    //验证cron并获取执行时间
                    List<String> cronExeTimes = taskPlatformService.getCronExeTimesPlus(cron);
                    // getCronExeTimesPlus serves as validation; an empty result means no task is
                    // stored or registered.
                    if (CollectionUtil.isNotEmpty(cronExeTimes)) {
                        sys_task.setName(fitnessWalkActivity.getMasterActivityName());
                        sys_task.setNote(fitnessWalkActivity.get_id());
                        //执行任务对应包路径
                        sys_task.setJobClass("io.v.nutz.task.job.fitnessWalk.FitnessWalkLotteryJob");
                        //定时任务数据
                        HashMap<String, Object> map = new HashMap<>(5);
                        map.put("id",fitnessWalkActivity.get_id());
                        map.put("lotteryQualificationStep",dayLotteryRule.getLotteryQualificationStep().toString());
                        map.put("lotteryUserNum",dayLotteryRule.getLotteryUserNum().toString());
                        map.put("mode","everyday");
                        sys_task.setData(Json.toJson(map));
                        // 将定时任务录入本地数据库
                        sys_task = sysTaskService.insert(sys_task);
                        // 添加定时任务至调度平台,传入数据库id
                        taskPlatformService.add(sys_task.getId(), sys_task.getId(), sys_task.getJobClass(), sys_task.getCron(), sys_task.getNote(), sys_task.getData());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        //自定义
        else if ("custom".equals(fitnessWalkActivity.getLotteryMode())) {
            List<FitnessWalkActivity.CustomLotteryRule> customLotteryRules = fitnessWalkActivity.getCustomLotteryRules();
            // Null rules are removed from the activity's own list, so the caller's object changes
            // as well.
            customLotteryRules.removeIf(Lang::isEmpty);
            for (FitnessWalkActivity.CustomLotteryRule rule : customLotteryRules) {
                Date lotteryTime = rule.getLotteryTime();
                // Each rule fires at its exact lottery time: the pattern formats seconds, minutes,
                // hours, day and month, so 08:15:30 on day dd of month MM gives "30 15 08 dd MM
                // ?".
                SimpleDateFormat dateFormatCron = new SimpleDateFormat("ss mm HH dd MM ?");
                String cron = dateFormatCron.format(lotteryTime);
                try {
                    Sys_task sys_task = new Sys_task();
                    sys_task.setCron(cron);
                    //验证cron并获取执行时间
                    List<String> cronExeTimes = null;
                    try {
                        cronExeTimes = taskPlatformService.getCronExeTimesPlus(cron);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    if (Lang.isNotEmpty(cronExeTimes)) {
                        // The lottery time in milliseconds is appended to the name, so tasks of
                        // the same activity get distinct names.
                        sys_task.setName(fitnessWalkActivity.getMasterActivityName() + rule.getLotteryTime().getTime());
                        sys_task.setNote(fitnessWalkActivity.get_id());
                        //执行任务对应包路径
                        sys_task.setJobClass("io.v.nutz.task.job.fitnessWalk.FitnessWalkLotteryJob");
                        //定时任务数据
                        HashMap<String, Object> map = new HashMap<>(8);
                        map.put("id", fitnessWalkActivity.get_id());
                        map.put("lotteryQualificationStep", rule.getLotteryQualificationStep().toString());
                        map.put("lotteryUserNum", rule.getLotteryUserNum().toString());
                        map.put("startDate",rule.getStartDate());
                        map.put("endDate",rule.getEndDate());
                        map.put("lotteryQualificationDay",rule.getLotteryQualificationDay());
                        map.put("awardName",rule.getAwardName());
                        map.put("mode", "custom");
                        sys_task.setData(Json.toJson(map));
                        // 将定时任务录入本地数据库
                        sys_task = sysTaskService.insert(sys_task);
                        // 添加定时任务至调度平台,传入数据库id
                        taskPlatformService.add(sys_task.getId(), sys_task.getId(), sys_task.getJobClass(), sys_task.getCron(), sys_task.getNote(), sys_task.getData());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Pages the shared ranking query using the form's page number, page size and search field and
     * keyword.
     */
    @Override
    public Pagination getStepRankingPagination(PageForm pageForm, String activityId, String unionId, String unitId, String mode) {
        Sql sql = this.rankingListSql(pageForm.getSearchName(), pageForm.getSearchKeyword(), activityId, unionId, unitId, mode);
        return this.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    /**
     * Runs the same ranking query as the paged variant but returns every row.
     */
    @Override
    public List<NutMap> getStepRankingList(String searchName, String searchKeyword, String activityId, String unionId, String unitId, String mode) {
        Sql sql = this.rankingListSql(searchName, searchKeyword, activityId, unionId, unitId, mode);
        return this.listMap(sql);
    }

    /**
     * Returns award boards for display, or an empty list when the activity is missing or hidden
     * from the caller. Everyday mode gives two boards, yesterday and today, both titled with the
     * fixed award name; custom mode gives one board per rule, in the rules' order.
     */
    @Override
    public List<NutMap> getWiningRankingUserList(String activityId) {
        FitnessWalkActivity activity = this.getActivity(activityId);
        List<NutMap> resultMapList = new ArrayList<>();
        if (activity == null) {
            return resultMapList;
        }
        if ("everyday".equals(activity.getLotteryMode())) {
            // Only awards with DATE(applyDate) on or after yesterday's yyyy-MM-dd string are
            // loaded from the database.
            String lastDayFormat = DateUtil.format(DateUtil.offsetDay(new Date(), -1), "yyyy-MM-dd");
            List<FitnessWalkAwardUser> awardUserList = this.dao().query(FitnessWalkAwardUser.class,
                    Cnd.where("activityId", "=", activityId)
                            .and("DATE( applyDate )", ">=", lastDayFormat));
            //昨日中奖名单
            List<FitnessWalkAwardUser> lastDayAwardUserList = awardUserList.stream()
                    .filter(v -> DateUtil.compare(v.getApplyDate(), DateUtil.offsetDay(new Date(), -1), "yyyy-MM-dd") == 0)
                    .collect(Collectors.toList());
            //昨日中奖人
            NutMap lastDayAwardMap = new NutMap();
            lastDayAwardMap.put("title","昨日中奖榜");
            lastDayAwardMap.put("lotteryTime", lastDayFormat);
            lastDayAwardMap.put("awardName","幸运奖");
            lastDayAwardMap.put("awardList", lastDayAwardUserList);
            resultMapList.add(lastDayAwardMap);
            //今日中奖人
            List<FitnessWalkAwardUser> thisDayAwardUserList = CollectionUtil.subtract(awardUserList, lastDayAwardUserList).stream().collect(Collectors.toList());
            NutMap thisDayAwardMap = new NutMap();
            thisDayAwardMap.put("title","今日中奖榜");
            thisDayAwardMap.put("lotteryTime", DateUtil.today());
            thisDayAwardMap.put("awardName","幸运奖");
            thisDayAwardMap.put("awardList", thisDayAwardUserList);
            resultMapList.add(thisDayAwardMap);
        } else if ("custom".equals(activity.getLotteryMode())) {
            List<FitnessWalkActivity.CustomLotteryRule> customLotteryRules = activity.getCustomLotteryRules();
            // All awards of the activity are loaded once, and each rule then picks those whose
            // applyDate falls on the same day as its lotteryTime.
            List<FitnessWalkAwardUser> awardUserList = this.dao().query(FitnessWalkAwardUser.class, Cnd.where("activityId", "=", activityId));
            for (FitnessWalkActivity.CustomLotteryRule rule : customLotteryRules) {
                NutMap map = new NutMap();
                List<FitnessWalkAwardUser> customAwardList = awardUserList.stream()
                        .filter(v -> DateUtil.compare(v.getApplyDate(),
                                DateUtil.date(rule.getLotteryTime()), "yyyy-MM-dd") == 0)
                        .collect(Collectors.toList());
                // The title is the start and end dates as MM-dd joined by 至, followed by the award
                // name and 中奖榜; prizeOption builds the same text.
                map.put("title",DateUtil.format(DateUtil.date(rule.getStartDate()), "MM-dd")+
                        "至"+DateUtil.format(DateUtil.date(rule.getEndDate()), "MM-dd")
                        +rule.getAwardName()+"中奖榜");
                map.put("lotteryTime",DateUtil.format(rule.getLotteryTime(),"yyyy-MM-dd"));
                map.put("awardName",rule.getAwardName());
                map.put("awardList",customAwardList);
                resultMapList.add(map);
            }
        }
        return resultMapList;
    }

    /**
     * Lists the custom rules as options, using the same title text as the award boards and the
     * rule's lotteryTime as the value. Returns null, not an empty list, when the activity is
     * missing or hidden, or when it is not in custom mode.
     */
    @Override
    public List<NutMap> prizeOption(String activityId) {
        FitnessWalkActivity activity = this.getActivity(activityId);
        if (activity != null && "custom".equals(activity.getLotteryMode())) {
            List<FitnessWalkActivity.CustomLotteryRule> customLotteryRules = activity.getCustomLotteryRules();
            return customLotteryRules.stream()
                    .map(rule -> {
                        NutMap map = new NutMap();
                        map.put("text",DateUtil.format(DateUtil.date(rule.getStartDate()), "MM-dd")+
                                "至"+DateUtil.format(DateUtil.date(rule.getEndDate()), "MM-dd")
                                +rule.getAwardName()+"中奖榜");
                        map.put("value",rule.getLotteryTime());
                        return map;
                    }).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Builds the per-user ranking query. total_steps sums the daily step values of at least 6000
     * within the date window, and standardsDays counts the distinct days that reach that
     * threshold. Users are grouped, sorted by total_steps in descending order, and kept only when
     * their total is positive.
     */
    private Sql rankingListSql(String searchName, String searchKeyword, String activityId, String unionId, String unitId, String mode) {
        FitnessWalkActivity activity = this.getActivity(activityId);
        CndPlus cnd = CndPlus.create();
        // $dateSql is a raw fragment pasted into both subqueries, @step and @activityId are bound
        // parameters, and $condition takes the Cnd set at the end.
        Sql sql = Sqls.create("SELECT\n" +
                "    u.id,\n" +
                "    COALESCE(SUM(sub.step), 0) AS total_steps,\n" +
                "    u.username,\n" +
                "    u.loginname,\n" +
                "    u.unionname,\n" +
                "    u.unitname,\n" +
                "    over3k.standardsDays\n" +
                "FROM\n" +
                "    `user` u\n" +
                "LEFT JOIN (\n" +
                "    SELECT\n" +
                "        userId,\n" +
                "        applyDate,\n" +
                "        step\n" +
                "    FROM\n" +
                "        `fitness_walk_step`\n" +
                "    WHERE\n" +
                "        step >= @step\n" +
                "        AND activityId=@activityId\n" +
                "        AND $dateSql\n" +
                "    GROUP BY\n" +
                "        userId,\n" +
                "        applyDate\n" +
                ") AS sub ON u.id = sub.userId\n" +
                "LEFT JOIN (\n" +
                "    SELECT\n" +
                "        userId,\n" +
                "        COUNT(DISTINCT DATE(applyDate)) AS standardsDays\n" +
                "    FROM\n" +
                "        `fitness_walk_step`\n" +
                "    WHERE\n" +
                "        step >= @step\n" +
                "        AND activityId=@activityId\n" +
                "        AND $dateSql\n" +
                "    GROUP BY\n" +
                "        userId\n" +
                ") AS over3k ON u.id = over3k.userId\n" +
                "$condition\n");
        // Daily rows below 6000 steps are left out of both the sum and the day count.
        sql.setParam("activityId", activityId).setParam("step", 6000);
        // The today mode limits rows to the current date whatever the activity's dates are.
        // Otherwise the activity's start and end days bound the window, and a missing or hidden
        // activity gets "1 = 0", so no steps match and the HAVING clause empties the result.
        if ("today".equals(mode)) {
            sql.setVar("dateSql", new Static("DATE(applyDate) = '" + DateUtil.today() + "'"));
        } else if (activity == null) {
            sql.setVar("dateSql", new Static("1 = 0"));
        } else {
            sql.setVar("dateSql", new Static("DATE(applyDate) >= '" + DateUtil.format(DateUtil.date(activity.getStartTime()), "yyyy-MM-dd")
                    + "' and DATE(applyDate) <= '" + DateUtil.format(DateUtil.date(activity.getEndTime()), "yyyy-MM-dd") + "'"));
        }
        // Blank unit and union ids add no filter, so the ranking then spans every user.
        if (Strings.isNotBlank(unitId)) {
            cnd.and("u.unitId", "=", unitId);
        }
        if (Strings.isNotBlank(unionId)) {
            cnd.and("u.unionId", "=", unionId);
        }
        // searchName goes into the SQL as a column name, so it is used only when isColumnName
        // accepts it; otherwise the keyword is ignored.
        if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && isColumnName(searchName)) {
            cnd.and(searchName, "LIKE", "%" + searchKeyword + "%");
        }
        //分组、排序、筛选
        cnd.groupBy("u.id", "u.username", "u.loginname", "u.unionname", "u.unitname", "over3k.standardsDays");
        cnd.desc("total_steps");
        // HAVING repeats the SUM expression, which drops users who have no qualifying steps in the
        // window.
        cnd.having(Cnd.NEW().and("COALESCE(SUM(sub.step), 0)", ">", 0));
        //设置cnd
        sql.setCondition(cnd);
        return sql;
    }

    /**
     * Accepts a plain identifier or one qualified by a single alias, such as username or
     * u.unitname; names containing spaces, quotes or operators are rejected.
     */
    private static boolean isColumnName(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    }
}
