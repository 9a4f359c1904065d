/*
 * Typed service contract for Question_wor rows that adds nothing to the generic BaseService.
 */
package io.v.nutz.question.service;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.question.model.Question_wor;

public interface QuestionWorService extends BaseService<Question_wor> {
}
