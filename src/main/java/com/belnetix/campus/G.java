/*
 * Holds the app-wide colours, corner radii and theme flags as mutable static fields whose declared
 * values act as defaults. init reads each colour from the current theme's attributes, overlaying
 * the glass style first when that theme is chosen, and falls back to a colour resource. It then
 * sets the radii and NIGHT and passes NIGHT to TimetableView. alarm, alpha and mix derive colours
 * from these fields, so their results depend on init having run, as FreeTimeActivity does in
 * onCreate before reading any colour.
 */
package com.belnetix.campus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * 全局配色：按当前主题（水墨 / 玻璃）和夜间模式，从主题属性里取色。
 */
public final class G {
    public static final int THEME_INK = 0;
    public static final int THEME_GLASS = 1;

    public static int ACCENT = -46564;
    public static int BG = -658192;
    public static int CARD = -263433;
    public static float CARD_RADIUS = 8.0F;
    public static int CARD_STROKE = -1447967;
    public static int CHIP = -1250588;
    public static int CLEAR;
    public static int DIALOG = -263433;
    public static boolean GLASS;
    public static int HAIR = 385875968;
    public static int INK = -15658735;
    public static int LINE = -1447967;
    public static int MUTE = -6645357;
    public static boolean NIGHT;
    public static int OK = -13673158;
    public static int ON_INK = -263433;
    public static int PAPER = -658192;
    public static float SMALL_RADIUS = 4.0F;
    public static int STROKE = 855638016;
    public static int SUB = -11184817;
    public static int SUB2 = -12237505;
    public static int WARN = -4959222;

    private G() {}

    /** 取主题属性里的颜色；属性没定义或取不到时用 fallback。 */
    private static int attrColor(Context c, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // Because the last argument is true, references are followed. If the attribute is not
        // defined at all, the fallback is used.
        if (!c.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // The attribute resolved directly to a colour literal, so its data is already the ARGB
        // value.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // The attribute points to a resource. If ContextCompat.getColor throws for it, the
        // fallback is returned instead of crashing init.
        if (value.resourceId != 0) {
            try {
                return ContextCompat.getColor(c, value.resourceId);
            } catch (Exception e) {
                return fallback;
            }
        }
        return fallback;
    }

    private static int color(Context c, int res) {
        return ContextCompat.getColor(c, res);
    }

    public static int alarm() {
        // The result depends on GLASS and NIGHT, which are only updated by init.
        return GLASS ? (NIGHT ? -34215 : -2537457) : ACCENT;
    }

    /** 换掉颜色的 alpha 通道。 */
    public static int alpha(int color, int a) {
        // Shifts and & bind tighter than |, so this is (color & 0xffffff) | (a << 24). For
        // example, alpha(0xFF112233, 26) gives 0x1A112233.
        return color & 0xffffff | a << 24;
    }

    public static void init(Context c) {
        // GLASS is set and the overlay applied before any attrColor call, so every lookup below
        // sees the glass attributes.
        GLASS = Prefs.theme(c) == THEME_GLASS;
        if (GLASS) {
            c.getTheme().applyStyle(R.style.ThemeOverlay_Tangli_Glass, true);
        }
        // BG 的兜底用的是更新前的 PAPER
        BG = attrColor(c, R.attr.gBg, PAPER);
        PAPER = attrColor(c, R.attr.gPaper, color(c, R.color.g_paper));
        CARD = attrColor(c, R.attr.gCard, color(c, R.color.g_card));
        CARD_STROKE = attrColor(c, R.attr.gCardStroke, color(c, R.color.g_line));
        DIALOG = attrColor(c, R.attr.gDialog, color(c, R.color.g_card));
        INK = attrColor(c, R.attr.gInk, color(c, R.color.g_ink));
        SUB = attrColor(c, R.attr.gSub, color(c, R.color.g_sub));
        SUB2 = attrColor(c, R.attr.gSub2, color(c, R.color.g_sub2));
        MUTE = attrColor(c, R.attr.gMute, color(c, R.color.g_mute));
        LINE = attrColor(c, R.attr.gLine, color(c, R.color.g_line));
        CHIP = attrColor(c, R.attr.gChip, color(c, R.color.g_chip));
        ACCENT = attrColor(c, R.attr.gAccent, color(c, R.color.g_accent));
        HAIR = attrColor(c, R.attr.gHair, color(c, R.color.g_hair));
        STROKE = attrColor(c, R.attr.gStroke, color(c, R.color.g_stroke));
        ON_INK = attrColor(c, R.attr.gOnInk, color(c, R.color.g_on_ink));
        WARN = attrColor(c, R.attr.gWarn, color(c, R.color.g_warn));
        OK = attrColor(c, R.attr.gOk, color(c, R.color.g_ok));
        CARD_RADIUS = GLASS ? 20.0F : 8.0F;
        SMALL_RADIUS = GLASS ? 14.0F : 4.0F;
        // NIGHT is derived from the configuration's uiMode, not from the theme.
        NIGHT = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        TimetableView.applyPalette(NIGHT);
    }

    /** 按比例 f 在两个颜色之间逐通道插值，结果不透明。 */
    public static int mix(int from, int to, float f) {
        // Alpha is ignored on both inputs and forced opaque. For example, mix(0x000000, 0x0000FF,
        // 0.5f) rounds 127.5 to 128 and gives 0xFF000080.
        int r = from >> 16 & 0xff;
        int g = from >> 8 & 0xff;
        int b = from & 0xff;
        return 0xff000000
                | Math.round(((to >> 16 & 0xff) - r) * f + r) << 16
                | Math.round(((to >> 8 & 0xff) - g) * f + g) << 8
                | Math.round(((to & 0xff) - b) * f + b);
    }
}
