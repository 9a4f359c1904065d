/*
 * Checks the lottery from draw to display. Helpers build unions, users, an activity and uploaded
 * steps. draw() then fires the activity's scheduled Quartz jobs and waits for FitnessWalkAwardUser
 * rows. The tests check winner selection for the daily and custom modes, the winners screen and
 * its zip export, and the mini-program record that marks wins read. Each test signs the admin in
 * first.
 */
package io.v.nutz.zhgh.fitnessWalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.v.nutz.AppHarness;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkAwardUser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.mvc.Mvcs;
import org.quartz.JobKey;
import org.quartz.Scheduler;

public class LotteryTest extends AppHarness {
    private static final String PATH = "/platform/fitnessWalk/";
    /**
     * Set when the instance is built, and JUnit 4 builds one instance per test method.
     */
    private final String today = LocalDate.now().toString();

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    /**
     * <p>Fires the activity's scheduled draws now, through the app's scheduler, and waits for them</p>
     */
    private List<FitnessWalkAwardUser> draw(String activityId, int expectedWinners) throws Exception {
        // The application's own Quartz scheduler, taken from the Nutz Ioc under the name
        // "scheduler".
        Scheduler scheduler = Mvcs.ctx().getDefaultIoc().get(Scheduler.class, "scheduler");
        for (Sys_task task : dao.query(Sys_task.class, Cnd.where("note", "=", activityId))) {
            // Each task is triggered under a JobKey whose name and group are both the task id.
            scheduler.triggerJob(new JobKey(task.getId(), task.getId()));
        }
        List<FitnessWalkAwardUser> winners = List.of();
        // Polls up to 100 times at 100 ms intervals (about 10 s) until expectedWinners rows exist;
        // if they never arrive, whatever is there is returned and the assertions fail.
        for (int i = 0; i < 100 && winners.size() < expectedWinners; i++) {
            Thread.sleep(100);
            winners = dao.query(FitnessWalkAwardUser.class, Cnd.where("activityId", "=", activityId));
        }
        // The extra pause gives any rows beyond expectedWinners time to land, so count assertions
        // can see a surplus.
        Thread.sleep(300);
        return dao.query(FitnessWalkAwardUser.class, Cnd.where("activityId", "=", activityId).asc("awardName"));
    }

    private String everydayActivity() throws Exception {
        // The last value passed to upload is today's steps. a has 6000 and b has 5000 today, so
        // both reach the 5000 mark. c has 4000 and cannot win.
        union("E", "a", "b", "c");
        String activityId = addActivity(run + "everyday", "stepCount", Map.of("lotteryMode", "everyday",
                "dayLotteryRule", Map.of("everyDayLotteryTime", "23:59:00", "lotteryQualificationStep", 5000, "lotteryUserNum", 1)));
        upload(activityId, run + "a", 9000, 6000);
        upload(activityId, run + "b", 9000, 5000);
        upload(activityId, run + "c", 9000, 4000);
        return activityId;
    }

    @Test
    public void everydayDrawPicksUpToTheNumberAmongUsersReachingTheStepsToday() throws Exception {
        List<FitnessWalkAwardUser> winners = draw(everydayActivity(), 1);
        assertEquals(1, winners.size());
        FitnessWalkAwardUser winner = winners.get(0);
        // b sits exactly at 5000 and is still eligible, so the threshold is inclusive.
        assertTrue(Set.of(run + "a", run + "b").contains(winner.getUserId()));
        assertEquals(winner.getUserId().endsWith("a") ? 6000 : 5000, (int) winner.getAwardSteps());
        // The award name, the login name equal to the user id, the union and unit names built from
        // the run prefix, and isRead starting at 0.
        assertEquals(List.of("幸运奖", winner.getUserId(), run + "E", run + "E单位", 0),
                List.of(winner.getAwardName(), winner.getLoginName(), winner.getUnionName(), winner.getUnitName(), winner.getIsRead()));
    }

    private String customActivity() throws Exception {
        union("C", "a", "b", "c");
        // Both rules cover yesterday 00:00:00 to today 23:59:59 and draw at the end of today.
        String from = LocalDate.now().minusDays(1) + " 00:00:00";
        String to = today + " 23:59:59";
        // The first rule needs 2 days of at least 5000 steps. The second needs at least 10000
        // steps summed. Each rule picks up to 5 users.
        String activityId = addActivity(run + "custom", "stepCount", Map.of("lotteryMode", "custom", "customLotteryRules", List.of(
                Map.of("startDate", from, "endDate", to, "lotteryTime", to, "lotteryQualificationDay", 2, "lotteryQualificationStep", 5000,
                        "lotteryUserNum", 5, "awardName", "坚持奖"),
                Map.of("startDate", from, "endDate", to, "lotteryTime", to, "lotteryQualificationStep", 10000, "lotteryUserNum", 5, "awardName", "累计奖"))));
        // The first value lies before the window and is ignored. a: 6000+6000 gives 2 days and
        // 12000, so a wins both awards. b: 9000+2000 gives 1 day and 11000, so b wins only the sum
        // rule. c: 5000+4000 gives 9000, so c wins nothing. That makes 3 winners.
        upload(activityId, run + "a", 1, 6000, 6000);
        upload(activityId, run + "b", 1, 9000, 2000);
        upload(activityId, run + "c", 1, 5000, 4000);
        return activityId;
    }

    @Test
    public void customDrawCountsDaysAboveTheStepsOrSumsThem() throws Exception {
        // Each win becomes award:user:steps, sorted, so the check does not depend on draw order;
        // awardSteps is the sum within the window for both rules.
        List<String> winners = draw(customActivity(), 3).stream().map(v -> v.getAwardName() + ":" + v.getUserId().replace(run, "")
                + ":" + v.getAwardSteps()).sorted().collect(Collectors.toList());
        assertEquals(List.of("坚持奖:a:12000", "累计奖:a:12000", "累计奖:b:11000"), winners);
    }

    @Test
    public void winnersScreenBoardsDrawsAndExport() throws Exception {
        assertTrue(new String(get(admin, PATH + "stepWining").body(), StandardCharsets.UTF_8).contains("prizeOption"));
        String activityId = customActivity();
        draw(activityId, 3);
        JSONArray boards = getJson(admin, PATH + "stepWining/getUserStepWining", "activityId", activityId).getJSONArray("data");
        // One board per rule. Both rules share one lotteryTime, and the asserted 3 equals the
        // winners of that draw across both rules.
        assertEquals(2, boards.size());
        assertTrue(boards.getJSONObject(1).getString("title").endsWith("累计奖中奖榜"));
        assertEquals(3, boards.getJSONObject(1).getJSONArray("awardList").size());
        for (String call : new String[]{"getUserStepWining", "prizeUsers"}) {
            // Without a session, both board calls are redirected to sign in.
            assertEquals(302, get(anonymous, PATH + "stepWining/" + call, "activityId", activityId, "lotteryTime", "2026-01-01").statusCode());
        }
        JSONObject option = getJson(admin, PATH + "stepWining/prizeOption", "activityId", activityId).getJSONArray("data").getJSONObject(0);
        assertTrue(option.getString("text").endsWith("坚持奖中奖榜"));
        // The first option's value is passed back as the lotteryTime for prizeUsers.
        assertEquals(3, getJson(admin, PATH + "stepWining/prizeUsers", "activityId", activityId, "lotteryTime", option.getString("value"))
                .getJSONArray("data").size());

        // The export is a zip holding one xlsx per board. Each entry's row count is read from its
        // first sheet.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get(admin, PATH + "stepWining/exportUserStepWining", "activityId", activityId).body()));
        List<String> sheets = new ArrayList<>();
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            int rows = WorkbookFactory.create(new ByteArrayInputStream(zip.readAllBytes())).getSheetAt(0).getPhysicalNumberOfRows();
            // The regex strips everything up to a "至" followed by a two-digit month-day, leaving
            // the board title and extension, and the row count is appended.
            sheets.add(entry.getName().replaceAll("^.*至\\d\\d-\\d\\d", "") + rows);
        }
        assertEquals(List.of("坚持奖中奖榜.xlsx4", "累计奖中奖榜.xlsx4"), sheets);
    }

    @Test
    public void miniProgramWinningRecordMarksTheWinsRead() throws Exception {
        String activityId = customActivity();
        draw(activityId, 3);
        // Reading the record returns isRead 0 as it was before the call, while the database
        // afterwards holds both of a's wins as read and none of b's.
        JSONArray wins = getJson(anonymous, PATH + "stepManage/winningRecord", "activityId", activityId, "userId", run + "a").getJSONArray("data");
        assertEquals(2, wins.size());
        assertEquals(0, wins.getJSONObject(0).getIntValue("isRead"));
        assertEquals(2, dao.count(FitnessWalkAwardUser.class, Cnd.where("userId", "=", run + "a").and("isRead", "=", 1)));
        assertEquals(0, dao.count(FitnessWalkAwardUser.class, Cnd.where("userId", "=", run + "b").and("isRead", "=", 1)));
        assertEquals(0, getJson(anonymous, PATH + "stepManage/hasReadAward", "activityId", activityId).getIntValue("code"));
    }
}
