package one.zhenbai.aixiaoguan;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台接口：每个调用都是 POST JSON 到 host + "/api/" + name，带上 App 里登录拿到的 token。
 * host 存在 prefs "aixg" 的 "host" 里，默认是更新用的那个域名（Upd 也读它）。
 * 后台返回错误状态时抛 ApiError：401 = 没登录，402 = 免费次数用完。
 */
public class Api {
    static final String HOST = "https://updates.example";
    final Context ctx;

    Api(Context c) { ctx = c; }

    static String host(Context c) { return Upd.sp(c).getString("host", HOST); }

    /** 后台的错误：status 是 HTTP 状态码，code 是后台给的错误码（给用户看） */
    static class ApiError extends Exception {
        final int status; final String code;
        ApiError(int status, String code) { super(status + " " + code); this.status = status; this.code = code; }
    }

    HttpURLConnection post(String name, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host(ctx) + "/api/" + name).openConnection();
        c.setConnectTimeout(15_000); c.setReadTimeout(120_000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        String token = Upd.sp(ctx).getString("token", "");
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream o = c.getOutputStream()) { o.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8)); }
        int st = c.getResponseCode();
        if (st >= 400) {
            // 错误体是 {"error": "..."}；读不出来就用状态码当错误码
            String code = "http_" + st;
            try { code = new JSONObject(read(c.getErrorStream())).optString("error", code); } catch (Exception ignored) {}
            throw new ApiError(st, code);
        }
        return c;
    }

    JSONObject call(String name, JSONObject body) throws Exception {
        HttpURLConnection c = post(name, body);
        try (InputStream in = c.getInputStream()) { return new JSONObject(read(in)); }
    }

    /** 流式：后台一行一个 JSON 事件，到一条交一条；流结束才返回 */
    void stream(String name, JSONObject body, Consumer<JSONObject> on) throws Exception {
        HttpURLConnection c = post(name, body);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) if (!line.trim().isEmpty()) on.accept(new JSONObject(line));
        }
    }

    static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }
}
