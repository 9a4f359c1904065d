/*
 * Drives the activity-management actions over HTTP and checks what they leave behind. Each test
 * signs the admin in first. addActivity returns the new activity id, and that id links everything
 * checked here: Sys_task rows whose note equals it, the year cascader data, and cloud documents
 * keyed by activity_id. One test then signs a union administrator in on the anonymous client to
 * show that listing, editing and deleting are limited to that administrator's unions.
 */
package io.v.nutz.zhgh.fitnessWalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.v.nutz.AppHarness;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.zhgh.fitnessWalk.utils.WeAppCloudUtil;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;

public class ActivityManageTest extends AppHarness {
    private static final String PATH = "/platform/fitnessWalk/activityManage";
    /**
     * Daily-draw settings shared by these tests: a draw at 23:59:00 among users with at least 5000
     * steps, picking up to 2 winners.
     */
    private static final Map<String, Object> EVERYDAY = Map.of("lotteryMode", "everyday",
            "dayLotteryRule", Map.of("everyDayLotteryTime", "23:59:00", "lotteryQualificationStep", 5000, "lotteryUserNum", 2));

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    @Test
    public void screenOpens() throws Exception {
        assertTrue(new String(get(admin, PATH).body(), StandardCharsets.UTF_8).contains("fitnessWalkActivity"));
    }

    @Test
    public void addStoresTheActivitySchedulesItsLotteryUnderItsIdAndShowsItInTheCascader() throws Exception {
        // This response is not asserted; only the later call with the current year is checked.
        getJson(admin, "/platform/fitnessWalk/stepRanking/getCascadersActivity", "year", "2026");
        String id = addActivity(run + "add", "stepCount", EVERYDAY);
        // Scheduled tasks are found by a note equal to the activity id; exactly one must exist,
        // and its data must carry the id.
        List<Sys_task> tasks = dao.query(Sys_task.class, Cnd.where("note", "=", id));
        assertEquals(1, tasks.size());
        assertTrue(tasks.get(0).getData().contains(id));
        // The cascader is asked for the current year, so the new activity is expected to fall in
        // this year.
        String year = String.valueOf(java.time.Year.now().getValue());
        assertTrue(getJson(admin, "/platform/fitnessWalk/stepRanking/getCascadersActivity", "year", year).getString("data").contains(id));
    }

    @Test
    public void pageDataSearchesByNameAndAUnionAdminSeesAndChangesOnlyTheirUnions() throws Exception {
        String id = addActivity(run + "search", "punch", Map.of("applyTime", new long[]{1, 2}));
        // The keyword is the stored name upper-cased, so exactly one hit shows that the name
        // search ignores case.
        JSONObject page = getJson(admin, PATH + "/pageData", "pageNumber", "1", "pageSize", "10", "pageOrderName", "startTime",
                "searchName", "name", "searchKeyword", run.toUpperCase() + "SEARCH");
        JSONArray list = page.getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
        assertEquals(id, list.getJSONObject(0).getString("_id"));

        // From here the anonymous client carries the union administrator's session, which the
        // calls below rely on.
        String unionId = signInUnionAdmin("fitnessWalk.activityManage");
        multipart(anonymous, PATH + "/doAdd", "fitnessWalkActivity", "{masterActivityName:'" + run + "union',activityModel:'stepCount',time:[1,2],note:''}");
        // With an arbitrary order name, the page must hold only the union's own activity, stamped
        // with the returned union id; the admin's activity is not shown.
        list = getJson(anonymous, PATH + "/pageData", "pageNumber", "1", "pageSize", "10", "pageOrderName", "x").getJSONObject("data").getJSONArray("list");
        assertEquals(List.of(run + "union", unionId), List.of(list.getJSONObject(0).getString("masterActivityName"), list.getJSONObject(0).getString("unionId")));
        assertEquals(1, list.size());
        // Edit and delete aimed at the admin's activity are sent by the union administrator; the
        // findOne below shows the name unchanged.
        multipart(anonymous, PATH + "/doEdit", "fitnessWalkActivity", "{_id:'" + id + "',masterActivityName:'x',activityModel:'stepCount',time:[1,2],note:''}");
        getJson(anonymous, PATH + "/delete", "id", id);
        assertEquals(run + "search", getJson(admin, PATH + "/findOne", "id", id).getJSONObject("data").getString("masterActivityName"));
    }

    @Test
    public void findOneGivesTemporaryUrlsAndEditStoresAndReschedules() throws Exception {
        String id = addActivity(run + "edit", "stepCount", EVERYDAY);
        JSONObject activity = getJson(admin, PATH + "/findOne", "id", id).getJSONObject("data");
        // The temporary cover URL is fetched with no session and must serve the stored cover
        // content.
        HttpRequest cover = HttpRequest.newBuilder(URI.create(activity.getString("tempCover"))).build();
        assertEquals("cover", new String(send(anonymous, cover).body(), StandardCharsets.UTF_8));
        JSONObject file = getJson(admin, PATH + "/getFile", "pic", activity.getString("cover")).getJSONObject("data").getJSONObject("img");
        assertEquals("success", file.getString("status"));

        activity.put("masterActivityName", run + "edited");
        // Moving the draw to 08:30:00 must rewrite the single task's cron to second 0, minute 30,
        // hour 8, every day: "0 30 8 * * ?".
        activity.put("dayLotteryRule", Map.of("everyDayLotteryTime", "08:30:00", "lotteryQualificationStep", 6000, "lotteryUserNum", 1));
        assertEquals(0, multipart(admin, PATH + "/doEdit", "fitnessWalkActivity", activity.toJSONString()).getIntValue("code"));
        assertEquals(run + "edited", getJson(admin, PATH + "/findOne", "id", id).getJSONObject("data").getString("masterActivityName"));
        // Still one task after the edit, so rescheduling replaces the task instead of adding a
        // second.
        List<Sys_task> tasks = dao.query(Sys_task.class, Cnd.where("note", "=", id));
        assertEquals(1, tasks.size());
        assertEquals("0 30 8 * * ?", tasks.get(0).getCron());
    }

    @Test
    public void deleteRemovesTheActivityItsDocumentsAndTasks() throws Exception {
        String id = addActivity(run + "delete", "stepCount", EVERYDAY);
        // Child documents keyed by activity_id in each collection that delete must clear.
        for (String collection : new String[]{"register", "sign", "gift_voucher"}) {
            cloudAdd(collection, Map.of("activity_id", id, "userid", run));
        }
        String picker = "/platform/fitnessWalk/stepRanking/getCascadersActivity", year = String.valueOf(java.time.Year.now().getValue());
        assertTrue(getJson(admin, picker, "year", year).getString("data").contains(id));
        assertEquals(0, getJson(admin, PATH + "/delete", "id", id).getIntValue("code"));
        assertFalse(getJson(admin, picker, "year", year).getString("data").contains(id));
        for (String collection : new String[]{"activity", "register", "sign", "gift_voucher"}) {
            // The query matches the activity document by _id and child documents by activity_id;
            // the collection name is the assertion message, so a failure names the collection.
            String query = "db.collection('" + collection + "').where(_.or([{_id:'" + id + "'},{activity_id:'" + id + "'}])).get()";
            assertEquals(collection, 0, cloud(WeAppCloudUtil.CRUD.QUERY, query).getJSONObject("pager").getIntValue("Total"));
        }
        // The activity's scheduled tasks must be gone as well.
        assertEquals(0, dao.count(Sys_task.class, Cnd.where("note", "=", id)));
    }
}
