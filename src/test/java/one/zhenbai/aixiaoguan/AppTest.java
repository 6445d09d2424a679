package one.zhenbai.aixiaoguan;

import static one.zhenbai.aixiaoguan.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.Backend;
import stub.WxScreen;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Backend be;
    Context c = RuntimeEnvironment.getApplication();
    SharedPreferences p = Upd.sp(c);

    @Before public void up() throws Exception { be = backend(); AxService.me = null; UpdReceiver.uiFront = false; }
    @After public void down() { be.http.stop(0); }

    @Test public void wxReaderRules() throws Exception {
        AxService s = service();
        WxReader.Chat ch = WxReader.read(WxScreen.show(s, "chat").root, 1080, 2400);
        assertTrue(ch.ok); assertEquals("张总", ch.title); assertFalse(ch.group); assertNotNull(ch.input);
        assertEquals(4, ch.msgs.size());
        int[] dirs = {1, 0, 1, 1};
        for (int i = 0; i < 4; i++) assertEquals(dirs[i], ch.msgs.get(i).dir);
        assertTrue(ch.msgs.get(2).voiceRaw); assertEquals("", ch.msgs.get(2).text); assertFalse(ch.msgs.get(3).voiceRaw);
        assertEquals("张总", ch.msgs.get(0).sender);
        WxReader.Chat g = WxReader.read(WxScreen.show(s, "group").root, 1080, 2400);
        assertTrue(g.group); assertEquals("王妈妈", g.msgs.get(1).sender); assertEquals("收到，需要带什么材料吗", g.msgs.get(1).text);
        assertEquals("not_chat", WxReader.read(WxScreen.show(s, "notchat").root, 1080, 2400).why);
        WxReader.Chat none = WxReader.read(null, 1080, 2400);
        assertFalse(none.ok); assertEquals("no_root", none.why); assertTrue(none.msgs.isEmpty()); assertNull(none.input);
        assertEquals(41, WxReader.cut("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多余").length());
    }

    @Test public void mainScreenSignsInShowsMembershipAndKeepsFrontState() throws Exception {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ac.get();
        assertTrue(UpdReceiver.uiFront);
        EditText user = a.getWindow().getDecorView().findViewWithTag("user"), pass = a.getWindow().getDecorView().findViewWithTag("pass");
        find(a.getWindow().getDecorView(), "登录").performClick();
        assertEquals("账号和密码都要填", a.msg.getText().toString());
        user.setText("demo"); pass.setText("wrong");
        find(a.getWindow().getDecorView(), "登录").performClick();
        until(() -> a.msg.getText().toString().equals("账号或密码不对"), () -> a.msg.getText().toString());
        user.setText("demo"); pass.setText("demo123");
        find(a.getWindow().getDecorView(), "登录").performClick();
        until(() -> !p.getString("token", "").isEmpty());
        find(a.getWindow().getDecorView(), "开通会员").performClick();
        until(() -> a.msg.getText().toString().startsWith("还没开通会员"));
        // 登录后主流程越过 401
        AxService s = service();
        WxScreen.show(s, "chat"); idle();
        tap(s, 0); until(() -> done(s));
        ac.pause();
        assertFalse(UpdReceiver.uiFront);
        assertTrue(System.currentTimeMillis() - p.getLong("upd_reopen", 0) < 60_000);
    }

    void check() throws Exception {
        p.edit().remove("upd_err").remove("upd_file").remove("upd_at").commit();
        Upd.check(c, true);
        until(() -> p.contains("upd_at") && !Upd.running);
    }

    @Test public void updateDownloadsChecksInstallsAndRecordsSuccess() throws Exception {
        check();
        // Robolectric can't read an APK's signers (the platform's check needs a real signed
        // install), so the downloaded code-3 APK stops at the signer check and nothing is kept.
        assertEquals("java.lang.Exception: bad_signer", p.getString("upd_err", ""));
        assertEquals("", p.getString("upd_file", ""));
        // What fetch keeps after all checks pass, installed as maybeInstall does it
        p.edit().putString("upd_file", new File("target/upd/AIXiaoGuan-3.apk").getAbsolutePath()).putInt("upd_code", 3).commit();
        p.edit().putBoolean("upd_confirm", true).commit();
        UpdReceiver.uiFront = true;
        Upd.maybeInstall(c);
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        assertTrue(pi.getAllSessions().isEmpty());
        UpdReceiver.uiFront = false;
        Upd.maybeInstall(c);
        assertEquals(1, pi.getAllSessions().size());
        // The installer's answer as the system sends it (Robolectric's session result carries no status)
        c.sendBroadcast(new Intent("one.zhenbai.aixiaoguan.UPD").setClass(c, UpdReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        until(() -> !p.contains("upd_confirm") && !p.contains("upd_err"), () -> p.getAll().toString());
        // The new version replaces the package: the main screen, left just now, opens again
        p.edit().putLong("upd_reopen", System.currentTimeMillis()).commit();
        new UpdReceiver().onReceive(c, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(p.contains("upd_file"));
    }

    @Test public void updateRulesShaMismatchOldCodeAndPendingConfirm() throws Exception {
        File d = Files.createTempDirectory("upd").toFile();
        Files.copy(new File("target/upd/AIXiaoGuan-3.apk").toPath(), new File(d, "AIXiaoGuan-3.apk").toPath());
        be.apkDir = d;
        Files.write(new File(d, "version.json").toPath(), ("{\"code\":3,\"sha256\":\"" + "0".repeat(64) + "\",\"apk\":\"/junshi/android/AIXiaoGuan-3.apk\"}").getBytes());
        check();
        assertTrue(p.getAll().toString(), p.getString("upd_err", "").contains("sha_mismatch"));
        assertEquals("", p.getString("upd_file", ""));
        assertFalse(new File(new File(c.getCacheDir(), "upd"), "AIXiaoGuan-3.apk").exists());
        Files.write(new File(d, "version.json").toPath(), "{\"code\":2,\"apk\":\"/junshi/android/AIXiaoGuan-3.apk\"}".getBytes());
        check();
        assertEquals("", p.getString("upd_file", ""));
        UpdReceiver.uiFront = false;
        new UpdReceiver().onReceive(c, new Intent("one.zhenbai.aixiaoguan.UPD").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        assertTrue(p.getBoolean("upd_confirm", false));
    }
}
