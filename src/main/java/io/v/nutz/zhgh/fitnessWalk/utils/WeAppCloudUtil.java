/*
 * Client for the mini-program cloud HTTP API, used for database queries and cloud-storage files.
 * Every call goes through post, which adds the configured env and an access token from token().
 * token() caches that token until 60 seconds before it expires. An answer with a non-zero errcode
 * clears the cached token and throws, so the next call fetches a new one. uploadFile works in two
 * steps: it first asks the API for upload credentials, then posts the file itself to the URL
 * returned.
 */
package io.v.nutz.zhgh.fitnessWalk.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * <p>小程序云开发 HTTP API：数据库增删改查与云存储文件</p>
 */
@IocBean
public class WeAppCloudUtil {

    /**
     * Each constant carries the API path segment that post appends after /tcb/.
     */
    public enum CRUD {
        QUERY("databasequery"), INSERT("databaseadd"), UPDATE("databaseupdate"), DELETE("databasedelete");

        private final String api;

        CRUD(String api) {
            this.api = api;
        }
    }

    /**
     * Configuration values; baseUrl is prefixed to both the /tcb/ data calls and the
     * /cgi-bin/token request.
     */
    @Inject("java:$conf.get('weapp.baseUrl')")
    private String baseUrl;
    @Inject("java:$conf.get('weapp.appid')")
    private String appid;
    @Inject("java:$conf.get('weapp.secret')")
    private String secret;
    @Inject("java:$conf.get('weapp.env')")
    private String env;

    /**
     * Cached token shared by all calls of this bean; tokenExpiresAt is in epoch milliseconds.
     */
    private String accessToken;
    private long tokenExpiresAt;

    /**
     * <p>执行数据库查询语句，返回接口应答；errcode 非 0 时抛出 errmsg</p>
     */
    public JSONObject request(CRUD crud, String query) {
        // The statement is sent as the body's query field.
        return post(crud.api, Map.of("query", query));
    }

    /**
     * <p>上传文件到云存储 path + 文件名，返回文件id</p>
     */
    public String uploadFile(String path, File file) {
        // The cloud path is path followed directly by the file name, so path must end with its own
        // separator: covers/ plus a.png gives covers/a.png.
        String cloudPath = path + file.getName();
        JSONObject upload = post("uploadfile", Map.of("path", cloudPath));
        // Second step: the file goes as a multipart form to the URL from the first answer, with
        // its credential fields. The response is closed by try-with-resources.
        try (HttpResponse response = HttpRequest.post(upload.getString("url"))
                .form("key", cloudPath)
                .form("Signature", upload.getString("authorization"))
                .form("x-cos-security-token", upload.getString("token"))
                .form("x-cos-meta-fileid", upload.getString("cos_file_id"))
                .form("file", file)
                .execute()) {
            // A non-2xx status throws and no file id is returned.
            if (!response.isOk()) {
                throw new RuntimeException("上传文件失败：" + response.getStatus());
            }
        }
        return upload.getString("file_id");
    }

    /**
     * <p>文件的临时下载链接</p>
     */
    public String httpFile(String fileId) {
        // Asks for a download link valid for 7200 seconds and reads only the first entry of
        // file_list.
        JSONObject answer = post("batchdownloadfile", Map.of("file_list", List.of(Map.of("fileid", fileId, "max_age", 7200))));
        return answer.getJSONArray("file_list").getJSONObject(0).getString("download_url");
    }

    /**
     * <p>关键字按原文匹配：转义正则表达式的元字符</p>
     */
    public static String quoteRegex(String value) {
        // Puts a backslash before every regex metacharacter. Example: a.b(c) becomes a\.b\(c\).
        return value.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
    }

    private JSONObject post(String api, Map<String, Object> body) {
        JSONObject json = new JSONObject();
        // The caller's map is copied into a fresh JSON object, and env is set last, so it
        // overrides any env key in body.
        json.putAll(body);
        json.put("env", env);
        JSONObject answer = JSONObject.parseObject(HttpUtil.post(baseUrl + "/tcb/" + api + "?access_token=" + token(), json.toJSONString()));
        if (answer.getIntValue("errcode") != 0) {
            // Drops the cached token so the next call fetches a new one instead of reusing a
            // possibly rejected token.
            accessToken = null;
            throw new RuntimeException(answer.getString("errmsg"));
        }
        return answer;
    }

    private synchronized String token() {
        // Fetches a token when none is cached or the cached one has reached its expiry time.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            JSONObject answer = JSONObject.parseObject(HttpUtil.get(baseUrl + "/cgi-bin/token?grant_type=client_credential&appid="
                    + appid + "&secret=" + secret));
            if (answer.getIntValue("errcode") != 0) {
                throw new RuntimeException(answer.getString("errmsg"));
            }
            accessToken = answer.getString("access_token");
            // Expiry is moved 60 seconds early: expires_in 7200 makes the token count as valid for
            // 7140 seconds.
            tokenExpiresAt = System.currentTimeMillis() + (answer.getLongValue("expires_in") - 60) * 1000;
        }
        return accessToken;
    }
}
