/*
 * Ioc bean implementing QuestionReplyService through the generic BaseServiceImpl, constructed with
 * the Ioc bean named dao. As an unnamed @IocBean, it is registered under its class name with a
 * lower-case first letter.
 */
package io.v.nutz.question.service.impl;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.service.QuestionReplyService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class QuestionReplyServiceImpl extends BaseServiceImpl<Question_reply> implements QuestionReplyService {

    public QuestionReplyServiceImpl(Dao dao) {
        super(dao);
    }
}
