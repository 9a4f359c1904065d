/*
 * For the logged-in Shiro subject, looks up the unionid of the sys_unit row linked from its
 * sys_user row.
 */
package io.v.nutz.base.utils;

import org.apache.shiro.SecurityUtils;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.mvc.Mvcs;

public class Vi {

    /**
     * <p>当前登录管理员所在单位的分工会id</p>
     */
    public static String getUnionId() {
        Sql sql = Sqls.fetchString("SELECT unit.unionid FROM sys_user u LEFT JOIN sys_unit unit ON u.unitid = unit.id WHERE u.id = @id");
        // The principal is the sys_user id that ViRealm puts into the authentication info.
        sql.setParam("id", SecurityUtils.getSubject().getPrincipal());
        Mvcs.ctx().getDefaultIoc().get(Dao.class).execute(sql);
        // A user whose unitid matches no sys_unit row gets null from the LEFT JOIN.
        return sql.getString();
    }
}
