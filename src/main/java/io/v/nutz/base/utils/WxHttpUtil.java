package io.v.nutz.base.utils;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * <p>微信 HTTP 工具；这里的控制器只注入它</p>
 */
@IocBean
public class WxHttpUtil {
}
