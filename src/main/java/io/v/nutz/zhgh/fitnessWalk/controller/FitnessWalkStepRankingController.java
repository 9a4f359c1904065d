/*
 * Serves the admin step-ranking page and its data endpoints for fitness-walk activities. Paging,
 * export data and the activity cascader come from FitnessWalkCommonService. getUserStepRanking
 * builds its own SQL over fitness_walk_step joined to sys_user and pages it through
 * BaseService.listPageMap. Day mode lists today's records as they are, while week, month and all
 * modes sum steps per user between two bounds. Those bounds are the current calendar week, the
 * current month, or the activity's own start and end times. exportExcel turns the service's
 * ranking list into an XLSX download whose last column header and file name depend on whether mode
 * is "today".
 */
package io.v.nutz.zhgh.fitnessWalk.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.slog.annotation.SLog;
import io.v.nutz.zhgh.fitnessWalk.contants.FitnessWalkMode;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkActivity;
import io.v.nutz.zhgh.fitnessWalk.service.FitnessWalkCommonService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
@Ok("json")
@At("/platform/fitnessWalk/stepRanking")
public class FitnessWalkStepRankingController {

	private static final Logger log = LoggerFactory.getLogger(FitnessWalkStepRankingController.class);

	@Inject
	private BaseService baseService;

	@Inject
	private FitnessWalkCommonService fitnessWalkCommonService;

	@At("")
	@Ok("beetl:/platform/fitnessWalk/stepRanking.html")
	@RequiresPermissions("fitnessWalk.stepRanking")
	public void index() {
	}

	@At
	@ViReturn
	@RequiresPermissions("fitnessWalk.stepRanking")
	@SLog(type = "健身走", tag = "步数排行榜", msg = "获取排行榜", param = true, result = true)
	public Object pageData(PageForm pageForm, @Param("activityId") String activityId,
			@Param("unionId") String unionId,
			@Param("unitId") String unitId,
			@Param("mode") String mode) {
		// Union, unit and mode filtering and the paging are all done by the service; this method
		// only adds the permission check and the operation log around it.
		return fitnessWalkCommonService.getStepRankingPagination(pageForm, activityId, unionId, unitId, mode);
	}

	/**
	 * 按 mode（day / week / month / all）分页获取活动的步数排行
	 * 
	 * @param activityId
	 * @param mode
	 * @param pageNumber
	 * @param pageSize
	 * @return 未知 mode 时返回 null
	 */
	@At
	@Ok("json:full")
	@ViReturn
	@SLog(type = "校工会特色活动", tag = "健身走-计步步数排行榜", msg = "小程序接口（获取今日步数及活动范围内步数）", param = true, result = true)
	public Object getUserStepRanking(String activityId, String mode, Integer pageNumber, Integer pageSize) {

		// mode is compared case-sensitively, so only the exact lowercase values day, week, month
		// and all select a query.
		if (mode.equals("day")) {

			// There is no GROUP BY here: each fitness_walk_step row dated today is returned on its
			// own, with applyDate instead of userId among the columns, ordered by step descending.
			Sql sql = Sqls.create("SELECT\n" + "	t.step,\n" + "	t.applyDate,\n" + "	u.username\n" + "FROM\n"
					+ "	`fitness_walk_step` t\n" + "	LEFT JOIN sys_user u ON u.id = t.userId \n" + "WHERE\n"
					+ "    t.activityId = @activityId\n" + "	AND t.applyDate = @today\n" + "ORDER BY t.step DESC\n");
			sql.setParam("activityId", activityId);
			// DateUtil.today() gives the current date as a yyyy-MM-dd string, which is compared
			// directly against applyDate.
			sql.setParam("today", DateUtil.today());

			return baseService.listPageMap(pageNumber, pageSize, sql);
		} else if (mode.equals("week")) {

			// Hutool's beginOfWeek treats Monday as the first day and starts at 00:00:00, and
			// endOfWeek ends on Sunday at 23:59:59.999, so both bounds are inclusive in the query.
			Date startOfWeek = DateUtil.beginOfWeek(new Date());
			Date endOfWeek = DateUtil.endOfWeek(new Date());

			// Summing per userId folds each user's daily records into one total. The step alias is
			// reused in ORDER BY, so the ranking is by that total.
			Sql sql = Sqls.create("SELECT\n" + "   t.userId,\n" + "   sum(  t.step ) AS step,\n" + "   u.username\n"
					+ "FROM\n" + "   `fitness_walk_step` t\n" + "   LEFT JOIN sys_user u ON u.id = t.userId\n"
					+ "WHERE\n" + "    t.activityId = @activityId\n" + "    AND t.applyDate >= @startTime\n"
					+ "    AND t.applyDate <= @endTime\n" + "GROUP BY\n" + "   t.userId\n" + "ORDER BY\n"
					+ "   step DESC\n");
			sql.setParam("activityId", activityId);
			sql.setParam("startTime", startOfWeek);
			sql.setParam("endTime", endOfWeek);
			return baseService.listPageMap(pageNumber, pageSize, sql);

		} else if (mode.equals("month")) {

			// Bounds run from the first day of the current month at 00:00:00 to its last day at
			// 23:59:59.999.
			Date firstDayOfMonth = DateUtil.beginOfMonth(new Date());
			Date lastDayOfMonth = DateUtil.endOfMonth(new Date());

			// This is the same aggregate query as week mode; only the two date bounds differ.
			Sql sql = Sqls.create("SELECT\n" + "   t.userId,\n" + "   sum(  t.step ) AS step,\n" + "   u.username\n"
					+ "FROM\n" + "   `fitness_walk_step` t\n" + "   LEFT JOIN sys_user u ON u.id = t.userId\n"
					+ "WHERE\n" + "    t.activityId = @activityId\n" + "    AND t.applyDate >= @startTime\n"
					+ "    AND t.applyDate <= @endTime\n" + "GROUP BY\n" + "   t.userId\n" + "ORDER BY\n"
					+ "   step DESC\n");
			sql.setParam("activityId", activityId);
			sql.setParam("startTime", firstDayOfMonth);
			sql.setParam("endTime", lastDayOfMonth);
			return baseService.listPageMap(pageNumber, pageSize, sql);

		} else if (mode.equals("all")) {

			// all mode loads the activity record so the sum is bounded by its configured start and
			// end times instead of the calendar.
			FitnessWalkActivity activity = fitnessWalkCommonService.getActivity(activityId);

			DateTime startTime = DateUtil.date(activity.getStartTime());
			DateTime endTime = DateUtil.date(activity.getEndTime());

			Sql sql = Sqls.create("SELECT\n" + "	t.userId,\n" + "	sum(  t.step ) AS step,\n" + "	u.username\n"
					+ "FROM\n" + "	`fitness_walk_step` t\n" + "	LEFT JOIN sys_user u ON u.id = t.userId\n"
					+ "WHERE\n" + "    t.activityId = @activityId\n" + "    AND t.applyDate >= @startTime\n"
					+ "    AND t.applyDate <= @endTime\n" + "GROUP BY\n" + "	t.userId\n" + "ORDER BY\n"
					+ "	step DESC\n");
			sql.setParam("activityId", activityId);
			sql.setParam("startTime", startTime);
			sql.setParam("endTime", endTime);
			return baseService.listPageMap(pageNumber, pageSize, sql);
		}
		return null;
	}


	/**
	 * 导出步数排行榜
	 *
	 * @param searchName
	 * @param searchKeyword
	 * @param activityId
	 * @param unionId
	 * @param unitId
	 * @param mode 为 today 时导出  今日步数，其他时间导出活动期间总步数
	 * @param response
	 */
	@At
	@Ok("void")
	@Fail("http:500")
	@SLog(type = "校工会特色活动", tag = "健身走-计步步数排行榜", msg = "步数排行榜导出", param = true, result = true)
	@RequiresPermissions("fitnessWalk.stepRanking")
	public void exportExcel(@Param("searchName") String searchName,
			@Param("searchKeyword") String searchKeyword,
			@Param("activityId") String activityId,
			@Param("unionId") String unionId,
			@Param("unitId") String unitId, @Param("mode") String mode, HttpServletResponse response) {

		// Rows arrive fully built from the service, filtered by name, keyword, activity, union,
		// unit and mode. The column keys below must match its map keys: username, loginname,
		// unionname, unitname and total_steps.
		List<NutMap> stepRankingList = fitnessWalkCommonService.getStepRankingList(searchName, searchKeyword, activityId, unionId, unitId, mode);

		List<ExcelExportEntity> entityList = new ArrayList<>();
		ExcelExportEntity no = new ExcelExportEntity("序号", "no", 10);
		// isAddIndex makes EasyPOI fill this column with a running row number, so the data needs
		// no field named no.
		no.setFormat("isAddIndex");
		entityList.add(no);
		entityList.add(new ExcelExportEntity("姓名", "username", 20));
		entityList.add(new ExcelExportEntity("工号", "loginname", 20));
		entityList.add(new ExcelExportEntity("分工会", "unionname", 20));
		entityList.add(new ExcelExportEntity("单位", "unitname", 20));

		// Only mode equal to "today" gets the today's-steps header; every other value, including
		// null, gets the whole-activity header. The literal compared is today, unlike the day
		// value used by getUserStepRanking.
		entityList.add(new ExcelExportEntity("today".equals(mode) ? "今日步数" : "活动期间总步数", "total_steps", 20));
		try {
			// The file name passed to excelResponse depends on mode: the current date formatted as
			// year, month and day for today, or a fixed prefix otherwise.
			ViTool.excelResponse(response, ("today".equals(mode) ? DateUtil.format(new Date(), "yyyy年MM月dd日") : "活动期间总") + "步数榜.xlsx");
			ExportParams exportParams = new ExportParams();
			// XSSF selects the .xlsx format, which matches the file extension given above.
			exportParams.setType(ExcelType.XSSF);

			Workbook workbook = ExcelExportUtil.exportExcel(exportParams, entityList, stepRankingList);
			workbook.write(response.getOutputStream());

		} catch (Exception e) {
			// Any failure, including I/O on the response stream, is rethrown unchecked so the
			// @Fail mapping answers with HTTP 500.
			throw new RuntimeException(e);
		}
	}

	@At
	@ViReturn
	@RequiresPermissions("fitnessWalk.stepRanking")
	public Object getCascadersActivity(@Param("year") int year) {
		// STEP_COUNT is passed so the service picks activities of the step-counting kind for the
		// given year. The statistics and winners controllers make the same call.
		return fitnessWalkCommonService.cascaderActivity(year, FitnessWalkMode.STEP_COUNT);
	}

}
