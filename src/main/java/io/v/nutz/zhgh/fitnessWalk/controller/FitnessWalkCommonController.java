/*
 * Exposes questionnaire data to the fitness walk pages: it lists questions whose qflag is 2, loads
 * one question's issues together with their wors entries, and stores the replies a user submits.
 */
package io.v.nutz.zhgh.fitnessWalk.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.question.model.Question_issue;
import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.service.QuestionIssueService;
import io.v.nutz.question.service.QuestionReplyService;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.question.service.QuestionWorService;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/fitnessWalk/common")
@Ok("json:full")
public class FitnessWalkCommonController {

    @Inject
    private QuestionService questionService;

    @Inject
    private QuestionIssueService questionIssueService;

    @Inject
    private QuestionWorService questionWorService;

    @Inject
    private QuestionReplyService questionReplyService;


    @At
    @ViReturn
    public Object getQuestion() {
        //获取列表
        return questionService.query(Cnd.where("qflag", "=", 2));
    }

    @At
    @ViReturn
    public Object getIssueById(String id) {
        // Issues are ordered by ipxbh, and each gets its wors list ordered by wpxbh, which costs
        // one extra query per issue.
        List<Question_issue> questionIssues = questionIssueService.query(Cnd.where("iqid", "=", id).asc("ipxbh"));
        questionIssues.forEach(v -> {
            v.setWors(questionWorService.query(Cnd.where("wiid", "=", v.getIid()).asc("wpxbh")));
        });
        return questionIssues;
    }

    @At
    @ViReturn
    public Object saveAnswer(@Param("reply") Question_reply[] replys) {
        // replys must be non-null; each reply is marked unsaved, given a fresh random UU32
        // identity and the current time, then inserted on its own, and the handler returns null.
        for (Question_reply reply : replys) {
            reply.setSave(false);
            reply.setRidentity(R.UU32());
            reply.setRtime(DateUtil.getDate());
            questionReplyService.insert(reply);
        }
        return null;
    }
}
