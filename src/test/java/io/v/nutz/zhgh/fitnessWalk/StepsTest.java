/*
 * Tests step upload and the mini-program reads built on it. The reads are daily steps,
 * qualification progress and the user ranking. It also tests the admin ranking and statistics
 * screens with their xlsx exports. upload(activity, user, steps...) stores one value per day, the
 * last value being today, which the assertions depend on. Each test signs the admin in first.
 */
package io.v.nutz.zhgh.fitnessWalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.v.nutz.AppHarness;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class StepsTest extends AppHarness {
    static final String PATH = "/platform/fitnessWalk/";
    /**
     * Daily settings: a draw among users with at least 5000 steps, one winner.
     */
    static final Map<String, Object> EVERYDAY = Map.of("lotteryMode", "everyday",
            "dayLotteryRule", Map.of("everyDayLotteryTime", "23:59:00", "lotteryQualificationStep", 5000, "lotteryUserNum", 1));

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    @Test
    public void uploadReplacesTheStoredDaysAndNeedsAUser() throws Exception {
        // This id is not created through addActivity, so upload accepts any activity id.
        String activityId = run + "upload";
        upload(activityId, run + "u", 100, 200, 300);
        // Uploading the same days again replaces them, leaving 100, 250, 350 instead of six rows.
        assertEquals(0, upload(activityId, run + "u", 100, 250, 350).getIntValue("code"));
        List<Integer> stored = new ArrayList<>();
        // Sorting by applyDate, then step, fixes the order of the stored values.
        dao.query("fitness_walk_step", org.nutz.dao.Cnd.where("activityId", "=", activityId).asc("applyDate").asc("step"))
                .forEach(r -> stored.add(r.getInt("step")));
        assertEquals(List.of(100, 250, 350), stored);
        // An empty user id is refused with this message.
        assertEquals("上传步数失败，请重新登录后再次上传!", upload(activityId, "", 1).getString("msg"));
    }

    @Test
    public void dateStepsAndEverydayProgress() throws Exception {
        String activityId = addActivity(run + "daily", "stepCount", EVERYDAY);
        upload(activityId, run + "u", 6000, 2000, 4000);
        JSONArray days = getJson(anonymous, PATH + "stepManage/getActivityDateStep", "activityId", activityId, "userId", run + "u").getJSONArray("data");
        // Days come back in upload order, oldest first.
        assertEquals(List.of(6000, 2000, 4000), days.stream().map(v -> ((JSONObject) v).getIntValue("step")).collect(Collectors.toList()));
        JSONObject progress = getJson(anonymous, PATH + "stepManage/getActivityQualifyProgressBar", "activityId", activityId, "userId", run + "u")
                .getJSONObject("data").getJSONObject("everyDayLotteryMode");
        // Today's 4000 against the 5000 mark gives 80.0%. Only the 6000 day reaches it, so
        // complianceDay is 1.
        assertEquals(4000, progress.getIntValue("userStep"));
        assertEquals(80.0, progress.getDoubleValue("complianceProportion"), 0.001);
        assertEquals(1, progress.getIntValue("complianceDay"));
    }

    @Test
    public void customProgressCountsDaysOrSumsSteps() throws Exception {
        // The window runs from two days ago to today, so of the four uploads only 6000, 3000 and
        // 7000 fall inside.
        String from = LocalDate.now().minusDays(2) + " 00:00:00";
        String to = LocalDate.now() + " 23:59:59";
        String activityId = addActivity(run + "custom", "stepCount", Map.of("lotteryMode", "custom", "customLotteryRules", List.of(
                Map.of("startDate", from, "endDate", to, "lotteryTime", to, "lotteryQualificationDay", 2, "lotteryQualificationStep", 5000,
                        "lotteryUserNum", 1, "awardName", "坚持奖"),
                Map.of("startDate", from, "endDate", to, "lotteryTime", to, "lotteryQualificationStep", 20000, "lotteryUserNum", 1, "awardName", "累计奖"))));
        upload(activityId, run + "u", 9000, 6000, 3000, 7000);
        JSONArray rules = getJson(anonymous, PATH + "stepManage/getActivityQualifyProgressBar", "activityId", activityId, "userId", run + "u")
                .getJSONObject("data").getJSONArray("customLotteryMode");
        assertEquals("customLotteryEveryDayStepMode", rules.getJSONObject(0).getString("mode"));
        // The day-count rule reports today's 7000 as userSumStep, with 2 days at 5000 or more
        // (6000 and 7000).
        assertEquals(7000, rules.getJSONObject(0).getIntValue("userSumStep"));
        assertEquals(2, rules.getJSONObject(0).getIntValue("userComplianceSumDay"));
        assertEquals("customLotterySumStepMode", rules.getJSONObject(1).getString("mode"));
        // The sum rule adds the window: 6000 + 3000 + 7000 = 16000.
        assertEquals(16000, rules.getJSONObject(1).getIntValue("userSumStep"));
    }

    @Test
    public void userRankingByDayWeekMonthAndAll() throws Exception {
        String activityId = addActivity(run + "rank", "stepCount", EVERYDAY);
        upload(activityId, run + "a", 5000, 1000);
        upload(activityId, run + "b", 1000, 3000);
        // By today's steps b (3000) ranks above a (1000). All-time totals are a 6000 and b 4000,
        // so page 2 of size 1 holds 4000.
        assertEquals(List.of(3000, 1000), ranking(activityId, "day", 1, 10));
        assertEquals(List.of(4000), ranking(activityId, "all", 2, 1));
        // The week sum includes yesterday's 1000 unless today is Monday (ISO day 1), when
        // yesterday belongs to the previous week; the month check does the same on day 1.
        assertTrue(ranking(activityId, "week", 1, 10).contains(3000 + (LocalDate.now().getDayOfWeek().getValue() == 1 ? 0 : 1000)));
        assertTrue(ranking(activityId, "month", 1, 10).contains(3000 + (LocalDate.now().getDayOfMonth() == 1 ? 0 : 1000)));
    }

    /**
     * Returns the step values of one ranking page, in ranked order.
     */
    private List<Integer> ranking(String activityId, String mode, int pageNumber, int pageSize) throws Exception {
        return getJson(anonymous, PATH + "stepRanking/getUserStepRanking", "activityId", activityId, "mode", mode, "pageNumber",
                String.valueOf(pageNumber), "pageSize", String.valueOf(pageSize)).getJSONObject("data").getJSONArray("list")
                .stream().map(v -> ((JSONObject) v).getIntValue("step")).collect(Collectors.toList());
    }

    /**
     * Checks the download is named as an .xlsx file and returns its rows as "|"-joined cells.
     */
    private List<String> xlsx(String path, String... params) throws Exception {
        HttpResponse<byte[]> response = get(admin, PATH + path, params);
        assertTrue(response.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"));
        return sheet(response);
    }

    @Test
    public void adminRankingScreenPageAndExport() throws Exception {
        assertTrue(new String(get(admin, PATH + "stepRanking").body(), StandardCharsets.UTF_8).contains("exportExcel"));
        String unionId = union("R", "a", "b");
        String activityId = addActivity(run + "admin", "stepCount", EVERYDAY);
        // a totals 14000 with 2 days at 5000 or more and ranks first; b totals 11000.
        upload(activityId, run + "a", 7000, 7000);
        upload(activityId, run + "b", 9000, 2000);
        JSONArray list = getJson(admin, PATH + "stepRanking/pageData", "activityId", activityId, "unionId", unionId, "mode", "all",
                "pageNumber", "1", "pageSize", "10").getJSONObject("data").getJSONArray("list");
        assertEquals(run + "a", list.getJSONObject(0).getString("loginname"));
        assertEquals(14000, list.getJSONObject(0).getIntValue("total_steps"));
        assertEquals(2, list.getJSONObject(0).getIntValue("standardsDays"));
        // Searching the u.username column for b's name finds exactly one row.
        assertEquals(1, getJson(admin, PATH + "stepRanking/pageData", "activityId", activityId, "mode", "all", "searchName", "u.username",
                "searchKeyword", run + "b", "pageNumber", "1", "pageSize", "10").getJSONObject("data").getIntValue("totalCount"));
        List<String> sheet = xlsx("stepRanking/exportExcel", "activityId", activityId, "mode", "all");
        assertEquals("序号|姓名|工号|分工会|单位|活动期间总步数|", sheet.get(0));
        // Export row: position, name, login name, union, unit and activity total.
        assertEquals("1|" + run + "a|" + run + "a|" + run + "R|" + run + "R单位|14000|", sheet.get(1));
    }

    @Test
    public void statisticsScreenPageAndExport() throws Exception {
        assertTrue(new String(get(admin, PATH + "stepStatistics").body(), StandardCharsets.UTF_8).contains("activityDate"));
        String unionId = union("S", "a");
        String activityId = addActivity(run + "stat", "stepCount", EVERYDAY);
        upload(activityId, run + "a", 1111, 2222, 3333);
        String yesterday = LocalDate.now().minusDays(1).toString();
        // Two activityDate values give a range from yesterday to today, so two of the three
        // uploaded days match, today's 3333 first.
        JSONObject page = getJson(admin, PATH + "stepStatistics/pageData", "activityId", activityId, "unionId", unionId,
                "activityDate", yesterday, "activityDate", LocalDate.now().toString(), "searchKeyword", run + "a",
                "pageNumber", "1", "pageSize", "10").getJSONObject("data");
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals(3333, page.getJSONArray("list").getJSONObject(0).getIntValue("step"));
        // The export has no union or date filter; its first data row is today's 3333 with today's
        // date.
        List<String> sheet = xlsx("stepStatistics/exportExcel", "activityId", activityId);
        assertEquals("姓名|工号|单位|分工会|当前步数|日期|", sheet.get(0));
        assertEquals(run + "a|" + run + "a|" + run + "S单位|" + run + "S|3333|" + LocalDate.now() + "|", sheet.get(1));
    }
}
