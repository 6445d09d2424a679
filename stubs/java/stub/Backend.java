/*
 * Stand-in for the AI销冠 backend, which can't be had here. Plain Java on the JDK's HTTP server,
 * bound to 127.0.0.1. Users, their WeChat accounts and hidden customers come from
 * stubs/backend.json. It does the backend's work on what it is sent: sign-in (token or 401),
 * boot, import into stored conversations, streamed reply drafts built from the stored chat's
 * latest customer messages and the note (a plain stand-in for the AI writers), msg log, diag
 * store, billing (always unpaid) and the self-update manifest + APK from a folder.
 * Start: mvn -q exec:java -Dexec.mainClass=stub.Backend -Dexec.classpathScope=test -Dexec.args="8765"
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
    static final String[] WRITERS = {"稳重型", "热情型", "专业型", "幽默型", "直球型"};
    static final String[] CARDS = {"愚者", "魔术师", "女祭司", "皇后", "皇帝", "教皇", "恋人", "战车", "力量", "隐者", "命运之轮",
        "正义", "倒吊人", "死神", "节制", "恶魔", "高塔", "星星", "月亮", "太阳", "审判", "世界"};

    public final HttpServer http;
    public final String url;
    public File apkDir;
    public final JSONObject data;
    final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Integer> gens = new HashMap<>();
    public final Map<String, JSONObject> convs = new HashMap<>();
    public final List<JSONObject> diags = new ArrayList<>();
    public final List<JSONObject> genCalls = new ArrayList<>();

    public Backend(int port, File data, File apkDir) throws Exception {
        this.data = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        this.apkDir = apkDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] a) throws Exception {
        Backend b = new Backend(a.length > 0 ? Integer.parseInt(a[0]) : 8765, new File("stubs/backend.json"), new File("target/upd"));
        System.out.println("backend stand-in on " + b.url);
    }

    void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/junshi/android/")) { update(ex, path.substring(16)); return; }
            String name = path.startsWith("/api/") ? path.substring(5) : path;
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            if (name.equals("login")) {
                JSONObject u = data.getJSONObject("users").optJSONObject(in.optString("user"));
                if (u == null || !u.optString("pass").equals(in.optString("pass"))) { send(ex, 401, err("bad_login")); return; }
                String t = UUID.randomUUID().toString();
                synchronized (tokens) { tokens.put(t, in.optString("user")); }
                send(ex, 200, new JSONObject().put("token", t));
                return;
            }
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
            String user;
            synchronized (tokens) { user = tokens.get(auth); }
            if (user == null) { send(ex, 401, err("unauthorized")); return; }
            JSONObject u = data.getJSONObject("users").getJSONObject(user);
            switch (name) {
                case "boot": send(ex, 200, new JSONObject().put("accounts", u.getJSONArray("accounts"))); return;
                case "import": send(ex, 200, importChat(user, u, in)); return;
                case "gen": gen(ex, user, in); return;
                case "msg": {
                    JSONObject c = conv(user, in.optString("cid"));
                    if (c == null) { send(ex, 404, err("no_conv")); return; }
                    synchronized (c) { c.getJSONArray("messages").put(new JSONObject().put("dir", in.optInt("dir")).put("text", in.optString("text")).put("src", in.optString("src"))); }
                    send(ex, 200, new JSONObject().put("ok", true));
                    return;
                }
                case "diag": synchronized (diags) { diags.add(in.put("user", user)); send(ex, 200, new JSONObject().put("ok", true).put("id", diags.size())); } return;
                case "member": send(ex, 200, new JSONObject().put("paid", false).put("msg", "会员开通通道暂未开放")); return;
                default: send(ex, 404, err("no_such_call"));
            }
        } catch (Exception e) {
            try { send(ex, 500, err(String.valueOf(e))); } catch (Exception ignored) {}
        }
    }

    JSONObject err(String code) throws Exception { return new JSONObject().put("error", code); }

    void send(HttpExchange ex, int status, JSONObject o) throws Exception {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    JSONObject conv(String user, String cid) {
        synchronized (convs) { JSONObject c = convs.get(cid); return c != null && c.optString("user").equals(user) ? c : null; }
    }

    JSONObject importChat(String user, JSONObject u, JSONObject in) throws Exception {
        String name = in.optString("name");
        if (contains(data.getJSONArray("official"), name)) return new JSONObject().put("skipped", "not_customer");
        if (contains(u.getJSONArray("hidden"), name)) return new JSONObject().put("skipped", "archived");
        synchronized (convs) {
            String cid = null;
            for (Map.Entry<String, JSONObject> e : convs.entrySet())
                if (e.getValue().optString("user").equals(user) && e.getValue().optString("account").equals(in.optString("account_id"))
                    && e.getValue().optString("name").equals(name)) cid = e.getKey();
            if (cid == null) cid = "c" + (convs.size() + 1);
            // 屏幕上读到的就是这段会话的最新样子
            convs.put(cid, new JSONObject().put("user", user).put("account", in.optString("account_id")).put("name", name)
                .put("messages", in.optJSONArray("messages") == null ? new JSONArray() : in.getJSONArray("messages")));
            return new JSONObject().put("cid", cid);
        }
    }

    static boolean contains(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(s)) return true;
        return false;
    }

    /** 五个"写手"按各自的口吻，拿客人最近说的话和 note 拼回复；牌和分数都从回复本身算出来 */
    void gen(HttpExchange ex, String user, JSONObject in) throws Exception {
        JSONObject c = conv(user, in.optString("cid"));
        if (c == null) { send(ex, 404, err("no_conv")); return; }
        synchronized (genCalls) { genCalls.add(in); }
        int n;
        synchronized (gens) { n = gens.merge(user, 1, Integer::sum); }
        if (n > data.optInt("free_gens", 3)) { send(ex, 402, err("quota")); return; }
        List<String> said = new ArrayList<>();
        synchronized (c) {
            JSONArray m = c.getJSONArray("messages");
            for (int i = 0; i < m.length(); i++) if (m.getJSONObject(i).optInt("dir") == 1 && !m.getJSONObject(i).optString("text").isEmpty()) said.add(m.getJSONObject(i).optString("text"));
        }
        String last = said.isEmpty() ? "" : said.get(said.size() - 1);
        String topic = last.replaceAll("[。！？!?，,～~…\\s]+$", "");
        if (topic.length() > 14) topic = topic.substring(0, 14) + "…";
        String note = in.optString("note");
        boolean shorter = note.contains("短"), close = note.contains("下单");
        String[] drafts = new String[WRITERS.length];
        for (int i = 0; i < drafts.length; i++) drafts[i] = draft(i, c.optString("name"), topic, said.size(), shorter, close);

        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            JSONArray slots = new JSONArray();
            for (int i = 0; i < drafts.length; i++) slots.put(new JSONObject().put("i", i).put("name", WRITERS[i]).put("card", card(drafts[i], shorter)));
            line(os, new JSONObject().put("type", "start").put("slots", slots));
            for (int i = 0; i < drafts.length; i++) {
                Thread.sleep(30);
                line(os, drafts[i].isEmpty() ? new JSONObject().put("type", "error").put("i", i).put("msg", "这位写手没接上话")
                    : new JSONObject().put("type", "result").put("i", i).put("text", drafts[i]));
            }
            line(os, new JSONObject().put("type", "done"));
        }
    }

    static String draft(int w, String name, String topic, int n, boolean shorter, boolean close) {
        if (topic.isEmpty()) return w == 4 ? "" : "在的" + name + "，有什么想了解的随时问我～";
        String s;
        switch (w) {
            case 0: s = "收到，您说的「" + topic + "」我记下了。我先帮您核对清楚，稍后给您一个准确的答复，您看可以吗？"; break;
            case 1: s = "哈喽" + name + "！「" + topic + "」这个问得太好了～我马上给您安排，保证让您满意！"; break;
            case 2: s = "关于「" + topic + "」，我按您的情况整理一下要点：先确认需求，再对比方案，最后给您报价。"; break;
            case 3: s = "「" + topic + "」？这题我会！比写周报简单多了，您稍等我两分钟😄"; break;
            default: s = "「" + topic + "」没问题，您这边" + (n > 1 ? "前面说的我都看了，" : "") + "今天定下来我就能给您办。"; break;
        }
        if (shorter) for (String p : s.split("[，。！？]")) if (p.contains("」")) { s = p + "。"; break; }
        if (close) s += "现在下单，我帮您优先发货。";
        return s;
    }

    /** 分数看长度是否合适、有没有问句邀请回应；牌面由回复的字算出来 */
    static JSONObject card(String d, boolean shorter) throws Exception {
        if (d.isEmpty()) return new JSONObject().put("zh", "无").put("rev", true).put("level", "无签").put("score", 0).put("verdict", "没写出来");
        int ideal = shorter ? 14 : 36, sum = 0;
        for (char ch : d.toCharArray()) sum += ch;
        int score = Math.max(1, Math.min(10, 10 - Math.abs(d.length() - ideal) / 4 + (d.contains("？") ? 1 : 0)));
        return new JSONObject().put("zh", CARDS[sum % CARDS.length]).put("rev", sum % 2 == 1)
            .put("level", score >= 8 ? "上上签" : score >= 5 ? "中签" : "下签").put("score", score)
            .put("verdict", d.length() + " 个字，" + (score >= 8 ? "长短分寸刚好，对方最容易接话" : "还可以再打磨"));
    }

    static void line(OutputStream os, JSONObject o) throws Exception {
        os.write((o + "\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    /** 更新：文件夹里有 version.json 就原样给；否则取编号最大的 AIXiaoGuan-N.apk，SHA-256 当场算 */
    void update(HttpExchange ex, String file) throws Exception {
        if (!file.equals("version.json")) {
            File f = new File(apkDir, file);
            if (!f.isFile()) { send(ex, 404, err("no_file")); return; }
            ex.sendResponseHeaders(200, f.length());
            try (OutputStream os = ex.getResponseBody()) { Files.copy(f.toPath(), os); }
            return;
        }
        File man = new File(apkDir, "version.json");
        if (man.isFile()) { send(ex, 200, new JSONObject(new String(Files.readAllBytes(man.toPath()), StandardCharsets.UTF_8))); return; }
        File best = null; int code = 0;
        File[] fs = apkDir.listFiles();
        for (File f : fs == null ? new File[0] : fs) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("AIXiaoGuan-(\\d+)\\.apk").matcher(f.getName());
            if (m.matches() && Integer.parseInt(m.group(1)) > code) { code = Integer.parseInt(m.group(1)); best = f; }
        }
        if (best == null) { send(ex, 404, err("no_update")); return; }
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(best.toPath()))) sha.append(String.format("%02x", b));
        send(ex, 200, new JSONObject().put("code", code).put("sha256", sha).put("apk", "/junshi/android/" + best.getName()).put("name", "1.0." + (code - 1)));
    }
}
