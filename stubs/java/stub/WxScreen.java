/*
 * Stand-in for WeChat (com.tencent.mm), which can't be had here. Under Robolectric it builds
 * WeChat's accessibility window for a service from a screen file in stubs/wx/ (the same node form
 * that WxReader.dump writes: cls, text, desc, id, b, click, kids) and does WeChat's part of the
 * jobs: a long press on a voice bubble opens a menu window with "转文字", whose click replaces
 * the bubble's text with the node's "v2t" transcript; ACTION_SET_TEXT on an input keeps the text.
 */
package stub;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

public class WxScreen {
    static final String WX = "com.tencent.mm";
    public final AccessibilityService svc;
    public final AccessibilityNodeInfo root;
    public AccessibilityNodeInfo input;
    final List<AccessibilityWindowInfo> windows = new ArrayList<>();

    /** 把屏幕文件 stubs/wx/NAME.json 作为微信窗口放到前台 */
    public static WxScreen show(AccessibilityService svc, String name) throws Exception {
        return new WxScreen(svc, new JSONObject(new String(Files.readAllBytes(new File("stubs/wx/" + name + ".json").toPath()), StandardCharsets.UTF_8)));
    }

    WxScreen(AccessibilityService svc, JSONObject screen) throws Exception {
        this.svc = svc;
        root = node(screen.getJSONObject("root"));
        windows.add(window(root));
        publish();
        front(svc, WX);
    }

    /** 前台切到某个包：发一条窗口变化事件 */
    public static void front(AccessibilityService svc, String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        svc.onAccessibilityEvent(e);
    }

    void publish() { Shadows.shadowOf(svc).setWindows(new ArrayList<>(windows)); }

    static AccessibilityWindowInfo window(AccessibilityNodeInfo r) {
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        Shadows.shadowOf(w).setRoot(r);
        Shadows.shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        return w;
    }

    AccessibilityNodeInfo node(JSONObject o) {
        Node n = new Node();
        n.setPackageName(WX);
        n.setClassName(o.optString("cls"));
        if (!o.optString("text").isEmpty()) n.setText(o.optString("text"));
        if (!o.optString("desc").isEmpty()) n.setContentDescription(o.optString("desc"));
        if (!o.optString("id").isEmpty()) n.setViewIdResourceName(o.optString("id"));
        JSONArray b = o.optJSONArray("b");
        if (b != null) n.setBoundsInScreen(new Rect(b.optInt(0), b.optInt(1), b.optInt(2), b.optInt(3)));
        n.setClickable(o.optBoolean("click"));
        boolean edit = o.optString("cls").endsWith("EditText");
        if (edit && input == null) input = n;
        String v2t = o.optString("v2t");
        Shadows.shadowOf(n).setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT && edit) {
                n.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
                return true;
            }
            if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK && !v2t.isEmpty()) { menu(n, v2t); return true; }
            return action == AccessibilityNodeInfo.ACTION_FOCUS || (action == AccessibilityNodeInfo.ACTION_CLICK && n.isClickable());
        });
        JSONArray kids = o.optJSONArray("kids");
        for (int i = 0; kids != null && i < kids.length(); i++) Shadows.shadowOf(n).addChild(node(kids.optJSONObject(i)));
        return n;
    }

    /** 长按语音气泡弹出的菜单：复制 / 转文字；点"转文字"把气泡文字换成转写，菜单关掉 */
    void menu(AccessibilityNodeInfo bubble, String v2t) {
        Node m = new Node(); m.setPackageName(WX); m.setClassName("android.widget.FrameLayout");
        AccessibilityWindowInfo w = window(m);
        for (String label : new String[] {"复制", "转文字"}) {
            Node item = new Node(); item.setPackageName(WX); item.setClassName("android.widget.LinearLayout"); item.setClickable(true);
            Node t = new Node(); t.setPackageName(WX); t.setClassName("android.widget.TextView"); t.setText(label);
            Shadows.shadowOf(item).addChild(t);
            Shadows.shadowOf(m).addChild(item);
            Shadows.shadowOf(item).setOnPerformActionListener((action, args) -> {
                if (action != AccessibilityNodeInfo.ACTION_CLICK) return false;
                if (label.equals("转文字")) bubble.setText(v2t);
                windows.removeIf(x -> x == w); publish();
                return true;
            });
        }
        windows.add(w); publish();
    }

    static class Node extends AccessibilityNodeInfo {}
}
