/*
 * Renders and keeps current a home-screen timetable widget. System callbacks and the custom tick,
 * pin and date/time broadcasts all lead to updateAll or render. render loads the timetable context
 * and exam events once, then for each widget id sizes a WidgetDay.Card to that widget's height and
 * width level and builds its RemoteViews in view. view uses palette and chipAlpha to pick text
 * colors and item opacity from the theme and the optional custom background. After a full update,
 * scheduleTick re-arms one alarm whose time comes from nextRefresh, so the widget redraws at the
 * next class boundary or just after midnight. Any failure falls back to a smaller background, then
 * no background, then the loading layout.
 */
package com.belnetix.campus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belnetix.campus.data.Dates;
import com.belnetix.campus.data.DayPlan;
import com.belnetix.campus.data.ExamCountdown;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.WidgetDay;
import com.belnetix.campus.data.WidgetLook;

import java.util.Collections;
import java.util.List;

public final class ClassWidget extends AppWidgetProvider {

    /**
     * Minimum delay for the tick alarm: scheduleTick never fires sooner than 30 s from now, even
     * when a class boundary is closer.
     */
    private static final long   TICK_MS       = 30_000L;
    /**
     * Action carried by the alarm intent built in tick(); onReceive treats it like a background
     * refresh and redraws every widget.
     */
    static final String ACTION_TICK   = "com.belnetix.campus.WIDGET_TICK";

    /**
     * Broadcast received once pinning a widget completes; the toast is shown only when
     * PinWidgetActivity.onPinned returns false.
     */
    static final String ACTION_PINNED = "com.belnetix.campus.WIDGET_PINNED";

    /**
     * Fixed text colors used only with a custom background. palette picks this set or the _ON_DARK
     * set from bg.darkText, instead of resolving theme resources.
     */
    static final int INK_ON_LIGHT    = 0xFF111111;
    static final int SUB_ON_LIGHT    = 0xFF3D3C38;
    static final int ACCENT_ON_LIGHT = 0xFFD83A10;

    static final int INK_ON_DARK    = 0xFFF4F3EE;
    static final int SUB_ON_DARK    = 0xFFE2E0D8;
    static final int ACCENT_ON_DARK = 0xFFFF8A5E;

    /**
     * Values returned by theme(): Prefs.nightMode 1 maps to DAY, 2 to NIGHT, and any other value
     * means follow the system setting.
     */
    static final int THEME_SYSTEM = 0;
    static final int THEME_DAY    = 1;
    static final int THEME_NIGHT  = 2;

    /**
     * 24 color resources. chipAlpha resolves each one through the themed context to get its gray
     * level.
     */
    static final int[] PIG = {
            R.color.w_pig0, R.color.w_pig1, R.color.w_pig2, R.color.w_pig3, R.color.w_pig4,
            R.color.w_pig5, R.color.w_pig6, R.color.w_pig7, R.color.w_pig8, R.color.w_pig9,
            R.color.w_pig10, R.color.w_pig11, R.color.w_pig12, R.color.w_pig13, R.color.w_pig14,
            R.color.w_pig15, R.color.w_pig16, R.color.w_pig17, R.color.w_pig18, R.color.w_pig19,
            R.color.w_pig20, R.color.w_pig21, R.color.w_pig22, R.color.w_pig23 };

    static final int[] CHIP = {
            R.drawable.w_chip_0, R.drawable.w_chip_1, R.drawable.w_chip_2, R.drawable.w_chip_3,
            R.drawable.w_chip_4, R.drawable.w_chip_5, R.drawable.w_chip_6, R.drawable.w_chip_7,
            R.drawable.w_chip_8, R.drawable.w_chip_9, R.drawable.w_chip_10, R.drawable.w_chip_11,
            R.drawable.w_chip_12, R.drawable.w_chip_13, R.drawable.w_chip_14, R.drawable.w_chip_15,
            R.drawable.w_chip_16, R.drawable.w_chip_17, R.drawable.w_chip_18, R.drawable.w_chip_19,
            R.drawable.w_chip_20, R.drawable.w_chip_21, R.drawable.w_chip_22, R.drawable.w_chip_23 };

    @Override
    public void onEnabled(Context context) {
        // The first placed widget starts the periodic background refresh worker.
        WidgetRefreshWorker.schedule(context);
    }

    @Override
    public void onDisabled(Context context) {
        // No ids remain after the last widget is removed, so cancelTickIfIdle actually cancels the
        // alarm here.
        cancelTickIfIdle(context);
        WidgetRefreshWorker.cancel(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Prefs.markWidgetBgRefresh(context);
        render(context, manager, ids);
        // Re-arms the tick after every system update, so an alarm is always pending while widgets
        // exist.
        scheduleTick(context);
        WidgetRefreshWorker.schedule(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int id, Bundle newOptions) {
        // A resize changes capacity and width level, so only this widget is rebuilt; the tick
        // schedule is not touched.
        render(context, manager, new int[] { id });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions to the overrides above; only the custom and
        // time actions are handled below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_TICK.equals(action)) {
            Prefs.markWidgetBgRefresh(context);
            updateAll(context);
        } else if (ACTION_PINNED.equals(action)) {
            if (!PinWidgetActivity.onPinned()) {
                Toast.makeText(context, "已放到桌面",
                        Toast.LENGTH_SHORT).show();
            }
            updateAll(context);
        } else if (Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            Prefs.markWidgetBgRefresh(context);
            updateAll(context);
        }
    }

    /**
     * NextClassNotice is refreshed even when no widget is placed. The early returns mean
     * scheduleTick only runs while at least one widget exists.
     */
    public static void updateAll(Context context) {
        NextClassNotice.update(context);
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        if (m == null) return;
        int[] ids = ids(context, m, ClassWidget.class);
        if (ids.length == 0) return;
        render(context, m, ids);
        scheduleTick(context);
    }

    public static void render(Context context, AppWidgetManager m, int[] ids) {
        if (m == null || ids == null) return;
        long now = System.currentTimeMillis();
        int theme = THEME_SYSTEM;
        boolean night = false;
        boolean customBg = false;
        // If any theme lookup throws, the defaults stay in place: system theme, light mode, no
        // custom background.
        try {
            theme = theme(context);
            night = isNight(context, theme);
            customBg = WidgetBg.active(context);
        } catch (Throwable ignored) { }
        List<ExamCountdown.Event> examEvents = Collections.emptyList();
        ClassPlans.Ctx ctx = null;
        // Loaded once for all ids. If loading fails, ctx stays null, and the per-widget card call
        // reloads through the public overload; if that also throws, the placeholder card is used.
        try {
            ctx = ClassPlans.load(context);
            examEvents = ExamCountdownStore.events(context, ctx.t, ctx.start,
                    ctx.totalWeeks, ClassPlans.ymd(now));
        } catch (Exception ignored) { }
        for (int id : ids) {
            boolean shown = false;
            try {
                int level = level(context, m, id);
                int cap = capacity(context, m, id, level);
                // The exam panel takes one row of height, so the class list loses one row but
                // keeps at least one: capacity 3 becomes 2, and 1 stays 1.
                if (!examEvents.isEmpty()) cap = Math.max(1, cap - 1);
                WidgetDay.Card card;
                try { card = ctx == null ? card(context, now, cap, level)
                        : card(context, now, cap, level, ctx); }
                catch (Exception ignored) {
                    // Placeholder card with a fixed title and note, used when the plan cannot be
                    // built.
                    card = new WidgetDay.Card();
                    card.title = "今日课程"; card.note = "打开烫梨看看";
                }
                // With a custom background, retry with smaller bitmaps before dropping it (0).
                int[] caps = customBg ? new int[] { Integer.MAX_VALUE, 480, 0 }
                        : new int[] { 0 };
                boolean done = false;
                // The attempts run in order and stop at the first updateAppWidget that succeeds.
                // Any Throwable from building or pushing the views moves on to the next cap.
                for (int bgCap : caps) {
                    if (done) break;
                    try {
                        m.updateAppWidget(id, view(context, m, id, card, cap, level, theme,
                                night, bgCap, examEvents));
                        shown = true;
                        done = true;
                    } catch (Throwable bgFailure) { }
                }
            } catch (Throwable widgetFailure) { }
            // Reached when every attempt failed or when sizing threw outside the inner catch; the
            // loading layout stops the widget from staying stale.
            if (!shown) {
                try { m.updateAppWidget(id, fallback(context)); } catch (Throwable ignored) { }
            }
        }
        // Tells hosts using the pre-31 service adapter to reload list items, even when the view
        // intent itself did not change.
        try { m.notifyAppWidgetViewDataChanged(ids, R.id.w_list); } catch (Throwable ignored) { }
    }

    /**
     * Codes passed to WidgetDay.build. state() returns the first check that fails, in this order.
     */
    static final int ST_OK = 0, ST_NO_TABLE = 1, ST_NO_START = 2, ST_BEFORE_TERM = 3, ST_AFTER_TERM = 4;

    /**
     * Convenience overloads: level defaults to 0, and ctx is loaded fresh from ClassPlans.
     */
    public static WidgetDay.Card card(Context context, long now, int maxShown) {
        return card(context, now, maxShown, 0);
    }
    public static WidgetDay.Card card(Context context, long now, int maxShown, int level) {
        return card(context, now, maxShown, level, ClassPlans.load(context));
    }
    private static WidgetDay.Card card(Context context, long now, int maxShown, int level,
                                       ClassPlans.Ctx ctx) {
        String today = ClassPlans.ymd(now);
        int nowMin = ClassPlans.nowMinutes(now);

        // week is 0 when the start date is invalid; state() then reports NO_START before week is
        // consulted.
        int week = Dates.valid(ctx.start) ? Dates.weekOf(ctx.start, today) : 0;
        int state = state(ctx, week);
        // Today's and tomorrow's items are loaded only in the OK state; every other state passes
        // null lists.
        List<DayPlan.Item> items = state == ST_OK ? ClassPlans.day(ctx, today) : null;

        String tomorrow = Dates.addDays(today, 1);
        List<DayPlan.Item> tomorrowItems = (state == ST_OK) ? ClassPlans.day(ctx, tomorrow) : null;
        // Each item gets the rain level for its own date and its start–end minutes, so tomorrow's
        // items use tomorrow's forecast.
        if (items != null) for (DayPlan.Item it : items)
            it.rainLevel = RainWeather.levelFor(context, today, it.startMin, it.endMin);
        if (tomorrowItems != null) for (DayPlan.Item it : tomorrowItems)
            it.rainLevel = RainWeather.levelFor(context, tomorrow, it.startMin, it.endMin);
        return WidgetDay.build(state, today, week, ctx.start, items, tomorrowItems,
                nowMin, maxShown, level);
    }

    /**
     * The check order decides precedence: an empty timetable beats a missing start date. A
     * totalWeeks of 0 or less means there is no upper bound.
     */
    private static int state(ClassPlans.Ctx ctx, int week) {
        Timetable t = ctx.t;
        if (t == null || t.courses.isEmpty()) return ST_NO_TABLE;
        if (!Dates.valid(ctx.start)) return ST_NO_START;
        if (week < 1) return ST_BEFORE_TERM;
        int totalWeeks = ctx.totalWeeks;
        if (totalWeeks > 0 && week > totalWeeks) return ST_AFTER_TERM;
        return ST_OK;
    }

    /**
     * Estimates how many class rows fit the widget's height. Example at fontScale 1.0 with the
     * default 165 dp and a level other than 2: pad 38, head 28, so (165−66+5)/(35+15) = 2.08,
     * which gives 2 rows. At 300 dp: 239/50 = 4.78, which gives 4.
     */
    public static int capacity(Context context, AppWidgetManager m, int id, int level) {
        int heightDp = 0;
        try {
            Bundle o = m.getAppWidgetOptions(id);
            // The larger of the host's max and min height is used; a missing or zero value falls
            // back to 165 dp below.
            if (o != null) heightDp = Math.max(o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
                                               o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        } catch (Exception ignored) { }
        if (heightDp <= 0) heightDp = 165;
        // Font scale is floored at 0.85, so small system fonts do not inflate the row count.
        float scale = Math.max(0.85f, context.getResources().getConfiguration().fontScale);
        float pad, head;
        if (level == WidgetDay.NARROW) { pad = 22 * scale; head = 27f; }
        else            { pad = 38 * scale; head = 28f; }
        // Rows that fit in the remaining height, clamped to 1..8.
        return Math.max(1, Math.min(8,
                (int) ((heightDp - (pad + head) + 5f) / (scale * 35f + 15f))));
    }

    /**
     * Width level comes from the widget width and font scale. view and examPage give level 2 the
     * compact treatment: smaller title, hidden subtitle, and hidden exam index and peek.
     */
    public static int level(Context context, AppWidgetManager m, int id) {
        return WidgetDay.widthLevel(widthDp(m, id), context.getResources().getConfiguration().fontScale);
    }

    public static int widthDp(AppWidgetManager m, int id) {
        // Element 0 of WidgetBg.sizeDp is the width in dp.
        return WidgetBg.sizeDp(m, id)[0];
    }

    /**
     * explicit means view must set the text colors itself instead of leaving the layout's
     * theme-driven defaults.
     */
    public static final class Palette {
        int ink, sub, accent, itemTheme;
        boolean explicit;
    }

    public static Palette palette(Context context, int theme, boolean night, WidgetBg.Look bg) {
        Palette p = new Palette();
        // With a custom background, list items are forced to day or night from the night flag so
        // they match the bitmap. Otherwise the user's theme is used, including SYSTEM.
        p.itemTheme = bg != null ? (night ? THEME_NIGHT : THEME_DAY) : theme;
        p.explicit = bg != null || theme != THEME_SYSTEM;
        Context tc = themed(context, p.itemTheme);
        if (bg != null) {
            boolean darkText = bg.darkText;
            p.ink = darkText ? INK_ON_LIGHT : INK_ON_DARK;
            p.sub = darkText ? SUB_ON_LIGHT : SUB_ON_DARK;
            p.accent = darkText ? ACCENT_ON_LIGHT : ACCENT_ON_DARK;
        } else {
            p.ink = ContextCompat.getColor(tc, R.color.w_ink);
            p.sub = ContextCompat.getColor(tc, R.color.w_sub);
            p.accent = ContextCompat.getColor(tc, R.color.w_accent);
        }
        return p;
    }

    /**
     * Returns 255 (opaque) without a background or when bg.chipGray is negative. Otherwise it
     * gathers gray levels for the mask, the ink, the chip sub color and all PIG colors under the
     * theme, and lets WidgetLook.chipAlpha pick an opacity, converted to 0–255.
     */
    public static int chipAlpha(Context context, WidgetBg.Look bg, int theme, boolean night) {
        if (bg == null || bg.chipGray < 0.0) return 255;
        Context tc = themed(context, theme);
        double[] pigGray = new double[PIG.length];
        for (int i = 0; i < PIG.length; i++) {
            pigGray[i] = WidgetLook.gray(ContextCompat.getColor(tc, PIG[i]));
        }
        return WidgetLook.alpha255(WidgetLook.chipAlpha(bg.chipGray, bg.chipSpread,
                WidgetLook.gray(WidgetBg.maskColor(night)), Prefs.widgetMask(context),
                WidgetLook.gray(ContextCompat.getColor(tc, R.color.w_ink)),
                WidgetLook.gray(ContextCompat.getColor(tc, R.color.w_chip_sub)), pigGray));
    }

    public static int theme(Context c) {
        int m = Prefs.nightMode(c);
        return m == 1 ? THEME_DAY : m == 2 ? THEME_NIGHT : THEME_SYSTEM;
    }

    /**
     * NIGHT is always dark and DAY never is; SYSTEM reads the night bits of the current
     * configuration.
     */
    public static boolean isNight(Context c, int theme) {
        return theme == THEME_NIGHT
                || (theme == THEME_SYSTEM
                && (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * Returns a context whose configuration forces the night bit, so color resources resolve to
     * their day or night variants. SYSTEM returns c unchanged.
     */
    public static Context themed(Context c, int theme) {
        if (theme == THEME_SYSTEM) return c;
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (theme == THEME_NIGHT ? Configuration.UI_MODE_NIGHT_YES
                                        : Configuration.UI_MODE_NIGHT_NO);
        return c.createConfigurationContext(cfg);
    }

    private static RemoteViews view(Context context, AppWidgetManager m, int id, WidgetDay.Card card,
                            int capacity, int level, int theme, boolean night, int bgCap,
                            List<ExamCountdown.Event> examEvents) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_classes);
        // bgCap 0 means no custom bitmap. Otherwise WidgetBg composes one at most bgCap in size,
        // with the CHIPS_WIDE hint only when the card has chips.
        WidgetBg.Look bg = bgCap > 0
                ? WidgetBg.compose(context, WidgetBg.sizeDp(m, id), night,
                Prefs.widgetMask(context), bgCap,
                !card.chips.isEmpty() ? WidgetBg.CHIPS_WIDE : null) : null;
        Palette pal = palette(context, theme, night, bg);
        int chipAlpha = chipAlpha(context, bg, pal.itemTheme, night);
        int itemTheme = pal.itemTheme;
        int ink = pal.ink;
        int sub = pal.sub;
        int accent = pal.accent;

        CharSequence title = card.title;
        // The accent span is applied only when numStart is non-negative and numEnd fits in the
        // title; a negative numStart turns the highlight off.
        if (card.numStart >= 0 && card.numEnd <= card.title.length()) {
            SpannableString ss = new SpannableString(card.title);
            ss.setSpan(new ForegroundColorSpan(accent), card.numStart, card.numEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title = ss;
        }
        rv.setTextViewText(R.id.w_title, title);
        rv.setTextViewTextSize(R.id.w_title, TypedValue.COMPLEX_UNIT_SP, level == WidgetDay.NARROW ? 16f : 18f);

        rv.setTextViewText(R.id.w_sub, card.sub);
        rv.setViewVisibility(R.id.w_sub, level == WidgetDay.NARROW ? View.GONE : View.VISIBLE);

        rv.setTextViewText(R.id.w_note, card.note);

        // The date is re-read from the clock here, not taken from render's now.
        String todayYmd = ClassPlans.ymd(System.currentTimeMillis());
        // At most 4 exams get pages; the full event count goes to examPage so it can mention the
        // ones left out.
        List<ExamCountdown.Event> exams = ExamCountdown.upcoming(examEvents, todayYmd,
                Math.min(4, examEvents.size()));
        boolean hasExam = !exams.isEmpty();
        // The panel is cleared before pages are added, so it holds only this render's pages.
        rv.removeAllViews(R.id.w_exam_panel);
        rv.setViewVisibility(R.id.w_exam_panel, hasExam ? View.VISIBLE : View.GONE);
        if (hasExam) {
            // The surface is light when the background asks for dark text or, without a
            // background, when it is not night; this picks the light or dark exam tints.
            boolean lightWidget = bg != null ? bg.darkText : !night;
            int flipSec = Prefs.widgetExamFlipSeconds(context);
            RemoteViews first = examPage(context, exams, 0, examEvents.size(), level,
                    todayYmd, ink, sub, accent, lightWidget, chipAlpha);
            // A flipper is used only with more than one exam, a positive interval and motion
            // allowed; otherwise the first page is shown alone.
            if (exams.size() > 1 && flipSec > 0 && examMotionEnabled(context)) {
                RemoteViews flipper = new RemoteViews(
                        context.getPackageName(), R.layout.widget_exam_flipper);
                // The preference is in seconds; the flipper interval is in milliseconds.
                flipper.setInt(R.id.w_exam_flipper, "setFlipInterval", flipSec * 1000);
                flipper.addView(R.id.w_exam_flipper, first);
                for (int i = 1; i < exams.size(); i++) {
                    flipper.addView(R.id.w_exam_flipper,
                            examPage(context, exams, i, examEvents.size(), level,
                                    todayYmd, ink, sub, accent, lightWidget, chipAlpha));
                }
                rv.addView(R.id.w_exam_panel, flipper);
            } else {
                rv.addView(R.id.w_exam_panel, first);
            }
        }

        // The note and the class list are shown exclusively: the note only when there are no
        // chips.
        rv.setViewVisibility(R.id.w_note, card.chips.isEmpty() ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.w_list, card.chips.isEmpty() ? View.GONE : View.VISIBLE);
        // A custom bitmap comes first, then an explicit day or night card drawable. With the
        // system theme the layout's own background is left in place.
        if (bg != null) {
            rv.setImageViewBitmap(R.id.w_bg, bg.bitmap);
        } else if (theme != THEME_SYSTEM) {
            rv.setImageViewResource(R.id.w_bg,
                    night ? R.drawable.w_card_night : R.drawable.w_card_day);
        }
        // Only explicit palettes override text colors; under the system theme the layout's
        // resources already follow night mode.
        if (pal.explicit) {
            rv.setTextColor(R.id.w_title, ink);
            rv.setTextColor(R.id.w_sub, sub);
            rv.setTextColor(R.id.w_note, sub);
        }

        // The data URI makes each widget's service intent distinct per size, theme and background.
        Intent svc = new Intent(context, ClassWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setData returns svc itself, so both names refer to one intent. It is used only on the
        // pre-31 path; the rain stamp, plus the background version and chip alpha when a
        // background is used, also change the URI.
        Intent svcData = svc.setData(Uri.parse("tangli-widget://classes/" + id + "?cap=" + capacity
                + "&w=" + level + "&theme=" + itemTheme + "&v=62"
                + "&r=" + RainWeather.widgetStamp(context) + (bg != null
                ? "&bg=" + Prefs.widgetBgVer(context) + "&ca=" + chipAlpha : "")));
        // On API 31+ the items are built inline with one clock snapshot. A view type count of 3
        // must cover every layout ClassWidgetService.item can return.
        if (Build.VERSION.SDK_INT >= 31) {
            long snapshotNow = System.currentTimeMillis();
            int snapshotNowMin = ClassPlans.nowMinutes(snapshotNow);
            RemoteViews.RemoteCollectionItems.Builder col =
                    new RemoteViews.RemoteCollectionItems.Builder();
            col.setViewTypeCount(3);
            for (int i = 0; i < card.chips.size(); i++) {
                col.addItem(i, ClassWidgetService.item(context, card.chips.get(i),
                        itemTheme, chipAlpha, snapshotNow, snapshotNowMin));
            }
            rv.setRemoteAdapter(R.id.w_list, col.build());
        } else {
            rv.setRemoteAdapter(R.id.w_list, svcData);
        }
        // The item template is mutable on 31+ so per-item fill-in intents can merge their extras.
        // Request code 73 keeps it a separate PendingIntent from the 72 used for taps elsewhere.
        rv.setPendingIntentTemplate(R.id.w_list, openTimetable(context, 73, true));
        PendingIntent open = openTimetable(context, 72, false);
        // The same intent is attached to the root, the content and the background image, so a tap
        // anywhere outside the list opens the timetable.
        rv.setOnClickPendingIntent(android.R.id.background, open);
        rv.setOnClickPendingIntent(R.id.w_content, open);
        rv.setOnClickPendingIntent(R.id.w_bg, open);
        return rv;
    }

    /**
     * Returns false when animator duration scale is 0, when battery saver is on, or when any
     * lookup throws. A missing PowerManager counts as motion allowed.
     */
    private static boolean examMotionEnabled(Context context) {
        try {
            if (Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f)
                return false;
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return power == null || !power.isPowerSaveMode();
        } catch (Exception ignored) { }
        return false;
    }

    private static RemoteViews examPage(Context context, List<ExamCountdown.Event> exams,
                                        int index, int total, int level, String today, int ink,
                                        int sub, int accent, boolean ensureLight, int alpha) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_exam_page);
        ExamCountdown.Event event = exams.get(index);
        // Days are clamped at 0, so a past date shows as today and the bar is full.
        int days = Math.max(0, ExamCountdown.remainingDays(today, event.date));
        // An exam within 7 days is urgent: it gets warmer tints, an accent badge and bar, fixed
        // light day text and the end dot on the progress bar.
        boolean urgent = days <= 7;
        int bgTint = urgent
                ? (ensureLight ? 0xFFF9EAE4 : 0xFF34231D)
                : (ensureLight ? 0xFFECEAE3 : 0xFF282825);
        int badgeTint = urgent ? accent : (ensureLight ? 0xFFE0DDD4 : 0xFF363632);
        int dayColor = urgent ? 0xFFFBFAF7 : ink;

        rv.setInt(R.id.w_exam_bg, "setColorFilter", bgTint);
        rv.setInt(R.id.w_exam_bg, "setImageAlpha", alpha);
        rv.setInt(R.id.w_exam_badge_bg, "setColorFilter", badgeTint);
        // The badge is drawn a little more opaque than the page background, capped at 255; for
        // example, 200 becomes 225.
        if (alpha < 255) rv.setInt(R.id.w_exam_badge_bg, "setImageAlpha",
                Math.min(255, alpha + 25));
        rv.setTextViewText(R.id.w_exam_name, event.name);
        rv.setTextColor(R.id.w_exam_name, ink);
        // The "n/m" index appears only with several exams and outside level 2.
        if (exams.size() > 1 && level != WidgetDay.NARROW) {
            rv.setTextViewText(R.id.w_exam_index, (index + 1) + "/" + exams.size());
            rv.setTextColor(R.id.w_exam_index, sub);
            rv.setViewVisibility(R.id.w_exam_index, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.w_exam_index, View.GONE);
        }

        // The peek wraps around, so the last page previews the first, labelled differently. With 3
        // exams, index 2 peeks at index 0.
        int nextPeek = exams.size() > 1 ? (index + 1) % exams.size() : -1;
        boolean showNext = nextPeek >= 0 && level != WidgetDay.NARROW;
        rv.setTextViewText(R.id.w_exam_day, days == 0 ? "今天" : Integer.toString(days));
        rv.setTextColor(R.id.w_exam_day, dayColor);
        rv.setTextColor(R.id.w_exam_unit, urgent ? 0xFFFBFAF7 : sub);
        rv.setViewVisibility(R.id.w_exam_unit, days == 0 ? View.GONE : View.VISIBLE);
        String next = "";
        if (nextPeek >= 0) {
            ExamCountdown.Event peek = exams.get(nextPeek);
            int peekDays = Math.max(0, ExamCountdown.remainingDays(today, peek.date));
            next = (nextPeek == 0 ? "最近 " : "下一场 ") + peek.name + " "
                    + (peekDays == 0 ? "今天" : peekDays + "天");
            // Counts events not given a page: a total of 6 with 4 shown appends 2.
            if (total > exams.size()) {
                next += "  还有 " + (total - exams.size()) + " 场";
            }
        }
        rv.setTextViewText(R.id.w_exam_next, next);
        rv.setTextColor(R.id.w_exam_next, sub);
        rv.setViewVisibility(R.id.w_exam_next, showNext ? View.VISIBLE : View.GONE);

        // Fills as the exam nears. At 0 days the bar is full; from 1 to 30 days it is (30−d)/30
        // with a 0.12 floor, so 15 gives 0.5 and 29 gives 0.12; beyond 30 days it is 0.08.
        float progress = days == 0 ? 1f : days <= 30
                ? Math.max(0.12f, (30f - days) / 30f) : .08f;
        // The track and the non-urgent fill reuse the ink color with a lower alpha, slightly
        // stronger on dark surfaces.
        int barBg = withAlpha(ink, ensureLight ? 26 : 36);
        int barFill = urgent ? accent : withAlpha(ink, ensureLight ? 120 : 140);
        rv.setImageViewBitmap(R.id.w_exam_bar,
                examProgressBar(context, barBg, barFill, progress, urgent));

        // The accessibility text joins the name, the date, the days left and the peek line.
        StringBuilder description = new StringBuilder()
                .append(event.name).append("，").append(event.date)
                .append("，").append(days == 0 ? "今天" : days + "天后");
        if (next.length() > 0) description.append("；").append(next);
        rv.setContentDescription(R.id.w_exam_page, description.toString());
        return rv;
    }

    /**
     * Replaces the alpha byte and keeps the RGB; alpha must be 0–255 or it spills into other bits.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Draws a 280×4 dp pill bar, at least 240×6 px. The fill is clamped between one bar height (so
     * a rounded end always shows) and the full width. Urgent bars longer than 1.5 heights get a
     * translucent dot inside the fill's rounded end.
     */
    private static Bitmap examProgressBar(Context context, int bg, int fill,
                                          float progress, boolean urgent) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.max(240, Math.round(280f * density));
        int height = Math.max(6, Math.round(4f * density));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = height / 2f;
        paint.setColor(bg);
        canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
        float fillWidth = Math.max(height, Math.min(width, width * progress));
        paint.setColor(fill);
        canvas.drawRoundRect(0, 0, fillWidth, height, radius, radius, paint);
        if (urgent && fillWidth > height * 1.5f) {
            paint.setColor(0x80FFFFFF);
            canvas.drawCircle(fillWidth - radius, radius, radius * 0.42f, paint);
        }
        return bitmap;
    }

    /**
     * A loading layout used when the real views cannot be built; the click handler is attached
     * only if building the PendingIntent succeeds.
     */
    public static RemoteViews fallback(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_classes_loading);
        try {
            rv.setOnClickPendingIntent(android.R.id.background,
                    openTimetable(context, 72, false));
        } catch (Throwable ignored) { }
        return rv;
    }

    /**
     * Returns an empty array when the host returns null or throws, so callers can just check the
     * length.
     */
    public static int[] ids(Context context, AppWidgetManager m, Class<?> cls) {
        try {
            int[] ids = m.getAppWidgetIds(new ComponentName(context, cls));
            return ids == null ? new int[0] : ids;
        } catch (Exception e) {
            return new int[0];
        }
    }

    public static int placedCount(Context context) {
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        return m == null ? 0 : ids(context, m, ClassWidget.class).length;
    }

    /**
     * Cancels only when no widget remains. tick() rebuilds the same request code and action, so
     * the cancel matches the alarm given to Wake.at.
     */
    public static void cancelTickIfIdle(Context context) {
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        if (m != null && ids(context, m, ClassWidget.class).length > 0) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(tick(context));
    }

    /**
     * The default is one minute past the next midnight. If WidgetDay.nextRefreshMin finds a
     * boundary today (≥ 0), the earlier of the two wins: at 9:10 with a boundary of 600 this is
     * 10:00 today. A load failure keeps the midnight default.
     */
    public static long nextRefresh(Context context, long now) {
        long midnight = ClassPlans.midnight(now);
        long next = ClassPlans.addDays(midnight, 1) + 60_000;
        try {
            List<DayPlan.Item> items = ClassPlans.day(
                    ClassPlans.load(context), ClassPlans.ymd(now));
            int boundary = WidgetDay.nextRefreshMin(items, ClassPlans.nowMinutes(now));
            if (boundary >= 0) {
                next = Math.min(next, ClassPlans.at(midnight, boundary));
            }
        } catch (Exception ignored) {
        }
        return next;
    }

    public static void scheduleTick(Context context) {
        try {
            long now = System.currentTimeMillis();
            // The alarm fires 2 s after the boundary so the redraw sees the new state, but never
            // sooner than TICK_MS: a boundary 10 s away still fires in 30 s.
            Wake.at(context,
                    Math.max(now + TICK_MS, nextRefresh(context, now) + 2_000), tick(context));
        } catch (Throwable ignored) { }
    }

    /**
     * Request code 71 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity on every
     * call, which cancelTickIfIdle relies on.
     */
    private static PendingIntent tick(Context context) {
        return PendingIntent.getBroadcast(context, 71,
                new Intent(context, ClassWidget.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The extras tell MainActivity to open the timetable, and SINGLE_TOP reuses an instance
     * already on top. Mutability is honoured only on API 31+; otherwise the intent is immutable.
     */
    public static PendingIntent openTimetable(Context context, int requestCode, boolean mutable) {
        return PendingIntent.getActivity(context, requestCode,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("tangli_action", "open")
                        .putExtra("tangli_value", "timetable"),
                (mutable && Build.VERSION.SDK_INT >= 31
                        ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE)
                        | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
