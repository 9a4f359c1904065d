/*
 * Tests the open questionnaire and mini-program login endpoints without signing in. Questions,
 * their issues and options are inserted straight through the DAO and then read back with anonymous
 * HTTP calls. Replies posted to saveAnswer are checked in the Question_reply table. The login
 * lookup is run against users created by union().
 */
package io.v.nutz.zhgh.fitnessWalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.v.nutz.AppHarness;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.Question_issue;
import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.model.Question_wor;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.nutz.dao.Cnd;

public class QuestionAndLoginTest extends AppHarness {
    private static final String PATH = "/platform/fitnessWalk/common/";

    /**
     * Inserts a question titled with the run prefix and the given qflag, and returns its generated
     * qid.
     */
    private Long question(int flag) {
        Question question = new Question();
        question.setQtitle(run);
        question.setQflag(flag);
        return dao.insert(question).getQid();
    }

    /**
     * Inserts one issue with the given order number and its options. It returns the issue id.
     */
    private Long issue(Long qid, int order, String... options) {
        Question_issue issue = new Question_issue();
        issue.setIqid(qid);
        issue.setIpxbh(order);
        issue.setItitle("题" + order);
        Long iid = dao.insert(issue).getIid();
        // Options are inserted from last to first, so the ordered result below shows sorting by
        // wpxbh, not by insertion.
        for (int i = options.length - 1; i >= 0; i--) {
            Question_wor wor = new Question_wor();
            wor.setWiid(iid);
            wor.setWpxbh(i);
            wor.setWtitle(options[i]);
            dao.insert(wor);
        }
        return iid;
    }

    @Test
    public void getQuestionListsThoseWithFlagTwo() throws Exception {
        // Only flag 2 is listed; flag 1 is held back.
        Long open = question(2);
        Long draft = question(1);
        List<Long> listed = getJson(anonymous, PATH + "getQuestion").getJSONArray("data").toJavaList(Question.class).stream()
                .map(Question::getQid).collect(Collectors.toList());
        assertTrue(listed.contains(open));
        assertFalse(listed.contains(draft));
    }

    @Test
    public void getIssueByIdOrdersQuestionsAndOptions() throws Exception {
        Long qid = question(2);
        // The issue with order 2 is inserted first, so the expected 题1, 题2 order shows sorting by
        // ipxbh.
        issue(qid, 2, "甲");
        issue(qid, 1, "满意", "一般", "不满意");
        JSONArray issues = getJson(anonymous, PATH + "getIssueById", "id", String.valueOf(qid)).getJSONArray("data");
        assertEquals(List.of("题1", "题2"), List.of(issues.getJSONObject(0).getString("ititle"), issues.getJSONObject(1).getString("ititle")));
        JSONArray wors = issues.getJSONObject(0).getJSONArray("wors");
        assertEquals(List.of("满意", "一般", "不满意"), List.of(wors.getJSONObject(0).getString("wtitle"),
                wors.getJSONObject(1).getString("wtitle"), wors.getJSONObject(2).getString("wtitle")));
    }

    @Test
    public void saveAnswerStoresEachReplyUnsavedWithAnIdentityAndTime() throws Exception {
        Long qid = question(2);
        Long iid = issue(qid, 1, "满意");
        // The reply parameter is a JSON array of two answers to the same issue; code 0 means both
        // were accepted.
        assertEquals(0, post(anonymous, PATH + "saveAnswer", "reply", "[{\"rqid\":" + qid + ",\"riid\":" + iid + ",\"rcontent\":\"好\"},"
                + "{\"rqid\":" + qid + ",\"riid\":" + iid + ",\"rcontent\":\"很好\"}]").getIntValue("code"));
        List<Question_reply> replies = dao.query(Question_reply.class, Cnd.where("rqid", "=", qid));
        assertEquals(2, replies.size());
        for (Question_reply reply : replies) {
            assertFalse(reply.getSave());
            // Each reply gets save false, a 26-character identity distinct between the two, and an
            // rtime within the last 60 seconds.
            assertEquals(26, reply.getRidentity().length());
            assertTrue(System.currentTimeMillis() - reply.getRtime().getTime() < 60000);
        }
        assertFalse(replies.get(0).getRidentity().equals(replies.get(1).getRidentity()));
    }

    @Test
    public void loginLookupMatchesWithoutCaseOrSaysUnknown() throws Exception {
        String unionId = union("L", "x");
        // Both values differ from the stored user only in letter case and surrounding spaces, and
        // the lookup still returns the user with its unit and union.
        JSONObject user = getJson(anonymous, "/platform/jsz/login", "username", (run + "X").toUpperCase(), "loginname", " " + run.toUpperCase() + "x ")
                .getJSONObject("data");
        assertEquals(List.of(run + "x", run + "L单位", unionId, run + "L"),
                List.of(user.getString("userid"), user.getString("unitname"), user.getString("unionid"), user.getString("unionname")));
        // Names matching no user give this message instead of data.
        assertEquals("系统查询不到您的信息，请与工会管理员联系！", getJson(anonymous, "/platform/jsz/login", "username", run, "loginname", run).getString("msg"));
    }
}
