/*
 * Receives the outcomes of self-updates started by Upd.install and reacts when the app package is
 * replaced. It shares the aixg preferences with Upd. A replacement clears the recorded file and
 * the confirmation flag, while install callbacks write upd_confirm or upd_err. uiFront is read
 * here and by Upd.maybeInstall.
 */
package one.zhenbai.aixiaoguan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * 自更新的结果收集。
 *
 * 两类广播：
 *  - 新版装完（ACTION_MY_PACKAGE_REPLACED）：清掉更新状态；若 upd_reopen 记录的时间在 5 分钟内，
 *    就拉起 MainActivity；否则静默回去。
 *  - 安装结果回调（EXTRA_STATUS）：STATUS_PENDING_USER_ACTION 时需要用户确认，主界面在前台就直接拉起
 *    确认界面，否则记下 upd_confirm；成功时清状态；其他状态记入 upd_err。
 */
public class UpdReceiver extends BroadcastReceiver {
    // 主界面是否在前台。
    static volatile boolean uiFront;

    @Override public void onReceive(Context c, Intent i) {
        String a = i.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            long usedAt = Upd.sp(c).getLong("upd_reopen", 0);
            Upd.sp(c).edit().remove("upd_reopen").remove("upd_file").remove("upd_confirm").apply();
            // usedAt defaults to 0, so without a recorded upd_reopen the elapsed time is huge and
            // no activity opens; the key is removed either way.
            if (System.currentTimeMillis() - usedAt < 5 * 60 * 1000L) {
                try { c.startActivity(new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
            }
            return;
        }
        // A missing status defaults to STATUS_FAILURE and lands in the error branch.
        int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent e = i.getParcelableExtra(Intent.EXTRA_INTENT);
            // 主界面在前台时直接拉起确认界面，否则只记下待确认状态。
            if (e != null && uiFront) {
                Upd.sp(c).edit().remove("upd_confirm").apply();
                try { c.startActivity(e.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
            } else {
                Upd.sp(c).edit().putBoolean("upd_confirm", true).apply();
            }
        } else if (st == PackageInstaller.STATUS_SUCCESS) {
            Upd.sp(c).edit().remove("upd_confirm").remove("upd_err").apply();
        } else {
            // msg may be null, in which case it is written as the text null.
            Upd.sp(c).edit().putString("upd_err", "status " + st + " " + msg).apply();
        }
    }
}
