/*
 * Launcher (the host's part, not a test): Robolectric hosts the app. Starts the backend stand-in
 * (or uses the one given by -Dhost=http://127.0.0.1:PORT), opens MainActivity and signs in there,
 * connects AxService, brings the WeChat stand-in's screen (-Dscreen=chat|group|notchat) to the
 * front, taps the ball and prints the panel, then fills the best draft into WeChat's input.
 */
package one.zhenbai.aixiaoguan;

import static one.zhenbai.aixiaoguan.Host.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.WxScreen;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        String host = System.getProperty("host", "");
        if (host.isEmpty()) host = backend().url;
        Upd.sp(RuntimeEnvironment.getApplication()).edit().putString("host", host).commit();
        System.out.println("后台替身：" + host);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View d = a.getWindow().getDecorView();
        System.out.println("== 主界面 ==\n" + String.join("\n", texts(d)));
        ((EditText) d.findViewWithTag("user")).setText("demo");
        ((EditText) d.findViewWithTag("pass")).setText("demo123");
        find(d, "登录").performClick();
        until(() -> a.msg.getText().toString().startsWith("登录成功"), () -> a.msg.getText().toString());
        System.out.println(a.msg.getText());

        AxService s = service();
        WxScreen w = WxScreen.show(s, System.getProperty("screen", "chat")); idle();
        tap(s, 0);
        until(() -> !s.busy && s.lastStatus.length() > 0 && !s.lastStatus.startsWith("🔍") && !s.lastStatus.startsWith("🎤"));
        System.out.println("== 面板 ==\n" + String.join("\n", texts(s.panel)));
        TextView fill = s.panelBody.getChildCount() == 0 ? null : find(s.panelBody.getChildAt(0), "✅ 填入微信");
        if (fill == null) return;
        fill.performClick(); idle();
        System.out.println("== 微信输入框 ==\n" + w.input.getText());
    }
}
