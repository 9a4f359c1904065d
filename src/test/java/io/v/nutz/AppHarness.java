/*
 * Base for integration tests, starting the web application once per JVM in embedded Jetty. The
 * static block picks a free port, records base and takes the application's Dao from its Ioc
 * container. Each test instance gets two cookie-keeping HTTP clients, so the admin session and the
 * anonymous session stay apart. It also gets a random run prefix that keeps inserted ids from
 * clashing across runs. The helpers send form, multipart and GET requests and parse JSON answers.
 * Cloud helpers call the application's own WeAppCloudUtil, and setup helpers insert unions and
 * users through the Dao or create activities through the admin endpoint. addActivity needs signIn
 * first.
 */
package io.v.nutz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.v.nutz.zhgh.fitnessWalk.utils.WeAppCloudUtil;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.nutz.dao.Chain;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.mvc.Mvcs;

/**
 * <p>Starts the app once as it starts (web.xml, MainModule, custom/app.properties) and drives it over HTTP.
 * MariaDB, Redis and the cloud API stand-in must be running (scripts/run.sh starts them).</p>
 */
public abstract class AppHarness {
    protected static String base;
    protected static Dao dao;
    protected final HttpClient admin = client();
    protected final HttpClient anonymous = client();
    /**
     * First ten hex characters of a dashless random UUID; union and user ids are prefixed with it.
     */
    protected final String run = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    static {
        try {
            // Port 0 lets the OS pick a free port, which is read back from the connector once the
            // server has started.
            Server server = new Server(0);
            WebAppContext app = new WebAppContext("src/main/webapp", "/");
            // Parent-first class loading makes the webapp use the test classpath's classes, so the
            // Dao and WeAppCloudUtil beans taken from the Ioc container have the same classes the
            // tests compile against.
            app.setParentLoaderPriority(true);
            server.setHandler(app);
            server.start();
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // Reads the dao bean from the Ioc container of the application that has just started.
            dao = Mvcs.ctx().getDefaultIoc().get(Dao.class, "dao");
        } catch (Exception e) {
            // A start failure fails class initialisation, so every test of every subclass fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static HttpClient client() {
        // A cookie manager per client keeps that client's session cookie between requests.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    protected void signIn() throws Exception {
        JSONObject answer = post(admin, "/platform/doLogin", "loginname", "admin", "password", "admin123");
        // Any code other than 0 throws, carrying the whole answer as the message.
        if (answer.getIntValue("code") != 0) {
            throw new IllegalStateException(answer.toJSONString());
        }
    }

    protected static HttpResponse<byte[]> send(HttpClient client, HttpRequest request) throws Exception {
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    protected static HttpResponse<byte[]> get(HttpClient client, String path, String... params) throws Exception {
        // A ? is always appended, even when there are no parameters.
        return send(client, HttpRequest.newBuilder(URI.create(base + path + "?" + form(params))).build());
    }

    protected static JSONObject getJson(HttpClient client, String path, String... params) throws Exception {
        return JSON.parseObject(new String(get(client, path, params).body(), StandardCharsets.UTF_8));
    }

    protected static JSONObject post(HttpClient client, String path, String... params) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form(params))).build();
        return JSON.parseObject(new String(send(client, request).body(), StandardCharsets.UTF_8));
    }

    /**
     * <p>multipart: a value starting with "file:" is sent as a file of that content</p>
     */
    protected static JSONObject multipart(HttpClient client, String path, String... params) throws Exception {
        // A random boundary per request keeps it from appearing in the part contents.
        String boundary = "----harness" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < params.length; i += 2) {
            // For a file part the filename is the field name plus .png and the body is the text
            // after file:. Example: file, file:cover sends a part named file, file name file.png,
            // content cover.
            boolean file = params[i + 1].startsWith("file:");
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\""
                    + (file ? "; filename=\"" + params[i] + ".png\"\r\nContent-Type: image/png" : "") + "\r\n\r\n"
                    + (file ? params[i + 1].substring(5) : params[i + 1]) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Closing boundary with the trailing -- that ends the multipart body.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        return JSON.parseObject(new String(send(client, request).body(), StandardCharsets.UTF_8));
    }

    private static String form(String... params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // Parameters come in name/value pairs; names are added as given and values are
            // URL-encoded. Example: a, x y, b, 1 gives a=x+y&b=1.
            sb.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * <p>Adds a document through the cloud API, as the mini-program does; returns its id</p>
     */
    protected static String cloudAdd(String collection, Map<String, Object> document) {
        // Returns the first id in the API's id_list for the added document.
        return cloud(WeAppCloudUtil.CRUD.INSERT, "db.collection('" + collection + "').add({data:" + JSON.toJSONString(document) + "})")
                .getJSONArray("id_list").getString(0);
    }

    protected static JSONObject cloud(WeAppCloudUtil.CRUD crud, String query) {
        // Uses the running application's bean, so the test shares its configuration and token
        // cache.
        return Mvcs.ctx().getDefaultIoc().get(WeAppCloudUtil.class).request(crud, query);
    }

    /**
     * <p>The first sheet of a downloaded workbook, a line a row, cells joined by |</p>
     */
    protected static List<String> sheet(HttpResponse<byte[]> download) throws Exception {
        List<String> rows = new ArrayList<>();
        // Walks only the cells present in each row. Example: a row with x and 1 becomes x|1|.
        for (Row row : WorkbookFactory.create(new ByteArrayInputStream(download.body())).getSheetAt(0)) {
            StringBuilder line = new StringBuilder();
            row.forEach(cell -> line.append(new DataFormatter().formatCellValue(cell)).append('|'));
            rows.add(line.toString());
        }
        return rows;
    }

    /**
     * <p>Saves an activity through activityManage/doAdd (signed in) and returns its id</p>
     */
    protected String addActivity(String name, String model, Map<String, Object> fields) throws Exception {
        // The activity runs from ten days before now to ten days after, with 86400000 ms per day.
        long now = System.currentTimeMillis();
        // The Map.of values are copied into a HashMap because Map.of cannot be modified, and
        // putAll then lets fields override any of these defaults.
        JSONObject activity = new JSONObject(new HashMap<>(Map.of("masterActivityName", name, "branchActivityName", name + "-1",
                "activityModel", model, "note", "说明", "time", new long[]{now - 10 * 86400000L, now + 10 * 86400000L})));
        activity.putAll(fields);
        // Posts with the admin client, so signIn must have run first; the cover is sent as a file
        // part whose content is cover.
        JSONObject answer = multipart(admin, "/platform/fitnessWalk/activityManage/doAdd",
                "fitnessWalkActivity", activity.toJSONString(), "file", "file:cover");
        if (answer.getIntValue("code") != 0) {
            throw new IllegalStateException(answer.toJSONString());
        }
        // Finds the saved activity by masterActivityName and takes the first match, so names must
        // be unique per run.
        return JSON.parseObject(cloud(WeAppCloudUtil.CRUD.QUERY, "db.collection('activity').where({masterActivityName:'" + name + "'}).get()")
                .getJSONArray("data").getString(0)).getString("_id");
    }

    /**
     * <p>Uploads the month as the phone does: steps[i] is the step count of (steps.length - 1 - i) days ago</p>
     */
    protected JSONObject upload(String activityId, String userId, int... steps) throws Exception {
        List<Map<String, Object>> month = new ArrayList<>();
        for (int i = 0; i < steps.length; i++) {
            // Example: steps 100, 200, 300 give 300 for today, 200 for yesterday and 100 for two
            // days ago, each stamped in epoch seconds at local midnight.
            LocalDate day = LocalDate.now().minusDays(steps.length - 1 - i);
            month.add(Map.of("step", steps[i], "timestamp", day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()));
        }
        // The declared window is the last 30 days, in milliseconds.
        long now = System.currentTimeMillis();
        return post(anonymous, "/platform/fitnessWalk/stepManage/updateStepMonth", "activityId", activityId, "userId", userId,
                "monthSteps", JSON.toJSONString(month), "start_time", String.valueOf(now - 30 * 86400000L), "end_time", String.valueOf(now));
    }

    /**
     * <p>A union with one unit and the given users (loginname = username = id), all ids prefixed by this run</p>
     */
    protected String union(String name, String... users) {
        // The union id, name and code are all the run prefix plus name; its single unit id adds u.
        String union = run + name;
        dao.insert("sys_union", Chain.make("id", union).add("unionname", union).add("unioncode", union));
        dao.insert("sys_unit", Chain.make("id", union + "u").add("name", union + "单位").add("unionid", union));
        for (String user : users) {
            // Mobile is 1380000 followed by the user's short name, and every user is attached to
            // the union's unit.
            dao.insert("sys_user", Chain.make("id", run + user).add("loginname", run + user).add("username", run + user)
                    .add("mobile", "1380000" + user).add("unitid", union + "u"));
        }
        return union;
    }

    /**
     * <p>Signs the anonymous client in as the role H04 user of a new union, holding the given permission; returns the union</p>
     */
    protected String signInUnionAdmin(String permission) throws Exception {
        // Creates union run+U with a single user, run+h.
        String unionId = union("U", "h");
        // INSERT IGNORE lets the role and the permission row be added again in later runs without
        // error. The user gets the password p stored as SHA2-256 and is given role H04.
        dao.execute(Sqls.create("INSERT IGNORE INTO sys_role (id, code) VALUES ('H04', 'H04')"), Sqls.create("INSERT IGNORE INTO "
                + "sys_role_permission VALUES ('H04', @p)").setParam("p", permission), Sqls.create("UPDATE sys_user SET password = SHA2('p', 256) "
                + "WHERE id = @id").setParam("id", run + "h"), Sqls.create("INSERT INTO sys_user_role VALUES (@id, 'H04')").setParam("id", run + "h"));
        // Logs in with the anonymous client, which then holds this user's session cookie.
        post(anonymous, "/platform/doLogin", "loginname", run + "h", "password", "p");
        return unionId;
    }
}
