package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, which can't be had here: api.service.example, api.example,
 * img.example and service.example. It listens on 127.0.0.1, at 80 and, with the certificate of the
 * trust store the JVM is given, at 443; stubs/hosts points those names here. Its data lives in
 * memory and is empty at each start. A caller is known by its oauth_token parameter.
 */
public class ApiServer implements HttpHandler {

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static ApiServer instance;

    private final List<JSONObject> questions = new ArrayList<>();
    // Every answer, in the order they were made; messages are read from here.
    private final List<JSONObject> answers = new ArrayList<>();
    private final Map<String, Set<Object>> collects = new HashMap<>();
    private final Map<String, Integer> users = new HashMap<>();
    private final Map<String, Integer> polled = new HashMap<>();
    private final Set<String> banned = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    // The paths asked for without TLS.
    public final Set<String> plain = Collections.synchronizedSet(new HashSet<String>());

    public String terms = "使用本服务即表示您同意本条款。";
    public String privacy = "我们只保存您记录的内容。";

    /**
     * Starts the servers the first time and empties the data every time.
     */
    public static synchronized ApiServer start() throws Exception {
        if (instance == null) {
            instance = new ApiServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", instance);
            http.start();

            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", instance);
            https.start();
        }
        synchronized (instance) {
            instance.questions.clear();
            instance.answers.clear();
            instance.collects.clear();
            instance.users.clear();
            instance.polled.clear();
            instance.banned.clear();
            instance.images.clear();
            instance.plain.clear();
        }
        return instance;
    }

    /**
     * From now on this caller's answers and questions are refused with error_code 20001.
     */
    public synchronized void ban(String token) {
        this.banned.add(token);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            body = this.answer(exchange);
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private synchronized byte[] answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        Map<String, byte[]> files = new HashMap<>();
        String text = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(text, type.substring(type.indexOf("boundary=") + 9), params, files);
        } else {
            params.putAll(form(text));
        }
        String token = params.get("oauth_token");
        if (!this.users.containsKey(token)) {
            this.users.put(token, this.users.size() + 1);
        }
        int user = this.users.get(token);
        String path = exchange.getRequestURI().getPath();
        if (!(exchange instanceof HttpsExchange)) {
            this.plain.add(path);
        }
        JSONObject result = new JSONObject();
        JSONObject question = this.question(params.get("question_id"));

        switch (path) {
            case "/application/terms.json":
                result.put("terms", this.terms);
                break;
            case "/application/privacy.json":
                result.put("privacy", this.privacy);
                break;
            case "/questions/questions.json": {
                List<JSONObject> list = new ArrayList<>();
                for (int i = this.questions.size() - 1; i >= 0; i--) {
                    JSONObject each = this.questions.get(i);
                    if (params.get("tag") == null || params.get("tag").equals(each.getString("tag"))) {
                        list.add(this.show(each, token));
                    }
                }
                result.put("questions", page(list, params));
                break;
            }
            case "/questions/question.json":
                if (this.question(params.get("id")) != null) {
                    result.put("question", this.show(this.question(params.get("id")), token));
                }
                break;
            case "/questions/answers.json": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject each : this.answers) {
                    if (each.getString("question_id").equals(params.get("question_id"))
                            && (params.get("user_id") == null || each.getString("user_id").equals(params.get("user_id")))) {
                        list.add(each);
                    }
                }
                list.sort((a, b) -> a.getIntValue("floor") - b.getIntValue("floor"));
                if ("desc".equals(params.get("order"))) {
                    Collections.reverse(list);
                }
                result.put("answers", page(list, params));
                break;
            }
            case "/questions/answer_create.json": {
                if (this.banned.contains(token)) {
                    result.put("error_code", "20001");
                    break;
                }
                JSONObject answer = new JSONObject();
                answer.put("id", this.answers.size() + 1);
                answer.put("question_id", question.getIntValue("id"));
                answer.put("user_id", user);
                answer.put("content", params.get("content"));
                answer.put("time", now());
                answer.put("floor", question.getIntValue("answer_count") + 1);
                if (params.get("answered_id") != null) {
                    JSONObject answered = this.answers.get(Integer.parseInt(params.get("answered_id")) - 1);
                    answer.put("answered_floor", answered.getString("floor"));
                    answer.put("answered_content", answered.getString("content"));
                    answer.put("answered_user_id", answered.getIntValue("user_id"));
                    answer.put("answered_time", answered.getIntValue("time"));
                }
                this.answers.add(answer);
                question.put("answer_count", answer.getIntValue("floor"));
                result.put("answer", answer);
                break;
            }
            case "/questions/create.json": {
                if (!"白日梦".equals(params.get("tag")) && !"梦境".equals(params.get("tag"))) {
                    return null;
                } else if (this.banned.contains(token)) {
                    result.put("error_code", "20001");
                    break;
                }
                question = new JSONObject();
                question.put("id", this.questions.size() + 1);
                question.put("content", params.get("content"));
                question.put("tag", params.get("tag"));
                question.put("user_id", user);
                question.put("time", now());
                question.put("answer_count", 0);
                if (files.containsKey("image")) {
                    question.put("image", "/images/" + question.getIntValue("id") + ".jpg");
                    this.images.put(question.getString("image") + "!no", files.get("image"));
                }
                this.questions.add(question);
                result.put("question", this.show(question, token));
                break;
            }
            case "/questions/collect.json":
            case "/questions/destory_collect.json": {
                if (!this.collects.containsKey(token)) {
                    this.collects.put(token, new HashSet<>());
                }
                if (path.contains("destory")) {
                    this.collects.get(token).remove(question.get("id"));
                } else {
                    this.collects.get(token).add(question.get("id"));
                }
                result.put("question", this.show(question, token));
                break;
            }
            case "/messages.json": {
                JSONArray status = new JSONArray();
                Integer from = this.polled.get(token);
                for (int i = from == null ? 0 : from; i < this.answers.size(); i++) {
                    JSONObject each = this.answers.get(i);
                    if (each.getIntValue("user_id") != user
                            && (this.question(each.getString("question_id")).getIntValue("user_id") == user
                            || each.getIntValue("answered_user_id") == user)) {
                        status.add(each);
                    }
                }
                this.polled.put(token, this.answers.size());
                result.put("status", status);
                break;
            }
            default:
                return this.images.get(path);
        }
        return result.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject question(String id) {
        for (JSONObject each : this.questions) {
            if (each.getString("id").equals(id)) {
                return each;
            }
        }
        return null;
    }

    private JSONObject show(JSONObject question, String token) {
        JSONObject shown = new JSONObject(new HashMap<>(question));
        Set<Object> collected = this.collects.get(token);
        shown.put("collect", collected != null && collected.contains(question.get("id")) ? 1 : 0);
        return shown;
    }

    private static List<JSONObject> page(List<JSONObject> list, Map<String, String> params) {
        int count = Integer.parseInt(params.get("count"));
        int from = Math.min(list.size(), (Integer.parseInt(params.get("page")) - 1) * count);
        return list.subList(from, Math.min(list.size(), from + count));
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void multipart(String text, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(head);
            name.find();
            if (head.contains("filename=")) {
                files.put(name.group(1), value);
            } else {
                params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
