/*
 * Serves the platform login page and checks credentials through the Shiro subject, answering with
 * a JSON Result. It logs out with a redirect back to the login page and renders the home page only
 * for authenticated subjects.
 */
package io.v.nutz.web.commons.controller;

import cn.wizzer.framework.base.Result;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;

/**
 * <p>后台登录、退出与首页</p>
 */
@IocBean
@At("/platform")
public class PlatformLoginController {

    @At({"/login", "/"})
    @Ok("beetl:/platform/login.html")
    public void login() {
    }

    @At
    @POST
    @Ok("json")
    public Result doLogin(String loginname, String password) {
        // Any AuthenticationException, including an unknown login name, ends in the same error
        // message, so the reply does not reveal which part was wrong.
        try {
            SecurityUtils.getSubject().login(new UsernamePasswordToken(loginname, password));
            return Result.success();
        } catch (AuthenticationException e) {
            return Result.error("工号或密码错误");
        }
    }

    @At
    @Ok(">>:/platform/login")
    public void logout() {
        SecurityUtils.getSubject().logout();
    }

    @At
    @Ok("beetl:/platform/home.html")
    @RequiresAuthentication
    public void home() {
    }
}
