/*
 * Typed service contract for Question_issue rows that adds nothing to the generic BaseService.
 */
package io.v.nutz.question.service;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.question.model.Question_issue;

public interface QuestionIssueService extends BaseService<Question_issue> {
}
