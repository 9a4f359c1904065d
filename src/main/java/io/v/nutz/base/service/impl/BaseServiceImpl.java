/*
 * Registers the shared ViServiceImpl under the Ioc name baseService, built with the Ioc bean named
 * dao as its constructor argument.
 */
package io.v.nutz.base.service.impl;

import io.v.nutz.base.service.BaseService;
import io.v.nutz.service.impl.ViServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "baseService", args = "refer:dao")
public class BaseServiceImpl extends ViServiceImpl implements BaseService {

    public BaseServiceImpl(Dao dao) {
        super(dao);
    }
}
