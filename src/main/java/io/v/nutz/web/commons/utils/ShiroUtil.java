/*
 * Checks the current Shiro subject's roles, either one code or any code from a comma-separated
 * list.
 */
package io.v.nutz.web.commons.utils;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;

/**
 * <p>当前登录主体的角色判断</p>
 */
public class ShiroUtil {

    public static boolean hasRole(String roleCode) {
        return SecurityUtils.getSubject().hasRole(roleCode);
    }

    /**
     * @param roleCodes 逗号分隔的角色代码，有其一即可
     */
    public static boolean hasAnyRoles(String roleCodes) {
        // "admin, editor" splits and trims to admin and editor, and the check stops at the first
        // role held. A null argument throws.
        return Arrays.stream(roleCodes.split(",")).map(String::trim).anyMatch(ShiroUtil::hasRole);
    }
}
