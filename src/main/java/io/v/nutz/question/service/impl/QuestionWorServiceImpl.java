/*
 * Ioc bean implementing QuestionWorService through the generic BaseServiceImpl, constructed with
 * the Ioc bean named dao. As an unnamed @IocBean, it is registered under its class name with a
 * lower-case first letter.
 */
package io.v.nutz.question.service.impl;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.question.model.Question_wor;
import io.v.nutz.question.service.QuestionWorService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class QuestionWorServiceImpl extends BaseServiceImpl<Question_wor> implements QuestionWorService {

    public QuestionWorServiceImpl(Dao dao) {
        super(dao);
    }
}
