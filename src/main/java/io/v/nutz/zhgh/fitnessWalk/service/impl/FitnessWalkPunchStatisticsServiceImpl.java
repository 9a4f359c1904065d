/*
 * Builds registration and check-in statistics and export rows for one activity by joining
 * documents from the cloud database with user and union rows read through the Nutz Dao. Each
 * public method reads whole cloud collections through documents, which pages with WeAppCloudUtil
 * until the reported total is reached. It then resolves the collected user ids with users, which
 * can narrow them to one union, and turns each user into a row with userRow. The three check-in
 * queries share checkInRows and differ only in how they pick candidate user ids and which finished
 * rows they keep. Nothing is cached between calls, so every call re-reads the cloud data.
 */
package io.v.nutz.zhgh.fitnessWalk.service.impl;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.zhgh.fitnessWalk.service.FitnessWalkPunchStatisticsService;
import io.v.nutz.zhgh.fitnessWalk.utils.WeAppCloudUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * <p>打卡活动统计：报名（register）、签到（sign）、礼品券（gift_voucher）取自云数据库，用户与分工会取自 MariaDB</p>
 */
@IocBean(args = "refer:dao")
public class FitnessWalkPunchStatisticsServiceImpl extends ViServiceImpl implements FitnessWalkPunchStatisticsService {
    /**
     * Page size for the cloud limit() clause; with Total 2300, documents asks for skip 0, 1000 and
     * 2000, so it makes three requests.
     */
    private static final int CLOUD_PAGE = 1000;

    @Inject
    private WeAppCloudUtil weAppCloudUtil;

    public FitnessWalkPunchStatisticsServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public List<NutMap> unionRegCheckInNum(String activityId, String unionId) {
        Set<String> registered = documents("register", activityId).stream().map(v -> v.getString("userid")).collect(Collectors.toSet());
        Set<String> checkedIn = signedPoints(activityId).keySet();
        Map<String, NutMap> users = users(registered, null);
        Sql sql = Sqls.queryRecord("SELECT id, unionname FROM sys_union $condition");
        // A blank unionId lists every union ordered by unioncode; otherwise only the given union
        // is returned, as a list of one row or none.
        sql.setCondition(Strings.isBlank(unionId) ? Cnd.orderBy().asc("unioncode") : Cnd.where("id", "=", unionId));
        return listMap(sql).stream().map(union -> {
            // Scans the whole user map once per union, keeping only the ids whose unionId equals
            // this union's id.
            List<String> unionUsers = users.values().stream().filter(u -> union.getString("id").equals(u.getString("unionId")))
                    .map(u -> u.getString("id")).collect(Collectors.toList());
            return NutMap.NEW().setv("unionId", union.getString("id")).setv("unionname", union.getString("unionname"))
                    .setv("regCount", unionUsers.size())
                    .setv("checkInCount", unionUsers.stream().filter(checkedIn::contains).count());
        }).collect(Collectors.toList());
    }

    @Override
    public List<JSONObject> unionRegistrationData(String activityId, String unionId) {
        List<JSONObject> registers = documents("register", activityId);
        Map<String, NutMap> users = users(registers.stream().map(v -> v.getString("userid")).collect(Collectors.toSet()), unionId);
        return registers.stream().filter(v -> users.containsKey(v.getString("userid"))).map(v -> {
            JSONObject row = userRow(users.get(v.getString("userid")));
            // A missing register_time gives null; otherwise Hutool formats it as yyyy-MM-dd
            // HH:mm:ss.
            row.put("register_time_str", v.get("register_time") == null ? null : DateUtil.formatDateTime(v.getDate("register_time")));
            return row;
        }).collect(Collectors.toList());
    }

    @Override
    public List<JSONObject> unionCheckInData(String activityId, String unionId) {
        // Registered user ids are de-duplicated in first-seen order, and the predicate keeps every
        // row, so each registered user appears once whether or not they signed.
        List<String> registered = documents("register", activityId).stream().map(v -> v.getString("userid")).distinct().collect(Collectors.toList());
        return checkInRows(activityId, (signed, vouchers) -> registered, unionId, v -> true);
    }

    @Override
    public List<JSONObject> exportNotGetGiftVoucherUsers(String activityId) {
        // Candidates are users with at least one sign document. A row is kept only when it has no
        // voucher (no used key) and its count of distinct signed points is at least the activity's
        // point count. Example: 5 points, 5 distinct pt_ids signed, no voucher, so the row is
        // exported. When the activity or its pts array is missing, ptsSize is 0 and every signer
        // without a voucher passes.
        return checkInRows(activityId, (signed, vouchers) -> signed.keySet(), null,
                v -> !v.containsKey("used") && v.getIntValue("sign_size") >= v.getIntValue("pts_size"));
    }

    @Override
    public List<JSONObject> exportNotUseGiftVoucherUsers(String activityId) {
        // Candidates are voucher holders, so every row carries used, and only rows whose voucher
        // is unused are kept.
        return checkInRows(activityId, (signed, vouchers) -> vouchers.keySet(), null, v -> Boolean.FALSE.equals(v.getBoolean("used")));
    }

    /**
     * <p>用户的打卡行：点位总数、已打卡点位数与礼品券是否已用（无券不带 used）；users 从各用户已打卡点位与礼品券中选出用户</p>
     */
    private List<JSONObject> checkInRows(String activityId, BiFunction<Map<String, Set<Object>>, Map<String, Boolean>, Collection<String>> users,
                                         String unionId, Predicate<JSONObject> filter) {
        // Reads only the pts field of the activity document; first returns null when no document
        // matches.
        JSONObject activity = first(weAppCloudUtil.request(WeAppCloudUtil.CRUD.QUERY,
                "db.collection('activity').doc('" + escape(activityId) + "').field({pts:true}).get()"));
        // ptsSize falls back to 0 when the activity or its pts array is absent.
        int ptsSize = activity == null || activity.getJSONArray("pts") == null ? 0 : activity.getJSONArray("pts").size();
        Map<String, Set<Object>> signed = signedPoints(activityId);
        Map<String, Boolean> vouchers = new LinkedHashMap<>();
        // Maps each user to whether their voucher is used. A later voucher document for the same
        // user overwrites the earlier one, and a missing used field reads as false through
        // fastjson's getBooleanValue.
        documents("gift_voucher", activityId).forEach(v -> vouchers.put(v.getString("userid"), v.getBooleanValue("used")));
        Collection<String> userIds = users.apply(signed, vouchers);
        Map<String, NutMap> details = users(userIds, unionId);
        // distinct guards against repeated ids from the selector. Dropping ids without details
        // removes users missing from the user table or outside unionId, and row order follows the
        // selector's collection.
        return userIds.stream().distinct().filter(details::containsKey).map(id -> {
            JSONObject row = userRow(details.get(id));
            row.put("pts_size", ptsSize);
            // Counts distinct pt_id values, so signing the same point twice counts once; users who
            // never signed get 0.
            row.put("sign_size", signed.getOrDefault(id, Set.of()).size());
            // used is added only for voucher holders; exportNotGetGiftVoucherUsers relies on its
            // absence to mean no voucher.
            if (vouchers.containsKey(id)) {
                row.put("used", vouchers.get(id));
            }
            return row;
        }).filter(filter).collect(Collectors.toList());
    }

    /**
     * <p>各用户已打卡的点位</p>
     */
    private Map<String, Set<Object>> signedPoints(String activityId) {
        // Groups sign documents by userid and collects their pt_id values into a set per user.
        return documents("sign", activityId).stream().collect(Collectors.groupingBy(v -> v.getString("userid"),
                Collectors.mapping(v -> v.get("pt_id"), Collectors.toSet())));
    }

    /**
     * <p>活动在某集合中的全部文档，分页读取</p>
     */
    private List<JSONObject> documents(String collection, String activityId) {
        List<JSONObject> documents = new ArrayList<>();
        int total;
        // Each request skips the number of documents already read, so the offset grows by the size
        // of each page received.
        do {
            JSONObject answer = weAppCloudUtil.request(WeAppCloudUtil.CRUD.QUERY, "db.collection('" + collection + "').where({activity_id:'"
                    + escape(activityId) + "'}).skip(" + documents.size() + ").limit(" + CLOUD_PAGE + ").get()");
            // Total is re-read from every answer, and the loop runs until that many documents have
            // been collected.
            total = answer.getJSONObject("pager").getIntValue("Total");
            // Each element of the answer's data array is a JSON string and is parsed into its own
            // object.
            List<JSONObject> page = answer.getJSONArray("data").stream().map(v -> JSON.parseObject((String) v)).collect(Collectors.toList());
            // An empty page ends the loop even when Total says more remain, so a Total larger than
            // what the API returns cannot make the loop run forever.
            if (page.isEmpty()) {
                break;
            }
            documents.addAll(page);
        } while (documents.size() < total);
        return documents;
    }

    /**
     * <p>用户资料（可限定分工会），按用户id</p>
     */
    private Map<String, NutMap> users(Collection<String> userIds, String unionId) {
        Map<String, NutMap> users = new LinkedHashMap<>();
        // With no ids, no SQL is issued and an empty map is returned.
        if (userIds.isEmpty()) {
            return users;
        }
        Sql sql = Sqls.queryRecord("SELECT id, loginname, username, unitname, mobile, unionId FROM `user` $condition");
        // The ids go into an IN condition, and when unionId is set the user must also belong to
        // that union.
        Cnd cnd = Cnd.where("id", "in", userIds);
        if (Strings.isNotBlank(unionId)) {
            cnd.and("unionId", "=", unionId);
        }
        sql.setCondition(cnd);
        // Keyed by user id in the order the query returns rows.
        listMap(sql).forEach(u -> users.put(u.getString("id"), u));
        return users;
    }

    /**
     * A LinkedHashMap keeps the column order loginname, username, unitname, mobile in each
     * exported row.
     */
    private static JSONObject userRow(NutMap user) {
        JSONObject row = new JSONObject(new LinkedHashMap<>());
        for (String key : new String[]{"loginname", "username", "unitname", "mobile"}) {
            row.put(key, user.getString(key));
        }
        return row;
    }

    private static JSONObject first(JSONObject answer) {
        // Returns only the first data element, parsed, or null when data is empty.
        return answer.getJSONArray("data").stream().map(v -> JSON.parseObject((String) v)).findFirst().orElse(null);
    }

    /**
     * 转义查询语句字符串中的反斜杠和单引号
     */
    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. Example: O'B\x becomes O\'B\\x.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
