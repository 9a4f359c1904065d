/*
 * Serves the admin page for login binding records kept in the cloud database's login_record
 * collection. Each handler builds a query string in the cloud database syntax and sends it through
 * WeAppCloudUtil.request. Listing and deletion share the same union scoping: callers without the
 * sysadmin or A06 role are limited to records whose data.unionid equals their own union id. User
 * text passes through escape before it goes inside single-quoted literals.
 */
package io.v.nutz.zhgh.fitnessWalk.controller;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.base.utils.WxHttpUtil;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zhgh.fitnessWalk.utils.WeAppCloudUtil;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json")
@At("/platform/fitnessWalk/bindingRecord")
public class FitnessWalkActivityBindingRecordController {

    @Inject
    private WeAppCloudUtil weAppCloudUtil;

    @Inject
    private WxHttpUtil wxHttpUtil;

    @At("")
    @Ok("beetl:/platform/fitnessWalk/bindingRecord.html")
    @RequiresPermissions("fitnessWalk.bindingRecord")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("fitnessWalk.bindingRecord")
    public Object pageData(@Param("keyWord") String keyWord,
                           @Param("unionId") String unionId,
                           @Param("searchName") String searchName,
                           @Param("searchKeyword") String searchKeyword,
                           @Param("pageNumber") int pageNumber,
                           @Param("pageSize") int pageSize,
                           @Param("pageOrderName") String pageOrderName,
                           @Param("pageOrderBy") String pageOrderBy) throws IOException {
        // Converts the 1-based page number into a record offset: page 3 with size 10 skips (3 - 1)
        // * 10 = 20 records, and page 1 skips 0.
        int skip = (pageNumber == 1 ? 0 : pageNumber - 1) * pageSize;
        StringBuilder sql = new StringBuilder("db.collection('login_record')");
        //keyWord
        if (StrUtil.isNotBlank(keyWord)) {
            // The keyword is regex-quoted so it matches literally, then escaped so quotes and
            // backslashes stay inside the single-quoted string; it matches loginname or username
            // case-insensitively.
            String pattern = escape(WeAppCloudUtil.quoteRegex(keyWord));
            sql.append(".where(");
            sql.append("_.or([");
            sql.append("{loginname:{$regex:'").append(pattern).append("',$options:'i'}},");
            sql.append("{username:{$regex:'").append(pattern).append("',$options:'i'}}");
            sql.append("])");
            sql.append(")");
        }

        // Non-admins are pinned to their own union; admins see every union unless they pass a
        // unionId filter.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            sql.append(".where({'data.unionid':'").append(Vi.getUnionId()).append("'})");
        } else if (Strings.isNotBlank(unionId)) {
            sql.append(".where({'data.unionid':'").append(escape(unionId)).append("'})");
        }
        // Leaves the nested data object out of the returned records.
        sql.append(".field({ data: false })");
        sql.append(".skip(").append(skip).append(")");
        sql.append(".limit(").append(pageSize).append(")");
        sql.append(".get()");
        try {
            JSONObject jsonObject = weAppCloudUtil.request(WeAppCloudUtil.CRUD.QUERY, sql.toString());
            // Each element of the response's data array is a JSON string parsed into a NutMap; the
            // pager total comes from pager.Total, not from the size of this page.
            List<NutMap> data = jsonObject.getJSONArray("data").stream().map(v ->
                    JSON.parseObject((String) v, NutMap.class)).collect(Collectors.toList());
            JSONObject pager = jsonObject.getJSONObject("pager");
            return new Pagination(pageNumber, pageSize, pager.getIntValue("Total"), data);
        } catch (Exception e) {
            // Any failure, including a missing data or pager field, becomes an error result
            // carrying the exception message.
            return Result.error(e.getMessage());
        }
    }


    @At
    @ViReturn
    @RequiresPermissions("fitnessWalk.bindingRecord")
    public Object delete(String[] ids) {
        try {
            // The ids are serialized as a JSON array inside _.in, so ids ["a","b"] match either
            // _id; unionScope adds the caller's union restriction before remove.
            String sql = "db.collection('login_record').where({_id:_.in(" + Json.toJson(ids) + ")})" + unionScope() + ".remove()";
            weAppCloudUtil.request(WeAppCloudUtil.CRUD.DELETE, sql);
            return Result.success();
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @ViReturn
    @RequiresPermissions("fitnessWalk.bindingRecord")
    public Object deleteAll() {
        try {
            // The _.neq('0') condition selects every record whose _id is not '0', so admins clear
            // the whole collection while other users clear only their own union's records.
            String sql = "db.collection('login_record').where({_id: _.neq('0')})" + unionScope() + ".remove()";
            weAppCloudUtil.request(WeAppCloudUtil.CRUD.DELETE, sql);
            return Result.success();
        } catch (Exception e) {
            return Result.error();
        }
    }

    /**
     * 非管理员只能删除本分工会的绑定记录，与列表的范围一致
     */
    private static String unionScope() {
        // Admins get an empty string, so their delete query stays unscoped.
        return ShiroUtil.hasAnyRoles("sysadmin,A06") ? "" : ".where({'data.unionid':'" + Vi.getUnionId() + "'})";
    }

    /**
     * 转义查询语句字符串中的反斜杠和单引号
     */
    private static String escape(String value) {
        // Backslashes are doubled before quotes are prefixed, so the backslash added for a quote
        // is not doubled again: a'b\c becomes a\'b\\c.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
