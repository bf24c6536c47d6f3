package com.jalmeza.dream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalmeza.dream.application.DMApplication;
import com.jalmeza.dream.bean.User;
import com.jalmeza.dream.utils.HttpUtils;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the app's user, other callers of the stand-in, and waiting for the app's requests.
 */
public class Stand {

    public static void signIn(String token) {
        User user = new User();
        user.setToken(token);
        DMApplication.save(user, false);
    }

    /**
     * What another caller of the stand-in does, e.g. post("B", "/questions/create.json", params).
     */
    public static JSONObject post(String token, String path, Map<String, String> params) throws Exception {
        // The token goes in the oauth_token query parameter, and the reply is parsed as a UTF-8
        // JSON object. A non-200 reply throws from HttpUtils.
        return JSON.parseObject(new String(HttpUtils.post("http://api.service.example" + path + "?oauth_token=" + token, params), "UTF-8"));
    }

    /**
     * Runs the main looper until the condition holds, while the app's requests run on their threads.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at ten seconds. Pending tasks run before each check, so a condition
        // already met returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The 10 ms sleep gives request threads time to progress between idles.
            Thread.sleep(10);
        }
    }
}
