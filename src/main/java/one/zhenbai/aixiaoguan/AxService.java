/*
 * Runs as an accessibility service that shows a draggable floating ball only while the WX
 * package's window is in front. A tap reads the open chat through WxReader, sends its messages to
 * the backend through Api, and streams several reply drafts back into an overlay panel. Control
 * flows from onBallTap, through voiceToText when it is needed, to go (import on the background
 * thread), then to generate, which fills the shared results list from streamed events, and finally
 * to renderResults on the main thread. fillWx then writes the chosen draft into the chat input.
 * View work always goes through the ui handler and network calls run on bg, with busy blocking
 * overlapping runs.
 */
package one.zhenbai.aixiaoguan;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 悬浮球 + 面板的宿主：无障碍就是它的"眼睛和手"。 */
public class AxService extends AccessibilityService {
    /**
     * Package name compared against window roots in wxRoot, makeBall and onAccessibilityEvent to
     * decide whether the chat app is in front.
     */
    static final String WX = "com.tencent.mm";
    /**
     * Set in onServiceConnected and cleared in onDestroy, so it is null whenever the service is
     * not connected; volatile so a read on another thread sees the latest assignment.
     */
    static volatile AxService me;

    /**
     * Every view change is posted here, which lets background code such as toast and the stream
     * callback update the overlay safely.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so boot, import, gen, msg and diag calls run one at a time in the
     * order they were submitted.
     */
    final ExecutorService bg = Executors.newSingleThreadExecutor();
    Api api;
    WindowManager wm;
    /**
     * inWx mirrors whether the last relevant foreground window was the chat app; busy stays true
     * from go or regen until generation ends or fails, and onBallTap and regen refuse to start
     * another run while it is set.
     */
    boolean inWx = false, busy = false;
    String lastPkg = "";
    /**
     * Loaded once from the boot call while empty; each element is an object with id and name, read
     * by pickAccount, accName and cycleAccount.
     */
    JSONArray accounts = new JSONArray();
    /**
     * curCid comes from the import response and is reused by regen and fillWx; curTitle is kept so
     * fillWx can refuse to fill a different conversation.
     */
    String curCid = null, curTitle = "";
    // 定时静默检查更新
    final Runnable updTick = new Runnable() {
        @Override public void run() {
            // The failure is swallowed so the repost on the next line always runs; the chain only
            // stops when onDestroy removes the callback.
            try { Upd.check(AxService.this, false); } catch (Throwable t) {}
            ui.postDelayed(this, Upd.EVERY); // 3小时一次
        }
    };
    /** 诊断：关键步骤自动上报，方便用户装出问题还不知道时我主动发现 */
    long diagAt = 0;
    /**
     * Builds one report from the raw node dump, a parsed summary, device model, SDK level and an
     * optional stack trace, then uploads it on bg. diagAt is stamped before the report is built,
     * so even a failed build uses up the window: calls at 0 s and 130 s send, while one at 90 s is
     * dropped.
     */
    void autoDiag(String reason, Throwable ex) {
        long now = System.currentTimeMillis();
        if (now - diagAt < 120_000) return;            // 2分钟内只报一次
        diagAt = now;
        try {
            AccessibilityNodeInfo r = wxRoot();
            org.json.JSONObject data = WxReader.dump(r, screenWidth(), screenHeight());
            // The dump is taken even with a null root, but read runs only on a real root, so the
            // parsed block below is skipped when no chat window was found.
            WxReader.Chat c = (r == null) ? null : WxReader.read(r, screenWidth(), screenHeight());
            org.json.JSONObject p = new org.json.JSONObject()
                .put("auto", reason)
                .put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
                .put("sdk", android.os.Build.VERSION.SDK_INT);
            if (c != null) {
                p.put("ok", c.ok).put("why", c.why).put("title", WxReader.cut(c.title))
                 .put("n", c.msgs.size()).put("input", c.input != null)
                 .put("group", c.group);
                JSONArray ml = new JSONArray();
                // Each message becomes a compact array of direction, trimmed text, trimmed sender
                // and a 1/0 voice flag, which keeps the payload small.
                for (WxReader.Msg m : c.msgs) ml.put(new JSONArray().put(m.dir)
                    .put(WxReader.cut(m.text)).put(WxReader.cut(m.sender)).put(m.voiceRaw ? 1 : 0));
                p.put("msgs", ml);
            }
            if (ex != null) {
                java.io.StringWriter sw = new java.io.StringWriter();
                ex.printStackTrace(new java.io.PrintWriter(sw));
                // The stack trace is capped at 3000 characters to bound the upload size.
                String s = sw.toString(); if (s.length() > 3000) s = s.substring(0, 3000);
                p.put("err", s);
            }
            data.put("parsed", p);
            // The upload happens off the main thread and its errors are dropped, so reporting
            // never reaches the user or throws back into safe.
            bg.execute(() -> { try { api.call("diag", new org.json.JSONObject()
                .put("kind", "android").put("ver", "1.0.1").put("data", data)); } catch (Exception ignored) {} });
        } catch (Throwable ignored) {}
    }
    /**
     * Written by the stream callback on bg and read by renderResults on the main thread; every
     * access locks on the list itself, and readers take a copy before they iterate.
     */
    final List<Res> results = new ArrayList<>();

    /**
     * One reply slot: i matches the server's slot index, card is optional scoring data, done flips
     * when a result or error arrives, and a non-empty err marks a failed slot.
     */
    static final class Res {
        int i; String name = "", text = "", err = "";
        org.json.JSONObject card; boolean done;
    }

    // UI
    ImageView ball;
    android.widget.FrameLayout panel;
    android.widget.LinearLayout panelBody;
    TextView panelHead, panelStatus;
    WindowManager.LayoutParams ballLp;
    SharedPreferences prefs;
    Th theme;

    @Override
    protected void onServiceConnected() {
        me = this;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        api = new Api(this);
        prefs = getSharedPreferences("aixg", MODE_PRIVATE);
        theme = Th.of(this);
        // Posted rather than called directly, so the overlay window is added on the main looper
        // after connection setup returns.
        ui.post(this::makeBall);
        // 版本更新：
        // ① 升级后第一眼：版本号变了就告诉用户"已自动更新到 x.y.z"
        // ② 之后每3小时静默查一次
        String seen = prefs.getString("ver_seen", "");
        if (seen.isEmpty() || seen.equals("1.0.1")) {
            toast("AI销冠 悬浮球已开启：打开微信聊天，点金色小球");
        } else {
            toast("AI销冠 已自动更新到 1.0.1");
        }
        prefs.edit().putString("ver_seen", "1.0.1").apply();
        // The first silent check runs 20 s after connecting; updTick then reschedules itself every
        // three hours.
        ui.postDelayed(updTick, 20_000); // 启动20秒后首次查，之后每3小时（updTick自带）
    }

    @Override public void onDestroy() {
        me = null;
        ui.removeCallbacks(updTick);
        bg.shutdown();
        removeBall();
        hidePanel();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        // The theme is re-applied only when Th reports the auto mode, because manual light or dark
        // choices do not follow the system configuration.
        super.onConfigurationChanged(c);
        // 系统深色模式切换时重渲染；手动深/浅色直接无视
        if ("auto".equals(Th.mode(this))) applyTheme();
    }

    /**
     * Colours are baked into the views when showPanel builds them, so a theme change must rebuild
     * the whole panel. The header text is saved first, and the status and results are restored
     * afterwards from lastStatus and the results list.
     */
    void applyTheme() {
        ui.post(() -> {
            theme = Th.of(this);
            if (ball != null) ball.setImageResource(theme.ballRes());
            if (panel != null) {
                // 面板只在确实开着时重建
                String head = panelHead == null ? "" : panelHead.getText().toString();
                // hidePanel nulls panel, which forces showPanel to build a fresh panel with the
                // new theme instead of just making the old one visible.
                hidePanel(); showPanel();
                if (panelHead != null) panelHead.setText(head);
                status(lastStatus); renderResults();
            }
        });
    }

    // ===== 微信检测：切到 com.tencent.mm 显示球 =====
    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        // Only window-state changes are acted on. The service's own package is ignored so that the
        // ball and panel windows never count as leaving the chat app.
        if (e == null || e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        if (pkg.equals(getPackageName())) return; // 球本身不影响
        if (e.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Input methods, the system UI shade and keyboards do not hide the ball, so opening
            // the keyboard or pulling down notifications inside a chat keeps it on screen.
            if (pkg.equals(WX)) setInWx(true);
            else if (!pkg.contains("inputmethod") && !pkg.equals("com.android.systemui")
                    && !pkg.contains("keyboard") && !pkg.contains(".ime"))
                setInWx(false);
            lastPkg = pkg;
        }
    }

    void setInWx(boolean v) {
        // Repeated events with the same value return early, so visibility posts and update checks
        // are not queued again.
        if (v == inWx) return;
        inWx = v;
        ui.post(() -> {
            if (ball != null) ball.setVisibility(v ? View.VISIBLE : View.GONE);
            if (!v) hidePanel();
        });
        // 退出微信才检查更新（不打断对话）
        if (!v) ui.postDelayed(() -> { if (!inWx) Upd.check(this, false); }, 3000);
    }

    // ===== 触感（球的反馈）=====
    void buzz(int ms) {
        try {
            Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vb == null) return;
            // Any failure, including a missing vibrator or an older API without VibrationEffect,
            // is swallowed so haptics never block the ball action.
            vb.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Throwable ignored) {}
    }

    // ===== 兜底屏障：所有小球入口包一层，绝不能因为没适配/意外把手机搞崩 =====
    // 任何异常 → 用户端给人话解释，同时自动诊断上报（用户无需手动发"卡了"）
    void safe(Runnable r) {
        // Runs the action synchronously. Any throwable resets busy so the ball is not stuck, shows
        // the error in the panel and triggers an automatic report. If the panel itself cannot be
        // shown, the error falls back to a toast.
        try { r.run(); }
        catch (Throwable e) {
            busy = false;
            try {
                showPanel();
                status("😥 出错了：" + e.getClass().getSimpleName() + " " + e.getMessage()
                    + "\n已自动上报，我们会尽快修好。可以再点一次试试。");
            } catch (Throwable t2) { toast("出错了：" + e); }
            autoDiag("exception", e);
        }
    }

    // ===== 屏幕度量 =====
    int dpToPx(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
    int screenWidth() { return getResources().getDisplayMetrics().widthPixels; }
    int screenHeight() { return getResources().getDisplayMetrics().heightPixels; }
    /**
     * Always posted to ui, so it can be called from the bg thread as well.
     */
    void toast(String s) { ui.post(() -> android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show()); }

    // ===== 球 =====
    /** 悬浮球：可拖动、松手贴边；单击走主流程，长按上传诊断 */
    void makeBall() {
        // Guards against adding a second ball window if this is posted more than once.
        if (ball != null) return;
        ball = new ImageView(this);
        ball.setImageResource(theme.ballRes());
        ball.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ball.setElevation(dpToPx(6));
        int s = dpToPx(56); // 点击区做大（≥48dp 触达标准）
        // The accessibility overlay type lets the service draw without a separate overlay
        // permission. NOT_FOCUSABLE keeps keyboard focus in the chat app, and LAYOUT_NO_LIMITS
        // lets the ball be dragged partly off screen.
        ballLp = new WindowManager.LayoutParams(s, s,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        ballLp.gravity = Gravity.TOP | Gravity.START;
        // The default position is the right edge with a 6 dp gap, 42% of the way down; for
        // example, a 1080-px width with a 168-px ball at density 3 gives x = 1080 − 168 − 18 =
        // 894. Saved bx and by values override these defaults.
        ballLp.x = prefs.getInt("bx", screenWidth() - s - dpToPx(6));
        ballLp.y = prefs.getInt("by", (int) (screenHeight() * 0.42));
        ball.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy; int ox, oy; long t0; boolean moved;
            // The threshold is the larger of 12 dp and twice the system touch slop, so small
            // finger jitter still counts as a tap or long press.
            final int slop = Math.max(dpToPx(12), ViewConfiguration.get(AxService.this).getScaledTouchSlop() * 2);
            @Override public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the finger start and ball origin in raw screen coordinates;
                        // these are used as the base for every later move.
                        sx = ev.getRawX(); sy = ev.getRawY(); ox = ballLp.x; oy = ballLp.y; t0 = System.currentTimeMillis(); moved = false;
                        v.animate().scaleX(.88f).scaleY(.88f).setDuration(90).start();
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = ev.getRawX() - sx, dy = ev.getRawY() - sy;
                        // Once the finger passes the slop, moved stays true for the rest of the
                        // gesture, so later small offsets still drag the ball.
                        if (Math.abs(dx) > slop || Math.abs(dy) > slop) moved = true;
                        if (moved) {
                            // The new position is the origin plus the finger delta in raw
                            // coordinates, so the ball tracks the finger even though the view
                            // itself moves.
                            ballLp.x = (int) (ox + dx); ballLp.y = (int) (oy + dy);
                            try { wm.updateViewLayout(ball, ballLp); } catch (Exception ignored) {}
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                        // A drag snaps the ball to the nearer side by comparing its centre with
                        // mid-screen; for example, x = 300 with a width of 168 gives a centre of
                        // 384, which is less than 540, so the ball goes to the left edge at 4 dp.
                        // Only y keeps the dragged value. Without a drag, a hold longer than 800
                        // ms (measured at release) uploads diagnostics and a shorter press runs
                        // the main flow, both wrapped in safe.
                        if (moved) {
                            // 吸附到最近的边
                            boolean left = (ballLp.x + ballLp.width / 2) < (screenWidth() / 2);
                            ballLp.x = left ? dpToPx(4) : screenWidth() - ballLp.width - dpToPx(4);
                            try { wm.updateViewLayout(ball, ballLp); } catch (Exception ignored) {}
                            prefs.edit().putInt("bx", ballLp.x).putInt("by", ballLp.y).apply();
                        } else if (System.currentTimeMillis() - t0 > 800) { buzz(40); safe(() -> onBallLong()); }   // 长按 → 上传诊断（带触感）
                        else { buzz(18); safe(() -> onBallTap()); }   // 单击 → 主流程（带触感）
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                        return true;
                }
                // Unhandled actions are not consumed.
                return false;
            }
        });
        // The ball starts hidden and only setInWx reveals it.
        ball.setVisibility(View.GONE);
        // If adding the window fails, ball is reset to null so later code sees no ball and a later
        // makeBall call can try again.
        try { wm.addView(ball, ballLp); } catch (Exception e) { ball = null; }
        // 启动时若已在微信，立刻显示
        AccessibilityNodeInfo rn = getRootInActiveWindow();
        // If the chat app is already in front, no window-change event will arrive, so visibility
        // is decided here from the active root.
        if (rn != null && WX.equals(String.valueOf(rn.getPackageName()))) setInWx(true);
    }

    void removeBall() {
        if (ball != null) {
            try { wm.removeView(ball); } catch (Exception ignored) {}
            ball = null;
        }
    }

    /** 拿到微信的根节点：优先 active，保底扫 windows */
    AccessibilityNodeInfo wxRoot() {
        // Prefers the active window's root. Otherwise it scans all windows for an application-type
        // window of the chat app, which skips overlays such as the keyboard, and returns null if
        // none is found.
        AccessibilityNodeInfo a = getRootInActiveWindow();
        if (a != null && WX.equals(String.valueOf(a.getPackageName()))) return a;
        try {
            for (android.view.accessibility.AccessibilityWindowInfo w : getWindows()) {
                AccessibilityNodeInfo r = w.getRoot();
                if (r != null && WX.equals(String.valueOf(r.getPackageName())) && w.getType() == android.view.accessibility.AccessibilityWindowInfo.TYPE_APPLICATION) return r;
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ===== 主流程 =====
    void onBallTap() {
        // While a run is busy, a tap only brings the panel back. With a visible panel that already
        // has results for a conversation, a tap closes it, so the ball works as a toggle.
        if (busy) { showPanel(); return; }
        if (panel != null && panel.getVisibility() == View.VISIBLE && curCid != null && !results.isEmpty()) { hidePanel(); return; }

        AccessibilityNodeInfo root = wxRoot();
        // chat is null only when root is null, and that case returns below before chat is used.
        WxReader.Chat chat = (root == null) ? null : WxReader.read(root, screenWidth(), screenHeight());
        showPanel();
        panelHead.setText("AI销冠");
        clearResults();
        status("🔍 正在读取这段聊天…");

        if (root == null) {
            status("没读到微信页面：请先打开微信里客人的聊天，再点小球。\n（如果一直这样：到 设置 → 无障碍 → AI销冠 悬浮球，关掉再打开一次）");
            autoDiag("no_root", null);
            return;
        }
        if (!chat.ok) {
            // These three reasons mean the screen is not a chat page and get guidance; any other
            // reason is shown as a parsing failure. Both cases are reported.
            status(chat.why.equals("no_list") || chat.why.equals("not_chat") || chat.why.equals("no_title")
                ? "这一页不是聊天页：请先在微信里点开一位客人的聊天，再点小球。"
                : "没读到聊天（" + chat.why + "）。已自动上报，我们会尽快适配你的手机。");
            autoDiag("read_" + chat.why, null);
            return;
        }
        // 读取质量诊断：没读到消息 / 没有客人消息 → 自动上报
        int theyN = 0; for (WxReader.Msg m : chat.msgs) if (m.dir == 1) theyN++;
        if (chat.msgs.isEmpty() || theyN == 0) autoDiag(chat.msgs.isEmpty() ? "read_empty" : "read_no_them", null);
        else if (!prefs.getBoolean("diag_ok_1.0.1", false)) {
            prefs.edit().putBoolean("diag_ok_1.0.1", true).apply();
            autoDiag("first_ok", null);   // 每个版本首次成功也报一次：真机回归的"绿灯"信号
        }
        // 客户语音：微信现成的"转文字"替我们转。默认开启
        int nVoice = 0;
        // Only customer voice messages with a bubble node can be transcribed, because the
        // long-press needs that node.
        for (WxReader.Msg m : chat.msgs) if (m.dir == 1 && m.voiceRaw && m.bubble != null) nVoice++;
        if (nVoice > 0 && prefs.getBoolean("v2t", true)) {
            showPanel();
            status("🎤 正在用微信把 " + nVoice + " 条语音转成文字…");
            // voiceToText finishes asynchronously through the handler, and readAndGo then reads
            // the screen again because transcription changes the message text.
            voiceToText(chat, 0, () -> readAndGo());
            return;
        }
        go(chat);
    }

    /** 语音转文后重新读会话再继续主流程 */
    void readAndGo() {
        safe(() -> {
            // Reads a fresh root rather than the old chat, and runs inside safe because it fires
            // from a delayed handler callback outside the ball's own wrapper.
            WxReader.Chat c2 = WxReader.read(wxRoot(), screenWidth(), screenHeight());
            if (c2.ok) go(c2); else status("没读到聊天，请重试");
        });
    }

    void addOpenApp(String text) {
        // The button is added below the status; NEW_TASK is required to start an activity from a
        // service context.
        if (panelBody == null) return;
        TextView c = chip(text);
        c.setTextSize(15);
        c.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        c.setBackground(theme.goldBtn(dpToPx(18)));
        c.setTextColor(theme.goldTx);
        c.setGravity(Gravity.CENTER);
        c.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        c.setOnClickListener(v -> {
            hidePanel();
            try { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
        });
        panelBody.addView(c);
    }

    void go(WxReader.Chat chat) {
        // busy is set before the background work starts and is cleared on a skipped import, on any
        // error, or by generate.
        busy = true;
        curTitle = chat.title;
        showPanel();
        panelHead.setText("AI销冠 · " + chat.title);
        clearResults();
        status("📥 读到 " + chat.msgs.size() + " 条，正在同步…");
        // The messages are copied into a new list, which the background task then uses.
        final List<WxReader.Msg> msgs = new ArrayList<>(chat.msgs);
        bg.execute(() -> {
            try {
                // The account list is fetched only while it is still empty, so boot runs once per
                // service lifetime after it succeeds.
                if (accounts.length() == 0) accounts = Api.arr(api.call("boot", null), "accounts");
                String accId = pickAccount();
                JSONArray arr = new JSONArray();
                // Only direction and text are sent; sender and voice flags stay on the device.
                for (WxReader.Msg m : msgs) arr.put(new JSONObject().put("dir", m.dir).put("text", m.text));
                JSONObject r = api.call("import", new JSONObject().put("account_id", accId)
                    .put("name", chat.title).put("messages", arr).put("src", "android"));
                // A non-empty skipped field means the server declined the import; archived gets
                // its own message and every other value is treated as a non-customer chat.
                if (r.optString("skipped").length() > 0) {
                    ui.post(() -> status(r.optString("skipped").equals("archived") ?
                        "这位客人你在军师里隐藏了" : "这不是客人聊天（公众号/系统）"));
                    busy = false; return;
                }
                curCid = r.optString("cid");
                ui.post(() -> status("✍️ 5 个 AI 正在写回复，每条抽一张塔罗牌…"));
                // generate runs on this bg thread, so the queue waits for the stream to end before
                // any later job runs.
                generate(curCid, null);
            } catch (Api.ApiError e) {
                busy = false;
                ui.post(() -> {
                    // 401 and 402 get a button that opens the app to log in or subscribe; any
                    // other API error shows its code.
                    status(e.status == 401 ? "还没登录：点下面「打开 App 登录」，用紫微星会通行证登录一次就行" :
                           e.status == 402 ? "免费次数用完了：点下面打开 App 开通会员" :
                           "出错了：" + e.code);
                    if (e.status == 401 || e.status == 402)
                        addOpenApp(e.status == 401 ? "🔑 打开 App 登录" : "👑 打开 App 开通");
                });
            } catch (Exception e) { busy = false; ui.post(() -> status("网络不好，请重试（" + e.getClass().getSimpleName() + "）")); }
        });
    }

    /**
     * Returns the saved account id if it is still in the list, otherwise the first account, or an
     * empty string when the list is empty; for example, saved "b" with [a, b] gives b, and saved
     * "z" gives a.
     */
    String pickAccount() {
        String saved = prefs.getString("acc", "");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.optJSONObject(i).optString("id").equals(saved)) return saved;
        return accounts.length() > 0 ? accounts.optJSONObject(0).optString("id") : "";
    }

    String accName(String id) {
        // Returns an empty string when the id is not found, which leaves labels blank rather than
        // failing.
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (a.optString("id").equals(id)) return a.optString("name");
        }
        return "";
    }

    // ===== 流式消费：逐条亮相 =====
    void generate(String cid, String note) throws Exception {
        // The start event creates one slot per server slot, result and error events fill the slot
        // with the matching i, and done clears busy. Each change posts a full re-render.
        synchronized (results) { results.clear(); }
        JSONObject body = new JSONObject().put("cid", cid);
        if (note != null) body.put("note", note);
        api.stream("gen", body, ev -> {
            String type = ev.optString("type");
            if (type.equals("start")) {
                JSONArray slots = Api.arr(ev, "slots");
                synchronized (results) {
                    for (int i = 0; i < slots.length(); i++) {
                        JSONObject s = slots.optJSONObject(i);
                        Res r = new Res(); r.i = s.optInt("i"); r.name = s.optString("name");
                        r.card = s.optJSONObject("card"); results.add(r);
                    }
                }
                ui.post(this::renderResults);
            } else if (type.equals("result") || type.equals("error")) {
                synchronized (results) {
                    // Every slot whose i matches is updated; an event for an unknown index changes
                    // nothing.
                    for (Res r : results) if (r.i == ev.optInt("i")) {
                        r.done = true;
                        r.text = ev.optString("text", "");
                        r.err = type.equals("error") ? ev.optString("msg", "没生成成功") : "";
                        // A non-empty name sent with the result replaces the name given at start.
                        if (ev.has("name") && !ev.optString("name").isEmpty()) r.name = ev.optString("name"); // 错位纠正
                    }
                }
                ui.post(this::renderResults);
            } else if (type.equals("done")) {
                busy = false;
                ui.post(() -> { status("✅ 写好了：点「填入微信」，检查后在微信里点发送"); renderResults(); });
            }
        });
        // busy is also cleared once stream returns, whether or not a done event was seen.
        busy = false;
    }

    // ===== 面板 =====
    void showPanel() {
        // A panel that already exists is only shown again, keeping its current header, status and
        // results.
        if (panel != null) { panel.setVisibility(View.VISIBLE); return; }
        panel = new android.widget.FrameLayout(this);
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        // The theme is re-read on every build so a rebuilt panel picks up the current mode.
        theme = Th.of(this);
        root.setBackground(Th.box(theme.panel, theme.gold2, dpToPx(20), dpToPx(1)));
        root.setElevation(dpToPx(10));
        root.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));

        // 头部：球 | 标题 | 账号 | 收起
        android.widget.LinearLayout head = new android.widget.LinearLayout(this);
        head.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView hb = new ImageView(this);
        hb.setImageResource(theme.ballRes());
        android.widget.LinearLayout.LayoutParams hblp = new android.widget.LinearLayout.LayoutParams(dpToPx(26), dpToPx(26));
        hblp.setMarginEnd(dpToPx(8)); head.addView(hb, hblp);
        panelHead = new TextView(this);
        panelHead.setTextColor(theme.gold); panelHead.setTextSize(16);
        panelHead.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        panelHead.setSingleLine(true);
        // Zero width with weight 1 makes the title take all space left over by the chips.
        head.addView(panelHead, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
        TextView acc = chip("存入号");
        acc.setOnClickListener(v -> cycleAccount((TextView) v));
        head.addView(acc);
        TextView close = chip("✕");
        close.setOnClickListener(v -> hidePanel());
        head.addView(close);
        root.addView(head);

        panelStatus = new TextView(this);
        panelStatus.setTextColor(theme.mut); panelStatus.setTextSize(13);
        panelStatus.setPadding(0, dpToPx(4), 0, dpToPx(6));
        root.addView(panelStatus);

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        panelBody = new android.widget.LinearLayout(this);
        panelBody.setOrientation(android.widget.LinearLayout.VERTICAL);
        sv.addView(panelBody);
        // Zero height with weight 1 lets the scroll area fill the space between the status line
        // and the footer.
        root.addView(sv, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));

        android.widget.LinearLayout foot = new android.widget.LinearLayout(this);
        foot.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        foot.setPadding(0, dpToPx(6), 0, 0);
        // Regenerate repeats the whole read-and-import flow, and only when idle; the panel is closed
        // first, so onBallTap does not treat the tap as the ball's close toggle.
        TextView re = chip("🔄 重新生成"); re.setOnClickListener(v -> { if (!busy) { hidePanel(); onBallTap(); } });
        foot.addView(re);
        // Both quick actions reuse curCid and send a text note with the rewrite request; regen
        // ignores them while busy or before any import.
        TextView sh = chip("✂️ 改短"); sh.setOnClickListener(v -> regen("把回复改短，一两句话、口语化"));
        foot.addView(sh);
        TextView cl = chip("💰 推进成交"); cl.setOnClickListener(v -> regen("在不让对方反感的前提下，自然地推进一步，引导对方尽快下单"));
        foot.addView(cl);
        root.addView(foot);

        panel.addView(root, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // For example, on a 1080×2400 screen at density 3, the panel is 1032 px wide and 1488 px
        // tall, anchored 24 px above the bottom.
        int pw = screenWidth() - dpToPx(16), ph = (int) (screenHeight() * 0.62);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(pw, ph,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.y = dpToPx(8);
        // On failure panel stays null and the account label is left unset.
        try { wm.addView(panel, lp); } catch (Exception e) { panel = null; return; }
        // The chip shows the current target account only once accounts are loaded; before that it
        // keeps its default text.
        if (accounts.length() > 0) acc.setText("存入：" + accName(pickAccount()) + " ▾");
        acc.setTag("acc");
    }

    void hidePanel() {
        if (panel != null) {
            // Nulling panel makes the next showPanel rebuild it; panelHead, panelStatus and
            // panelBody keep pointing at the detached views until then.
            try { wm.removeView(panel); } catch (Exception ignored) {}
            panel = null;
        }
    }

    /**
     * Kept outside the view so applyTheme can restore the status after a rebuild.
     */
    String lastStatus = "";
    void status(String s) { lastStatus = s == null ? "" : s; if (panelStatus != null) panelStatus.setText(lastStatus); }
    void clearResults() { if (panelBody != null) panelBody.removeAllViews(); }

    /**
     * With fewer than two accounts this only shows a toast. Otherwise it moves to the next account
     * with wrap-around, so with three accounts and the current one at index 2 the next is (2 + 1)
     * % 3 = 0, saves it, and updates the chip.
     */
    void cycleAccount(TextView acc) {
        if (accounts.length() < 2) {
            toast(accounts.length() == 1 ? "只有一个微信号：" + accName(pickAccount()) : "还没读到微信号，先点一次小球");
            return;
        }
        String cur = pickAccount();
        int idx = 0;
        for (int i = 0; i < accounts.length(); i++) if (accounts.optJSONObject(i).optString("id").equals(cur)) idx = i;
        String next = accounts.optJSONObject((idx + 1) % accounts.length()).optString("id");
        prefs.edit().putString("acc", next).apply();
        acc.setText("存入：" + accName(next) + " ▾");
        toast("这台手机的微信存进：" + accName(next));
    }

    void regen(String note) {
        // Requires an idle state and an existing conversation id; the note is passed to the server
        // as-is.
        if (busy || curCid == null) return;
        busy = true; status("✍️ 正在按要求重写…"); clearResults();
        bg.execute(() -> {
            try { generate(curCid, note); }
            catch (Exception e) { busy = false; ui.post(() -> status("出错了，请重试")); }
        });
    }

    TextView chip(String text) {
        // Shared pill style for every header, footer and card button, with a 6 dp start margin
        // between neighbours.
        TextView t = new TextView(this);
        t.setText(text); t.setTextColor(theme.chipTx); t.setTextSize(13);
        t.setBackground(Th.box(theme.chip, 0, dpToPx(14), 0));
        t.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(dpToPx(6)); t.setLayoutParams(lp);
        return t;
    }

    // ===== 渲染结果：最佳卡高亮置顶 =====
    static int score(Res r) { return r.card != null ? r.card.optInt("score", 0) : 0; }

    /**
     * Rebuilds every card from a locked snapshot. The best card has the highest score among
     * finished, error-free, non-empty slots, and an earlier slot wins ties. The stable sort then
     * moves only the best card to the top, so scores 7, 9, 9 render as the second, first, then
     * third slot.
     */
    void renderResults() {
        if (panelBody == null) return;
        panelBody.removeAllViews();
        List<Res> snap;
        synchronized (results) { snap = new ArrayList<>(results); }
        // 最佳 = 得分最高的已完成卡
        Res best = null;
        for (Res r : snap) if (r.done && r.err.isEmpty() && !r.text.isEmpty() && (best == null || score(r) > score(best))) best = r;
        final Res fb = best;
        snap.sort((a, b) -> Boolean.compare(b == fb, a == fb));
        for (Res r : snap) panelBody.addView(card(r, r == fb));
    }

    View card(Res r, boolean best) {
        android.widget.LinearLayout c = new android.widget.LinearLayout(this);
        c.setOrientation(android.widget.LinearLayout.VERTICAL);
        c.setBackground(Th.box(best ? theme.best : theme.card,
                best ? theme.bestLine : theme.line,
                dpToPx(14), dpToPx(best ? 2 : 1)));
        c.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dpToPx(8); c.setLayoutParams(lp);

        TextView tag = new TextView(this);
        tag.setTextColor(theme.gold); tag.setTextSize(13);
        tag.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        String cs = "";
        JSONObject card = r.card;
        // The tag shows the card name, its orientation, its level and a star rating derived from
        // the score.
        if (card != null) cs = "  " + "🂠 " + card.optString("zh") + (card.optBoolean("rev") ? "·逆位" : "·正位")
                + " " + card.optString("level") + " " + stars(card.optInt("score"));
        tag.setText((best ? "★ 天选回复 · " : "") + r.name + cs);
        c.addView(tag);
        // The verdict line appears only on the highlighted best card.
        if (card != null && best) {
            TextView vd = new TextView(this);
            vd.setTextColor(theme.mut); vd.setTextSize(12);
            vd.setText(card.optString("verdict"));
            c.addView(vd);
        }

        TextView body = new TextView(this);
        body.setTextColor(theme.tx); body.setTextSize(15);
        body.setTextIsSelectable(true);
        body.setPadding(0, dpToPx(4), 0, dpToPx(4));
        // Unfinished slots show a placeholder, failed slots show their error, and finished slots
        // show the reply.
        body.setText(!r.done ? "写作中…" : r.err.isEmpty() ? r.text : r.err);
        c.addView(body);

        // Fill and copy buttons appear only for usable text, the same test used to pick the best
        // card.
        if (r.done && r.err.isEmpty() && !r.text.isEmpty()) {
            android.widget.LinearLayout row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            TextView fill = chip("✅ 填入微信"); fill.setOnClickListener(v -> fillWx(r.text));
            row.addView(fill);
            if (best) { fill.setBackground(theme.goldBtn(dpToPx(14))); fill.setTextColor(theme.goldTx); fill.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); }
            TextView cp = chip("复制"); cp.setOnClickListener(v -> copy(r.text));
            row.addView(cp);
            c.addView(row);
        }
        return c;
    }

    /** 评分→星级：1~5 星 */
    static String stars(int score) {
        // Halves the score, rounds it, and clamps it to 1–5 stars: 7 gives 3.5, which rounds to 4;
        // 0 still gives one star; 12 is capped at five.
        String st = "★★★★★"; int n = Math.max(1, Math.min(5, Math.round(score / 2f)));
        return st.substring(0, n);
    }

    void fillWx(String text) {
        // Reads the screen again at fill time. Without an input box, or when both titles are known
        // and differ from curTitle, the text is only copied so it cannot land in another
        // conversation.
        AccessibilityNodeInfo root = wxRoot();
        WxReader.Chat chat = WxReader.read(root, screenWidth(), screenHeight());
        if (chat.input == null) { copy(text); toast("没找到微信输入框，已复制：长按输入框粘贴"); return; }
        // 安全：会话已切换就不填，防发错人
        if (!curTitle.isEmpty() && !chat.title.isEmpty() && !chat.title.equals(curTitle)) {
            copy(text); toast("微信里已经不是「" + curTitle + "」了，已复制");
            return;
        }
        // The input is focused before SET_TEXT; if setting fails, the text is copied instead.
        chat.input.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        Bundle a = new Bundle();
        a.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        boolean ok = chat.input.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, a);
        if (!ok) { copy(text); toast("已复制：长按微信输入框粘贴"); return; }
        hidePanel();
        toast("已填入微信输入框，检查后点「发送」");
        // After a successful fill, the draft is logged to the server as an outgoing message (dir
        // 0) marked as AI-written.
        if (curCid != null) bg.execute(() -> {
            try { api.call("msg", new JSONObject().put("cid", curCid).put("dir", 0).put("text", text).put("src", "ai")); }
            catch (Exception ignored) {}
        });
    }

    void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Used as the fallback for every fill failure and by the copy button.
        cm.setPrimaryClip(ClipData.newPlainText("reply", text));
        toast("已复制");
    }

    // ===== 客户语音→转文字：复用微信自己的"转文字"功能 =====
    // 从底向上逐条长按点开"转文字"；最多转 4 条，避免阻塞太久。失败不影响主流程。
    void voiceToText(WxReader.Chat chat, int idx, Runnable done) {
        // state 用参数传，避免 lambda 捕获可变量
        List<WxReader.Msg> vs = new ArrayList<>();
        // Rebuilds the voice list from the same chat snapshot on every step, and idx counts from
        // the newest message upwards, stopping after four. Each step waits 700 ms after the
        // long-press and 900 ms after acting, and 1500 ms pass before done; two voice messages
        // take about 2 × 1600 + 1500 = 4700 ms.
        for (WxReader.Msg m : chat.msgs) if (m.dir == 1 && m.voiceRaw && m.bubble != null) vs.add(m);
        if (idx >= vs.size() || idx >= 4) { ui.postDelayed(done, 1500); return; }
        WxReader.Msg v = vs.get(vs.size() - 1 - idx);
        boolean clicked = v.bubble.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK);
        ui.postDelayed(() -> {
            AccessibilityNodeInfo t = findText("转文字");
            // Clicks the nearest clickable ancestor of the menu label. If the label is missing but
            // the long-press succeeded, Back closes the menu before the next message.
            if (t != null) WxReader.clickableParent(t).performAction(AccessibilityNodeInfo.ACTION_CLICK);
            else if (clicked) performGlobalAction(GLOBAL_ACTION_BACK);   // 菜单里没有"转文字"，关菜单继续
            ui.postDelayed(() -> voiceToText(chat, idx + 1, done), 900);
        }, 700);
    }

    /**
     * The platform search matches text by containment, so only a node whose trimmed text equals
     * the target exactly is returned, searched across all windows. Returns null when there is no
     * match or on any error.
     */
    AccessibilityNodeInfo findText(String text) {
        try {
            for (android.view.accessibility.AccessibilityWindowInfo w : getWindows()) {
                AccessibilityNodeInfo r = w.getRoot();
                if (r == null) continue;
                for (AccessibilityNodeInfo n : r.findAccessibilityNodeInfosByText(text)) {
                    CharSequence c = n.getText();
                    if (c != null && c.toString().trim().equals(text)) return n;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ===== 诊断上报（故障排查 + 增量回归）=====
    void onBallLong() {
        // Root may be null here; dump receives it as-is and the parsed summary is attached next to
        // the dump. Success and failure both report back through toasts from the bg thread.
        AccessibilityNodeInfo root = wxRoot();
        org.json.JSONObject data = WxReader.dump(root, screenWidth(), screenHeight());
        // 顺带把当前解析结果带上，后台一眼能看出断在哪一步
        WxReader.Chat chat = WxReader.read(root, screenWidth(), screenHeight());
        try { data.put("parsed", new org.json.JSONObject().put("ok", chat.ok).put("why", chat.why)
            .put("title", WxReader.cut(chat.title)).put("n", chat.msgs.size())
            .put("input", chat.input != null)); } catch (Exception ignored) {}
        toast("正在上传诊断…");
        bg.execute(() -> {
            try {
                api.call("diag", new org.json.JSONObject().put("kind", "android")
                    .put("ver", "1.0.1").put("data", data));
                toast("诊断已上传，谢谢！");
            } catch (Exception e) { toast("上传失败：请先在 App 里登录"); }
        });
    }

    // ===== 总开关检测 =====
    static boolean enabled(Context ctx) {
        // The secure setting lists enabled services as package/class entries, so a match on the
        // package name followed by a slash means one of this app's services is on.
        String s = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return s != null && s.contains(ctx.getPackageName() + "/");
    }

    /**
     * Nothing to stop; the service does no long-running feedback that would need interrupting.
     */
    @Override public void onInterrupt() {}
}
