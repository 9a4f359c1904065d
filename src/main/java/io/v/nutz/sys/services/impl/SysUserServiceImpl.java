/*
 * Ioc bean for SysUserService that reuses ViServiceImpl's Dao-backed queries unchanged, built with
 * the bean named dao.
 */
package io.v.nutz.sys.services.impl;

import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.services.SysUserService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class SysUserServiceImpl extends ViServiceImpl implements SysUserService {

    public SysUserServiceImpl(Dao dao) {
        super(dao);
    }
}
