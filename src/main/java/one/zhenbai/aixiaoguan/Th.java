package one.zhenbai.aixiaoguan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * 配色：浅色 / 深色两套，金色是主色。模式存在 prefs "aixg" 的 "theme"：
 * auto（默认，跟随系统深色模式）、light、dark（手动，不跟系统）。
 */
public class Th {
    final boolean dark;
    int panel, card, best, bestLine, line, chip, chipTx, tx, mut, gold, gold2, goldTx;

    Th(boolean dark) {
        this.dark = dark;
        if (dark) {
            panel = 0xF21C1B22; card = 0xFF2A2931; best = 0xFF3A3220; bestLine = 0xFFFFCC4D; line = 0xFF3C3B44;
            chip = 0xFF34333C; chipTx = 0xFFE8E6EE; tx = 0xFFF2F0F5; mut = 0xFFA8A5B2;
            gold = 0xFFFFCC4D; gold2 = 0xFF8A6D1E; goldTx = 0xFF1C1B22;
        } else {
            panel = 0xF7FFFDF8; card = 0xFFFFFFFF; best = 0xFFFFF4D6; bestLine = 0xFFD4A017; line = 0xFFE6E1D6;
            chip = 0xFFF1ECE1; chipTx = 0xFF3A342A; tx = 0xFF1F1D1A; mut = 0xFF6E675C;
            gold = 0xFFA87C00; gold2 = 0xFFE8CB7A; goldTx = 0xFF1F1D1A;
        }
    }

    static String mode(Context c) { return Upd.sp(c).getString("theme", "auto"); }

    static Th of(Context c) {
        String m = mode(c);
        boolean night = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        return new Th(m.equals("dark") || (m.equals("auto") && night));
    }

    int ballRes() { return dark ? R.drawable.ball_dark : R.drawable.ball_light; }

    Drawable goldBtn(int radius) { return box(bestLine, 0, radius, 0); }

    static Drawable box(int fill, int stroke, int radius, int strokeW) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(radius);
        if (strokeW > 0) d.setStroke(strokeW, stroke);
        return d;
    }
}
