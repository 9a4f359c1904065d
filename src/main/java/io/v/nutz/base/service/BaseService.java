package io.v.nutz.base.service;

import io.v.nutz.service.ViService;

/**
 * <p>控制器注入的公共服务（baseService），即 ViService</p>
 */
public interface BaseService extends ViService {
}
