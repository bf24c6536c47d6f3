/*
 * Exercises TaskUtils' HTTP helpers and JSON converters against the test server. A shared callback
 * records either the response or the error code into results. request() clears that list, posts,
 * and waits for the first entry. The test covers no network, a successful create, a list read, a
 * refusal for a banned caller and a request to a missing path, checking the code each one gives.
 */
package com.jalmeza.dream.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;
import com.jalmeza.dream.R;
import com.jalmeza.dream.Stand;
import com.jalmeza.dream.bean.Question;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TaskUtilsTest {

    /**
     * Filled by the callback with an HttpResponse from finish or an Integer from error.
     */
    private final List<Object> results = new ArrayList<>();

    private final TaskUtils.Callback callback = new TaskUtils.Callback() {
        @Override
        public void finish(TaskUtils.HttpResponse httpResponse) {
            results.add(httpResponse);
        }

        @Override
        public void error(int code) {
            results.add(code);
        }
    };

    private TaskUtils.HttpResponse request(Activity activity, String url, Map<String, String> params) throws Exception {
        results.clear();
        TaskUtils.httpPost(activity, url, params, callback);
        Stand.until(() -> !results.isEmpty());
        return (TaskUtils.HttpResponse) results.get(0);
    }

    @Test
    public void requestsAndJsonHelpers() throws Exception {
        ApiServer server = ApiServer.start();
        Stand.signIn("me");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String create = "http://api.service.example/questions/create.json";
        Map<String, String> question = Map.of("content", "白天做了一个很长的梦呢", "tag", "白日梦");

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, httpPost reports error -100 and shows the network warning before
        // it returns, so results is checked without waiting. The saved network is restored
        // afterwards.
        shadowOf(manager).setActiveNetworkInfo(null);
        TaskUtils.httpPost(activity, create, question, callback);
        assertEquals(List.of(-100), results);
        assertEquals(activity.getString(R.string.network_warning), ShadowToast.getTextOfLatestToast());
        shadowOf(manager).setActiveNetworkInfo(network);

        TaskUtils.HttpResponse created = request(activity, create, question);
        // A create returns code 200 with the question under "question", which maps to a Question
        // bean. A missing key gives null from toObject and an empty list from toList.
        assertEquals(200, created.code);
        Question bean = TaskUtils.toObject("question", (JSONObject) created.object, Question.class);
        assertEquals("1", bean.getId());
        assertNull(TaskUtils.toObject("missing", (JSONObject) created.object, Question.class));

        results.clear();
        TaskUtils.httpGet(activity, "http://api.service.example/questions/questions.json",
                Map.of("page", "1", "count", "20"), callback);
        Stand.until(() -> !results.isEmpty());
        JSONObject body = (JSONObject) ((TaskUtils.HttpResponse) results.get(0)).object;
        List<Question> list = TaskUtils.toList("questions", body, Question.class);
        assertEquals(1, list.size());
        assertEquals("白天做了一个很长的梦呢", list.get(0).getContent());
        assertTrue(TaskUtils.toList("missing", body, Question.class).isEmpty());

        // A banned caller's reply carries error_code 20001 and comes back as code -1 with the JSON
        // body.
        server.ban("me");
        TaskUtils.HttpResponse refused = request(activity, create, question);
        assertEquals(-1, refused.code);
        assertEquals("20001", ((JSONObject) refused.object).getString("error_code"));

        // The server answers an unknown path with a 404, which comes back as code -2 with the
        // exception set.
        TaskUtils.HttpResponse failed = request(activity, "http://api.service.example/questions/nothing.json", null);
        assertEquals(-2, failed.code);
        assertNotNull(failed.exception);
    }
}
