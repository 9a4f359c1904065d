/*
 * Serves the admin punch-statistics page and its data. JSON endpoints return per-union
 * registration and check-in figures from FitnessWalkPunchStatisticsService, and export endpoints
 * turn the same service results into .xls downloads. Every export follows one sequence: fetch rows
 * as maps or JSON objects, declare columns that bind a header to a row key at width 20, let
 * ViTool.excelResponse prepare the response, then build the workbook with EasyPOI and write it to
 * the response stream. All endpoints require the fitnessWalk.punchStatistics permission, and an
 * IOException while writing is rethrown unchecked.
 */
package io.v.nutz.zhgh.fitnessWalk.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.wizzer.framework.base.Result;

import com.alibaba.fastjson.JSONObject;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.util.ViTool;
import io.v.nutz.zhgh.fitnessWalk.contants.FitnessWalkMode;
import io.v.nutz.zhgh.fitnessWalk.service.FitnessWalkCommonService;
import io.v.nutz.zhgh.fitnessWalk.service.FitnessWalkPunchStatisticsService;
import io.v.nutz.zhgh.fitnessWalk.utils.WeAppCloudUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * @Description
 * 运动打卡统计
 */

@IocBean
@Ok("json")
@At("/platform/fitnessWalk/punchStatistics")
public class FitnessWalkPunchStatisticsController {



    /**
     * Used only to look up the union record whose name prefixes the per-union export file names.
     */
    @Inject
    private Dao dao;

    @Inject
    private BaseService baseService;


    @Inject
    private FitnessWalkCommonService fitnessWalkCommonService;


    @Inject
    private WeAppCloudUtil weAppCloudUtil;

    @Inject
    private FitnessWalkPunchStatisticsService fitnessWalkPunchStatisticsService;






    /**
     * Renders the Beetl statistics page. The figures arrive through the separate JSON endpoints,
     * so nothing is put into the model here.
     */
    @At("")
    @Ok("beetl:/platform/fitnessWalk/punchStatistics.html")
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public void index() {

    }


    /**
     * Returns per-union registration and check-in counts for one activity, optionally narrowed by
     * unionId. The same service call feeds exportUnionRegCheckInNum.
     */
    @At
    @Ok("json:full")
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public Result pageData(String activityId, String unionId) {
        List<NutMap> list = fitnessWalkPunchStatisticsService.unionRegCheckInNum(activityId, unionId);
        return Result.success(list);
    }


    /**
     * Builds the activity picker for the given year, restricted to punch-mode activities by
     * passing FitnessWalkMode.PUNCH.
     */
    @At
    @ViReturn
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public Object getCascadersActivity(@Param("year") int year) {
        return fitnessWalkCommonService.cascaderActivity(year, FitnessWalkMode.PUNCH);
    }

    /**
     * Lists the registered users for an activity and union. exportRegUsers writes these same
     * objects to Excel.
     */
    @At
    @Ok("json:full")
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public Result unionRegistrationData(String activityId, String unionId) {
        List<JSONObject> list=fitnessWalkPunchStatisticsService.unionRegistrationData(activityId,unionId);
        return Result.success(list);
    }

    /**
     * Lists check-in users with their point counts and voucher flag. exportCheckInUsers reuses
     * this list.
     */
    @At
    @Ok("json:full")
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public Result unionCheckInData(String activityId, String unionId) {
        List<JSONObject> list=fitnessWalkPunchStatisticsService.unionCheckInData(activityId,unionId);
        return Result.success(list);
    }

    @At
    @Ok("void")
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public void exportUnionRegCheckInNum(HttpServletResponse response, String activityId) {
        // The union argument is passed as null, so the sheet holds whatever the service returns
        // when no union is given.
        List<NutMap> list = fitnessWalkPunchStatisticsService.unionRegCheckInNum(activityId, null);
        // Each column binds a header text to the key of the same name in the service rows, so the
        // keys here must match what the service puts into each row.
        List<ExcelExportEntity> entities = new ArrayList<>();
        entities.add(new ExcelExportEntity("分工会", "unionname", 20));
        entities.add(new ExcelExportEntity("报名人数", "regCount", 20));
        entities.add(new ExcelExportEntity("打卡人数", "checkInCount", 20));
        try {
            // Response headers are prepared before the output stream is touched, because they
            // cannot change once workbook bytes are written.
            ViTool.excelResponse(response, "各分工会统计人数.xls");
            // Default ExportParams produce an HSSF workbook, which matches the .xls extension in
            // the file name.
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entities, list);
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            // Wrapping in RuntimeException lets the void handler fail without declaring a checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    @At
    @Ok("void")
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public void exportRegUsers(HttpServletResponse response, String activityId,String unionId) {
        // A blank unionId skips the lookup, and an id with no matching row also gives null. In
        // both cases the name falls back to an empty string, so the file name is only the fixed
        // suffix.
        Sys_union union = Strings.isBlank(unionId) ? null : dao.fetch(Sys_union.class, unionId);
        String unionName = Optional.ofNullable(union).map(u -> u.getUnionname()).orElse("");
        List<JSONObject> list=fitnessWalkPunchStatisticsService.unionRegistrationData(activityId,unionId);
        List<ExcelExportEntity> entities = new ArrayList<>();
        entities.add(new ExcelExportEntity("工号", "loginname", 20));
        entities.add(new ExcelExportEntity("姓名", "username", 20));
        entities.add(new ExcelExportEntity("单位", "unitname", 20));
        entities.add(new ExcelExportEntity("手机号", "mobile", 20));
        entities.add(new ExcelExportEntity("报名时间", "register_time_str", 20));
        try {
            // For example, a union named X gives the file name X分工会报名人员.xls.
            ViTool.excelResponse(response, unionName+"分工会报名人员.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entities, list);
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Exports check-in users after turning the voucher flag into display text.
     */
    @At
    @Ok("void")
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public void exportCheckInUsers(HttpServletResponse response, String activityId,String unionId) {
        Sys_union union = Strings.isBlank(unionId) ? null : dao.fetch(Sys_union.class, unionId);
        String unionName = Optional.ofNullable(union).map(u -> u.getUnionname()).orElse("");
        List<JSONObject> list=fitnessWalkPunchStatisticsService.unionCheckInData(activityId,unionId);
        // The used key is rewritten in place because the 礼品券 column reads that same key. Null
        // becomes 未取得, true becomes 已领取 and false becomes 未领取. This must run before exportExcel.
        for(JSONObject jsonObject:list){
            // getBoolean returns null for a missing or null value, which is the third state
            // handled below.
            Boolean used = jsonObject.getBoolean("used");
            if(used==null){
                jsonObject.put("used","未取得");
            }else {
                if(used){
                    jsonObject.put("used","已领取");
                }else{
                    jsonObject.put("used","未领取");
                }
            }
        }
        // pts_size and sign_size are written exactly as the service returns them.
        List<ExcelExportEntity> entities = new ArrayList<>();
        entities.add(new ExcelExportEntity("工号", "loginname", 20));
        entities.add(new ExcelExportEntity("姓名", "username", 20));
        entities.add(new ExcelExportEntity("单位", "unitname", 20));
        entities.add(new ExcelExportEntity("手机号", "mobile", 20));
        entities.add(new ExcelExportEntity("点位总数", "pts_size", 20));
        entities.add(new ExcelExportEntity("已打卡点位数", "sign_size", 20));
        entities.add(new ExcelExportEntity("礼品券", "used", 20));
        try {
            ViTool.excelResponse(response,unionName+"分工会打卡人员.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entities, list);
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Exports the rows returned by the service's exportNotGetGiftVoucherUsers query, with only the
     * four identity columns.
     */
    @At
    @Ok("void")
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public void exportNotGetGiftVoucherUsers(HttpServletResponse response, String activityId) {
        List<JSONObject> list=fitnessWalkPunchStatisticsService.exportNotGetGiftVoucherUsers(activityId);
        List<ExcelExportEntity> entities = new ArrayList<>();
        entities.add(new ExcelExportEntity("工号", "loginname", 20));
        entities.add(new ExcelExportEntity("姓名", "username", 20));
        entities.add(new ExcelExportEntity("单位", "unitname", 20));
        entities.add(new ExcelExportEntity("手机号", "mobile", 20));

        try {
            ViTool.excelResponse(response,"未领取得奖品券人员.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entities, list);
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same four-column layout as the previous export, fed by the
     * exportNotUseGiftVoucherUsers query.
     */
    @At
    @Ok("void")
    @RequiresPermissions("fitnessWalk.punchStatistics")
    public void exportNotUseGiftVoucherUsers(HttpServletResponse response, String activityId) {
        List<JSONObject> list=fitnessWalkPunchStatisticsService.exportNotUseGiftVoucherUsers(activityId);
        List<ExcelExportEntity> entities = new ArrayList<>();
        entities.add(new ExcelExportEntity("工号", "loginname", 20));
        entities.add(new ExcelExportEntity("姓名", "username", 20));
        entities.add(new ExcelExportEntity("单位", "unitname", 20));
        entities.add(new ExcelExportEntity("手机号", "mobile", 20));

        try {
            ViTool.excelResponse(response,"导出未使用礼品券用户.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entities, list);
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }




}
