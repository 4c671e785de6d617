/*
 * Supplies the rows of the class widget's list. Each Factory reads cap, level, theme and chip
 * opacity from query parameters on the Intent's data URI. It rebuilds its chip list from
 * ClassWidget.card on every onDataSetChanged and renders each chip with item. item picks one of
 * three background modes: weather bitmap, system-themed drawable or tinted shape. It binds a
 * self-ticking Chronometer, so countdowns stay current between data refreshes.
 */
package com.belnetix.campus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.app.ActivityCompat;

import com.belnetix.campus.data.WidgetDay;

import java.util.ArrayList;
import java.util.List;

/**
 * 课表桌面小组件 · 课程列表 RemoteViewsFactory。
 *
 * 内容取自 {@link ClassWidget#card}。每个 item 是一个 {@code widget_class_item} 卡片
 * （自带倒计时 + 课程色块背景）。
 */
public final class ClassWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The data URI carries each widget's own parameters into its Factory.
        return new Factory(getApplicationContext(), intent.getData());
    }

    /** 列表项数据源：复用 {@link ClassWidget#card}。 */
    public static final class Factory implements RemoteViewsFactory {
        private final Context context;
        /**
         * Number of chips requested from card; defaults to 2 when the URI has no cap.
         */
        private final int cap;
        private final int theme;   // 0 = 跟随系统
        private final int level;               // URI 参数 w
        private final int chipAlpha;           // 色块不透明度 ca；255 = 不透明
        private List<WidgetDay.Chip> chips = new ArrayList<>();
        private long builtAt;                  // 与 chips 同一刻：getViewAt 用它算倒计时
        private int nowMin;

        public Factory(Context context, Uri data) {
            this.context = context;
            this.cap = intParam(data, "cap", 2);
            this.level = intParam(data, "w", WidgetDay.WIDE);
            this.theme = intParam(data, "theme", ClassWidget.THEME_SYSTEM);
            // Clamped to 0–255; e.g. ca=300 → 255, ca=-5 → 0.
            this.chipAlpha = Math.max(0, Math.min(255, intParam(data, "ca", 255)));
        }

        private static int intParam(Uri data, String key, int def) {
            try {
                // A missing URI, a missing key and a non-numeric value all give def; e.g. cap=abc
                // → 2.
                String v = data == null ? null : data.getQueryParameter(key);
                return v == null ? def : Integer.parseInt(v);
            } catch (Exception e) {
                return def;
            }
        }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            try {
                // builtAt and nowMin come from the same instant passed to card, so the countdowns
                // match the chip list.
                builtAt = System.currentTimeMillis();
                nowMin = ClassPlans.nowMinutes(builtAt);
                // Copied into a new list so onDestroy's clear never touches card's result; any
                // exception leaves an empty list, and the widget shows no rows instead of failing.
                chips = new ArrayList<>(ClassWidget.card(context, builtAt, cap, level).chips);
            } catch (Exception e) {
                chips = new ArrayList<>();
            }
        }

        @Override public void onDestroy() { chips.clear(); }
        @Override public int getCount() { return chips.size(); }

        @Override
        public RemoteViews getViewAt(int position) {
            if (position < 0 || position >= chips.size()) {
                // An out-of-range position gets the bare item layout instead of throwing.
                return new RemoteViews(context.getPackageName(), R.layout.widget_class_item);
            }
            return item(context, chips.get(position), theme, chipAlpha, builtAt, nowMin);
        }

        /**
         * Null lets the host use its default loading view.
         */
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * Ids are positions and are not stable, so after each refresh the host rebinds rows by
         * position.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return false; }
    }

    /** 单条课程卡：色块背景 / 状态标签 / 倒计时 Chronometer，整卡挂空的 fill-in 点击 Intent。 */
    public static RemoteViews item(Context ctx, WidgetDay.Chip chip, int theme, int chipAlpha,
                                   long builtAt, int nowMin) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_class_item);

        // 内容
        int slot = Math.abs(chip.colorIndex) % ClassWidget.CHIP.length;
        rv.setTextViewText(R.id.wi_name, chip.name);
        rv.setTextViewText(R.id.wi_line, chip.line);
        rv.setViewVisibility(R.id.wi_line, chip.line.isEmpty() ? View.GONE : View.VISIBLE);
        countdown(rv, chip, builtAt, nowMin);
        rv.setTextViewText(R.id.wi_tag, chip.tag);
        rv.setViewVisibility(R.id.wi_tag, chip.tag.isEmpty() ? View.GONE : View.VISIBLE);

        // 色块背景 + 字色。主题 0（跟随系统）先按夜间与否解为 2（夜间）/ 1（白天）。
        boolean night = ClassWidget.isNight(ctx, theme);
        int resolvedTheme = theme == ClassWidget.THEME_SYSTEM
                ? (night ? ClassWidget.THEME_NIGHT : ClassWidget.THEME_DAY) : theme;
        // The themed Context resolves PIG and w_* colours for the light or dark theme chosen here.
        Context themed = ClassWidget.themed(ctx, resolvedTheme);
        // Three modes: weather bitmap when rainLevel > 0, the CHIP drawable for theme 0, otherwise
        // a shape tinted with PIG[slot].
        if (chip.rainLevel > 0) {
            // 天气开启时用位图背景。
            int bg = ActivityCompat.getColor(themed, ClassWidget.PIG[slot]);
            int fg = TimetableView.courseFgColor(slot, night);
            // 有标签或倒计时时为 true
            boolean compact = !chip.tag.isEmpty() || chip.cdKind != WidgetDay.Chip.CD_NONE;
            // The same name and slot give the same seed on every refresh; a null name counts as 0.
            int chipSeed = (chip.name != null ? chip.name.hashCode() : 0) * 31 + slot;
            rv.setImageViewBitmap(R.id.wi_bg, RainWeather.widgetChipBitmap(ctx, bg, fg, night,
                    chip.rainLevel, chipAlpha, compact, chipSeed));
            // Clears a tint or alpha the reused view may still hold from another mode; opacity
            // goes into the bitmap through chipAlpha instead.
            rv.setInt(R.id.wi_bg, "setColorFilter", Color.TRANSPARENT);
            rv.setInt(R.id.wi_bg, "setImageAlpha", 255);
            // 非跟随系统主题时按主题设字色。
            if (theme != ClassWidget.THEME_SYSTEM) {
                rv.setTextColor(R.id.wi_name, ActivityCompat.getColor(themed, R.color.w_ink));
                rv.setTextColor(R.id.wi_line, ActivityCompat.getColor(themed, R.color.w_chip_sub));
                rv.setTextColor(R.id.wi_tag,  ActivityCompat.getColor(themed, R.color.w_accent));
                rv.setTextColor(R.id.wi_cd_live, ActivityCompat.getColor(themed, R.color.w_accent));
                rv.setTextColor(R.id.wi_cd_soon, ActivityCompat.getColor(themed, R.color.w_chip_sub));
            }
        } else if (theme == ClassWidget.THEME_SYSTEM) {
            // Theme 0 uses the drawable unchanged and leaves the text colours at layout defaults.
            rv.setImageViewResource(R.id.wi_bg, ClassWidget.CHIP[slot]);
            if (chipAlpha < 255) {
                rv.setInt(R.id.wi_bg, "setImageAlpha", chipAlpha);  // 底下露出壁纸
            }
        } else {
            // An explicit theme tints one shared shape with the course colour and sets every text
            // colour, so nothing depends on the layout defaults.
            rv.setImageViewResource(R.id.wi_bg, R.drawable.w_chip_shape);
            rv.setInt(R.id.wi_bg, "setColorFilter",
                    ActivityCompat.getColor(themed, ClassWidget.PIG[slot]));
            rv.setTextColor(R.id.wi_name, ActivityCompat.getColor(themed, R.color.w_ink));
            rv.setTextColor(R.id.wi_line, ActivityCompat.getColor(themed, R.color.w_chip_sub));
            rv.setTextColor(R.id.wi_tag,  ActivityCompat.getColor(themed, R.color.w_accent));
            rv.setTextColor(R.id.wi_cd_live, ActivityCompat.getColor(themed, R.color.w_accent));
            rv.setTextColor(R.id.wi_cd_soon, ActivityCompat.getColor(themed, R.color.w_chip_sub));
            if (chipAlpha < 255) {
                rv.setInt(R.id.wi_bg, "setImageAlpha", chipAlpha);
            }
        }

        // 整卡点击：空的 fill-in Intent。
        rv.setOnClickFillInIntent(R.id.wi_root, new Intent());
        return rv;
    }

    /** 绑定倒计时 Chronometer：cdKind == 1 → wi_cd_live "还剩 %s"；其它 → wi_cd_soon "%s 后上课"。 */
    private static void countdown(RemoteViews rv, WidgetDay.Chip chip, long builtAt, int nowMin) {
        // Both countdown views start hidden, and at most one is shown again.
        rv.setViewVisibility(R.id.wi_cd_live, View.GONE);
        rv.setViewVisibility(R.id.wi_cd_soon, View.GONE);
        // 复用视图时先停掉两个计时器。
        rv.setChronometer(R.id.wi_cd_live, SystemClock.elapsedRealtime(), null, false);
        rv.setChronometer(R.id.wi_cd_soon, SystemClock.elapsedRealtime(), null, false);
        // cdKind 0 or a negative cdMin leaves both countdowns hidden and stopped.
        if (chip.cdKind == WidgetDay.Chip.CD_NONE || chip.cdMin < 0) return;
        boolean inProgress = chip.cdKind == WidgetDay.Chip.CD_LEFT;
        int viewId = inProgress ? R.id.wi_cd_live : R.id.wi_cd_soon;
        // cdMin is a minute of the day on builtAt's date; e.g. 600 → 10:00 that day.
        long atAbs = ClassPlans.at(ClassPlans.midnight(builtAt), chip.cdMin);
        // Chronometer counts on elapsedRealtime, so the wall-clock gap is added to it; e.g. 25
        // minutes ahead → base + 1,500,000, and a past target clamps to 0 and shows zero.
        long baseElapsed = SystemClock.elapsedRealtime()
                + Math.max(0, atAbs - System.currentTimeMillis());
        rv.setChronometer(viewId, baseElapsed,
                inProgress ? "还剩 %s" : "%s 后上课", true);
        // setChronometerCountDown needs API 24 or later.
        rv.setChronometerCountDown(viewId, true);   // API 24+
        rv.setViewVisibility(viewId, View.VISIBLE);
    }
}
