/*
 * Serves a login lookup that finds the user whose login name and user name both match, ignoring
 * case and outer spaces, and returns that user's profile, unit, union and comma-joined role codes
 * as a JSON result; no match gives an error with a message, and an exception gives a bare error.
 */
package io.v.nutz.zhgh.fitnessWalk.controller;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.sys.services.SysUserService;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/jsz/login")
@Ok("json:full")
@IocBean
public class loginController {
    private static final Log log = Logs.get();

    @Inject
    private SysUserService sysUserService;

    @At("/")
    public Object index(String username, String loginname) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                "\tu.id userid,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.sex,\n" +
                "\tu.mobile,\n" +
                "\tu.birthday,\n" +
                "\tunit.`name` unitname,\n" +
                "\tu.unitid,\n" +
                "\tu.member,\n" +
                "\tunit.unionid,\n" +
                "\tun.unionname,\n" +
                "\tgroup_concat(sr.`code`) roles\n" +
                "FROM\n" +
                "\tsys_user u\n" +
                "\tLEFT JOIN sys_unit unit ON u.unitid = unit.id\n" +
                "\tLEFT JOIN sys_union un ON unit.unionid = un.id\n" +
                "\tLEFT JOIN sys_user_role sur ON sur.userId = u.id\n" +
                "\tLEFT JOIN sys_role sr ON sr.id = sur.roleId\n$condition\n" +
                "").setParam("loginname", loginname).setParam("username", username);
            Cnd cnd = Cnd.NEW();
            // Both sides are lowercased and the input trimmed, so " Zhang " matches stored
            // "zhang"; a null argument throws here and ends in the generic error.
            cnd.and("LOWER(u.loginname)", "=", loginname.trim().toLowerCase());
            cnd.and("LOWER(u.username)", "=", username.trim().toLowerCase());
            sql.setCondition(cnd);
            // The map callback reads only the first result row into a NutMap.
            sql.setCallback(Sqls.callback.map());
            sysUserService.dao().execute(sql);
            NutMap user = (NutMap) (sql.getResult());
            // group_concat without GROUP BY folds every matched row into one, and still yields one
            // row with a null userid when nothing matches, so a blank userid means no user.
            if (StrUtil.isBlank(user.getString("userid"))) {
                return Result.error().addMsg("系统查询不到您的信息，请与工会管理员联系！");
            }
            return Result.success().addData(user);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return Result.error();
    }
}
