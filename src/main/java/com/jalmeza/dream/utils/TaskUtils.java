/*
 * Runs HTTP GET, POST and multipart POST requests off the main thread, and converts the parsed
 * JSON into typed objects. The public request helpers check their arguments, fill in an
 * HttpRequest, and pass it to httpRequest. httpRequest checks network availability and then starts
 * a new HttpAsyncTack. That task appends the auth token to the URL, calls the matching HttpUtils
 * method, parses the bytes as JSON and sets a status code on the HttpResponse. The response goes
 * to Callback.finish on the main thread. The toList and toObject helpers convert fastjson values
 * into typed results and return an empty or null result instead of throwing.
 */
package com.jalmeza.dream.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.ThreadLocalCache;
import com.jalmeza.dream.R;
import com.jalmeza.dream.application.DMApplication;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TaskUtils {

    /**
     * Fully qualified class name, used as the log tag when a conversion fails.
     */
    private static final String TAG = TaskUtils.class.getName();

    public static void httpGet(Activity activity, String url, Callback callback) {
        httpGet(activity, url, null, callback);
    }

    public static void httpGet(Context context, String url, Callback callback) {
        httpGet(context, url, null, callback);
    }

    /**
     * Arguments are checked here, so a null activity or url throws on the caller's thread and not
     * inside the background task.
     */
    public static void httpGet(Activity activity, String url, Map<String, String> params, Callback callback) {
        if (activity == null) {
            throw new NullPointerException("Activity");
        }

        if (url == null) {
            throw new NullPointerException("URL");
        }

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.method = HttpUtils.Method.GET;
        httpRequest.url = url;
        httpRequest.params = params;

        httpRequest(activity, httpRequest, callback);
    }

    /**
     * Same as the Activity overload, but it goes to the Context version of httpRequest, which
     * reports being offline without a toast.
     */
    public static void httpGet(Context context, String url, Map<String, String> params, Callback callback) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        if (url == null) {
            throw new NullPointerException("URL");
        }

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.method = HttpUtils.Method.GET;
        httpRequest.url = url;
        httpRequest.params = params;

        httpRequest(context, httpRequest, callback);
    }

    public static void httpPost(Activity activity, String url, Map<String, String> params, Callback callback) {
        if (activity == null) {
            throw new NullPointerException("Activity");
        }

        if (url == null) {
            throw new NullPointerException("URL");
        }

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.method = HttpUtils.Method.POST;
        httpRequest.url = url;
        httpRequest.params = params;

        httpRequest(activity, httpRequest, callback);
    }

    /**
     * fileParams is only read by the MULTI_POST branch of the background task.
     */
    public static void httpMultiPost(Activity activity, String url, Map<String, String> params, Map<String, File> fileParams, Callback callback) {
        if (activity == null)
            throw new NullPointerException("Activity");

        if (url == null)
            throw new NullPointerException("URL");

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.method = HttpUtils.Method.MULTI_POST;
        httpRequest.url = url;
        httpRequest.params = params;
        httpRequest.fileParams = fileParams;

        httpRequest(activity, httpRequest, callback);
    }

    /**
     * 异步发起http请求, 自动检测网络
     *
     * @param activity    上下文
     * @param httpRequest 请求参数
     * @param callback    处理回调函数
     */
    public static void httpRequest(Activity activity, HttpRequest httpRequest, Callback callback) {

        // A null activity skips the network check, and the request still starts.
        if (activity != null) {
            if (!NetworkUtils.isAvailable(activity)) {
                ToastUtils.showLong(activity, R.string.network_warning);
                // The -100 code matches the network error value listed on HttpResponse.code. On
                // this path only error is called, never finish.
                callback.error(-100);
                return;
            }
        }

        // Each request gets a new task because an AsyncTask instance can be executed only once.
        // doInBackground runs off the main thread and onPostExecute runs on it.
        HttpAsyncTack httpAsyncTack = new HttpAsyncTack(callback);
        httpAsyncTack.execute(httpRequest);
    }

    /**
     * 异步发起http请求
     *
     * @param context     上下文
     * @param httpRequest 请求参数
     * @param callback    处理回调函数
     */
    public static void httpRequest(Context context, HttpRequest httpRequest, Callback callback) {

        // Same check as the Activity version, but with no toast, so any Context can be used.
        if (context != null) {
            if (!NetworkUtils.isAvailable(context)) {
                callback.error(-100);
                return;
            }
        }

        HttpAsyncTack httpAsyncTack = new HttpAsyncTack(callback);
        httpAsyncTack.execute(httpRequest);
    }

    public static <T> List<T> toList(String key, JSONObject jsonObject, Class<T> clazz) {
        // The default is the shared immutable empty list, so callers must not add to the result.
        // It is returned when jsonObject is null, when no array is found, or when conversion
        // throws.
        List<T> list = Collections.emptyList();

        if (jsonObject != null) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                if (jsonArray != null) {
                    // Each element is converted to clazz by writing the array to a JSON string and
                    // parsing it back.
                    list = JSON.parseArray(jsonArray.toJSONString(), clazz);
                }
            } catch (Exception e) {
                // Failures are only logged, so a caller cannot tell a bad array from an empty one.
                Log.e(TAG, e.toString());
            }
        }
        return list;
    }

    public static <T> List<T> toList(JSONArray jsonArray, Class<T> clazz) {
        List<T> list = Collections.emptyList();

        if (jsonArray != null) {
            try {
                list = JSON.parseArray(jsonArray.toJSONString(), clazz);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return list;
    }

    public static <T> T toObject(String key, JSONObject jsonObject, Class<T> clazz) {
        // Returns null when jsonObject is null or when the conversion throws.
        T object = null;
        if (jsonObject != null) {
            try {
                object = jsonObject.getObject(key, clazz);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return object;
    }

    public static <T> T toObject(JSONObject jsonObject, Class<T> clazz) {
        T object = null;
        if (jsonObject != null) {
            try {
                // Converts by writing the object to a JSON string and parsing that string into
                // clazz.
                object = JSON.parseObject(jsonObject.toJSONString(), clazz);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return object;
    }

    /**
     * finish receives every response built by the background task, including codes -1 and -2.
     * error is only called with -100 from httpRequest.
     */
    public interface Callback {
        void finish(TaskUtils.HttpResponse httpResponse);

        void error(int code);
    }

    public static class HttpRequest {
        /**
         * Selects the HttpUtils call to make. A method matching no branch leaves the bytes null,
         * so the response keeps code 200 and a null object.
         */
        public HttpUtils.Method method;
        public String url;
        public Map<String, String> params;
        public Map<String, File> fileParams;
    }

    public static class HttpResponse {
        public String url;
        public Object object;
        public Exception exception;
        public int code = 200;  // 200 正常  -1 逻辑错误 -100 网络错误 -2 未知错误

        @Override
        public String toString() {
            return "HttpResponse{" +
                    "url='" + url + '\'' +
                    ", object=" + object +
                    ", exception=" + exception +
                    ", code=" + code +
                    '}';
        }
    }

    /**
     * Carries one request from the background thread back to the callback on the main thread.
     */
    static class HttpAsyncTack extends AsyncTask<HttpRequest, Void, HttpResponse> {

        private Callback callback;

        public HttpAsyncTack(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected HttpResponse doInBackground(HttpRequest... httpRequests) {
            // Only the first request passed to execute is used.
            HttpRequest httpRequest = httpRequests[0];

            TaskUtils.HttpResponse httpResponse = new HttpResponse();
            httpResponse.url = httpRequest.url;
            byte[] bytes = null;

            String url = httpRequest.url;
            if (url.contains("?")) {
                url += "&" + DMApplication.authToken();
            } else {
                url += "?" + DMApplication.authToken();
            }
            try {

                // 一般请求
                if (httpRequest.method == HttpUtils.Method.GET) {
                    bytes = HttpUtils.get(url, httpRequest.params);
                } else if (httpRequest.method == HttpUtils.Method.POST) {
                    bytes = HttpUtils.post(url, httpRequest.params);
                } else if (httpRequest.method == HttpUtils.Method.MULTI_POST) {
                    bytes = HttpUtils.multiPost(url, httpRequest.params, httpRequest.fileParams);
                }

                // Null bytes leave object null and code at 200.
                if (bytes != null) {
                    httpResponse.object = JSON.parse(bytes, 0, bytes.length, ThreadLocalCache.getUTF8Decoder(), JSON.DEFAULT_PARSER_FEATURE);
                    // This is a substring search over the whole serialized result, so "error_code"
                    // appearing in any key or value sets -1. The parsed object is still returned.
                    if (httpResponse.object.toString().contains("error_code")) {
                        httpResponse.code = -1;
                    }
                }
            } catch (Exception e) {
                // Any exception from the request or from parsing gives -2 and keeps the exception.
                // object stays unset if the failure came before parsing.
                httpResponse.code = -2;
                httpResponse.exception = e;
            }

            return httpResponse;
        }

        @Override
        protected void onPostExecute(HttpResponse httpResponse) {
            // Runs on the main thread, so the callback can update the UI directly.
            callback.finish(httpResponse);
        }
    }
}
