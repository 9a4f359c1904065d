/*
 * Tests the binding-record screen over login_record cloud documents. It checks listing and search,
 * removal of ticked ids, and delete-all, first as the admin and then as a union administrator, who
 * may only remove records whose data.unionid is one of theirs. page() reads the first 50 rows
 * matching a keyword.
 */
package io.v.nutz.zhgh.fitnessWalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;

import io.v.nutz.AppHarness;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class BindingRecordTest extends AppHarness {
    private static final String PATH = "/platform/fitnessWalk/bindingRecord";

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    /**
     * A page size of 50 leaves room for the few rows each test adds.
     */
    private JSONArray page(String keyWord) throws Exception {
        return getJson(admin, PATH + "/pageData", "pageNumber", "1", "pageSize", "50", "keyWord", keyWord)
                .getJSONObject("data").getJSONArray("list");
    }

    @Test
    public void screenOpens() throws Exception {
        assertTrue(new String(get(admin, PATH).body(), StandardCharsets.UTF_8).contains("deleteAll"));
    }

    @Test
    public void listSearchesWithoutTheDataFieldDeletesTickedRowsAndAll() throws Exception {
        // Records A and B carry a data object with a unionid; C has none.
        String first = cloudAdd("login_record", Map.of("loginname", run + "A", "username", "张三", "data", Map.of("unionid", "u")));
        String second = cloudAdd("login_record", Map.of("loginname", run + "B", "username", "李四", "data", Map.of("unionid", "u")));
        cloudAdd("login_record", Map.of("loginname", run + "C", "username", "王五"));
        // The upper-cased run prefix still finds all three, so the keyword match ignores case.
        JSONArray found = page(run.toUpperCase());
        assertEquals(3, found.size());
        // The list rows leave out the data field.
        assertFalse(found.getJSONObject(0).containsKey("data"));
        assertEquals(1, page("李四").size());

        post(admin, PATH + "/delete", "ids", first, "ids", second);
        assertEquals(1, page(run).size());
        // Admin delete-all empties the list even for an empty keyword.
        post(admin, PATH + "/deleteAll");
        assertEquals(0, page("").size());
    }

    @Test
    public void aUnionAdminDeletesOnlyTheirUnionsRecords() throws Exception {
        String unionId = signInUnionAdmin("fitnessWalk.bindingRecord");
        String own = cloudAdd("login_record", Map.of("loginname", run + "M", "data", Map.of("unionid", unionId)));
        cloudAdd("login_record", Map.of("loginname", run + "N", "data", Map.of("unionid", unionId)));
        String other = cloudAdd("login_record", Map.of("loginname", run + "O", "data", Map.of("unionid", "u")));
        // Only the record in the administrator's own union goes; N and the other union's O remain,
        // giving 2.
        post(anonymous, PATH + "/delete", "ids", own, "ids", other);
        assertEquals(2, page(run).size());
        // Delete-all as the union administrator clears its remaining record, N, and leaves only O.
        post(anonymous, PATH + "/deleteAll");
        assertEquals(other, page(run).getJSONObject(0).getString("_id"));
        assertEquals(1, page(run).size());
    }
}
