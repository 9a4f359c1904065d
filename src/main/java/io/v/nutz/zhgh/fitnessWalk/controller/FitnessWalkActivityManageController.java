/*
 * Serves the admin page for fitness walk activities stored in the cloud database's activity
 * collection, building query strings that WeAppCloudUtil.request sends for listing, adding,
 * editing and deleting. Add and edit share one preparation path: copy the time ranges out of their
 * arrays, upload any new cover, step and certificate images under activity/ and store the returned
 * file ids, set the union id from the caller's roles, then write the record and refresh the
 * lottery task and Redis cache through FitnessWalkCommonService. Edit and delete first call
 * isOtherUnions so union users touch only their own union's activities. Delete also clears related
 * collections, cache keys and scheduled Sys_task rows keyed by the activity id.
 */
package io.v.nutz.zhgh.fitnessWalk.controller;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.base.utils.WxHttpUtil;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysTaskService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.task.services.TaskPlatformService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkActivity;
import io.v.nutz.zhgh.fitnessWalk.service.FitnessWalkCommonService;
import io.v.nutz.zhgh.fitnessWalk.utils.WeAppCloudUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@At("/platform/fitnessWalk/activityManage")
@Ok("json")
@IocBean
public class FitnessWalkActivityManageController {
    private static final Log log = Logs.get();

    @Inject
    private WxHttpUtil wxHttpUtil;

    @Inject
    private WeAppCloudUtil weAppCloudUtil;
    @Inject
    private TaskPlatformService taskPlatformService;
    @Inject
    private SysTaskService sysTaskService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private RedisService redisService;

    @Inject
    private FitnessWalkCommonService fitnessWalkCommonService;

    @At("")
    @Ok("beetl:/platform/fitnessWalk/activityManage.html")
    @RequiresPermissions("fitnessWalk.activityManage")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("fitnessWalk.activityManage")
    public Object pageData(@Param("year") Integer year,
                           @Param("unionId") String unionId,
                           @Param("searchName") String searchName,
                           @Param("searchKeyword") String searchKeyword,
                           @Param("pageNumber") int pageNumber,
                           @Param("pageSize") int pageSize,
                           @Param("pageOrderName") String pageOrderName,
                           @Param("pageOrderBy") String pageOrderBy) {
        // Page 2 with size 20 skips 20 records; page 1 skips none.
        int skip = (pageNumber == 1 ? 0 : pageNumber - 1) * pageSize;
        StringBuilder sql = new StringBuilder("db.collection('activity')");
        // The filter is applied only when both searchName and searchKeyword are given; searchName
        // does not pick the field, and the quoted, escaped pattern matches either activity name
        // case-insensitively.
        if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword)) {
            String pattern = escape(WeAppCloudUtil.quoteRegex(searchKeyword));
            sql.append(".where(");
            sql.append("_.or([");
            sql.append("{masterActivityName:{$regex:'").append(pattern).append("',$options:'i'}},");
            sql.append("{branchActivityName:{$regex:'").append(pattern).append("',$options:'i'}}");
            sql.append("])");
            sql.append(")");
        }
        //roleCodes
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,fitness_walk_admin")) {
            sql.append(".where({unionId:'").append(Vi.getUnionId()).append("'})");
        } else if (StrUtil.isNotBlank(unionId)) {
            sql.append(".where({unionId:'").append(escape(unionId)).append("'})");
        }
        sql.append(".skip(").append(skip).append(")");
        sql.append(".limit(").append(pageSize).append(")");
        sql.append(".get()");
        try {
            JSONObject jsonObject = weAppCloudUtil.request(WeAppCloudUtil.CRUD.QUERY, sql.toString());
            // Each returned JSON string is parsed into a FitnessWalkActivity; the total again
            // comes from pager.Total.
            List<Object> data = jsonObject.getJSONArray("data").stream().map(v ->
                    JSON.parseObject((String) v, FitnessWalkActivity.class)).collect(Collectors.toList());
            JSONObject pager = jsonObject.getJSONObject("pager");
            return new Pagination(pageNumber, pageSize, pager.getIntValue("Total"), data);
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }


    @At
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    @RequiresPermissions("fitnessWalk.activityManage")
    public Object doAdd(String data,
                        @Param("fitnessWalkActivity") FitnessWalkActivity fitnessWalkActivity,
                        @Param("file") TempFile tempFile,
                        @Param("stepFiles") TempFile[] stepFiles,
                        @Param("certificateFile") TempFile certificateTempFile
    ) {
        try {
            // For punch activities the sign-in window comes from applyTime, which must hold at
            // least two entries: index 0 is the start, index 1 the end.
            if ("punch".equals(fitnessWalkActivity.getActivityModel())) {
                //设置打卡时间段
                fitnessWalkActivity.setApplyStartTime(fitnessWalkActivity.getApplyTime()[0]);
                fitnessWalkActivity.setApplyEndTime(fitnessWalkActivity.getApplyTime()[1]);
            }
            //设置活动时间
            fitnessWalkActivity.setStartTime(fitnessWalkActivity.getTime()[0]);
            fitnessWalkActivity.setEndTime(fitnessWalkActivity.getTime()[1]);
            // Images are uploaded only when sent; otherwise cover, randomPics and
            // completionCertificateCover keep whatever the form submitted. A non-empty stepFiles
            // replaces the whole randomPics list, in upload order.
            if (tempFile != null) {
                String fileId = weAppCloudUtil.uploadFile("activity/", tempFile.getFile());
                fitnessWalkActivity.setCover(fileId);
            }
            if (Lang.isNotEmpty(stepFiles)) {
                List<String> stepFileIdList = new ArrayList<>();
                for (TempFile file : stepFiles) {
                    String fileId = weAppCloudUtil.uploadFile("activity/", file.getFile());
                    stepFileIdList.add(fileId);
                }
                fitnessWalkActivity.setRandomPics(stepFileIdList);
            }
            if (certificateTempFile != null) {
                String fileId = weAppCloudUtil.uploadFile("activity/", certificateTempFile.getFile());
                fitnessWalkActivity.setCompletionCertificateCover(fileId);
            }
            // Only H04 users holding none of the listed admin roles get their own union id; every
            // other caller stores an empty union id.
            if (ShiroUtil.hasRole("H04") && !(ShiroUtil.hasAnyRoles("sysadmin,SchoolUnionAdmin,SchoolUnionFitnessWalkAdmin,A06,fitness_walk_admin"))) {
                fitnessWalkActivity.setUnionId(Vi.getUnionId());
            } else {
                fitnessWalkActivity.setUnionId("");
            }

            //过滤富文本特殊字符 双引号 替换成 单引号
            fitnessWalkActivity.setNote(fitnessWalkActivity.getNote().replace("\"", "'"));

            StringBuilder sql = new StringBuilder();
            sql.append("db.collection('activity').add({data:").append(Json.toJson(fitnessWalkActivity)).append("})");
            try {
                JSONObject added = weAppCloudUtil.request(WeAppCloudUtil.CRUD.INSERT, sql.toString());
                // The new document's id is the first entry of id_list and is set on the object
                // before the lottery task and cache are written, so both use the stored id.
                fitnessWalkActivity.set_id(added.getJSONArray("id_list").getString(0));
                //添加抽奖
                fitnessWalkCommonService.addLotteryTask(fitnessWalkActivity);
                //添加缓存
                fitnessWalkCommonService.addOrEditDoSaveRedis(fitnessWalkActivity, true);
                return Result.success();
            } catch (Exception e) {
                // Failures of the insert or the follow-up steps return the exception message;
                // failures during preparation or upload reach the outer catch, which prints the
                // trace and returns a plain error.
                return Result.error(e.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @Ok("json:full")
    @RequiresPermissions("fitnessWalk.activityManage")
    public Result findOne(String id) {
        // Reads the activity through the shared service and wraps it in a success result.
        return Result.success(fitnessWalkCommonService.getActivity(id));
    }


    @At
    @Ok("json")
    @RequiresPermissions("fitnessWalk.activityManage")
    public Object getFile(String pic) {
        try {
            NutMap res = NutMap.NEW();
            // httpFile turns the stored file id into a URL; the name is the part after the last
            // slash, so x/y/cover.png gives cover.png, and a string with no slash is used whole
            // because lastIndexOf returns -1.
            String imgurl = weAppCloudUtil.httpFile(pic);
            HashMap<String, Object> imgmap = new HashMap<>();
            imgmap.put("status", "success");
            imgmap.put("name", imgurl.substring(imgurl.lastIndexOf("/") + 1));
            imgmap.put("id", imgurl);
            imgmap.put("url", imgurl);
            res.setv("img", imgmap);
            return Result.success().addData(res);
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    @RequiresPermissions("fitnessWalk.activityManage")
    public Result doEdit(@Param("fitnessWalkActivity") FitnessWalkActivity fitnessWalkActivity,
                         @Param("file") TempFile tempFile,
                         @Param("stepFiles") TempFile[] stepFiles,
                         @Param("certificateFile") TempFile certificateTempFile) {
        // The ownership check runs before any upload or write, so a rejected edit changes nothing.
        if (isOtherUnions(fitnessWalkActivity.get_id())) {
            return Result.error();
        }
        if ("punch".equals(fitnessWalkActivity.getActivityModel())) {
            //设置打卡时间段
            fitnessWalkActivity.setApplyStartTime(fitnessWalkActivity.getApplyTime()[0]);
            fitnessWalkActivity.setApplyEndTime(fitnessWalkActivity.getApplyTime()[1]);
        }
        //设置活动时间
        fitnessWalkActivity.setStartTime(fitnessWalkActivity.getTime()[0]);
        fitnessWalkActivity.setEndTime(fitnessWalkActivity.getTime()[1]);
        if (tempFile != null) {
            String fileId = weAppCloudUtil.uploadFile("activity/", tempFile.getFile());
            fitnessWalkActivity.setCover(fileId);
        }
        if (Lang.isNotEmpty(stepFiles)) {
            List<String> stepFileIdList = new ArrayList<>();
            for (TempFile file : stepFiles) {
                String fileId = weAppCloudUtil.uploadFile("activity/", file.getFile());
                stepFileIdList.add(fileId);
            }
            fitnessWalkActivity.setRandomPics(stepFileIdList);
        }
        if (certificateTempFile != null) {
            String fileId = weAppCloudUtil.uploadFile("activity/", certificateTempFile.getFile());
            fitnessWalkActivity.setCompletionCertificateCover(fileId);
        }
        if (ShiroUtil.hasRole("H04") && !(ShiroUtil.hasAnyRoles("sysadmin,SchoolUnionAdmin,SchoolUnionFitnessWalkAdmin,A06,fitness_walk_admin"))) {
            fitnessWalkActivity.setUnionId(Vi.getUnionId());
        } else {
            fitnessWalkActivity.setUnionId("");
        }
        //过滤富文本特殊字符 双引号 替换成 单引号
        fitnessWalkActivity.setNote(fitnessWalkActivity.getNote().replace("\"", "'"));
        StringBuilder sql = new StringBuilder();
        // The document is addressed by the escaped _id and updated with the whole serialized
        // object.
        sql.append("db.collection('activity').doc('")
                .append(escape(fitnessWalkActivity.get_id()))
                .append("').update({data:").append(Json.toJson(fitnessWalkActivity)).append("})");
        try {
            weAppCloudUtil.request(WeAppCloudUtil.CRUD.UPDATE, sql.toString());
            //更新抽奖
            fitnessWalkCommonService.addLotteryTask(fitnessWalkActivity);
            //更新缓存
            fitnessWalkCommonService.addOrEditDoSaveRedis(fitnessWalkActivity, false);
            return Result.success();
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }


    @At
    @ViReturn
    @RequiresPermissions("fitnessWalk.activityManage")
    public Object delete(String id) {
        try {
            // Union users may delete only activities of their own union.
            if (isOtherUnions(id)) {
                return Result.error();
            }
            String escapedId = escape(id);
            // The activity is removed first, then its register, sign and gift_voucher records
            // matched by activity_id; a failing request stops the sequence and returns an error,
            // leaving later collections and the cache untouched.
            weAppCloudUtil.request(WeAppCloudUtil.CRUD.DELETE, "db.collection('activity').doc('" + escapedId + "').remove()");
            weAppCloudUtil.request(WeAppCloudUtil.CRUD.DELETE, "db.collection('register').where({activity_id:'" + escapedId + "'}).remove()");
            weAppCloudUtil.request(WeAppCloudUtil.CRUD.DELETE, "db.collection('sign').where({activity_id:'" + escapedId + "'}).remove()");
            weAppCloudUtil.request(WeAppCloudUtil.CRUD.DELETE, "db.collection('gift_voucher').where({activity_id:'" + escapedId + "'}).remove()");
            // Both the cached activity list and this activity's own key are dropped; the key uses
            // the raw id, not the escaped one.
            redisService.del("FitnessWalk:ActivityList", "FitnessWalk:" + id);
            //删除本地task定时任务数据
            List<Sys_task> sys_tasks = sysTaskService.query(Cnd.where("note", "=", id));
            if (sys_tasks != null) {
                sys_tasks.forEach(v -> {
                    taskPlatformService.delete(v.getId(), v.getId());
                    sysTaskService.delete(v.getId());
                });
            }
            return Result.success();
        } catch (Exception e) {
            return Result.error();
        }
    }

    /**
     * 增加通知类型定时任务
     *
     * @param map 数据
     */
    private void addNotifyTask(NutMap map) {
        // Runs only when sendNotify is true; existing tasks for this activity are deleted first so
        // repeated calls do not pile up schedules.
        if (map.getBoolean("sendNotify")) {
            String id = map.getString("_id");
            String name = map.getString("name");
            String groupId = map.getString("groupId");
            int notifyGap = 10;
            //删除之前的task
            List<Sys_task> sys_tasks = sysTaskService.query(Cnd.where("note", "=", id));
            if (Lang.isNotEmpty(sys_tasks)) {
                sys_tasks.forEach(v -> {
                    taskPlatformService.delete(v.getId(), v.getId());
                    sysTaskService.delete(v.getId());
                });
            }

            // start_time and end_time are read as epoch milliseconds.
            DateTime startTime = DateUtil.date(map.getLong("start_time"));
            DateTime endTime = DateUtil.date(map.getLong("end_time"));
            // A set, so the final point is not added twice when it equals a loop point.
            Set<DateTime> result = new HashSet<>();

            // Points fall every 10 days from the start while before the end and after now: with
            // start at day 0, end at day 25 and now before day 10, the points are day 10 and day
            // 20, plus day 24 from the final add. The loop stops at the first point not after now,
            // so if day 10 has passed only day 24 is kept.
            DateTime tmp = DateUtil.offsetDay(startTime, notifyGap);
            while (tmp.isBefore(endTime) && tmp.isAfter(new Date())) {
                result.add(tmp);
                tmp = DateUtil.offsetDay(tmp, notifyGap);
            }
            result.add(DateUtil.offsetDay(endTime, -1));

            for (DateTime dateTime : result) {
                Sys_task sys_task = new Sys_task();
                sys_task.setName(name);
                sys_task.setNote(id);
                sys_task.setJobClass("io.v.nutz.task.job.walking.WalkingNotifyJob");
                // Map.of rejects null values, so the map must carry a non-null groupId.
                sys_task.setData(Json.toJson(Map.of("groupId", groupId)));
                sys_task.setDisabled(false);
                // Formats the instant as a seconds-first cron expression with a fixed year and ?
                // for day of week, so each task fires at that one moment.
                String dateFormat = "ss mm HH dd MM ? yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                String cron = sdf.format(dateTime);

                sys_task.setCron(cron);
                // The insert assigns the task id, which is then passed as both identifiers when
                // registering the job.
                sysTaskService.insert(sys_task);
                //添加任务
                taskPlatformService.add(sys_task.getId(), sys_task.getId(), sys_task.getJobClass(), sys_task.getCron(), sys_task.getNote(), sys_task.getData());
            }
        }
    }

    /**
     * 分工会用户只能修改、删除列表中可见的本分工会活动
     */
    private boolean isOtherUnions(String id) {
        // Admins are never blocked; anyone else is blocked when the activity is missing or belongs
        // to a different union.
        if (ShiroUtil.hasAnyRoles("sysadmin,A06,fitness_walk_admin")) {
            return false;
        }
        FitnessWalkActivity activity = fitnessWalkCommonService.getActivity(id);
        return activity == null || !Vi.getUnionId().equals(activity.getUnionId());
    }

    /**
     * 转义查询语句字符串中的反斜杠和单引号
     */
    private static String escape(String value) {
        // Backslashes are doubled first, then quotes are prefixed: a'b\c becomes a\'b\\c.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
