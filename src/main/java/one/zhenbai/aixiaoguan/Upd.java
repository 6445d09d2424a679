/*
 * Keeps the app updated from a remote JSON manifest. check throttles lookups to one every three
 * hours unless forced, then runs fetch and maybeInstall on a background thread. fetch downloads
 * the APK to a temp file in the cache subdirectory and checks its SHA-256. Through sameSigner it
 * also checks the package name, version code and signers, then renames the file and records its
 * path, name and code in shared preferences. maybeInstall reads those keys and waits while the
 * service reports WeChat or busy, or the main screen is in front. It rate-limits each version and
 * passes the file to install, which streams it into a PackageInstaller session whose result goes
 * to UpdReceiver.
 */
package one.zhenbai.aixiaoguan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 自更新。
 *
 * 查 version.json（最短间隔 3 小时，可强制），比当前版本新就下载 APK →
 * 校验 SHA-256 → 校验包名、versionCode 和签名 → 用系统 PackageInstaller 安装。
 *
 * 版本号用 Android 自带的 versionCode，由 version.json 的 code 给出。
 *
 * 安装触发：决定逻辑在 maybeInstall()。需要用户确认时走 UpdReceiver。
 */
final class Upd {
    static final String VJSON = "https://updates.example/junshi/android/version.json";
    /**
     * 3 × 3600 × 1000 = 10,800,000 ms; the L suffix makes the final multiplication long.
     */
    static final long EVERY = 3 * 3600 * 1000L;  // 版本查询最短间隔

    /** 共享配置 */
    static SharedPreferences sp(Context c) { return c.getSharedPreferences("aixg", Context.MODE_PRIVATE); }
    /** APK 落盘目录 */
    static File dir(Context c) { File d = new File(c.getCacheDir(), "upd"); d.mkdirs(); return d; }

    /**
     * Set by check before the fetch thread starts and cleared in that thread's finally block, so
     * another unthrottled check returns at once while a fetch is in flight.
     */
    static volatile boolean running;

    /** @param force true = 跳过频率节流，立刻重查一次 */
    static void check(Context ctx, boolean force) {
        // The application context is captured so the background threads hold no reference to
        // whatever activity or service was passed in.
        Context c = ctx.getApplicationContext();
        long last = sp(c).getLong("upd_at", 0);
        // Example: the last check was one hour ago and force is false, so 3,600,000 < 10,800,000
        // and only the install attempt runs. last defaults to 0, so the very first call passes the
        // throttle.
        if (!force && System.currentTimeMillis() - last < EVERY) {
            // 没到查询节流也要尝试安装已下载但还未装的 APK。
            new Thread(() -> maybeInstall(c), "aixg-upd-i").start();
            return;
        }
        if (running) return;
        running = true;
        new Thread(() -> {
            // Any failure, such as a network or JSON error, is stored as upd_err. maybeInstall
            // still runs afterwards, so an APK kept from an earlier successful fetch can still be
            // installed.
            try { fetch(c); } catch (Throwable t) { sp(c).edit().putString("upd_err", String.valueOf(t)).apply(); } finally { running = false; }
            maybeInstall(c);
        }, "aixg-upd").start();
    }

    /** 查版本 +（必要时）下载 APK。异常抛给调用方记录。 */
    static void fetch(Context c) throws Exception {
        // The timestamp query parameter and the no-cache header keep intermediate caches from
        // serving a stale manifest.
        HttpURLConnection conn = (HttpURLConnection) new URL(VJSON.replace(Api.HOST, Api.host(c)) + "?v=2&t=" + System.currentTimeMillis()).openConnection();
        conn.setConnectTimeout(15000); conn.setReadTimeout(15000); conn.setRequestProperty("cache-control", "no-cache");
        // A non-200 reply returns before upd_at is written, so the throttle does not start and the
        // next check queries again.
        if (conn.getResponseCode() != 200) return;
        JSONObject m = new JSONObject(Api.read(conn.getInputStream()));
        // The throttle timestamp is recorded as soon as the manifest parses, even if no usable
        // update follows.
        sp(c).edit().putLong("upd_at", System.currentTimeMillis()).apply();
        int code = m.optInt("code", 0);
        String sha = m.optString("sha256", "").toLowerCase();
        String apk = m.optString("apk", "");
        // 比已装的新 + 信息齐全才算可用。
        if (code <= 2 || sha.length() != 64 || apk.isEmpty()) {
            sp(c).edit().remove("upd_file").remove("upd_name").apply();
            return;
        }

        File out = new File(dir(c), "AIXiaoGuan-" + code + ".apk");
        // A previously downloaded file whose hash still matches is reused without any network
        // traffic.
        if (!out.exists() || !sha.equals(sha256(out))) {
            File tmp = new File(dir(c), "dl.tmp");
            // A relative apk path is resolved against the same update host.
            HttpURLConnection apkConn = (HttpURLConnection) new URL(apk.startsWith("http") ? apk : Api.host(c) + apk).openConnection();
            apkConn.setConnectTimeout(20000); apkConn.setReadTimeout(60000);
            if (apkConn.getResponseCode() != 200) return;
            try (InputStream in = apkConn.getInputStream(); OutputStream o = new FileOutputStream(tmp)) {
                byte[] b = new byte[65536]; int n; long total = 0;
                // Aborts once more than 50,000,000 bytes have arrived. try-with-resources closes
                // both streams before the exception propagates, and the next download truncates
                // tmp.
                while ((n = in.read(b)) > 0) { o.write(b, 0, n); total += n; if (total > 50_000_000) throw new Exception("too_big"); }
            }
            // The manifest hash was lower-cased so it compares equal to the lower-case hex
            // produced by sha256.
            if (!sha.equals(sha256(tmp))) { tmp.delete(); throw new Exception("sha_mismatch"); }
            // 签名不对不能装：包名 + 实装签名必须和本 App 一致，否则直接丢掉不留。
            if (!sameSigner(c, tmp, code)) { tmp.delete(); throw new Exception("bad_signer"); }
            // Older APKs are removed only after both checks pass, which leaves the directory
            // holding just the verified download.
            for (File f : dir(c).listFiles()) if (!f.equals(tmp)) f.delete();
            if (!tmp.renameTo(out)) throw new Exception("rename");
        }
        // These keys are the hand-off to maybeInstall; removing upd_err marks the fetch as
        // successful.
        sp(c).edit().putString("upd_file", out.getAbsolutePath()).putString("upd_name", m.optString("name", "")).putInt("upd_code", code).remove("upd_err").apply();
    }

    /** 流式算 SHA-256，不把整个 APK 读进内存。 */
    static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536]; int n; while ((n = in.read(b)) > 0) d.update(b, 0, n);
        }
        // %02x yields two lower-case hex digits per byte, so the 32 digest bytes give 64
        // characters.
        StringBuilder s = new StringBuilder(); for (byte x : d.digest()) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** 新包的包名 + versionCode 必须和预期一致；两边都能取到签名时，签名必须和本机一致。 */
    static boolean sameSigner(Context c, File apk, int expected) {
        try {
            android.content.pm.PackageManager pm = c.getPackageManager();
            // Signing-certificate info exists from API 28; older releases only fill the signatures
            // field.
            int flags = Build.VERSION.SDK_INT >= 28 ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES : android.content.pm.PackageManager.GET_SIGNATURES;
            android.content.pm.PackageInfo np = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            // Retries with the older flag when the archive could not be parsed using the first
            // one.
            if (np == null) np = pm.getPackageArchiveInfo(apk.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);
            if (np == null || !c.getPackageName().equals(np.packageName)) return false;
            long nc = Build.VERSION.SDK_INT >= 28 ? np.getLongVersionCode() : np.versionCode;
            if (nc != expected) return false;
            android.content.pm.PackageInfo ip = pm.getPackageInfo(c.getPackageName(), flags);
            android.content.pm.Signature[] a = sigs(np), b = sigs(ip);
            // Arrays.equals compares the signers pairwise in order, so count and order must match.
            // If either side yields no signers, the result rests on the package-name and version
            // checks alone.
            if (a != null && b != null && a.length != 0 && b.length != 0) return Arrays.equals(a, b);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    static android.content.pm.Signature[] sigs(android.content.pm.PackageInfo p) {
        // Falls back to signatures when signingInfo is absent, as when only GET_SIGNATURES was
        // requested.
        if (Build.VERSION.SDK_INT >= 28 && p.signingInfo != null) return p.signingInfo.getApkContentsSigners();
        return p.signatures;
    }

    /** 触发安装：
     *  - 有已下载的新版本才走
     *  - 正在微信里 / 忙碌中，或主界面在前台时不走
     *  - 同一版本距上一次安装尝试不足 10 分钟不走，防止反复触发 */
    static void maybeInstall(Context c) {
        String file = sp(c).getString("upd_file", "");
        int code = sp(c).getInt("upd_code", 0);
        // fetch writes both keys together, and this code guard repeats the one there.
        if (file.isEmpty() || code <= 2) return;
        AxService s = AxService.me;
        if (s != null && (s.inWx || s.busy)) return;  // 用户正看着 WeChat，等离开或空闲周期再尝试
        if (UpdReceiver.uiFront) return;               // 主界面在前台，不打扰
        long last = sp(c).getLong("upd_try_at", 0);
        // Example: a try for code 5 three minutes ago means skip. A different code, or the same
        // code 11 minutes later, proceeds.
        if (System.currentTimeMillis() - last < 10 * 60 * 1000L && sp(c).getInt("upd_try_code", 0) == code) return;
        // Recorded before install, so a failing install also waits out the 10 minutes.
        sp(c).edit().putLong("upd_try_at", System.currentTimeMillis()).putInt("upd_try_code", code).apply();
        // install only submits the session; its outcome arrives later as a broadcast to
        // UpdReceiver.
        try { install(c, new File(file)); } catch (Throwable t) { sp(c).edit().putString("upd_err", "install: " + t).apply(); }
    }

    /** 用 PackageInstaller 安装。Android 12+ 请求无需用户操作；
     *  需要确认时会回到 STATUS_PENDING_USER_ACTION，由 UpdReceiver 处理确认 Intent。 */
    static void install(Context c, File apk) throws Exception {
        android.content.pm.PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params =
            new android.content.pm.PackageInstaller.SessionParams(android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this package; the size lets the system reserve space up front.
        params.setAppPackageName(c.getPackageName()); params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(android.content.pm.PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        params.setInstallReason(android.content.pm.PackageManager.INSTALL_REASON_USER);
        int sid = pi.createSession(params);
        try (android.content.pm.PackageInstaller.Session s = pi.openSession(sid)) {
            try (OutputStream o = s.openWrite("base.apk", 0, apk.length());
                 InputStream i = new FileInputStream(apk)) {
                byte[] b = new byte[65536]; int n; while ((n = i.read(b)) > 0) o.write(b, 0, n);
                // fsync flushes the written bytes to storage before the stream closes and the
                // session is committed.
                s.fsync(o);
            }
            // Android 12+ 用 FLAG_MUTABLE：系统需要把安装结果填入回调 Intent。
            android.app.PendingIntent result = android.app.PendingIntent.getBroadcast(
                c, 77, new Intent(c, UpdReceiver.class).setAction("one.zhenbai.aixiaoguan.UPD"),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= 31 ? android.app.PendingIntent.FLAG_MUTABLE : 0));
            // The committed session reports back through this PendingIntent, request code 77.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing one.
            s.commit(result.getIntentSender());
        }
    }
}
