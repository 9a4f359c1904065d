/*
 * At web-app startup, points the Nutz Shiro login redirect at the platform login page. It then
 * reads every sys_task row whose disabled flag is false and hands each one to TaskPlatformService
 * for Quartz scheduling. destroy does nothing, so jobs are not unscheduled when the app stops.
 */
package io.v.nutz;

import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.task.services.TaskPlatformService;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.integration.shiro.NutShiro;
import org.nutz.ioc.Ioc;
import org.nutz.mvc.NutConfig;
import org.nutz.mvc.Setup;

/**
 * <p>启动时把库中未停用的定时任务交给调度平台</p>
 */
public class MainSetup implements Setup {

    @Override
    public void init(NutConfig nc) {
        // The same path PlatformLoginController maps its login page to, so unauthenticated
        // subjects land there.
        NutShiro.DefaultLoginURL = "/platform/login";
        Ioc ioc = nc.getIoc();
        TaskPlatformService taskPlatformService = ioc.get(TaskPlatformService.class);
        for (Sys_task task : ioc.get(Dao.class).query(Sys_task.class, Cnd.where("disabled", "=", false))) {
            // The task id is both the Quartz job name and the group, so TaskPlatformService.delete
            // must be given the id twice to remove the job.
            taskPlatformService.add(task.getId(), task.getId(), task.getJobClass(), task.getCron(), task.getNote(), task.getData());
        }
    }

    @Override
    public void destroy(NutConfig nc) {
    }
}
