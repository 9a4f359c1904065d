/*
 * Serves the admin step-statistics page with a paged list and an XLSX export of per-day step
 * records joined to user details. pageData and exportExcel both start from the SQL template built
 * by getSql. Each fills the template's $condition placeholder from a Cnd built from the request's
 * date range, activity, union and unit filters, then runs it through BaseService. pageData also
 * adds keyword and year filters and groups by date and user before paging. exportExcel skips those
 * steps and loads every matching row with listMap.
 */
package io.v.nutz.zhgh.fitnessWalk.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.util.ViTool;
import io.v.nutz.zhgh.fitnessWalk.contants.FitnessWalkMode;
import io.v.nutz.zhgh.fitnessWalk.service.FitnessWalkCommonService;
import io.v.nutz.zhgh.fitnessWalk.utils.WeAppCloudUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json")
@At("/platform/fitnessWalk/stepStatistics")
public class FitnessWalkStepStatisticsController {

	@Inject
	private BaseService baseService;

	@Inject
	private WeAppCloudUtil weAppCloudUtil;

	@Inject
	private RedisService redisService;

    @Inject
    private FitnessWalkCommonService fitnessWalkCommonService;
	
	@At("")
	@Ok("beetl:/platform/fitnessWalk/stepStatistics.html")
	@RequiresPermissions("fitnessWalk.stepStatistics")
	public void index() {

	}
	
	/**
	 * The template ends in the $condition variable, which Nutz replaces with the WHERE, GROUP BY
	 * and ORDER BY text of the Cnd given to setCondition. prizeData is applyDate formatted as
	 * yyyy-MM-dd, which is the text the export shows in its date column.
	 */
	private String getSql() {
        StringBuilder sql = new StringBuilder("SELECT\n");
        sql.append("	u.loginname,\n");
        sql.append("	u.username,\n");
        sql.append("	u.unionname,\n");
        sql.append("	u.unitname,\n");
        sql.append("	al.applyDate,\n");
        sql.append("	al.step,\n");
        sql.append("	date_format(al.applyDate,'%Y-%m-%d') as prizeData\n");
              
        sql.append("FROM\n");
        sql.append("	`fitness_walk_step` al\n");
        sql.append("	LEFT JOIN `user` u ON u.id = al.userId\n");

        sql.append("$condition\n");
        return sql.toString(); 
    }
	
	@At
	@Ok("json:full")
	@ViReturn
	@RequiresPermissions("fitnessWalk.stepStatistics")
	public Object pageData(PageForm pageForm,
			@Param("year") Integer year,
			@Param("activityId") String activityId,
			@Param("activityDate") String[] activityDate,
			@Param("unionId") String unionId,
			@Param("unitId") String unitId) {
		Cnd cnd = Cnd.NEW();
		
		Sql sql = Sqls.create(getSql());

        // When present, activityDate is read as a two-element [start, end] range of yyyy-MM-dd
        // strings. Because the formatted date is compared as text, both ends are inclusive whole
        // days, and equal start and end select a single day.
        if (Lang.isNotEmpty(activityDate)) {
            cnd.and("date_format(al.applyDate,'%Y-%m-%d')", ">=", activityDate[0]);
            cnd.and("date_format(al.applyDate,'%Y-%m-%d')", "<=", activityDate[1]);
        }
        
        // The keyword is matched with LIKE against username or loginname. The two ORs sit inside
        // one group, so they stay bound together under the surrounding AND.
        if (StrUtil.isNotBlank(pageForm.getSearchKeyword())) {
            SqlExpressionGroup seg = new SqlExpressionGroup();
            seg.orLike("u.username", pageForm.getSearchKeyword());
            seg.orLike("u.loginname", pageForm.getSearchKeyword());
            cnd.and(seg);
        }
		
		// andEX adds a condition only when its value is non-empty, so a null year, activity, union
		// or unit leaves that filter out entirely.
		cnd.andEX("YEAR(al.applyDate)", "=", year);

		cnd.andEX("al.activityId", "=", activityId);
		cnd.andEX("u.unionid", "=", unionId);
		cnd.andEX("u.unitId", "=", unitId);
		// Rows are sorted newest date first, then by union code within each date.
		cnd.desc("al.applyDate");
		cnd.desc("u.unioncode");
		// Grouping by applyDate and userId gives at most one row per user per day.
		cnd.groupBy("al.applyDate", "al.userId");
		
		sql.setCondition(cnd);
		// The page number and page size both come from the PageForm.
		return baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);		
	}

	@At
	@ViReturn
	@RequiresPermissions("fitnessWalk.stepStatistics")
	public Object getCascadersActivity(@Param("year") int year) {
		return fitnessWalkCommonService.cascaderActivity(year, FitnessWalkMode.STEP_COUNT);
	}
	
    @At("/exportExcel")
    @Ok("void")
    @Fail("http:500")
	@RequiresPermissions("fitnessWalk.stepStatistics")
    public void exportExcel(@Param("activityId") String activityId, 
    		@Param("activityDate") String[] activityDate,
			@Param("unionId") String unionId,
			@Param("unitId") String unitId,
			HttpServletResponse response) {
    
    	Cnd cnd = Cnd.NEW();
		Sql sql = Sqls.create(getSql());
		
		 // The date rule is the same as in pageData, but there is no keyword, year or grouping
		 // here. The export can therefore contain rows that the paged list would filter or merge.
		 if (Lang.isNotEmpty(activityDate)) {
	            cnd.and("date_format(al.applyDate,'%Y-%m-%d')", ">=", activityDate[0]);
	            cnd.and("date_format(al.applyDate,'%Y-%m-%d')", "<=", activityDate[1]);
	     }
        
        cnd.andEX("al.activityId", "=", activityId);
		cnd.andEX("u.unionid", "=", unionId);
		cnd.andEX("u.unitId", "=", unitId);
		cnd.desc("al.applyDate");
		cnd.desc("u.unioncode");
		sql.setCondition(cnd);
		
		// listMap loads every matching row, unpaged, into memory before the workbook is built.
		List<NutMap> exportList = baseService.listMap(sql);
		
		// The anonymous ArrayList subclass adds the six columns in its initializer. Each key names
		// a column alias selected by getSql.
		List<ExcelExportEntity> entityList = new ArrayList<ExcelExportEntity>() {{
			add(new ExcelExportEntity("姓名", "username", 20));
			add(new ExcelExportEntity("工号", "loginname", 20));
			add(new ExcelExportEntity("单位", "unitname", 20));
			add(new ExcelExportEntity("分工会", "unionname", 20));
			add(new ExcelExportEntity("当前步数", "step", 20));
			add(new ExcelExportEntity("日期", "prizeData", 20));
		}};
				        
		try {
            ViTool.excelResponse(response, "计步步数统计表.xlsx");
            ExportParams exportParams = new ExportParams();
            exportParams.setType(ExcelType.XSSF);
            // With ExcelType.XSSF the workbook is written as .xlsx, matching the file name given
            // to excelResponse.
            Workbook workbook = ExcelExportUtil.exportExcel(exportParams, entityList, exportList);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            // Any failure is rethrown unchecked so the @Fail mapping answers with HTTP 500.
            throw new RuntimeException(e);
        }
    }
}
