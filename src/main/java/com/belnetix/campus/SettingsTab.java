/*
 * Runs the settings screen inside MainActivity: one root page and three sub-pages (timetable,
 * widget, general) that share a single view tree and scroll container, switched by showPage.
 * bind() is called once to wire every row, switch and button, seeding each control from Prefs
 * before its listener is attached. refresh() re-reads the grade, schedule, timetable, login and
 * school summaries, and the render methods rebuild the dynamic parts (segmented pickers, icon
 * chooser, widget background and exam sections) from stored preferences. Most handlers follow the
 * same order: write the preference, push the change out (widget update, reminder rescheduling,
 * persistent notice), then re-render the affected views.
 */
package com.belnetix.campus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.belnetix.campus.data.AcademicCalendar;
import com.belnetix.campus.data.AppIconOption;
import com.belnetix.campus.data.ExamCountdown;
import com.belnetix.campus.data.Grades;
import com.belnetix.campus.data.GradesStore;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;
import com.belnetix.campus.data.WidgetLook;
import com.belnetix.campus.fun.FunActivity;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Locale;

/** 设置页：根入口页 + 课表 / 小组件 / 通用三个子页。 */
public final class SettingsTab {
    /**
     * Minutes offered in the class-reminder dialog. The dialog's chosen index is used directly as
     * an index into this array, so the labels are built from it in the same order.
     */
    private static final int[] REMIND_LEADS = {5, 10, 15, 20};

    /**
     * Host activity. It supplies resources and preferences, and the shared refresh, sync and
     * export actions are forwarded to it.
     */
    private final MainActivity activity;
    /**
     * Root view searched with findViewById. Every lookup is null-checked, so a view missing from
     * the layout is skipped rather than failing.
     */
    private final View settingsFragment;

    /**
     * The visible page, changed only by showPage. backToRoot reads it, and the theme and
     * night-mode handlers pass it to ThemeReveal.capture.
     */
    private int settingsPage = R.id.settings_page_root;

    /**
     * Callback for renderSegment: receives the tapped segment view and its zero-based index.
     */
    public interface SegmentPick { void pick(View v, int index); }

    /**
     * Only stores the references. Listeners and initial state are applied later, by bind().
     */
    public SettingsTab(MainActivity activity, View settingsFragment) {
        this.activity = activity;
        this.settingsFragment = settingsFragment;
    }

    // ---- 页面切换（根 + 3 个子页做滑入淡入动画） ----

    /** 返回键：回到根入口页，返回 true=吃掉事件；已在根页返回 false（交系统处理）。 */
    public boolean backToRoot() {
        // Already on the root, so the back press is left for the system to handle.
        if (settingsPage == R.id.settings_page_root) return false;
        showPage(R.id.settings_page_root);
        return true;
    }

    /** 切到指定页，带动画。 */
    public void showPage(int pageId) {
        showPage(pageId, true);
    }

    /** 切到指定页，进入子页从右侧滑入、回根页从左侧滑入；{@code animate=false} 时直接显示。 */
    public void showPage(int pageId, boolean animate) {
        // The four pages toggled here. A pageId outside this list hides all four pages but is
        // still stored in settingsPage.
        final int[] PAGES = {
                R.id.settings_page_root,
                R.id.settings_page_timetable,
                R.id.settings_page_widget,
                R.id.settings_page_general
        };
        // Any sub-page counts as forward and slides in from the right. At density 3 the start
        // offset is 36 × 3 = 108 px, and returning to the root starts at −108 px.
        boolean forward = pageId != R.id.settings_page_root;
        float density = activity.getResources().getDisplayMetrics().density;
        for (int id : PAGES) {
            View page = settingsFragment.findViewById(id);
            if (page == null) continue;
            // Cancels a running animation first, so a quick second switch cannot leave a page
            // half-faded or offset.
            page.animate().cancel();
            if (id == pageId) {
                page.setVisibility(View.VISIBLE);
                if (animate) {
                    page.setAlpha(0f);
                    // Start state for the animation: fully transparent and shifted sideways, then
                    // animated to alpha 1 and offset 0 over 220 ms.
                    page.setTranslationX((forward ? 1 : -1) * 36 * density);
                    page.animate().alpha(1f).translationX(0f)
                            .setDuration(220)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f))
                            .start();
                } else {
                    // Without animation, alpha and offset are reset explicitly, because an earlier
                    // cancelled animation may have left them part-way.
                    page.setAlpha(1f);
                    page.setTranslationX(0f);
                }
            } else {
                // Pages that are not targeted are hidden at once, without an exit animation.
                page.setVisibility(View.GONE);
            }
        }
        settingsPage = pageId;
        // The widget page re-renders its background and exam sections on every entry, so it
        // reflects the current prefs and exam candidates each time it is shown.
        if (pageId == R.id.settings_page_widget) {
            renderWidgetBg();
            renderWidgetExamSettings();
        }
        // All pages share this scroll container, so it is reset to the top; otherwise a sub-page
        // would open at the scroll position of the previous page.
        View scroll = settingsFragment.findViewById(R.id.settings_scroll);
        if (scroll != null) {
            scroll.scrollTo(0, 0);
            // 布局更新后再刷新一次底栏模糊
            scroll.post(activity::refreshDockBlur);
        }
        // The dock blur is refreshed now and once more after layout through the post above, so it
        // matches both the immediate and the laid-out content.
        activity.refreshDockBlur();
    }

    // ---- 行 → 子页 ----

    public void bind() {
        // 滚动时底栏模糊跟着刷新
        View settingsScroll = settingsFragment.findViewById(R.id.settings_scroll);
        // Every scroll movement of the settings container refreshes the dock blur.
        if (settingsScroll != null) settingsScroll.setOnScrollChangeListener((v, x, y, ox, oy) -> activity.refreshDockBlur());
        TextView aboutVersion = settingsFragment.findViewById(R.id.tv_about_version);
        if (aboutVersion != null) {
            // The about card's version label is set from this fixed text.
            aboutVersion.setText("烫梨 · v1.4.5-preview.3");
        }
        View aboutCard = settingsFragment.findViewById(R.id.card_about);
        if (aboutCard != null) aboutCard.setOnClickListener(this::openAbout);
        View aboutStar = settingsFragment.findViewById(R.id.tv_about_star);
        if (aboutStar != null) aboutStar.setOnClickListener(this::openRepo);
        View settingsCampus = settingsFragment.findViewById(R.id.row_settings_campus);
        if (settingsCampus != null) settingsCampus.setOnClickListener(this::openCampus);
        View settingsSchool = settingsFragment.findViewById(R.id.row_settings_school);
        if (settingsSchool != null) settingsSchool.setOnClickListener(this::pickSchool);
        View settingsClassmates = settingsFragment.findViewById(R.id.row_settings_classmates);
        if (settingsClassmates != null) settingsClassmates.setOnClickListener(this::openClassmates);
        View settingsTimetablePage = settingsFragment.findViewById(R.id.row_settings_timetable_page);
        if (settingsTimetablePage != null) settingsTimetablePage.setOnClickListener(this::showTimetablePage);
        View settingsFun = settingsFragment.findViewById(R.id.row_settings_fun);
        if (settingsFun != null) settingsFun.setOnClickListener(this::openFun);
        View settingsWidgetPage = settingsFragment.findViewById(R.id.row_settings_widget_page);
        if (settingsWidgetPage != null) settingsWidgetPage.setOnClickListener(this::showWidgetPage);
        View settingsGeneralPage = settingsFragment.findViewById(R.id.row_settings_general_page);
        if (settingsGeneralPage != null) settingsGeneralPage.setOnClickListener(this::showGeneralPage);
        View backTt = settingsFragment.findViewById(R.id.btn_settings_back_tt);
        if (backTt != null) backTt.setOnClickListener(this::showRootFromTimetable);
        View backWidget = settingsFragment.findViewById(R.id.btn_settings_back_widget);
        if (backWidget != null) backWidget.setOnClickListener(this::showRootFromWidget);
        View backGeneral = settingsFragment.findViewById(R.id.btn_settings_back_general);
        if (backGeneral != null) backGeneral.setOnClickListener(this::showRootFromGeneral);
        View exportIcs = settingsFragment.findViewById(R.id.row_export_ics);
        if (exportIcs != null) exportIcs.setOnClickListener(this::exportIcs);
        // Both helpers detach the switch listener before seeding the stored value, so binding does
        // not count as a user toggle.
        bindClassRemind();
        bindNextClassNotice();
        MaterialSwitch rainSwitch = settingsFragment.findViewById(R.id.switch_rain_hint);
        if (rainSwitch != null) {
            // The stored value is set before the listener is attached. Otherwise the initial
            // setChecked would run onRainHintChanged, rewriting the pref and possibly asking for
            // permission.
            rainSwitch.setChecked(Prefs.rainHint(activity));
            rainSwitch.setOnCheckedChangeListener(this::onRainHintChanged);
            View rainRow = settingsFragment.findViewById(R.id.row_rain_hint);
            // A row tap toggles the switch, which fires the same listener, so the row and the
            // switch share one code path.
            if (rainRow != null) rainRow.setOnClickListener(v -> flipSwitchFromRow(rainSwitch, v));
        }
        MaterialSwitch gradeSwitch = settingsFragment.findViewById(R.id.switch_grade_notify);
        if (gradeSwitch != null) {
            // Seeded before the listener is attached, so startup does not reschedule the
            // grade-check worker or ask for notification permission.
            gradeSwitch.setChecked(Prefs.gradeNotify(activity));
            gradeSwitch.setOnCheckedChangeListener(this::onGradeNotifyChanged);
        }
        // These render methods read prefs and can be called again later; each one clears its
        // container before adding views.
        renderThemeSegment();
        renderNightSegment();
        renderAppIcon();
        bindWidget();
        View gradesCard = settingsFragment.findViewById(R.id.card_settings_grades);
        if (gradesCard != null) gradesCard.setOnClickListener(this::openGrades);
        View scheduleCard = settingsFragment.findViewById(R.id.card_settings_schedule);
        if (scheduleCard != null) scheduleCard.setOnClickListener(this::openScheduleSettings);
        View timetableCard = settingsFragment.findViewById(R.id.card_settings_timetable);
        if (timetableCard != null) timetableCard.setOnClickListener(this::openTimetableSettings);
        View syncNow = settingsFragment.findViewById(R.id.btn_settings_sync_now);
        if (syncNow != null) syncNow.setOnClickListener(this::syncTimetable);
        View openPortal = settingsFragment.findViewById(R.id.btn_settings_open_portal);
        if (openPortal != null) openPortal.setOnClickListener(this::openPortal);
        View exportTimetable = settingsFragment.findViewById(R.id.btn_export_timetable);
        if (exportTimetable != null) exportTimetable.setOnClickListener(this::exportTimetableJson);
        View importTimetable = settingsFragment.findViewById(R.id.btn_import_timetable);
        if (importTimetable != null) importTimetable.setOnClickListener(this::importTimetable);
        View importExcelTimetable = settingsFragment.findViewById(R.id.btn_import_excel_timetable);
        if (importExcelTimetable != null) importExcelTimetable.setOnClickListener(this::importExcelTimetable);
        View clearData = settingsFragment.findViewById(R.id.btn_clear_local_data);
        if (clearData != null) clearData.setOnClickListener(this::confirmClearLocalData);
        View resetTargets = settingsFragment.findViewById(R.id.btn_reset_targets);
        if (resetTargets != null) resetTargets.setOnClickListener(this::resetTargets);
        View editTargets = settingsFragment.findViewById(R.id.btn_edit_targets);
        if (editTargets != null) editTargets.setOnClickListener(this::openTargetEdit);
    }

    /** 渲染应用图标选择器；连点当前图标 5 下解锁后额外露出「本本」。 */
    public void renderAppIcon() {
        // Rebuilt from scratch on every call: removeAllViews drops the old items and their click
        // listeners.
        LinearLayout box = settingsFragment.findViewById(R.id.box_app_icon);
        if (box == null) return;
        box.removeAllViews();
        float d = activity.getResources().getDisplayMetrics().density;
        AppIconOption current = AppIcon.current(activity);
        // Unlocked when the pref is set or when the current icon is already BENBEN, so an active
        // BENBEN icon always stays listed.
        boolean unlocked = Prefs.benbenUnlocked(activity) || current == AppIconOption.BENBEN;
        AppIconOption[] options = AppIconOption.visible(unlocked);
        for (int i = 0; i < options.length; i++) {
            AppIconOption opt = options[i];
            boolean selected = opt == current;

            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Math.round(10 * d);
            item.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            // Stroke width is at least 1 px, 2 dp when selected and 1 dp otherwise. At density
            // 2.75 that is round(5.5) = 6 px selected and round(2.75) = 3 px unselected.
            bg.setCornerRadius((G.GLASS ? 16 : 6) * d);
            if (G.GLASS) bg.setColor(G.CHIP);
            bg.setStroke(Math.max(1, Math.round((selected ? 2 : 1) * d)),
                    selected ? G.INK : G.STROKE);
            item.setBackground(bg);
            item.setContentDescription("应用图标：" + opt.label + (selected ? "，已选" : ""));

            ImageView preview = new ImageView(activity);
            preview.setImageDrawable(iconPreview(opt));
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int size = Math.round(40 * d);
            item.addView(preview, new LinearLayout.LayoutParams(size, size));

            TextView labelView = new TextView(activity);
            // Only the DEFAULT option gets a second line marking it as the default.
            labelView.setText(opt == AppIconOption.DEFAULT ? opt.label + "\n默认" : opt.label);
            labelView.setTextSize(13);
            labelView.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            labelView.setTextColor(selected ? G.INK : G.SUB);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMarginStart(Math.round(10 * d));
            item.addView(labelView, lp);

            // Compares with AppIcon.current at tap time rather than the captured selected flag, so
            // the tap acts on the icon actually in use.
            item.setOnClickListener(v -> {
                if (opt == AppIcon.current(activity)) {
                    // unlocked is captured at render time. After unlocking, renderAppIcon rebuilds
                    // the items, so later taps on the current icon do nothing.
                    if (unlocked) return;   // 已解锁就不再计数
                    long now = SystemClock.uptimeMillis();
                    // 两次点击间隔超过 1.5 秒就重新计数
                    if (now - lastIconTap > 1500) iconTaps = 0;
                    lastIconTap = now;
                    // Pre-increment, so the fifth qualifying tap unlocks. The counter resets, the
                    // pref is saved and the chooser is re-rendered with the extra option.
                    if (++iconTaps >= 5) {
                        iconTaps = 0;
                        Prefs.setBenbenUnlocked(activity);
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        renderAppIcon();
                        Toast.makeText(activity, "你发现了本本 ✦", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Applies the new icon, then re-renders so the selection outline and labels
                // follow.
                AppIcon.apply(activity.getApplicationContext(), opt);
                renderAppIcon();
                Toast.makeText(activity, "图标换成「" + opt.label + "」了，桌面可能要等几秒才变", Toast.LENGTH_LONG).show();
            });

            // Equal-weight items; only items after the first get a start margin, so the row has no
            // leading gap.
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) itemLp.setMarginStart(Math.round(10 * d));
            box.addView(item, itemLp);
        }
    }

    /**
     * Tap-counting state shared by all rendered items and kept across re-renders.
     */
    private int iconTaps;
    /**
     * Measured with uptimeMillis, so the 1.5 s window is not affected by wall-clock changes.
     */
    private long lastIconTap;

    /** 切到通用页，并把应用图标一节滚到视口上方。 */
    public void revealAppIcon() {
        // showPage animates for 220 ms. The 260 ms delay below lets that finish and layout settle,
        // so the getTop values read afterwards are final.
        showPage(R.id.settings_page_general);
        View title = settingsFragment.findViewById(R.id.tv_app_icon_title);
        View scroll = settingsFragment.findViewById(R.id.settings_scroll);
        if (title != null && scroll != null) {
            scroll.postDelayed(() -> scrollIconIntoView(title, scroll), 260);
        }
    }

    /** 累加 box 到 content 之间各层的 top，把 box 滚到距顶部 80dp 处。 */
    private void scrollIconIntoView(View box, View content) {
        // Adds each view's top up the parent chain until content is reached. If content is not an
        // ancestor, the loop runs to the root and sums every level.
        int y = 0;
        View v = box;
        while (v != null && v != content) { y += v.getTop(); v = v.getParent() instanceof View ? (View) v.getParent() : null; }
        // For example, a title at top 40 inside a card at top 600 gives y = 640; at density 3 the
        // 80 dp margin is 240 px, so it scrolls to 400. Results below zero are clamped to 0.
        content.scrollTo(0, Math.max(0, y - Math.round(80 * activity.getResources().getDisplayMetrics().density)));
    }

    /** 图标预览：自适应图标按圆角方形裁切后画成位图。 */
    private Drawable iconPreview(AppIconOption opt) {
        // ART and BENBEN have their own launcher mipmaps; every other option previews the default
        // launcher icon.
        int res = opt == AppIconOption.ART ? R.mipmap.ic_launcher_art
                : opt == AppIconOption.BENBEN ? R.mipmap.ic_launcher_benben
                : R.mipmap.ic_launcher;
        Drawable icon = ContextCompat.getDrawable(activity, res);
        // Returning null leaves the preview ImageView empty.
        if (icon == null) return null;
        // 非自适应图标原样返回
        if (Build.VERSION.SDK_INT < 26 || !(icon instanceof android.graphics.drawable.AdaptiveIconDrawable)) {
            return icon;
        }
        android.graphics.drawable.AdaptiveIconDrawable adaptive =
                (android.graphics.drawable.AdaptiveIconDrawable) icon;
        // 40 dp, the same size as the preview ImageView, so the bitmap is not rescaled.
        int bmpSize = Math.round(40 * activity.getResources().getDisplayMetrics().density);
        Bitmap bmp = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        android.graphics.Path squircle = new android.graphics.Path();
        // Corner radius is 24% of the side: a 120 px bitmap gets a 28.8 px radius.
        float corner = bmpSize * 0.24f;
        squircle.addRoundRect(0, 0, bmpSize, bmpSize, corner, corner, android.graphics.Path.Direction.CW);
        c.clipPath(squircle);
        // 图层四边各向外扩 25%，只露出中间部分
        int ov = Math.round(bmpSize * 0.25f);
        // Background is drawn before foreground so the foreground sits on top; a missing layer is
        // skipped.
        for (Drawable layer : new Drawable[]{adaptive.getBackground(), adaptive.getForeground()}) {
            if (layer == null) continue;
            layer.setBounds(-ov, -ov, bmpSize + ov, bmpSize + ov);
            layer.draw(c);
        }
        return new android.graphics.drawable.BitmapDrawable(activity.getResources(), bmp);
    }

    /** 按当前状态重画小组件背景区。 */
    public void renderWidgetBg() {
        // Whether a custom image is active decides the segment selection, the visibility of the
        // mask controls and every subtitle below.
        boolean custom = WidgetBg.active(activity);
        int mask = Prefs.widgetMask(activity);

        renderSegment(R.id.seg_widget_bg, new String[]{"默认", "选一张图片"},
                custom ? 1 : 0, this::onWidgetBgSegment);

        View maskBox = settingsFragment.findViewById(R.id.box_widget_mask);
        if (maskBox != null) maskBox.setVisibility(custom ? View.VISIBLE : View.GONE);
        SeekBar seek = settingsFragment.findViewById(R.id.seek_widget_mask);
        // Progress is only written when it differs, which avoids a redundant change callback on
        // every re-render.
        if (seek != null && seek.getProgress() != mask) seek.setProgress(mask);
        TextView maskText = settingsFragment.findViewById(R.id.tv_widget_mask);
        // The label shows the stored mask value as a percentage, the same value used for the seek
        // bar.
        if (maskText != null) maskText.setText(mask + "%");
        TextView bgSub = settingsFragment.findViewById(R.id.tv_widget_bg_sub);
        if (bgSub != null) {
            bgSub.setText(custom
                    ? "自选图片 · 遮罩 " + mask + "%"
                    : "默认纸色，跟着浅色 / 深色走");
        }
        TextView bgHint = settingsFragment.findViewById(R.id.tv_widget_bg_hint);
        // The hint is only updated while a custom image is active; otherwise its text is left as
        // it was.
        if (bgHint != null && custom) {
            double headerGray = WidgetBg.headerGray(activity);
            // Night state comes from the current configuration, because the mask color differs
            // between light and dark.
            boolean night = (activity.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            double maskGray = WidgetLook.gray(WidgetBg.maskColor(night));
            // 读不到标题区灰度（负值）时沿用当前遮罩
            int suggest = headerGray < 0
                    ? mask : WidgetLook.suggestedMask(headerGray, maskGray, mask);
            bgHint.setText(suggest > mask
                    ? "这张图标题那块明暗混杂，遮罩调到 " + suggest + "% 左右字会更清楚"
                    : "遮罩越高，字越清楚；字的深浅会跟着图自动换");
        }
        TextView pinSub = settingsFragment.findViewById(R.id.tv_widget_pin_sub);
        if (pinSub != null) {
            // The subtitle counts placed widgets only when there is at least one; otherwise it
            // shows the plain description.
            int placed = ClassWidget.placedCount(activity);
            pinSub.setText(placed > 0
                    ? "已放了 " + placed + " 个 · 今日课程，4×2 或拉成 2×2"
                    : "今日课程，4×2 或拉成 2×2，放到桌面一眼就知道");
        }
        TextView bgAllow = settingsFragment.findViewById(R.id.tv_widget_bg_allow_sub);
        if (bgAllow != null) bgAllow.setText(BgAllow.status(activity));
        // Called here as well, so any redraw of the background section also updates the exam rows
        // and the entry summary.
        renderWidgetExamSettings();
    }

    // ---- 小组件：显示哪些考试 ----

    /** 小组件考试区三项 + 父开关 + 入口页摘要：父关则子灰。 */
    private void renderWidgetExamSettings() {
        // The master toggle decides whether the three sub-rows are active, and the entry-page
        // summary wording.
        boolean enabled = Prefs.widgetExamEnabled(activity);
        MaterialSwitch master = settingsFragment.findViewById(R.id.switch_widget_exam_enabled);
        // Only set when it differs. A change fires onWidgetExamToggled, which writes the same
        // value and re-renders once; the second pass then finds them equal and stops.
        if (master != null && master.isChecked() != enabled) master.setChecked(enabled);
        TextView masterSub = settingsFragment.findViewById(R.id.tv_widget_exam_enabled_sub);
        if (masterSub != null) masterSub.setText(enabled
                ? "在小组件底栏提示近期考试与测验" : "已关闭，不占用小组件底部空间");
        View filterRow = settingsFragment.findViewById(R.id.row_widget_exam_filter);
        View leadRow = settingsFragment.findViewById(R.id.row_widget_exam_lead);
        View intervalRow = settingsFragment.findViewById(R.id.row_widget_exam_interval);
        // A disabled view does not deliver its click, so while the master is off the three dialogs
        // cannot be opened; alpha 0.45 shows the rows as inactive.
        for (View row : new View[]{filterRow, leadRow, intervalRow}) {
            if (row == null) continue;
            row.setEnabled(enabled);
            row.setAlpha(enabled ? 1f : 0.45f);
        }

        // Candidates are computed the same way as in showExamFilterDialog, so this count and the
        // dialog list agree.
        ClassPlans.Ctx ctx = ClassPlans.load(activity);
        String today = ClassPlans.ymd(System.currentTimeMillis());
        java.util.List<ExamCountdown.Event> all = ExamCountdownStore.allCandidates(
                activity, ctx.t, ctx.start, ctx.totalWeeks, today);
        java.util.Set<String> hidden = ExamCountdownStore.hiddenIds(activity);
        int shown = 0;
        // Counts candidates whose id is not hidden. With 4 candidates and 1 hidden, shown is 3 and
        // the subtitle reads 3 / 4.
        for (ExamCountdown.Event ev : all) if (!hidden.contains(ev.id)) shown++;
        TextView filterSub = settingsFragment.findViewById(R.id.tv_widget_exam_filter_sub);
        if (filterSub != null) {
            String text;
            // The empty list is checked first; otherwise shown == size == 0 would be reported as
            // all selected.
            if (all.isEmpty()) text = "当前课表暂无考试，长按课表卡片可手动添加";
            else if (shown == all.size()) text = "全部已检测考试（共 " + all.size() + " 场）";
            else if (shown == 0) text = "已全部取消勾选，小组件不显示考试";
            else text = "已选 " + shown + " / " + all.size() + " 场";
            filterSub.setText(text);
        }

        int lead = Prefs.widgetExamLeadDays(activity);
        TextView leadSub = settingsFragment.findViewById(R.id.tv_widget_exam_lead_sub);
        if (leadSub != null) {
            // A lead of 0 means no day limit.
            leadSub.setText(lead == 0 ? "不限天数（有考试就显示）" : "考前 " + lead + " 天内才显示");
        }
        int interval = Prefs.widgetExamFlipSeconds(activity);
        TextView intervalSub = settingsFragment.findViewById(R.id.tv_widget_exam_interval_sub);
        if (intervalSub != null) {
            // An interval of 0 means no automatic switching between exams.
            intervalSub.setText(interval == 0 ? "不自动切换（只看最近一场）" : "每 " + interval + " 秒切换一次");
        }

        // 入口页上小组件一行的摘要
        TextView pageSub = settingsFragment.findViewById(R.id.tv_settings_widget_page_sub);
        if (pageSub != null) {
            // The placed-widget prefix is left out when nothing is placed, so the summary may
            // start directly with the exam wording.
            int placed = ClassWidget.placedCount(activity);
            pageSub.setText((placed > 0 ? "已放 " + placed + " 个，" : "")
                    + (enabled
                    ? (lead == 0 ? "考试倒计时开启" : "考前 " + lead + " 天提醒")
                    : "考试倒计时已关"));
        }
    }

    /** 小组件父开关：写入 pref → 刷小组件 → 重画。 */
    private void onWidgetExamToggled(CompoundButton b, boolean on) {
        // Order: save the pref, update every widget, then redraw the section so the sub-rows
        // enable or disable.
        Prefs.setWidgetExamEnabled(activity, on);
        ClassWidget.updateAll(activity.getApplicationContext());
        renderWidgetExamSettings();
    }

    /** 整行点击也能拨动开关。 */
    private static void flipExamSwitch(MaterialSwitch sw, View v) { sw.toggle(); }

    /** 行点击：选择显示哪些考试。 */
    private void openExamFilterDialog(View v) { showExamFilterDialog(); }

    /** 行点击：提前几天开始提醒。 */
    private void openExamLeadDialog(View v) { showExamLeadDialog(); }

    /** 行点击：多场考试切换间隔。 */
    private void openExamIntervalDialog(View v) { showExamIntervalDialog(); }

    /** 选好小组件背景图后在后台线程导入。 */
    public void onWidgetImagePicked(Uri uri) {
        // The toast is shown on the UI thread before the work moves to the background.
        Toast.makeText(activity, "正在处理图片…", Toast.LENGTH_SHORT).show();
        // The application context is what the background thread passes to WidgetBg.importFrom and
        // ClassWidget.updateAll.
        Context app = activity.getApplicationContext();
        // Import runs off the main thread on a thread named widget-bg; results come back through
        // runOnUiThread.
        new Thread(() -> onWidgetImagePickedBackground(app, uri), "widget-bg").start();
    }

    /** 后台导入图片，完成后回主线程刷新界面并提示结果。 */
    private void onWidgetImagePickedBackground(Context app, Uri uri) {
        // Widgets are only updated after a successful import; a failure leaves them as they were.
        boolean ok = WidgetBg.importFrom(app, uri);
        if (ok) ClassWidget.updateAll(app);
        activity.runOnUiThread(() -> {
            // Once finishing has started, the result is dropped and neither the views nor the
            // toast are touched.
            if (activity.isFinishing()) return;   // Activity 已在结束就不再更新界面
            renderWidgetBg();
            Toast.makeText(activity, ok ? "组件背景换好了" : "这张图读不了，换一张试试",
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The index maps to follow system, light and dark (0, 1, 2) and is stored as the night-mode
     * value without conversion.
     */
    private void onNightSegment(View v, int i) {
        // 点当前项不做任何事
        if (i == Prefs.nightMode(activity)) return;
        // Capture runs before the pref change and applyNightMode, receiving the current tab and
        // settings page.
        ThemeReveal.capture(activity, v, activity.currentTab, settingsPage);
        Prefs.setNightMode(activity, i);
        ClassWidget.updateAll(activity.getApplicationContext());
        // Widgets are updated before the night mode is applied app-wide.
        App.applyNightMode(i);
    }

    /** 分段选择器：选中项整块深色底。 */
    private void renderSegment(int containerId, String[] labels, int selected, SegmentPick pick) {
        // Renders one equal-width text view per label; only the selected index gets the filled
        // pill and bold text.
        LinearLayout box = settingsFragment.findViewById(containerId);
        if (box == null) return;
        box.removeAllViews();
        float d = activity.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        // Container corner radius is 19 dp in glass mode and 6 dp otherwise; the border stroke is
        // used only outside glass mode.
        bg.setCornerRadius((G.GLASS ? 19 : 6) * d);
        if (G.GLASS) {
            bg.setColor(G.CHIP);
        } else {
            bg.setStroke(Math.max(1, Math.round(d)), G.STROKE);
        }
        box.setBackground(bg);
        int pad = Math.round(3 * d);
        // The 3 dp padding leaves a gap between the container edge and the selected pill.
        box.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < labels.length; i++) {
            TextView seg = new TextView(activity);
            seg.setText(labels[i]);
            seg.setGravity(Gravity.CENTER);
            seg.setTextSize(12.5f);
            // If selected is outside 0..length−1, no segment is highlighted.
            boolean on = i == selected;
            seg.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            seg.setTextColor(on ? G.ON_INK : G.SUB);
            if (on) {
                GradientDrawable pill = new GradientDrawable();
                pill.setCornerRadius((G.GLASS ? 16 : 4) * d);
                pill.setColor(G.INK);
                seg.setBackground(pill);
            }
            // lambda 只能捕获 effectively final 的变量
            final int idx = i;
            seg.setOnClickListener(v -> pick.pick(v, idx));
            // Zero width with weight 1 splits the space evenly: three labels each get a third.
            box.addView(seg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * The stored night mode is used as the selected index, so only values 0 to 2 highlight a
     * segment.
     */
    private void renderNightSegment() {
        renderSegment(R.id.seg_night_mode, new String[]{"跟随系统", "浅色", "深色"},
                Prefs.nightMode(activity), this::onNightSegment);
    }

    /** 外观主题分段：纸墨 ↔ 磨砂玻璃。 */
    private void renderThemeSegment() {
        // Index 0 and 1 are stored directly as the theme value.
        renderSegment(R.id.seg_theme, new String[]{"纸墨", "磨砂玻璃"},
                Prefs.theme(activity), this::onThemeSegment);
    }

    /** 换外观：同值短路 → 震动 → 截图 → 保存并重建 Activity。 */
    private void onThemeSegment(View v, int i) {
        // Tapping the current theme returns early: no haptic feedback and no recreate.
        final int cur = Prefs.theme(activity);
        if (i == cur) return;
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Capture runs before the pref is saved and the activity is recreated.
        ThemeReveal.capture(activity, v, activity.currentTab, settingsPage);
        Prefs.setTheme(activity, i);
        // recreate rebuilds the activity, so this instance's views are replaced and the new theme
        // applies on rebuild.
        activity.recreate();
    }

    /** 小组件背景分段：1 = 选图，0 = 恢复默认。 */
    private void onWidgetBgSegment(View v, int i) {
        // Index 1 only launches the picker; the segment highlight changes when renderWidgetBg next
        // runs with a custom image active.
        if (i == 1) WidgetBg.pick(activity);
        else if (WidgetBg.active(activity)) {
            WidgetBg.clear(activity, false);
            ClassWidget.updateAll(activity.getApplicationContext());
            renderWidgetBg();
        }
    }

    /**
     * The parameters d and w come from the dialog button callback; only the input text is read.
     */
    private void onCustomLeadEntered(EditText input, DialogInterface d, int w) {
        int days;
        // Any parse failure (empty text, letters, or a number too large for int) leads to the same
        // toast as an out-of-range value.
        try { days = Integer.parseInt(input.getText().toString().trim()); }
        catch (Exception e) {
            Toast.makeText(activity, "请输入 1 到 365 之间的整数", Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepts 1 to 365 only. For example, "21" is saved and the lead summary reads 21 days.
        // The positive button has already closed the dialog, so an invalid entry leaves the saved
        // value unchanged.
        if (days < 1 || days > 365) {
            Toast.makeText(activity, "请输入 1 到 365 之间的整数", Toast.LENGTH_SHORT).show();
            return;
        }
        Prefs.setWidgetExamLeadDays(activity, days);
        ClassWidget.updateAll(activity.getApplicationContext());
        renderWidgetExamSettings();
    }

    /** 「全选」：勾上所有项并同步列表上的勾选状态。 */
    private static void selectAllExams(AlertDialog dlg, boolean[] checks, View v) {
        // Both the checks array, which the OK button reads, and the list's visible check marks are
        // updated, so they stay in step.
        android.widget.ListView lv = dlg.getListView();
        for (int i = 0; i < checks.length; i++) {
            checks[i] = true;
            if (lv != null) lv.setItemChecked(i, true);
        }
    }

    /** 选择小组件上显示哪些考试。 */
    private void showExamFilterDialog() {
        ClassPlans.Ctx ctx = ClassPlans.load(activity);
        String today = ClassPlans.ymd(System.currentTimeMillis());
        java.util.List<ExamCountdown.Event> all = ExamCountdownStore.allCandidates(
                activity, ctx.t, ctx.start, ctx.totalWeeks, today);
        // With no candidates, an explanatory message is shown instead of an empty choice list.
        if (all.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle("显示的考试")
                    .setMessage("当前课表没有检测到四六级、计算机二级、考研、国考、普通话或期末等考试，长按课表上的任意课程卡片也能手动设置。")
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        java.util.Set<String> hidden = ExamCountdownStore.hiddenIds(activity);
        String[] labels = new String[all.size()];
        boolean[] checks = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) {
            ExamCountdown.Event ev = all.get(i);
            // Days are clamped at 0, so a remaining value of −2 is labelled as today rather than
            // negative.
            int days = Math.max(0, ExamCountdown.remainingDays(today, ev.date));
            labels[i] = ev.name + "（" + (days == 0 ? "今天" : days + "天后") + "）";
            // An item starts checked unless its id is already in the hidden set.
            checks[i] = !hidden.contains(ev.id);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("显示的考试")
                .setMultiChoiceItems(labels, checks,
                        (d, w, c) -> checks[w] = c)
                .setNeutralButton("全选", null)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> applyExamFilter(hidden, all, checks));
        AlertDialog dialog = b.create();
        // 「全选」在显示后另设监听，点了不关闭对话框
        dialog.setOnShowListener(dd ->
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setOnClickListener(v -> selectAllExams(dialog, checks, v)));
        dialog.show();
    }

    private void applyExamFilter(java.util.Set<String> hidden,
                                 java.util.List<ExamCountdown.Event> all, boolean[] checks) {
        // Starts from a copy of the old hidden set, so hidden ids outside the current candidates
        // stay hidden. Hidden {a, x}, candidates a, b and checks [true, false] give {x, b}.
        java.util.Set<String> next = new java.util.HashSet<>(hidden);
        for (int i = 0; i < all.size(); i++) {
            String id = all.get(i).id;
            if (checks[i]) next.remove(id); else next.add(id);
        }
        // The new set is saved, then widgets and the summary are refreshed in that order.
        ExamCountdownStore.setHiddenIds(activity, next);
        ClassWidget.updateAll(activity.getApplicationContext());
        renderWidgetExamSettings();
    }

    /**
     * 多场考试轮播间隔：0=不自动切换。
     */
    private void showExamIntervalDialog() {
        // secs and labels are parallel arrays; the dialog index selects both, so they must stay
        // aligned.
        int[] secs = {3, 6, 10, 15, 0};
        String[] labels = {"每 3 秒", "每 6 秒（默认）", "每 10 秒", "每 15 秒", "不自动切换"};
        int cur = Prefs.widgetExamFlipSeconds(activity);
        // Defaults to index 1 (6 seconds) when the stored value is not one of the listed
        // intervals.
        int checked = 1;
        for (int i = 0; i < secs.length; i++) if (secs[i] == cur) checked = i;
        new AlertDialog.Builder(activity)
                .setTitle("多场考试切换间隔")
                .setSingleChoiceItems(labels, checked, (d, w) -> {
                    // Selecting an item saves at once and closes the dialog; there is no separate
                    // confirm button.
                    Prefs.setWidgetExamFlipSeconds(activity, secs[w]);
                    ClassWidget.updateAll(activity.getApplicationContext());
                    renderWidgetExamSettings();
                    d.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 提前几天开始提醒：常用档位 + 末项自定义天数。
     */
    private void showExamLeadDialog() {
        // −1 marks the custom entry and is never saved.
        int[] days = {0, 7, 14, 30, 60, -1};
        String[] labels = {"不限天数（有考试就显示）", "考前 7 天内", "考前 14 天内",
                "考前 30 天内", "考前 60 天内", "自定义天数…"};
        int cur = Prefs.widgetExamLeadDays(activity);
        int checked = 5;   // 不在档位里的已设值选中「自定义」
        // Only the first five values are compared, so the −1 entry is never matched. A stored 21
        // matches none and leaves the custom item (index 5) checked; a stored 0 selects the first
        // item.
        for (int i = 0; i < 5; i++) if (days[i] == cur) checked = i;
        new AlertDialog.Builder(activity)
                .setTitle("提前几天开始提醒")
                .setSingleChoiceItems(labels, checked, (d, w) -> {
                    // Dismissed first, so the custom-days dialog opens without this list
                    // underneath.
                    d.dismiss();
                    // The custom entry opens the number dialog and returns without writing a pref.
                    if (days[w] < 0) { showCustomLeadDaysDialog(); return; }
                    Prefs.setWidgetExamLeadDays(activity, days[w]);
                    ClassWidget.updateAll(activity.getApplicationContext());
                    renderWidgetExamSettings();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 自定义天数入口：数字键盘直输。 */
    private void showCustomLeadDaysDialog() {
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * d);
        box.setPadding(pad, Math.round(12 * d), pad, 0);
        EditText input = new EditText(activity);
        // The number keyboard offers digits; the value is still parsed and range-checked in
        // onCustomLeadEntered.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setHint("输入 1~365 的天数，例如 21");
        input.setHintTextColor(G.MUTE);
        input.setTextColor(G.INK);
        input.setTextSize(15);
        input.setBackgroundResource(R.drawable.bg_gauge_input);
        int innerPad = Math.round(10 * d);
        input.setPadding(0, innerPad, 0, innerPad);
        int cur = Prefs.widgetExamLeadDays(activity);
        // Only positive leads are prefilled; 0 (no limit) leaves the field empty, with the hint
        // showing. The cursor is moved to the end of the prefilled text.
        if (cur > 0) {
            input.setText(Integer.toString(cur));
            input.setSelection(input.getText().length());
        }
        box.addView(input);
        new AlertDialog.Builder(activity)
                .setTitle("自定义提醒天数")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, w) -> onCustomLeadEntered(input, dialog, w))
                .show();
    }

    // ---- 事件处理 ----

    /** 关于卡：打开关于页。 */
    private void openAbout(View v) {
        // Opens the about screen.
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    private void showRootFromTimetable(View v) { showPage(R.id.settings_page_root); }

    private void showRootFromWidget(View v) { showPage(R.id.settings_page_root); }

    private void showRootFromGeneral(View v) { showPage(R.id.settings_page_root); }

    /** 导出课表 .ics。 */
    private void exportIcs(View v) { activity.exportIcs(); }

    /** 下雨提示开关：开启时没有权限就去申请，有权限就刷新天气。 */
    private void onRainHintChanged(CompoundButton b, boolean on) {
        // The pref is saved first, so the permission and refresh paths below see the new value.
        Prefs.setRainHint(activity, on);
        if (on) {
            // Enabling without permission starts the permission request; with permission, weather
            // is refreshed and the timetable tab is redrawn when done.
            if (!RainWeather.hasPermission(activity)) {
                RainWeather.askPermissionFromSetting(activity);
            } else {
                RainWeather.refreshIfNeeded(activity, false, activity::refreshTimetableTab);
            }
        }
        // The timetable tab and widgets are refreshed for both on and off.
        activity.refreshTimetableTab();
        ClassWidget.updateAll(activity.getApplicationContext());
    }

    private static void flipSwitchFromRow(MaterialSwitch sw, View v) {
        // 整行点击也能拨动开关
        sw.toggle();
    }

    /** 成绩通知：先写设置再调度检查任务。 */
    private void onGradeNotifyChanged(CompoundButton b, boolean on) {
        Prefs.setGradeNotify(activity, on);
        // Scheduling is called in both directions, after the pref has been written.
        GradeCheckWorker.schedule(activity);
        // Notification permission is only requested when turning the feature on.
        if (on) Notify.requestPermissionIfNeeded(activity);
    }

    /** 成绩入口卡：开成绩页。 */
    private void openGrades(View v) {
        activity.startActivity(new Intent(activity, GradesActivity.class));
    }

    private void openScheduleSettings(View v) {
        activity.startActivity(new Intent(activity, ScheduleSettingsActivity.class));
    }

    /** 课表入口卡：开课表设置页。 */
    private void openTimetableSettings(View v) {
        activity.startActivity(new Intent(activity, TimetableSettingsActivity.class));
    }

    /** 打开项目主页。 */
    private void openRepo(View v) {
        // Opens the project page through Updater.open.
        Updater.open(activity, "https://code.example/project");
    }

    // ---- 子入口转发 ----

    private void syncTimetable(View v) {
        // These handlers forward to activity methods or helper classes and keep no state here.
        activity.syncTimetable();
    }

    private void openPortal(View v) {
        // The key "portal" is passed to the activity's web opener.
        activity.openWeb("portal");
    }

    private void exportTimetableJson(View v) {
        TimetableFiles.exportJson(activity);
    }

    private void importTimetable(View v) {
        TimetableFiles.pickImport(activity);
    }

    private void importExcelTimetable(View v) {
        TimetableFiles.pickExcelImport(activity);
    }

    private void confirmClearLocalData(View v) {
        // Clearing happens only through the confirm button; cancel and back leave everything
        // unchanged.
        new AlertDialog.Builder(activity)
                .setTitle("清空本地数据")
                .setMessage("将清空课表、成绩与作息配置，且不可恢复。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (d, w) -> clearLocalData(d, w))
                .show();
    }

    private void resetTargets(View v) {
        // Restores the default targets and clears the stored portal host; refresh then shows the
        // status line without a node host.
        TargetStore.resetToDefaults(activity);
        Prefs.clearPortalHost(activity);
        refresh();
        Toast.makeText(activity, "已重置代理节点与默认路径配置", Toast.LENGTH_SHORT).show();
    }

    private void openTargetEdit(View v) {
        activity.startActivity(new Intent(activity, TargetEditActivity.class));
    }

    /** 校园入口：可见性由 bindSchoolRow 按学校决定。 */
    private void openCampus(View v) {
        activity.startActivity(new Intent(activity, CampusActivity.class));
    }

    /**
     * Uses the activity's schoolPicker instance.
     */
    private void pickSchool(View v) { activity.schoolPicker.show(); }

    /** 打开同学页。 */
    private void openClassmates(View v) {
        activity.startActivity(new Intent(activity, ClassmatesActivity.class));
    }

    /** 课表子页入口。 */
    private void showTimetablePage(View v) { showPage(R.id.settings_page_timetable); }

    /** 趣味页入口。 */
    private void openFun(View v) {
        activity.startActivity(new Intent(activity, FunActivity.class));
    }

    /** 小组件子页入口。 */
    private void showWidgetPage(View v) { showPage(R.id.settings_page_widget); }

    /** 通用子页入口。 */
    private void showGeneralPage(View v) { showPage(R.id.settings_page_general); }

    // ---- 上课前多久提醒 ----

    private void bindClassRemind() {
        MaterialSwitch sw = settingsFragment.findViewById(R.id.switch_class_remind);
        TextView sub = settingsFragment.findViewById(R.id.tv_class_remind_sub);
        View row = settingsFragment.findViewById(R.id.row_class_remind);
        // Without the switch nothing is bound, not even the row; a missing subtitle is handled
        // inside renderClassRemindSub.
        if (sw == null) return;
        // One Runnable shared by the toggle and the lead picker, so both refresh the subtitle the
        // same way.
        Runnable refreshSub = () -> renderClassRemindSub(sub);
        // The old listener is removed before seeding, so setChecked does not save, reschedule or
        // ask for permission.
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(Prefs.classRemind(activity));
        refreshSub.run();
        sw.setOnCheckedChangeListener((b, on) -> onClassRemindToggledState(refreshSub, b, on));
        if (row != null) row.setOnClickListener(v -> onClassRemindToggled(refreshSub, sw, v));
    }

    /** 行点击：关着就打开开关；开着就选择提前多少分钟。 */
    private void onClassRemindToggled(Runnable refreshSub, MaterialSwitch sw, View row) {
        // While reminders are off, a row tap only turns them on; setChecked(true) fires
        // onClassRemindToggledState. The lead picker opens on the next tap.
        if (!Prefs.classRemind(activity)) {
            sw.setChecked(true);
            return;
        }
        String[] labels = new String[REMIND_LEADS.length];
        // Defaults to index 1 (10 minutes) if the stored lead is not in REMIND_LEADS; a stored 15
        // selects index 2.
        int checked = 1;
        for (int i = 0; i < REMIND_LEADS.length; i++) {
            labels[i] = "提前 " + REMIND_LEADS[i] + " 分钟";
            if (REMIND_LEADS[i] == Prefs.classRemindLead(activity)) checked = i;
        }
        new AlertDialog.Builder(activity)
                .setTitle("上课前多久提醒")
                .setSingleChoiceItems(labels, checked, (d, w) -> onClassRemindLeadPicked(refreshSub, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onClassRemindToggledState(Runnable refreshSub, CompoundButton b, boolean on) {
        // Saves, asks for permission only when enabling, then reschedules, so the schedule follows
        // the new state.
        Prefs.setClassRemind(activity, on);
        if (on) Notify.requestPermissionIfNeeded(activity);
        ClassReminder.reschedule(activity);
        refreshSub.run();
    }

    private void onClassRemindLeadPicked(Runnable refreshSub, DialogInterface d, int w) {
        // w is the dialog index into REMIND_LEADS; the new lead is saved before rescheduling.
        Prefs.setClassRemindLead(activity, REMIND_LEADS[w]);
        ClassReminder.reschedule(activity);
        refreshSub.run();
        d.dismiss();
    }

    /** 副标题：提前多久；开着但系统通知被关时提示收不到。 */
    private void renderClassRemindSub(TextView sub) {
        if (sub == null) return;
        String text = "提前 " + Prefs.classRemindLead(activity) + " 分钟通知课程和教室";
        // Three outcomes: reminders off shows only the lead; on without notification access adds
        // the warning; on with access adds the prompt to change the time.
        if (Prefs.classRemind(activity) && !ClassReminder.canNotify(activity)) {
            text += " · 通知被关了，收不到";
        } else if (Prefs.classRemind(activity)) {
            text += " · 点这里改时间";
        }
        sub.setText(text);
    }

    // ---- 下一节课常驻通知 ----

    private void bindNextClassNotice() {
        MaterialSwitch sw = settingsFragment.findViewById(R.id.switch_next_class_notice);
        TextView sub = settingsFragment.findViewById(R.id.tv_next_class_notice_sub);
        View row = settingsFragment.findViewById(R.id.row_next_class_notice);
        // Same binding pattern as bindClassRemind: detach the listener, seed the switch and
        // subtitle, then attach the listeners.
        if (sw == null) return;
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(Prefs.nextClassNotice(activity));
        renderNextClassNoticeSub(sub);
        sw.setOnCheckedChangeListener((b, on) -> onNextClassNoticeToggled(sub, b, on));
        if (row != null) row.setOnClickListener(v -> flipNextClassSwitch(sw, v));
    }

    private void onNextClassNoticeToggled(TextView sub, CompoundButton b, boolean on) {
        // Saves first, then NextClassNotice.update with the app context, then redraws the
        // subtitle.
        Prefs.setNextClassNotice(activity, on);
        if (on) Notify.requestPermissionIfNeeded(activity);
        NextClassNotice.update(activity.getApplicationContext());
        renderNextClassNoticeSub(sub);
    }

    /** 副标题随开关变化；开着但系统通知被关时提示显示不出来。 */
    private void renderNextClassNoticeSub(TextView sub) {
        if (sub == null) return;
        // Also checked through ClassReminder.canNotify. The three texts cover off, on without
        // notification access, and on.
        sub.setText(Prefs.nextClassNotice(activity) && !ClassReminder.canNotify(activity)
                ? "一条静音的常驻通知：课名、时间、教室 · 通知被关了，显示不出来"
                : Prefs.nextClassNotice(activity)
                ? "一条静音的常驻通知：课名、时间、教室 · 今天上完显示明天第一节"
                : "一条静音的常驻通知：课名、时间、教室");
    }

    private static void flipNextClassSwitch(MaterialSwitch sw, View v) { sw.toggle(); }

    /** 校徽异步加载完成：界面还在、学校没变才显示。 */
    private void applySchoolBadge(String schoolId, ImageView img, TextView index, Bitmap bm) {
        // Guards against a late callback after the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed() || settingsFragment == null) return;
        // The badge only applies if the school it was loaded for is still current; a switch during
        // loading drops the result.
        if (!schoolId.equals(Schools.current(activity).id)) return;   // 加载期间切换了学校
        if (img == null || index == null) return;
        img.setImageBitmap(bm);
        // Fades in over 220 ms. The index text becomes INVISIBLE, keeping its layout space.
        img.setAlpha(0f);
        img.setVisibility(View.VISIBLE);
        img.animate().alpha(1f).setDuration(220).start();
        index.setVisibility(View.INVISIBLE);
    }

    /** 学校行的校徽：有缓存直接显示，否则先显示序号再异步加载。 */
    private void bindSchoolBadge(SchoolProfile profile) {
        if (settingsFragment == null) return;
        ImageView img = settingsFragment.findViewById(R.id.iv_settings_school_badge);
        TextView index = settingsFragment.findViewById(R.id.tv_settings_school_index);
        if (img == null || index == null) return;
        // A cached bitmap is shown immediately, with no fade.
        Bitmap cached = SchoolBadgeLoader.cached(activity, profile);
        if (cached != null) {
            img.setImageBitmap(cached);
            img.setVisibility(View.VISIBLE);
            index.setVisibility(View.INVISIBLE);
            return;
        }
        // Until the load finishes, the index text is shown in place of the badge.
        img.setVisibility(View.GONE);
        index.setVisibility(View.VISIBLE);
        // The id is captured before the async call, so applySchoolBadge compares against the
        // school this load started for.
        String id = profile.id;
        SchoolBadgeLoader.ensure(activity, profile,
                bmp -> applySchoolBadge(id, img, index, bmp));
    }

    private void bindSchoolRow(SchoolProfile profile) {
        bindSchoolBadge(profile);
        TextView sub = settingsFragment.findViewById(R.id.tv_settings_school_sub);
        if (sub != null) {
            // The main school gets a fixed scope. Other schools get a vendor label (an OTHER
            // vendor whose login URL contains a specific marker gets a fixed name instead), then
            // sync wording and an optional grades part.
            String scope = profile.isEcut()
                    ? "已适配 · 课表、成绩、校历、地图"
                    : ((profile.vendor == SchoolProfile.Vendor.OTHER && profile.loginUrl != null
                        && profile.loginUrl.contains("wdkb")) ? "金智" : profile.vendor.label) + "教务"
                      + (profile.supportsBackgroundSync() ? " · 可后台同步课表" : " · 在教务页「导入此页课表」")
                      + (profile.supportsGrades() ? " · 成绩" : "");
            sub.setText(profile.name + " · " + scope);
        }
        // Campus row and its hairline follow profile.ecutFeatures rather than isEcut.
        int campusVis = profile.ecutFeatures ? View.VISIBLE : View.GONE;
        View campus = settingsFragment.findViewById(R.id.row_settings_campus);
        if (campus != null) campus.setVisibility(campusVis);
        View campusHair = settingsFragment.findViewById(R.id.hair_settings_campus);
        if (campusHair != null) campusHair.setVisibility(campusVis);
        TextView portalBtn = settingsFragment.findViewById(R.id.btn_settings_open_portal);
        if (portalBtn != null) portalBtn.setText("登录" + Schools.loginLabel(activity));
        TextView gradeSummary = settingsFragment.findViewById(R.id.tv_settings_grade_summary);
        // refresh writes the grade summary before calling bindSchoolRow, so this unsupported
        // notice replaces it.
        if (gradeSummary != null && !profile.supportsGrades()) gradeSummary.setText("这个学校暂不支持成绩");
    }

    /** 其他学校的教务登录状态行。 */
    private void bindOtherSchoolAccount(SchoolProfile profile, TextView status,
                                        TextView badge, boolean sessionOk) {
        String hint = profile.supportsBackgroundSync()
                ? "课表可在后台同步"
                : "登录后在课表页点「导入此页课表」";
        // Expiry is only reported when a session exists; without one the first-use text is shown.
        if (sessionOk && Prefs.sessionExpired(activity)) {
            status.setText("登录已过期：点「登录教务系统」重新登录一次");
            if (badge != null) {
                badge.setText("● 登录已过期");
                // In the expired state the badge color is set but the background is left
                // unchanged.
                badge.setTextColor(G.ACCENT);
            }
            return;
        }
        if (sessionOk) {
            status.setText("教务系统已登录 · " + hint);
            if (badge != null) {
                badge.setText("● 已登录");
                badge.setTextColor(G.INK);
                badge.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            status.setText("首次使用请点「登录教务系统」，在网页里登录你的教务账号；" + hint);
            if (badge != null) {
                badge.setText("○ 待连接");
                badge.setTextColor(G.MUTE);
                badge.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /** 小组件考试设置：父开关与三行入口。 */
    private void bindWidgetExamSettings() {
        MaterialSwitch master = settingsFragment.findViewById(R.id.switch_widget_exam_enabled);
        View masterRow = settingsFragment.findViewById(R.id.row_widget_exam_enabled);
        if (master != null) {
            // Detached while the stored state is seeded, so binding does not write the pref or
            // update widgets.
            master.setOnCheckedChangeListener(null);   // 先摘掉监听，回填状态时不触发
            master.setChecked(Prefs.widgetExamEnabled(activity));
            master.setOnCheckedChangeListener(this::onWidgetExamToggled);
            // A row tap toggles the master, which runs onWidgetExamToggled through the listener.
            if (masterRow != null) masterRow.setOnClickListener(v -> flipExamSwitch(master, v));
        }
        View filterRow = settingsFragment.findViewById(R.id.row_widget_exam_filter);
        if (filterRow != null) filterRow.setOnClickListener(this::openExamFilterDialog);
        View leadRow = settingsFragment.findViewById(R.id.row_widget_exam_lead);
        if (leadRow != null) leadRow.setOnClickListener(this::openExamLeadDialog);
        View intervalRow = settingsFragment.findViewById(R.id.row_widget_exam_interval);
        if (intervalRow != null) intervalRow.setOnClickListener(this::openExamIntervalDialog);
    }

    /** 小组件子页：放置、后台权限、背景与遮罩、考试设置。 */
    private void bindWidget() {
        View pin = settingsFragment.findViewById(R.id.row_widget_pin);
        if (pin != null) pin.setOnClickListener(this::choosePinWidget);
        View bgAllow = settingsFragment.findViewById(R.id.row_widget_bg_allow);
        if (bgAllow != null) bgAllow.setOnClickListener(this::showBgAllow);
        View reset = settingsFragment.findViewById(R.id.btn_widget_bg_reset);
        if (reset != null) reset.setOnClickListener(this::resetWidgetBg);
        SeekBar seek = settingsFragment.findViewById(R.id.seek_widget_mask);
        if (seek != null) {
            // Seeded before the listener is attached; renderWidgetBg later only sets it when it
            // differs.
            seek.setProgress(Prefs.widgetMask(activity));
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar b, int p, boolean user) {
                    // 拖动中只更新标签，保存和刷新留到松手
                    TextView maskText = settingsFragment.findViewById(R.id.tv_widget_mask);
                    if (maskText != null) maskText.setText(p + "%");
                }

                @Override public void onStartTrackingTouch(SeekBar b) { }

                @Override
                public void onStopTrackingTouch(SeekBar b) {
                    // Saved only on release, so dragging does not update widgets for each
                    // intermediate value.
                    Prefs.setWidgetMask(activity, b.getProgress());
                    ClassWidget.updateAll(activity.getApplicationContext());
                    renderWidgetBg();
                }
            });
        }
        // Listeners are bound first, then the background and exam sections are rendered from
        // prefs.
        bindWidgetExamSettings();
        renderWidgetBg();
        renderWidgetExamSettings();
    }

    private void choosePinWidget(View v) {
        PinWidgetActivity.choose(activity);
    }

    private void showBgAllow(View v) {
        BgAllow.show(activity);
    }

    private void resetWidgetBg(View v) {
        // Clears with the true flag, unlike the segment's false, then updates widgets, re-renders
        // and confirms with a toast.
        WidgetBg.clear(activity, true);
        ClassWidget.updateAll(activity.getApplicationContext());
        renderWidgetBg();
        Toast.makeText(activity, "组件背景已恢复默认", Toast.LENGTH_SHORT).show();
    }

    /** 清空本地课表、成绩与作息配置，并刷新相关界面、提醒和小组件。 */
    private void clearLocalData(DialogInterface d, int w) {
        // Stores are cleared and the related prefs reset first: empty sync time and start date,
        // demo flag off, no new-grade keys, week 1.
        TimetableStore.clear(activity);
        GradesStore.clear(activity);
        ScheduleSettingsStore.clear(activity);
        Prefs.setLastSyncTime(activity, "");
        Prefs.setGradesDemo(activity, false);
        Prefs.setNewGradeKeys(activity, java.util.Collections.<String>emptySet());
        Prefs.setSemesterStartDate(activity, "");
        Prefs.setCurrentWeek(activity, 1);
        // Cancels the notification with id 2001.
        NotificationManagerCompat.from(activity).cancel(2001);
        // Widgets, reminders, the persistent notice, the timetable tab and this page are refreshed
        // after the data is gone, so they all read the empty state.
        ClassWidget.updateAll(activity.getApplicationContext());
        ClassReminder.reschedule(activity.getApplicationContext());
        NextClassNotice.update(activity.getApplicationContext());
        activity.refreshTimetableTab();
        refresh();
        Toast.makeText(activity, "本地数据已清空", Toast.LENGTH_SHORT).show();
    }

    /** 重读各项摘要与登录状态。 */
    public void refresh() {
        // Each summary is rebuilt from stored data; missing views are skipped one by one.
        if (settingsFragment == null) return;
        TextView gradeSummary = settingsFragment.findViewById(R.id.tv_settings_grade_summary);
        if (gradeSummary != null) {
            Grades grades = GradesStore.load(activity);
            // Locale.US keeps a dot as the decimal separator. A GPA of 3.456 and weighted 85.24
            // show as 3.46 and 85.2; no courses show the not-synced text.
            gradeSummary.setText(grades.totalCourseCount() == 0 ? "尚未同步成绩"
                    : String.format(Locale.US, "GPA %.2f  ·  加权 %.1f%s",
                            grades.summary.gpa, grades.summary.weightedScore,
                            Prefs.isGradesDemo(activity) ? "  ·  演示数据" : ""));
        }
        TextView statusLine = settingsFragment.findViewById(R.id.tv_settings_status_line);
        if (statusLine != null) {
            // The main school shows an academic-calendar line for today's date; other schools show
            // only the school name.
            statusLine.setText(Schools.isEcut(activity)
                    ? AcademicCalendar.statusLine(WeekMath.todayDateLabel())
                    : Schools.current(activity).name);
        }
        TextView gradeNew = settingsFragment.findViewById(R.id.tv_settings_grade_new);
        if (gradeNew != null) {
            int count = Prefs.newGradeKeys(activity).size();
            // With new grades the label becomes an accent count in bold monospace; with none it
            // becomes a plain chevron in the muted color.
            if (count > 0) {
                gradeNew.setText("● " + count + " 门新成绩");
                gradeNew.setTextSize(11);
                gradeNew.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                gradeNew.setTextColor(G.ACCENT);
            } else {
                gradeNew.setText("›");
                gradeNew.setTextSize(22);
                gradeNew.setTypeface(Typeface.DEFAULT);
                gradeNew.setTextColor(G.MUTE);
            }
        }
        TextView scheduleSummary = settingsFragment.findViewById(R.id.tv_settings_schedule_summary);
        if (scheduleSummary != null) {
            ScheduleSettings settings = ScheduleSettingsStore.load(activity);
            // For 11 sections this reads: 11 per day, the first section's start time, then the
            // range label of section 11.
            int sections = settings.sectionCount();
            scheduleSummary.setText("每天 " + sections + " 节  ·  第 1 节 "
                    + settings.firstClassStart + " 开始  ·  第 " + sections + " 节 "
                    + settings.rangeLabel(sections));
        }
        TextView timetableSummary = settingsFragment.findViewById(R.id.tv_settings_timetable_summary);
        if (timetableSummary != null) {
            String startDate = Prefs.semesterStartDate(activity);
            // A display-days value of 5 shows five-day mode; any other value shows seven-day. A
            // note is added when no semester start date is set.
            timetableSummary.setText((Prefs.displayDays(activity) == 5 ? "五天模式" : "七天模式")
                    .concat(startDate.isEmpty() ? "  ·  未设开学日期" : ""));
        }
        MaterialSwitch rainSwitch = settingsFragment.findViewById(R.id.switch_rain_hint);
        // When it differs, setChecked fires onRainHintChanged, which writes the same value back
        // and, if on, runs the permission or weather-refresh path.
        if (rainSwitch != null && rainSwitch.isChecked() != Prefs.rainHint(activity)) {
            rainSwitch.setChecked(Prefs.rainHint(activity));
        }
        SchoolProfile profile = Schools.current(activity);
        // School row first, then the login status, which takes one of two paths depending on
        // isEcut.
        bindSchoolRow(profile);
        TextView status = settingsFragment.findViewById(R.id.host_status_text);
        TextView badge = settingsFragment.findViewById(R.id.tv_settings_node_badge);
        String host = Prefs.portalHost(activity);
        boolean sessionOk = Prefs.hasPortalSession(activity);
        if (status != null && !profile.isEcut()) {
            bindOtherSchoolAccount(profile, status, badge, sessionOk);
        } else if (status != null) {
            if (sessionOk) {
                // The node host is shown when it is non-empty; otherwise a generic logged-in text
                // is used.
                status.setText(host != null && !host.isEmpty()
                        ? "统一门户已登录 · 教务节点 " + host
                        : "统一门户已登录 · 课表与成绩可静默更新");
                if (badge != null) {
                    badge.setText("● 已登录");
                    badge.setTextColor(G.INK);
                    badge.setBackgroundColor(Color.TRANSPARENT);
                }
                // Expiry overrides the logged-in text and badge set just above, so the order of
                // these writes matters.
                if (Prefs.sessionExpired(activity)) {
                    status.setText("登录已过期：点「登录统一门户」重新登录一次，课表和成绩才能继续更新");
                    if (badge != null) {
                        badge.setText("● 登录已过期");
                        badge.setTextColor(G.ACCENT);
                    }
                }
            } else {
                status.setText("首次使用请点击「登录统一门户」；登录一次后课表与成绩可静默更新");
                if (badge != null) {
                    badge.setText("○ 待连接");
                    badge.setTextColor(G.MUTE);
                    badge.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        TextView dataSummary = settingsFragment.findViewById(R.id.tv_settings_data_summary);
        if (dataSummary != null) {
            Timetable timetable = TimetableStore.load(activity);
            Grades grades = GradesStore.load(activity);
            String lastSync = Prefs.lastSyncTime(activity);
            // Local course and grade counts; the last-sync part is left out while the stored time
            // is empty, as it is after clearLocalData.
            dataSummary.setText("本地课表：" + timetable.courses.size()
                    + " 门  ·  本地成绩：" + grades.totalCourseCount()
                    + " 门" + (!lastSync.isEmpty() ? "  ·  更新于 " + lastSync : ""));
        }
    }
}
