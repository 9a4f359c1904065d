package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;

/**
 * <p>系统用户（sys_user）</p>
 */
public interface SysUserService extends ViService {
}
