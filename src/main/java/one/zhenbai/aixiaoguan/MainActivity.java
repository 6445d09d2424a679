package one.zhenbai.aixiaoguan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

/**
 * App 主界面（启动页）：悬浮球开关状态、登录、开通会员、主题、检查更新。
 * 在前台时 UpdReceiver.uiFront 为 true（不在这时装更新）；离开时记下 upd_reopen，
 * 更新装完 5 分钟内会把这里重新打开。
 */
public class MainActivity extends Activity {
    SharedPreferences prefs;
    Api api;
    Th theme;
    TextView msg;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = Upd.sp(this);
        api = new Api(this);
    }

    @Override protected void onResume() {
        super.onResume();
        UpdReceiver.uiFront = true;
        build();
    }

    @Override protected void onPause() {
        UpdReceiver.uiFront = false;
        prefs.edit().putLong("upd_reopen", System.currentTimeMillis()).apply();
        super.onPause();
    }

    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /** 每次回到前台重建：开关状态、登录状态、主题都可能变了 */
    void build() {
        theme = Th.of(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(24), dp(20), dp(24));
        root.setBackgroundColor(theme.panel);

        TextView head = text("AI销冠", 24); head.setTextColor(theme.gold); root.addView(head);

        boolean on = AxService.enabled(this);
        root.addView(text(on ? "悬浮球：已开启 ✅ 打开微信聊天，点金色小球" : "悬浮球：未开启，点下面去「无障碍」里打开「AI销冠 悬浮球」", 15));
        root.addView(button("打开无障碍设置", v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))));

        String token = prefs.getString("token", "");
        root.addView(text(token.isEmpty() ? "用紫微星会通行证登录：" : "已登录：" + prefs.getString("user", ""), 15));
        EditText user = new EditText(this); user.setHint("账号"); user.setTag("user"); user.setTextColor(theme.tx); user.setSingleLine();
        EditText pass = new EditText(this); pass.setHint("密码"); pass.setTag("pass"); pass.setTextColor(theme.tx);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(user); root.addView(pass);
        root.addView(button("登录", v -> login(user.getText().toString().trim(), pass.getText().toString())));
        root.addView(button("开通会员", v -> member()));

        String m = Th.mode(this);
        LinearLayout row = new LinearLayout(this);
        String[][] modes = {{"auto", "跟随系统"}, {"light", "浅色"}, {"dark", "深色"}};
        for (String[] t : modes) row.addView(button((t[0].equals(m) ? "● " : "") + t[1], v -> pickTheme(t[0])));
        root.addView(text("主题：", 15)); root.addView(row);

        root.addView(button("检查更新（当前 1.0.1）", v -> { Upd.check(this, true); say("正在检查更新…"); }));
        // 安装需要用户确认、而当时界面不在前台：这里再装一次，系统确认页就会弹出来
        if (prefs.getBoolean("upd_confirm", false)) root.addView(button("安装新版 " + prefs.getString("upd_name", ""), v -> {
            try { Upd.install(this, new File(prefs.getString("upd_file", ""))); } catch (Exception e) { say("安装失败：" + e.getMessage()); }
        }));
        String err = prefs.getString("upd_err", "");
        msg = text(err.isEmpty() ? "" : "上次更新出错：" + err, 14); msg.setTextColor(theme.mut);
        root.addView(msg);

        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(theme.panel);
        sv.addView(root);
        setContentView(sv);
    }

    TextView text(String s, int size) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(size); t.setTextColor(theme.tx);
        t.setPadding(0, dp(8), 0, dp(4));
        return t;
    }

    Button button(String s, android.view.View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s); b.setTextColor(theme.chipTx); b.setAllCaps(false); b.setGravity(Gravity.CENTER);
        b.setBackground(Th.box(theme.chip, theme.line, dp(14), dp(1)));
        b.setOnClickListener(l);
        return b;
    }

    void say(String s) { if (msg != null) msg.setText(s); }

    void login(String user, String pass) {
        if (user.isEmpty() || pass.isEmpty()) { say("账号和密码都要填"); return; }
        say("正在登录…");
        new Thread(() -> {
            String r;
            try {
                JSONObject o = api.call("login", new JSONObject().put("user", user).put("pass", pass));
                prefs.edit().putString("token", o.getString("token")).putString("user", user).apply();
                r = null;
            } catch (Api.ApiError e) { r = e.status == 401 ? "账号或密码不对" : "登录失败：" + e.code; }
            catch (Exception e) { r = "网络不好，请重试（" + e.getClass().getSimpleName() + "）"; }
            String fr = r;
            runOnUiThread(() -> { if (fr == null) { build(); say("登录成功，回微信点小球吧"); } else say(fr); });
        }).start();
    }

    void member() {
        say("正在查询会员…");
        new Thread(() -> {
            String r;
            try {
                JSONObject o = api.call("member", null);
                r = o.optBoolean("paid") ? "会员已开通" : "还没开通会员：" + o.optString("msg", "暂时无法开通");
            } catch (Api.ApiError e) { r = e.status == 401 ? "请先登录" : "出错了：" + e.code; }
            catch (Exception e) { r = "网络不好，请重试（" + e.getClass().getSimpleName() + "）"; }
            String fr = r;
            runOnUiThread(() -> say(fr));
        }).start();
    }

    void pickTheme(String m) {
        prefs.edit().putString("theme", m).apply();
        if (AxService.me != null) AxService.me.applyTheme();
        build();
    }
}
