package one.zhenbai.aixiaoguan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.Backend;

/** 测试和启动器共用：起后台替身、连上服务、按球、读面板 */
public class Host {
    public static Backend backend() throws Exception {
        Backend b = new Backend(0, new File("stubs/backend.json"), new File("target/upd"));
        Upd.sp(RuntimeEnvironment.getApplication()).edit().putString("host", b.url).commit();
        return b;
    }

    static void login() throws Exception {
        JSONObject r = new Api(RuntimeEnvironment.getApplication()).call("login", new JSONObject().put("user", "demo").put("pass", "demo123"));
        Upd.sp(RuntimeEnvironment.getApplication()).edit().putString("token", r.getString("token")).commit();
    }

    static AxService service() {
        AxService s = Robolectric.setupService(AxService.class);
        s.onServiceConnected();
        idle();
        return s;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    /** 主线程一步步走（延时的也走），直到条件成立；最多 10 秒 */
    static void until(BooleanSupplier c) throws Exception { until(c, () -> AxService.me == null ? "" : AxService.me.lastStatus); }

    static void until(BooleanSupplier c, java.util.function.Supplier<String> what) throws Exception {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) { idle(); Thread.sleep(30); }
        if (!c.getAsBoolean()) throw new AssertionError("timed out: " + what.get());
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(AxService s, long holdMs) throws Exception {
        touch(s.ball, MotionEvent.ACTION_DOWN, 10, 10);
        if (holdMs > 0) Thread.sleep(holdMs);
        touch(s.ball, MotionEvent.ACTION_UP, 10, 10);
    }

    static boolean done(AxService s) { return !s.busy && s.lastStatus.startsWith("✅"); }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = find(((ViewGroup) v).getChildAt(i), prefix); if (t != null) return t; }
        return null;
    }
}
