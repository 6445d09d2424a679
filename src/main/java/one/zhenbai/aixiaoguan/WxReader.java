package one.zhenbai.aixiaoguan;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读微信聊天页：标题在消息列表上方，列表每一行是一条消息（头像 + 气泡），输入框是 EditText。
 * 气泡在屏幕左半边 = 客人（dir 1），右半边 = 我（dir 0）。语音气泡的描述里有"语音"，
 * 没转文字前只显示时长（如 5"），转完文字后气泡文字就是转出来的内容。
 */
public class WxReader {
    public static class Msg {
        public int dir; public String text = "", sender = ""; public boolean voiceRaw;
        public AccessibilityNodeInfo bubble;
    }

    public static class Chat {
        public boolean ok, group; public String why = "", title = "";
        public List<Msg> msgs = new ArrayList<>();
        public AccessibilityNodeInfo input;
    }

    static Chat read(AccessibilityNodeInfo root, int w, int h) {
        Chat c = new Chat();
        if (root == null) { c.why = "no_root"; return c; }
        List<AccessibilityNodeInfo> all = new ArrayList<>();
        walk(root, all);
        AccessibilityNodeInfo list = null;
        for (AccessibilityNodeInfo n : all) if (list == null && (cls(n).endsWith("ListView") || cls(n).endsWith("RecyclerView"))) list = n;
        if (list == null) { c.why = "no_list"; return c; }
        for (AccessibilityNodeInfo n : all) if (c.input == null && cls(n).endsWith("EditText")) c.input = n;
        if (c.input == null) { c.why = "not_chat"; return c; }
        // 标题：列表上方第一个有字的 TextView
        int top = bounds(list).top;
        for (AccessibilityNodeInfo n : all)
            if (c.title.isEmpty() && cls(n).endsWith("TextView") && bounds(n).bottom <= top && !str(n.getText()).isEmpty()) c.title = str(n.getText());
        if (c.title.isEmpty()) { c.why = "no_title"; return c; }
        c.group = c.title.matches(".*[(（]\\d+[)）]$");
        for (int i = 0; i < list.getChildCount(); i++) {
            AccessibilityNodeInfo row = list.getChild(i);
            if (row == null) continue;
            List<AccessibilityNodeInfo> ns = new ArrayList<>();
            walk(row, ns);
            Msg m = new Msg();
            boolean avatar = false;
            for (AccessibilityNodeInfo n : ns) {
                String d = str(n.getContentDescription());
                if (cls(n).endsWith("ImageView") && d.endsWith("头像")) { avatar = true; m.sender = d.substring(0, d.length() - 2).trim(); }
                else if (!str(n.getText()).isEmpty() || d.contains("语音")) m.bubble = n;   // 群聊里名字在前，气泡在最后
            }
            // 没头像的行是时间、系统提示；没气泡的是图片等，跳过
            if (!avatar || m.bubble == null) continue;
            String t = str(m.bubble.getText());
            boolean voice = str(m.bubble.getContentDescription()).contains("语音");
            m.text = voice && t.matches("\\d+[\"″]") ? "" : t;
            m.voiceRaw = voice && m.text.isEmpty();
            Rect b = bounds(m.bubble);
            m.dir = (b.left + b.right) / 2 < w / 2 ? 1 : 0;
            c.msgs.add(m);
        }
        c.ok = true;
        return c;
    }

    /** 诊断用：整棵节点树原样导出 */
    static JSONObject dump(AccessibilityNodeInfo root, int w, int h) {
        JSONObject o = new JSONObject();
        try { o.put("w", w).put("h", h).put("root", root == null ? JSONObject.NULL : node(root)); } catch (Exception ignored) {}
        return o;
    }

    static JSONObject node(AccessibilityNodeInfo n) throws Exception {
        Rect b = bounds(n);
        JSONObject o = new JSONObject().put("cls", cls(n)).put("text", str(n.getText()))
            .put("desc", str(n.getContentDescription())).put("id", str(n.getViewIdResourceName()))
            .put("b", new JSONArray().put(b.left).put(b.top).put(b.right).put(b.bottom)).put("click", n.isClickable());
        JSONArray kids = new JSONArray();
        for (int i = 0; i < n.getChildCount(); i++) { AccessibilityNodeInfo k = n.getChild(i); if (k != null) kids.put(node(k)); }
        return o.put("kids", kids);
    }

    static String cut(String s) { return s == null ? "" : s.length() > 40 ? s.substring(0, 40) + "…" : s; }

    static AccessibilityNodeInfo clickableParent(AccessibilityNodeInfo n) {
        for (AccessibilityNodeInfo p = n; p != null; p = p.getParent()) if (p.isClickable()) return p;
        return n;
    }

    static void walk(AccessibilityNodeInfo n, List<AccessibilityNodeInfo> out) {
        out.add(n);
        for (int i = 0; i < n.getChildCount(); i++) { AccessibilityNodeInfo k = n.getChild(i); if (k != null) walk(k, out); }
    }

    static String cls(AccessibilityNodeInfo n) { return str(n.getClassName()); }
    static String str(CharSequence s) { return s == null ? "" : s.toString(); }
    static Rect bounds(AccessibilityNodeInfo n) { Rect r = new Rect(); n.getBoundsInScreen(r); return r; }
}
