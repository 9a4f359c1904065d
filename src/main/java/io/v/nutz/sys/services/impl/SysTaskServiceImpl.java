/*
 * Ioc bean implementing SysTaskService through the generic BaseServiceImpl, built on the Ioc bean
 * named dao.
 */
package io.v.nutz.sys.services.impl;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysTaskService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class SysTaskServiceImpl extends BaseServiceImpl<Sys_task> implements SysTaskService {

    public SysTaskServiceImpl(Dao dao) {
        super(dao);
    }
}
