/*
 * Typed service contract for Question rows that adds nothing to the generic BaseService.
 */
package io.v.nutz.question.service;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.question.model.Question;

public interface QuestionService extends BaseService<Question> {
}
