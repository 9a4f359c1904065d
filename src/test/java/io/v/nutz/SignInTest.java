/*
 * Walks the sign-in gate end to end. The anonymous client is served a form with a password field,
 * and its data call is answered with a 302 to /platform/login. A wrong admin password gives code
 * 1. After signIn, the admin client reads a step-statistics page with code 0, and the pageSize it
 * sent is echoed back.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SignInTest extends AppHarness {

    @Test
    public void adminSignsInAndReachesPermittedActionsWhileUnsignedCallsAreSentToSignIn() throws Exception {
        assertTrue(new String(get(anonymous, "/platform/login").body(), StandardCharsets.UTF_8).contains("name=\"password\""));
        HttpResponse<byte[]> unsigned = get(anonymous, "/platform/fitnessWalk/stepStatistics/pageData", "pageNumber", "1", "pageSize", "10");
        assertEquals(302, unsigned.statusCode());
        // orElse("") turns a missing Location header into a failed endsWith check instead of an
        // exception.
        assertTrue(unsigned.headers().firstValue("Location").orElse("").endsWith("/platform/login"));

        assertEquals(1, post(anonymous, "/platform/doLogin", "loginname", "admin", "password", "wrong").getIntValue("code"));
        signIn();
        JSONObject page = getJson(admin, "/platform/fitnessWalk/stepStatistics/pageData", "pageNumber", "1", "pageSize", "10");
        assertEquals(0, page.getIntValue("code"));
        assertEquals(10, page.getJSONObject("data").getIntValue("pageSize"));
    }
}
