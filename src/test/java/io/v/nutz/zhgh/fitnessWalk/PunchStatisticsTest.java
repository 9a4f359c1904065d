/*
 * Tests per-union punch statistics. setUp builds two unions and a punch activity with three
 * points. It then writes registrations, check-ins and one gift voucher to the cloud collections.
 * The tests read the union summary, the registration and check-in details, and the xls exports,
 * matching rows with the run prefix stripped.
 */
package io.v.nutz.zhgh.fitnessWalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.v.nutz.AppHarness;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class PunchStatisticsTest extends AppHarness {
    private static final String PATH = "/platform/fitnessWalk/punchStatistics";
    /**
     * Set afresh in setUp for each test.
     */
    private String activityId;
    private String unionA;

    /**
     * union A: a1 checked in at all 3 points (no voucher), a2 at one (voucher not used), a3 not signed up; union B: b1 signed up only
     */
    @Before
    public void setUp() throws Exception {
        signIn();
        unionA = union("A", "a1", "a2", "a3");
        union("B", "b1");
        // The three points p1 to p3 are what later show up as pts_size 3.
        activityId = addActivity(run + "punch", "punch", Map.of("applyTime", new long[]{1, 2},
                "pts", List.of(Map.of("name", "p1"), Map.of("name", "p2"), Map.of("name", "p3"))));
        for (String user : new String[]{"a1", "a2", "b1"}) {
            // 1765000000000 ms is 2025-12-06 05:46 UTC, which is why the date check accepts any
            // 2025-12-0x day.
            cloudAdd("register", Map.of("activity_id", activityId, "userid", run + user, "register_time", 1765000000000L));
        }
        for (String point : new String[]{"p1", "p2", "p3"}) {
            cloudAdd("sign", Map.of("activity_id", activityId, "userid", run + "a1", "pt_id", point));
        }
        // a2 checks in at p1 twice; sign_size 1 below shows that repeats at one point count once.
        cloudAdd("sign", Map.of("activity_id", activityId, "userid", run + "a2", "pt_id", "p1"));
        cloudAdd("sign", Map.of("activity_id", activityId, "userid", run + "a2", "pt_id", "p1"));
        // a2 holds an unused voucher; a1 has none.
        cloudAdd("gift_voucher", Map.of("activity_id", activityId, "userid", run + "a2", "used", false));
    }

    @Test
    public void screenOpensWithTheActivityPicker() throws Exception {
        assertTrue(new String(get(admin, PATH).body(), StandardCharsets.UTF_8).contains("activityPicker"));
        assertTrue(getJson(admin, PATH + "/getCascadersActivity", "year", String.valueOf(java.time.Year.now().getValue()))
                .getString("data").contains(activityId));
    }

    @Test
    public void unionCountsSignUpsAndCheckInsRows() throws Exception {
        JSONArray all = getJson(admin, PATH + "/pageData", "activityId", activityId).getJSONArray("data");
        JSONObject a = null;
        JSONObject b = null;
        for (Object row : all) {
            // Rows are picked by union name, since their order is not fixed.
            a = run.concat("A").equals(((JSONObject) row).getString("unionname")) ? (JSONObject) row : a;
            b = run.concat("B").equals(((JSONObject) row).getString("unionname")) ? (JSONObject) row : b;
        }
        assertEquals(2, a.getIntValue("regCount"));
        // checkInCount is 2, counting the users a1 and a2, not the five sign documents.
        assertEquals(2, a.getIntValue("checkInCount"));
        assertEquals(1, b.getIntValue("regCount"));
        assertEquals(0, b.getIntValue("checkInCount"));
        // Filtering by unionId narrows the summary to union A's single row.
        assertEquals(1, getJson(admin, PATH + "/pageData", "activityId", activityId, "unionId", unionA).getJSONArray("data").size());

        JSONArray registrations = getJson(admin, PATH + "/unionRegistrationData", "activityId", activityId, "unionId", unionA).getJSONArray("data");
        assertEquals(2, registrations.size());
        // The mobile is expected to be 1380000 followed by the user name.
        assertEquals("1380000a1", registrations.getJSONObject(0).getString("mobile"));
        assertTrue(registrations.getJSONObject(0).getString("register_time_str").matches("2025-12-0\\d \\d\\d:\\d\\d:\\d\\d"));

        JSONArray checkIns = getJson(admin, PATH + "/unionCheckInData", "activityId", activityId, "unionId", unionA).getJSONArray("data");
        assertEquals(List.of(3, 3), List.of(checkIns.getJSONObject(0).getIntValue("pts_size"), checkIns.getJSONObject(0).getIntValue("sign_size")));
        // a1 has no voucher, so its row has no used key; a2's row carries used false.
        assertFalse(checkIns.getJSONObject(0).containsKey("used"));
        assertEquals(1, checkIns.getJSONObject(1).getIntValue("sign_size"));
        assertEquals(false, checkIns.getJSONObject(1).getBoolean("used"));
    }

    /**
     * Each sheet row comes back as cells joined by "|" with a trailing "|". The helper first
     * checks that the download is named as an .xls file.
     */
    private List<String> export(String action, String... params) throws Exception {
        HttpResponse<byte[]> response = get(admin, PATH + "/" + action, params);
        assertTrue(response.headers().firstValue("Content-Disposition").orElse("").contains(".xls"));
        return sheet(response).stream().map(v -> v.replace(run, "")).collect(Collectors.toList());
    }

    @Test
    public void exportsDownloadTheRows() throws Exception {
        // Union A's row: 2 sign-ups, 2 users who checked in.
        assertTrue(export("exportUnionRegCheckInNum", "activityId", activityId).contains("A|2|2|"));
        List<String> registrations = export("exportRegUsers", "activityId", activityId, "unionId", unionA);
        assertEquals("工号|姓名|单位|手机号|报名时间|", registrations.get(0));
        assertTrue(registrations.get(1).startsWith("a1|a1|A单位|1380000a1|2025-12-0"));
        // The voucher column reads differently for a1, who has no voucher, and a2, whose voucher
        // is unused.
        assertEquals(List.of("工号|姓名|单位|手机号|点位总数|已打卡点位数|礼品券|", "a1|a1|A单位|1380000a1|3|3|未取得|", "a2|a2|A单位|1380000a2|3|1|未领取|"),
                export("exportCheckInUsers", "activityId", activityId, "unionId", unionA));
        // Only a1 is listed. a1 finished all three points without a voucher; a2 holds one, and b1
        // never checked in.
        assertEquals(List.of("工号|姓名|单位|手机号|", "a1|a1|A单位|1380000a1|"), export("exportNotGetGiftVoucherUsers", "activityId", activityId));
        // Only a2 is listed, as the holder of the voucher with used false.
        assertEquals(List.of("工号|姓名|单位|手机号|", "a2|a2|A单位|1380000a2|"), export("exportNotUseGiftVoucherUsers", "activityId", activityId));
    }
}
