package one.zhenbai.aixiaoguan;

import static one.zhenbai.aixiaoguan.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Backend;
import stub.WxScreen;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    Backend be;
    AxService s;

    @Before public void up() throws Exception { be = backend(); s = service(); }
    @After public void down() { be.http.stop(0); }

    @Test public void ballShowsOnlyInWxKeepsOverKeyboardAndSnapsWhenDragged() throws Exception {
        assertEquals(View.GONE, s.ball.getVisibility());
        WxScreen.show(s, "chat"); idle();
        assertEquals(View.VISIBLE, s.ball.getVisibility());
        WxScreen.front(s, "com.google.android.inputmethod.latin"); idle();
        assertEquals(View.VISIBLE, s.ball.getVisibility());
        touch(s.ball, MotionEvent.ACTION_DOWN, 900, 900);
        touch(s.ball, MotionEvent.ACTION_MOVE, 100, 1200);
        touch(s.ball, MotionEvent.ACTION_UP, 100, 1200);
        assertEquals(s.dpToPx(4), s.prefs.getInt("bx", -1));
        assertEquals(s.ballLp.y, s.prefs.getInt("by", -1));
        WxScreen.front(s, "com.android.chrome"); idle();
        assertEquals(View.GONE, s.ball.getVisibility());
    }

    @Test public void tapTurnsVoiceToTextImportsAndPutsTheBestCardOnTop() throws Exception {
        login();
        WxScreen.show(s, "chat"); idle();
        tap(s, 0);
        until(() -> done(s));
        List<String> t = texts(s.panel);
        assertTrue(t.get(0), t.contains("AI销冠 · 张总"));
        // 语音已用微信的"转文字"转好，跟着导入了后台
        String msgs = be.convs.get("c1").getJSONArray("messages").toString();
        assertTrue(msgs, msgs.contains("能不能便宜点，我想今天就装"));
        int max = 0; for (AxService.Res r : s.results) max = Math.max(max, AxService.score(r));
        String top = texts(s.panelBody.getChildAt(0)).get(0);
        assertTrue(top, top.startsWith("★ 天选回复 · "));
        AxService.Res best = null; for (AxService.Res r : s.results) if (top.contains(r.name + "  ")) best = r;
        assertEquals(max, AxService.score(best));
        assertTrue(best.text, best.text.contains("安装要另外收费吗"));
        assertEquals(5, s.panelBody.getChildCount());
    }

    @Test public void fillWritesTheBestDraftAndLogsItButRefusesAnotherChat() throws Exception {
        login();
        WxScreen w = WxScreen.show(s, "chat"); idle();
        tap(s, 0); until(() -> done(s));
        String draft = texts(s.panelBody.getChildAt(0)).get(2);
        find(s.panelBody.getChildAt(0), "✅ 填入微信").performClick(); idle();
        assertEquals(draft, w.input.getText().toString());
        until(() -> be.convs.get("c1").toString().contains("\"src\":\"ai\""));
        WxScreen g = WxScreen.show(s, "group"); idle();
        s.fillWx("别的草稿");
        assertNull(g.input.getText());
        ClipboardManager cm = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("别的草稿", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void shortenSendsItsNoteAndTheDraftsGetShorter() throws Exception {
        login();
        WxScreen.show(s, "chat"); idle();
        tap(s, 0); until(() -> done(s));
        int before = 0; for (AxService.Res r : s.results) before += r.text.length();
        find(s.panel, "✂️ 改短").performClick();
        until(() -> done(s) && s.results.get(0).done);
        assertEquals("把回复改短，一两句话、口语化", be.genCalls.get(1).getString("note"));
        int after = 0; for (AxService.Res r : s.results) after += r.text.length();
        assertTrue(before + " > " + after, after < before);
    }

    @Test public void accountChipCyclesWhereTheChatIsStored() throws Exception {
        login();
        WxScreen.show(s, "chat"); idle();
        tap(s, 0); until(() -> done(s));
        assertEquals("a1", be.convs.get("c1").getString("account"));
        s.panel.findViewWithTag("acc").performClick();
        assertEquals("a2", s.prefs.getString("acc", ""));
        find(s.panel, "🔄 重新生成").performClick();
        until(() -> done(s) && be.convs.containsKey("c2"));
        assertEquals("a2", be.convs.get("c2").getString("account"));
    }

    @Test public void notSignedInAndSpentQuotaShowTheirButtons() throws Exception {
        WxScreen.show(s, "chat"); idle();
        s.prefs.edit().putBoolean("v2t", false).commit();
        tap(s, 0);
        until(() -> !s.busy && find(s.panel, "🔑 打开 App 登录") != null);
        assertTrue(s.lastStatus.startsWith("还没登录"));
        find(s.panel, "🔑 打开 App 登录").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        login();
        be.data.put("free_gens", 0);
        tap(s, 0);
        until(() -> !s.busy && find(s.panel, "👑 打开 App 开通") != null);
        assertTrue(s.lastStatus.startsWith("免费次数用完了"));
    }

    @Test public void streamWithoutDoneStillClearsBusy() throws Exception {
        com.sun.net.httpserver.HttpServer h = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/api/gen", ex -> {
            byte[] b = "{\"type\":\"start\",\"slots\":[{\"i\":0,\"name\":\"甲\"}]}\n{\"type\":\"result\",\"i\":0,\"text\":\"好的\"}\n".getBytes();
            ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close();
        });
        h.start();
        s.prefs.edit().putString("host", "http://127.0.0.1:" + h.getAddress().getPort()).commit();
        s.busy = true;
        s.generate("c1", null);
        h.stop(0);
        assertFalse(s.busy);
        assertEquals("好的", s.results.get(0).text);
    }

    @Test public void longPressUploadsTheScreenDump() throws Exception {
        login();
        WxScreen.show(s, "chat"); idle();
        tap(s, 900);
        until(() -> !be.diags.isEmpty());
        JSONObject d = be.diags.get(0).getJSONObject("data");
        assertEquals("1.0.1", be.diags.get(0).getString("ver"));
        assertTrue(d.getJSONObject("parsed").getBoolean("ok"));
        assertTrue(d.getJSONObject("root").toString().contains("张总头像"));
    }

    @Test public void notAChatPageAndNoWindowGetGuidance() throws Exception {
        tap(s, 0); idle();
        assertTrue(s.lastStatus, s.lastStatus.startsWith("没读到微信页面"));
        WxScreen.show(s, "notchat"); idle();
        tap(s, 0); idle();
        assertTrue(s.lastStatus, s.lastStatus.startsWith("这一页不是聊天页"));
    }

    @Test public void nightModeRebuildsThePanelInAutoButNotInManualLight() throws Exception {
        login();
        WxScreen.show(s, "chat"); idle();
        tap(s, 0); until(() -> done(s));
        View old = s.panel;
        RuntimeEnvironment.setQualifiers("+night");
        s.onConfigurationChanged(s.getResources().getConfiguration()); idle();
        assertTrue(s.theme.dark);
        assertNotSame(old, s.panel);
        assertTrue(s.panelStatus.getText().toString().startsWith("✅"));
        assertEquals(5, s.panelBody.getChildCount());
        s.prefs.edit().putString("theme", "light").commit();
        s.applyTheme(); idle();
        old = s.panel;
        s.onConfigurationChanged(s.getResources().getConfiguration()); idle();
        assertFalse(s.theme.dark);
        assertSame(old, s.panel);
    }
}
