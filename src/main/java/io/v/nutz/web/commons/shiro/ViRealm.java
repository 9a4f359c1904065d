/*
 * A Shiro realm backed by SQL over the Nutz Dao. Authentication loads the user's id and stored
 * password by login name. Authorization turns that id back into role codes and permission strings
 * through the user-role joins. The id returned as principal during login is the value
 * authorization later reads, so the two methods must agree on it.
 */
package io.v.nutz.web.commons.shiro;

import java.util.HashSet;
import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.mvc.Mvcs;

/**
 * <p>后台管理员：以 sys_user 的工号与密码（SHA-256）登录，主体为用户id；角色与权限取自 sys_user_role、sys_role_permission</p>
 */
public class ViRealm extends AuthorizingRealm {

    /**
     * Looks up the bean named dao from the Mvc context's default Ioc on every call instead of
     * holding a reference.
     */
    private Dao dao() {
        return Mvcs.ctx().getDefaultIoc().get(Dao.class, "dao");
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // The cast holds because an AuthenticatingRealm accepts only UsernamePasswordToken by
        // default.
        String loginname = ((UsernamePasswordToken) token).getUsername();
        Sql sql = Sqls.fetchRecord("SELECT id, password FROM sys_user WHERE loginname = @loginname");
        sql.setParam("loginname", loginname);
        dao().execute(sql);
        // fetchRecord keeps a single row; with no match the record is null.
        Record user = sql.getObject(Record.class);
        if (user == null) {
            throw new UnknownAccountException(loginname);
        }
        // Returns the stored password as credentials; comparing it with the submitted one is left
        // to the realm's credentials matcher.
        return new SimpleAuthenticationInfo(user.getString("id"), user.getString("password"), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // A String because doGetAuthenticationInfo made the user id the principal.
        String userId = (String) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // The HashSet drops repeated role codes, since this query has no DISTINCT. A user with no
        // roles gets empty sets, so every role or permission check fails.
        info.setRoles(new HashSet<>(codes("SELECT r.code FROM sys_user_role ur JOIN sys_role r ON r.id = ur.roleId WHERE ur.userId = @id", userId)));
        info.setStringPermissions(new HashSet<>(codes("SELECT DISTINCT p.permission FROM sys_user_role ur JOIN sys_role_permission p ON p.roleId = ur.roleId WHERE ur.userId = @id", userId)));
        return info;
    }

    private List<String> codes(String query, String userId) {
        Sql sql = Sqls.queryString(query);
        sql.setParam("id", userId);
        dao().execute(sql);
        return sql.getList(String.class);
    }
}
