/*
 * Serves the admin winners page for step-count activities: a winner list, the activity cascader, a
 * ZIP export and per-draw-date winner lookups. The list and the export both call
 * getWiningRankingUserList, whose rows each carry a title and an awardList of award maps. The
 * export turns each row into one XLSX file inside a ZIP built in memory, then copies the ZIP to
 * the response. prizeOption passes the service's options through in a Result. prizeUsers queries
 * FitnessWalkAwardUser records for one activity on the calendar day of a lottery time.
 */
package io.v.nutz.zhgh.fitnessWalk.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.date.DateUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.web.commons.slog.annotation.SLog;
import io.v.nutz.zhgh.fitnessWalk.contants.FitnessWalkMode;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkAwardUser;
import io.v.nutz.zhgh.fitnessWalk.service.FitnessWalkCommonService;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@Ok("json")
@IocBean
@At("/platform/fitnessWalk/stepWining")
public class FitnessWalkStepWiningController {

    @Inject
    private BaseService baseService;

    @Inject
    private FitnessWalkCommonService fitnessWalkCommonService;

    @At("")
    @Ok("beetl:/platform/fitnessWalk/stepWining.html")
    @RequiresPermissions("fitnessWalk.stepWining")
    public void index() {
    }

    @At
    @Ok("json:full")
    @ViReturn
    @SLog(type = "校工会特色活动", tag = "健身走-计步步数中奖榜", msg = "获取中奖榜", param = true, result = true)
    @RequiresPermissions("fitnessWalk.stepWining")
    public Object getUserStepWining(String activityId) {
        // The service's grouped list is returned as is. Each element holds a title and an
        // awardList, the same shape the export walks.
        return fitnessWalkCommonService.getWiningRankingUserList(activityId);
    }
    
    @At
    @ViReturn
	@RequiresPermissions("fitnessWalk.stepWining")
	public Object getCascadersActivity(@Param("year") int year) {
		return fitnessWalkCommonService.cascaderActivity(year, FitnessWalkMode.STEP_COUNT);
	}

    @At
    @Ok("void")
    @Fail("http:500")
    @SLog(type = "校工会特色活动", tag = "健身走-计步步数中奖榜", msg = "导出中奖榜", param = true, result = true)
    @RequiresPermissions("fitnessWalk.stepWining")
    public void exportUserStepWining(String activityId, HttpServletResponse response) {

        List<NutMap> winingRankingUserList = fitnessWalkCommonService.getWiningRankingUserList(activityId);

        List<ExcelExportEntity> entityList = new ArrayList<>();
        ExcelExportEntity no = new ExcelExportEntity("序号", "no", 10);
        // The same column list is reused for every workbook, so each file's row numbers restart at
        // the first row.
        no.setFormat("isAddIndex");
        entityList.add(no);

        // These keys are camel-case (loginName, unionName, unitName) and must match the keys of
        // the award maps exactly.
        entityList.add(new ExcelExportEntity("工号", "loginName", 20));
        entityList.add(new ExcelExportEntity("姓名", "username", 20));
        entityList.add(new ExcelExportEntity("分工会", "unionName", 20));
        entityList.add(new ExcelExportEntity("单位", "unitName", 40));

        entityList.add(new ExcelExportEntity("奖项名称", "awardName", 20));
        entityList.add(new ExcelExportEntity("步数", "awardSteps", 20));
        entityList.add(new ExcelExportEntity("中奖时间", "applyDate", 20));

        try {

            // Headers are set before any body bytes are sent. The file name is URL-encoded as
            // UTF-8 so the non-ASCII name can travel in the header.
            response.setContentType("application/octet-stream");
            response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode("中奖明细.zip", "UTF-8"));

            // The archive is assembled in a byte array and copied to the response only after it is
            // closed. If a step fails partway, no archive bytes have been written yet.
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(zipBytes);

            for (NutMap map : winingRankingUserList) {

            	// getAsList returns this group's award maps. Each map's applyDate is then
            	// overwritten in place with yyyy-MM-dd text so the date column shows only the day.
            	List<NutMap> awardList = map.getAsList("awardList", NutMap.class);
            	
            	awardList.forEach(award -> {
            		award.setv("applyDate",DateUtil.format(award.getTime("applyDate"), "yyyy-MM-dd"));
            	});
            	
            	
                // 每个条目一个 Excel 文件，以 title 命名
                ZipEntry zipEntry = new ZipEntry(map.getString("title") + ".xlsx");
                // Each group's title becomes the entry name. ZipOutputStream rejects a second
                // entry with the same name by throwing ZipException, which ends in HTTP 500.
                zipOutputStream.putNextEntry(zipEntry);
                // 填充数据
                Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, awardList);
                
                // The workbook is written into the current entry, and closeEntry must follow
                // before the next putNextEntry.
                workbook.write(zipOutputStream);

                zipOutputStream.closeEntry();
            }

            zipOutputStream.flush();
            // Closing the ZIP writes its central directory, so the byte array holds a complete
            // archive only after this call.
            zipOutputStream.close();
            zipBytes.writeTo(response.getOutputStream());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
    
    /**
     * 中奖名单参数选择
     * @param activityId
     * @return
     */
    @At
    @ViReturn
    public Result prizeOption(String activityId){
    	
    	 // The service's option list is wrapped in a success Result without further processing.
    	 List<NutMap> list = fitnessWalkCommonService.prizeOption(activityId);
    	return Result.success(list);
    }
    
    
    /**
     * 查看开奖当天的中奖名单
     * @param lotteryTime
     * @param activityId
     * @return
     */
    @At
    @RequiresPermissions("fitnessWalk.stepWining")
    public Result prizeUsers(String lotteryTime, String activityId){
    	
    	// lotteryTime must have at least ten characters, and the first ten are taken as the day.
    	// For example, a yyyy-MM-dd HH:mm:ss value keeps only its yyyy-MM-dd part.
    	String lotteryDate = lotteryTime.substring(0, 10);
    	
    	// date(applyDate) compares only the day part of each record. Every award record for the
    	// activity on that day matches, whatever its time.
    	List<FitnessWalkAwardUser> awardUserList = fitnessWalkCommonService.dao().query(FitnessWalkAwardUser.class, Cnd.where("activityId","=",activityId).and("date(applyDate)","=",lotteryDate));
    	
    	return Result.success(awardUserList);
    }
    
}
