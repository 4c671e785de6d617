/*
 * Runs the app's main screen, with three tab pages (timetable, network filtering, settings) kept
 * as sibling views in one content container and switched by visibility, while the bottom dock
 * tracks the selected index. The timetable page is inflated once in onCreate. The other two pages
 * are built lazily by showTab, and onCommandApplied drops them so they rebuild from fresh data.
 * Most paths end in refreshTimetableTab, which reloads the stored timetable and schedule, clamps
 * the viewed week kept in Prefs and pushes everything into the view. Only one background sync runs
 * at a time, inside a hidden WebView. Launch intents, links and host actions are routed through
 * runHostAction, showTab or the sync starters.
 */
package com.belnetix.campus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.SemesterArchive;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;
import com.belnetix.campus.data.WhatsNew;
import com.belnetix.campus.fun.FunPrefs;
import com.google.android.material.color.DynamicColors;

/**
 * 主界面：课表 / 上网 / 设置三个 tab，由底部 CapsuleDock 切换。
 */
public class MainActivity extends AppCompatActivity implements AppActions.Host {

    /** 启动迁移的版本号：与记录的 migrated_vc 不同时重跑一次迁移。 */
    private static final int MIGRATE_VERSION = 62;

    /**
     * Request code used when asking for VPN consent. onActivityResult matches it to pass the grant
     * or denial to the network page, or to start the service directly when that page has not been
     * built yet.
     */
    static final int REQ_VPN = 1001;

    /**
     * Private preferences file that holds one-shot startup flags: the migration marker and the
     * drawing-tip flag.
     */
    private static final String STARTUP_PREFS = "startup_meta";

    /**
     * 画课的小技巧只提示一次。
     */
    private static final String TIP_DRAW_COURSE = "tip_draw_course";

    /**
     * Blur layer behind the dock. It is hidden when glass is off, and every content change calls
     * markDirty so it resamples what lies under the dock.
     */
    private DockBlurView dockBlur;

    /**
     * These are placeholders only until the first refreshTimetableTab, which reloads both from
     * storage on every call.
     */
    private Timetable currentTimetable = new Timetable();
    private ScheduleSettings scheduleSettings = ScheduleSettings.createDefault();

    /**
     * May be null if the layout lacks the view, so every use checks it first.
     */
    private TimetableView timetableView;
    /**
     * Null until the network tab is first shown, and null again after onCommandApplied drops the
     * page.
     */
    private AdblockTab adblock;
    /**
     * Null until the settings tab is first shown, and null again after onCommandApplied drops the
     * page.
     */
    private SettingsTab settings;

    private CapsuleDock textDock;
    /** 当前选中的 tab（0=课表，1=上网，2=设置） */
    int currentTab = TAB_TIMETABLE;

    /** tab 下标，与 CapsuleDock 的顺序一致。 */
    static final int TAB_TIMETABLE = 0;
    /**
     * The indices match the dock's button order and are compared against currentTab throughout.
     */
    static final int TAB_ADBLOCK = 1;
    static final int TAB_SETTINGS = 2;
    /** 课表页常驻，上网/设置页懒加载。 */
    private View campusFragment;

    /** 进程级：上次在屏幕上标注过的日期。不落盘——杀进程就从头来。 */
    private static String lastShownDay = "";
    /**
     * The network page, inflated into contentContainer the first time its tab is shown.
     */
    private View adblockFragment;
    /**
     * Parent of all three tab pages; they are added here as siblings and only their visibility
     * changes.
     */
    private ViewGroup contentContainer;
    /**
     * Parent view for the invisible WebViews that background syncs run in.
     */
    private ViewGroup syncHost;

    /**
     * The settings page, inflated lazily like the network page and removed again by
     * onCommandApplied.
     */
    private View settingsFragment;

    /**
     * Non-null only while a sync is in flight. Both callbacks clear it, onDestroy cancels it, and
     * startSilentSync refuses to start a second sync while it reports running.
     */
    CampusSyncClient activeSync;
    final SemesterPicker semesterPicker = new SemesterPicker(this);

    /** 切换/添加学校。 */
    final SchoolPicker schoolPicker = new SchoolPicker(this);

    /**
     * Started only by runHostAction with the "history" value.
     */
    private final HistorySync historySync = new HistorySync(this);

    /** onCreate 已刷过课表，紧随其后的 onResume 不必再刷。 */
    private boolean skipNextResumeRefresh;

    /** 正在查看的周；没记录时取真实当前周并存下。 */
    private int currentViewedWeek() {
        // The first call with nothing stored computes and persists the real week, so later calls
        // keep returning that week until something changes it.
        if (!Prefs.hasCurrentWeek(this)) {
            int week = actualCurrentWeek();
            Prefs.setCurrentWeek(this, week);
            return week;
        }
        return Prefs.currentWeek(this);
    }

    /**
     * The new week is clamped to the range 1..total. For example, with total 20 and week 20
     * viewed, a delta of +1 gives min(20, 21) = 20, which equals the current week, so nothing is
     * saved or redrawn.
     */
    private void changeWeek(int delta) {
        int total = Prefs.totalWeeks(this);
        int week = Math.max(1, Math.min(total, currentViewedWeek() + delta));
        if (week == currentViewedWeek()) {
            return;
        }
        Prefs.setCurrentWeek(this, week);
        refreshTimetableTab();
    }

    /** 真实的当前周：按当前有效开学日算，没有开学日时为第 1 周。 */
    private int actualCurrentWeek() {
        // An empty start date counts as week 1 rather than being computed from a date.
        String start = effectiveStart();
        return start.isEmpty() ? 1 : WeekMath.currentWeek(start, Prefs.totalWeeks(this));
    }

    /** 周标题：小号的“第 / 周”夹着大号等宽粗体的周数。 */
    private CharSequence gaugeWeekTitle(int week, int total) {
        // Pads single digits to two characters, so week 7 shows as "07" and week 12 as "12",
        // keeping the monospace number a fixed width.
        String weekNo = week < 10 ? "0" + week : String.valueOf(week);
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        sb.append("第 ");
        // start and end bracket the number. The label spans cover the range from 0 to start and
        // the range from end to the text length.
        int start = sb.length();
        sb.append(weekNo);
        int end = sb.length();
        sb.append(" 周");
        // scaledDensity makes the sizes follow the user's font scale. For example, at 2.0 the
        // labels become 26 px and the number 92 px.
        float sp = getResources().getDisplayMetrics().scaledDensity;
        int labelPx = Math.round(13f * sp);
        int numPx = Math.round(46f * sp);
        // “第”：小字、哑色。
        sb.setSpan(new android.text.style.AbsoluteSizeSpan(labelPx), 0, start, 0);
        sb.setSpan(new android.text.style.ForegroundColorSpan(G.MUTE), 0, start, 0);
        // 中间数字：大号等宽粗体。
        sb.setSpan(new android.text.style.AbsoluteSizeSpan(numPx), start, end, 0);
        sb.setSpan(new android.text.style.TypefaceSpan("monospace"), start, end, 0);
        sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start, end, 0);
        // The trailing " 周" gets the label size and muted colour like the leading "第 ", but it
        // also gets monospace, which the leading label does not.
        sb.setSpan(new android.text.style.AbsoluteSizeSpan(labelPx), end, sb.length(), 0);
        sb.setSpan(new android.text.style.ForegroundColorSpan(G.MUTE), end, sb.length(), 0);
        sb.setSpan(new android.text.style.TypefaceSpan("monospace"), end, sb.length(), 0);
        return sb;
    }

    /**
     * Menu picks are matched by comparing the exact label text, so renaming an item means changing
     * both places. Any label that doesn't match, including "手动添加课程", falls through to adding a
     * course by hand.
     */
    private void showEditMenu(View anchor) {
        new GaugeMenu(this)
                .add("手动添加课程").divider()
                .add("用 AI 改课表").add("粘贴烫梨指令")
                .show(anchor, label -> {
                    // Copies the AI guide and does nothing else; the timetable is not refreshed
                    // here.
                    if ("用 AI 改课表".equals(label)) CommandUi.copyAiGuide(this);
                    else if ("粘贴烫梨指令".equals(label)) CommandUi.showPasteDialog(this, this::onCommandApplied);
                    else {
                        // 只显示 5 天时，周末落到周五。
                        int today = WeekMath.todayDayOfWeek();
                        // For example, on Saturday (6) with five days shown the editor opens on
                        // Friday (5). New courses always default to section 1.
                        int day = Prefs.displayDays(this) == 5 ? Math.min(5, today) : today;
                        // This is the overload that takes a day and section, so the course key is
                        // sent only when a course is given; here none is.
                        openCourseEditor(null, day, 1);
                    }
                });
    }

    /**
     * Posted to the anchor's queue so this second menu opens only after the timetable menu that
     * triggered it has finished handling its pick.
     */
    private void showShareMenu(View anchor) {
        anchor.post(() -> new GaugeMenu(this)
                .add("二维码")
                .add("烫梨指令（发给同学）").divider()
                .add("导出到日历 (ICS)").show(anchor, label -> {
                    // The instruction item is matched with startsWith because its label carries a
                    // parenthetical suffix; every other label falls through to the ICS export.
                    if ("二维码".equals(label))
                        startActivity(new android.content.Intent(this, ShareActivity.class));
                    else if (label.startsWith("烫梨指令")) CommandUi.exportForShare(this);
                    else exportIcs();
                }));
    }

    /**
     * Grades and timetable differ only in the Kind passed in; all checks and callbacks are shared
     * in startSilentSync.
     */
    private void syncGrades() {
        startSilentSync(CampusSyncClient.Kind.GRADES);
    }

    public void syncTimetable() {
        startSilentSync(CampusSyncClient.Kind.TIMETABLE);
    }

    /**
     * The guards run in this order: sync already running, grades unsupported, background timetable
     * sync unsupported, and no portal session. Each one shows a message and returns before any
     * WebView is created.
     */
    private void startSilentSync(CampusSyncClient.Kind kind) {
        if (activeSync != null && activeSync.isRunning()) {
            Toast.makeText(this, "正在同步，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        SchoolProfile school = Schools.current(this);
        // The first guard shows a toast, while the two after it show dialogs that offer to open
        // the web shell with the "timetable" or "portal" target.
        if (kind == CampusSyncClient.Kind.GRADES && !school.supportsGrades()) {
            Toast.makeText(this, "这个学校暂不支持成绩", Toast.LENGTH_LONG).show();
            return;
        }
        if (kind == CampusSyncClient.Kind.TIMETABLE && !school.supportsBackgroundSync()) {
            // 这类学校走教务网页 + 「导入此页课表」。
            new AlertDialog.Builder(this)
                    .setTitle("这个学校还不能后台同步")
                    .setMessage("打开教务网页，登录后进入「我的课表」页面，点底部的「导入此页课表」就能把课表导进来。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开教务", (d, w) -> openWeb("timetable"))
                    .show();
            return;
        }
        if (!Prefs.hasPortalSession(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("请先登录" + Schools.loginLabel(this))
                    .setMessage("登录一次后，课表与成绩都能在后台静默更新，不再跳转网页。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去登录", (d, w) -> openWeb("portal"))
                    .show();
            return;
        }
        // Reached only when every guard has passed. The toast appears before the WebView is
        // created and the sync starts.
        Toast.makeText(this, "正在后台同步" + kind.label + "…", Toast.LENGTH_SHORT).show();
        // The returned client is stored so the running check above and onDestroy can reach it.
        activeSync = CampusSyncClient.start(newWebViewForSync(), kind, new CampusSyncClient.Callback() {
            @Override public void onSuccess(int count) {
                // Cleared first, so that a sync started from the refresh or dialog below is not
                // blocked by the running check.
                activeSync = null;
                refreshTimetableTab();
                refreshSettingsTab();
                // The diff is read only for timetable syncs. The static field is reset right after
                // reading so a later sync cannot show a stale diff.
                String detail = kind == CampusSyncClient.Kind.TIMETABLE
                        ? CampusSyncClient.lastTimetableDiff : "";
                CampusSyncClient.lastTimetableDiff = "";
                // No diff, or an empty one, produces a short toast with the course count; a real
                // diff is shown in a dialog instead.
                if (detail == null || detail.isEmpty()) {
                    Toast.makeText(MainActivity.this,
                            kind.label + "已更新：" + count + " 门", Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("课表有变化")
                            .setMessage(detail)
                            .setPositiveButton("知道了", null)
                            .show();
                }
            }
            @Override public void onFailure(String message) {
                // Both pages are refreshed on failure too, since the subtitle shows when the login
                // has expired.
                activeSync = null;
                refreshSettingsTab();
                refreshTimetableTab();
                // An expired session gets a re-login dialog; any other failure goes to the
                // diagnostic dialog together with the message.
                if (Prefs.sessionExpired(MainActivity.this)) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("登录已过期")
                            .setMessage(Schools.loginLabel(MainActivity.this)
                                    + "的登录失效了。重新登录一次，课表和成绩就能继续静默更新。")
                            .setNegativeButton("稍后", null)
                            .setPositiveButton("去登录", (d, w) -> openWeb("portal"))
                            .show();
                } else {
                    DiagLog.failDialog(MainActivity.this, kind.label + "没同步成功", message);
                }
            }
        });
    }

    /**
     * The setup order matters. Views are bound before the first showTab, migrations run before the
     * first refresh reads semester data, and the restore and popup logic run after the default tab
     * is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Material You 动态配色要在 setContentView 之前套上。
        DynamicColors.applyToActivityIfAvailable(this);
        // The colour overlay is applied before super.onCreate and before the layout is inflated,
        // so the views pick it up.
        super.onCreate(savedInstanceState);
        G.init(this);
        // Inflated after G.init, since later setup reads values from G.
        setContentView(R.layout.activity_main);
        ViewGroup container = findViewById(R.id.content_container);
        syncHost = findViewById(R.id.sync_host);
        LayoutInflater inflater = getLayoutInflater();
        contentContainer = container;

        // Inflated without attaching and then added explicitly. The timetable page stays in the
        // container for the activity's whole lifetime.
        campusFragment = inflater.inflate(R.layout.fragment_campus, container, false);
        container.addView(campusFragment);

        textDock = findViewById(R.id.text_dock);
        dockBlur = findViewById(R.id.dock_blur);
        // 玻璃效果开着才让模糊层采样内容，否则隐藏。
        if (dockBlur != null) {
            // Only when the glass flag is set does the blur layer sample the container; otherwise
            // the layer is removed from layout.
            if (G.GLASS) dockBlur.setSource(container);
            else dockBlur.setVisibility(android.view.View.GONE);
        }
        textDock.setOnTabSelectedListener(this::showTab);
        // Reselecting the timetable tab jumps back to the real current week. Reselecting any other
        // tab does nothing.
        textDock.setOnTabReselectedListener(tab -> {
            if (tab != TAB_TIMETABLE) return;
            int nowWeek = actualCurrentWeek();
            if (Prefs.currentWeek(this) == nowWeek) return;    // 本就是当前周，不弹 Toast
            Prefs.setCurrentWeek(this, nowWeek);
            refreshTimetableTab();
            Toast.makeText(this, "已回到本周（第 " + nowWeek + " 周）", Toast.LENGTH_SHORT).show();
        });

        // Bound before showTab, because showTab refreshes the timetable and needs timetableView
        // and its listeners in place.
        bindTimetableTab();

        // Runs before the first refresh so the timetable load and the start-date math see the
        // corrected semester data.
        runStartupMigrationsOnce();

        // Dock 量好高度后再给课表留出底部空间。
        textDock.post(() -> applyDockInsetToTimetable());
        // Already performs one full refresh of the timetable.
        showTab(TAB_TIMETABLE);
        // 本进程还没标注过今天：切回真实当前周。
        String today = WeekMath.todayDateLabel();
        // On the first showing of a new date in this process, the viewed week is reset to the real
        // week. The view is refreshed again only if the week actually changed, since showTab has
        // just refreshed it.
        if (!today.equals(lastShownDay)) {
            lastShownDay = today;
            int w = actualCurrentWeek();
            if (Prefs.currentWeek(this) != w) {
                Prefs.setCurrentWeek(this, w);
                refreshTimetableTab();
            }
        }
        // onResume runs right after onCreate. This flag lets it skip a third identical refresh.
        skipNextResumeRefresh = true;
        // 主题切换重建后恢复原来的 tab 和设置子页（放在 showTab 之后，免得被默认 tab 覆盖）。
        if (ThemeReveal.restoreTab >= 0) {
            int rt = ThemeReveal.restoreTab, rp = ThemeReveal.restorePage;
            ThemeReveal.restoreTab = -1; ThemeReveal.restorePage = -1;
            showTab(rt);
            // settings is non-null here because showTab(TAB_SETTINGS) has just built it. Page ids
            // that are 0 or below, or that equal the root page, need no navigation.
            if (rt == TAB_SETTINGS && rp > 0 && rp != R.id.settings_page_root)
                settings.showPage(rp, false);
        }
        ThemeReveal.play(this);
        AppIcon.sync(getApplicationContext());
        // 一次启动最多排一个弹窗：新版说明、后台许可提示、更新检查依次让位。
        boolean whatsNewShown = maybeShowWhatsNew(container);
        boolean bgAllowShown = !whatsNewShown && BgAllow.shouldAutoShow(this);
        if (bgAllowShown) {
            container.postDelayed(this::autoShowBgAllowPrompt, 900);
        }
        if (!whatsNewShown && !bgAllowShown) {
            container.postDelayed(this::autoCheckForUpdates, 1500);
        }
        // Handling is posted so it runs after onCreate returns and the tabs are fully set up. The
        // extra or data is cleared inside the handler so it is not handled twice.
        Intent launchIntent = getIntent();
        if (launchIntent != null && (launchIntent.getData() != null
                || launchIntent.hasExtra("tangli_action"))) {
            container.post(() -> handleExternalIntentLater(launchIntent));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, before the skip check below.
        CampusMaps.prefetch(this);
        // 跨天回到前台：切到真实当前周。
        String today = WeekMath.todayDateLabel();
        // A change of date only stores the real week here. The refresh below still runs because
        // the skip is ignored when the day changed.
        boolean dayChanged = !today.equals(lastShownDay);
        if (dayChanged) {
            lastShownDay = today;
            Prefs.setCurrentWeek(this, actualCurrentWeek());
        }
        LoginGuide.maybeShow(this, this::syncTimetable);
        // onCreate 刚刷过，且没跨天，就跳过这一次。
        boolean skip = skipNextResumeRefresh;
        skipNextResumeRefresh = false;
        if (skip && !dayChanged) return;
        // Only the visible tab is refreshed. The settings tab is the fallback for any other index.
        if (currentTab == TAB_TIMETABLE) refreshTimetableTab();
        else if (currentTab == TAB_ADBLOCK) refreshStatus();
        else refreshSettingsTab();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reminders and widgets are refreshed every time the activity leaves the foreground, so
        // edits made here reach them.
        com.belnetix.campus.ClassReminder.reschedule(this);
        com.belnetix.campus.ClassWidget.updateAll(this);
    }

    @Override
    public void onDestroy() {
        // A sync still in progress is cancelled so its callbacks do not run after the activity is
        // gone.
        if (activeSync != null) {
            activeSync.cancel();
            activeSync = null;
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain, not just the first one, so the clipboard is checked repeatedly
        // while the app is in use.
        super.onWindowFocusChanged(hasFocus);
        // 拿到焦点时查一下剪贴板里有没有烫梨指令。
        if (hasFocus) CommandUi.checkClipboard(this, this::onCommandApplied);
    }

    /** 指令已应用：刷课表，并丢掉已建好的上网/设置页，下次显示时按新数据重建。 */
    public void onCommandApplied() {
        // The timetable is refreshed first. The lazily built pages are then discarded rather than
        // refreshed, so they are rebuilt from the new data.
        refreshTimetableTab();
        boolean rebuilt = false;
        if (adblockFragment != null) {
            contentContainer.removeView(adblockFragment);
            adblockFragment = null;
            adblock = null;
            rebuilt = true;
        }
        if (settingsFragment != null) {
            contentContainer.removeView(settingsFragment);
            settingsFragment = null;
            settings = null;
            rebuilt = true;
        }
        // If a dropped page was the visible one, showTab rebuilds it right away. On the timetable
        // tab the dropped pages stay unbuilt until they are next selected.
        if (rebuilt && currentTab != TAB_TIMETABLE) {
            showTab(currentTab);
        }
    }

    private void autoShowBgAllowPrompt() {
        // These run from delayed posts, which may fire after the activity has started finishing.
        if (isFinishing()) return;
        BgAllow.autoShow(this);
    }

    private void autoCheckForUpdates() {
        if (isFinishing()) return;
        Updater.autoCheck(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent. The activity is already
        // built, so the intent is handled immediately instead of being posted.
        setIntent(intent);
        handleExternalIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQ_FIND_SCHOOL goes to the school picker whatever the result code is.
        if (requestCode == SchoolPicker.REQ_FIND_SCHOOL) {
            schoolPicker.onFinderResult(resultCode, data);
        } else if (requestCode == REQ_VPN) {
            // Without the network page, a grant starts the service directly and a denial is
            // ignored.
            if (resultCode == RESULT_OK) {
                if (adblock != null) adblock.onVpnGranted();
                else AdblockTab.startService(this);
            } else if (adblock != null) {
                adblock.onVpnDenied();
            }
        } else if (requestCode == TimetableFiles.REQ_IMPORT_JSON && resultCode == RESULT_OK && data != null) {
            // REQ_IMPORT_JSON is a file import. Both tabs are refreshed only when the import reports
            // success.
            if (TimetableFiles.importFrom(this, data.getData())) {
                refreshTimetableTab();
                refreshSettingsTab();
            }
        } else if (requestCode == TimetableFiles.REQ_IMPORT_EXCEL && resultCode == RESULT_OK && data != null) {
            TimetableFiles.importExcelFrom(this, data.getData());
        } else if (requestCode == WidgetBg.REQ_PICK && resultCode == RESULT_OK && data != null) {
            // REQ_PICK is the picked widget background. The settings page handles it when it
            // exists.
            Uri uri = data.getData();
            if (settings != null) {
                settings.onWidgetImagePicked(uri);
            } else {
                // 设置页还没建：直接在后台导入小组件背景。
                new Thread(() -> {
                    if (WidgetBg.importFrom(getApplicationContext(), uri)) {
                        ClassWidget.updateAll(getApplicationContext());
                    }
                }, "widget-bg").start();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // REQ_LOCATION is the weather permission. The check reads the permission itself rather than
        // grantResults, then forces a refresh and redraws the view if the activity is still alive.
        if (requestCode == RainWeather.REQ_LOCATION && RainWeather.hasPermission(this)) {
            RainWeather.refreshIfNeeded(this, true, () -> {
                if (!isFinishing() && timetableView != null) timetableView.invalidate();
            });
        }
    }

    @Override
    public void onBackPressed() {
        // 设置页在子页时先回设置根页。
        if (currentTab == TAB_SETTINGS && settings != null && settings.backToRoot()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Every view lookup is null-checked, so a layout without one of these views still binds the
     * rest.
     */
    private void bindTimetableTab() {
        timetableView = campusFragment.findViewById(R.id.timetable_view);
        if (timetableView != null) {
            timetableView.setOnSessionClickListener(new TimetableView.OnSessionClickListener() {
                @Override
                public void onSessionClick(Timetable.Course course, Timetable.Session session,
                                           boolean isSecondVisible) {
                    // Sends the course key together with the index of the tapped session.
                    openCourseEditor(course, session);
                }

                @Override
                public void onSessionLongPress(Timetable.Course course, Timetable.Session session,
                                               boolean isSecondVisible, String plant,
                                               String honorific, boolean isNotMorning, int petalCount) {
                    // Long-press details and both follow-up callbacks are passed through unchanged
                    // to CommandUi.
                    CommandUi.onLongPress(MainActivity.this, course, session, isSecondVisible, plant,
                            honorific, isNotMorning, petalCount, MainActivity.this::onCommandApplied,
                            MainActivity.this::openCourseEditor);
                }

                @Override
                public void onEmptySlotClick(int dayOfWeek, int sectionIndex) {
                    openCourseEditor(null, dayOfWeek, sectionIndex);
                }

                @Override
                public void onEmptyRangeDrawn(int dayOfWeek, int startSection, int endSection) {
                    // 在空白格子上画出的节次范围直接带进编辑页。
                    Intent intent = new Intent(MainActivity.this, CourseEditActivity.class);
                    // Only this entry point sends default_end_section; the other editor launchers
                    // never set it.
                    intent.putExtra("default_day", dayOfWeek);
                    intent.putExtra("default_section", startSection);
                    intent.putExtra("default_end_section", endSection);
                    // Every editor launch carries the week being viewed.
                    intent.putExtra("current_week", currentViewedWeek());
                    startActivity(intent);
                }

                @Override
                public void onMarkedClick(Timetable.Course course, Timetable.Session session,
                                          String plant, String flavor, boolean isSecondVisible) {
                    CommandUi.onMarked(MainActivity.this, course, session, plant, flavor, isSecondVisible,
                            MainActivity.this::onCommandApplied, MainActivity.this::openCourseEditor);
                }

                @Override
                public void onWeekSwipe(int delta) {
                    changeWeek(delta);
                }

                @Override
                public void onWeekSettling(int deltaWeeks) {
                    // Only the title changes here and nothing is saved. The clamp is the same as
                    // in changeWeek, so the preview matches the week a swipe would land on.
                    int total = Prefs.totalWeeks(MainActivity.this);
                    int preview = Math.max(1, Math.min(total, currentViewedWeek() + deltaWeeks));
                    TextView titleView = campusFragment.findViewById(R.id.tv_week_title);
                    if (titleView != null) {
                        titleView.setText(gaugeWeekTitle(preview, total));
                    }
                }

                @Override
                public void onHint(String msg) {
                    android.widget.Toast.makeText(MainActivity.this, msg, android.widget.Toast.LENGTH_SHORT).show();
                }
            });
            // Scrolling changes what lies under the dock, so the blur has to resample.
            timetableView.setOnVerticalScrollListener(() -> {
                if (dockBlur != null) dockBlur.markDirty();
            });
        }
        // 主标题手势由 WeekScrubber 统一接管，MainActivity 只负责把动作接到课表和持久化上。
        TextView weekTitle = campusFragment.findViewById(R.id.tv_week_title);
        if (weekTitle != null) {
            // In the scrubber host, preview updates the title and the view's week without saving
            // anything. Commit stores the week and does a full refresh.
            weekTitle.setOnTouchListener(new WeekScrubber(weekTitle, new WeekScrubber.Host() {
                @Override public int actualWeek() { return actualCurrentWeek(); }
                @Override public int viewedWeek() { return currentViewedWeek(); }
                @Override public int totalWeeks() { return Prefs.totalWeeks(MainActivity.this); }
                @Override public void previewWeek(int week) {
                    weekTitle.setText(gaugeWeekTitle(week, Prefs.totalWeeks(MainActivity.this)));
                    if (timetableView != null) timetableView.setCurrentWeek(week);
                }
                @Override public void commitWeek(int week) {
                    Prefs.setCurrentWeek(MainActivity.this, week);
                    refreshTimetableTab();
                }
                @Override public void onTitleClick(View anchor) { showWeekMenu(anchor); }
            }));
        }
        View backToCurrent = campusFragment.findViewById(R.id.btn_back_to_current_week);
        // Goes through jumpToWeek, which saves the real week and refreshes even if that week is
        // already shown.
        if (backToCurrent != null) backToCurrent.setOnClickListener(v -> jumpToWeek(actualCurrentWeek()));
        View addCourse = campusFragment.findViewById(R.id.btn_add_course);
        if (addCourse != null) addCourse.setOnClickListener(this::showEditMenu);
        View moreBtn = campusFragment.findViewById(R.id.btn_more);
        if (moreBtn != null) moreBtn.setOnClickListener(this::showTimetableMenu);
    }

    /** 重新载入课表与作息设置，刷新标头、副标题和课表视图。 */
    public void refreshTimetableTab() {
        // Reloaded on every call, so edits made in other screens appear when this runs.
        currentTimetable = TimetableStore.load(this);
        maybeShowDrawTip(currentTimetable);
        scheduleSettings = ScheduleSettingsStore.load(this);
        // ensureCovers returns true when it widened the schedule. The toast appears only if saving
        // also succeeded. For example, a course in section 12 with 10 configured sections changes
        // the setting to 12 per day.
        int maxSection = ScheduleSettings.maxSectionUsed(currentTimetable);
        // 课表用到的节次超出作息设置时，自动把每天节数扩到够用。
        if (scheduleSettings.ensureCovers(maxSection) && ScheduleSettingsStore.save(this, scheduleSettings)) {
            Toast.makeText(this, "课表用到了第 " + maxSection + " 节，已改成每天 " + maxSection + " 节",
                    Toast.LENGTH_LONG).show();
        }
        int week = currentViewedWeek();
        int total = Prefs.totalWeeks(this);
        String start = effectiveStart();
        // 没手动设开学日、开学日来自校历。
        boolean fromCalendar = Prefs.semesterStartDate(this).isEmpty() && !start.isEmpty();
        // Pulls the week down when total has shrunk. For example, a viewed week of 22 with a total
        // of 20 becomes 20 and is saved.
        if (week > total) {
            Prefs.setCurrentWeek(this, total);
            week = total;
        }
        TextView titleView = campusFragment.findViewById(R.id.tv_week_title);
        if (titleView != null) {
            titleView.setText(gaugeWeekTitle(week, total));
            titleView.setOnClickListener(this::showWeekMenu);
        }
        TextView subtitleView = campusFragment.findViewById(R.id.tv_semester_subtitle);
        if (subtitleView != null) {
            // Computed before the empty checks below, but only used when a start date is present.
            int daysUntil = WeekMath.daysUntilStart(start);
            // 没有开学日的非本校学期：副标题可点，去课表设置里配置。
            boolean needsSetup = (start == null || start.isEmpty()) && !Schools.current(this).isEcut();
            subtitleView.setOnClickListener(needsSetup
                    ? v -> startActivity(new Intent(this, TimetableSettingsActivity.class)) : null);
            subtitleView.setClickable(needsSetup);
            String subtitle = "";
            // The prefix is either the days until term starts, or the real week when a different
            // week is viewed. For example, viewing week 3 during week 5 gives "本周是第 5 周 · ". The
            // range, the calendar tag and the expired-login tag follow.
            if (start != null && !start.isEmpty()) {
                StringBuilder sb = new StringBuilder()
                        .append(daysUntil > 0
                                ? "距开学 " + daysUntil + " 天 · "
                                : week != actualCurrentWeek()
                                        ? "本周是第 " + actualCurrentWeek() + " 周 · " : "")
                        .append(WeekMath.weekRangeLabel(start, week))
                        .append(fromCalendar ? "  ·  按校历" : "");
                if (Prefs.sessionExpired(this)) {
                    subtitle = "  ·  登录已过期";
                }
                subtitle = sb.append(subtitle).toString();
            } else if (needsSetup) {
                subtitle = "还没设第 1 周周一 · 点这里设置";
            }
            subtitleView.setText(subtitle);
        }
        // setTimetable is called last, after all the view options, with the week that was clamped
        // above.
        if (timetableView != null) {
            timetableView.setSchedule(scheduleSettings);
            timetableView.setSemesterStartDate(start);
            timetableView.setDisplayDays(Prefs.displayDays(this));
            timetableView.setTotalWeeks(total);
            timetableView.setShowInactiveCourses(Prefs.showInactiveCourses(this));
            timetableView.setFitAllSections(Prefs.fitAllSections(this));
            timetableView.setWarnCourses(FunPrefs.absenceWarnings(this, currentTimetable, total));
            timetableView.setTimetable(currentTimetable, week);
            // The inset is set only once the dock has been measured. Before that, the
            // applyDockInsetToTimetable posted in onCreate supplies it.
            if (textDock != null && textDock.getHeight() > 0) {
                timetableView.setBottomInset(dockInset());
            }
        }
        if (dockBlur != null) dockBlur.markDirty();
        boolean hasCourses = currentTimetable != null && currentTimetable.courses != null
                && !currentTimetable.courses.isEmpty();
        if (currentTab == TAB_TIMETABLE) {
            // The permission is asked only while the timetable tab is visible, which is why
            // showTab sets currentTab before refreshing.
            RainWeather.maybeAskPermissionOnce(this, hasCourses);
        }
        // Not forced, unlike the permission-result path. The callback redraws only if the activity
        // is still alive.
        RainWeather.refreshIfNeeded(this, false, () -> {
            if (!isFinishing() && timetableView != null) timetableView.invalidate();
        });
    }

    /** 有课以后提示一次：长按空白格子再拖可以画课。 */
    private void maybeShowDrawTip(Timetable timetable) {
        // Skipped when there is no timetable or no courses. The flag is written before the toast,
        // so the tip appears once.
        if (timetable == null || timetable.courses.isEmpty()) return;
        SharedPreferences sp = getSharedPreferences(STARTUP_PREFS, MODE_PRIVATE);
        if (sp.getBoolean(TIP_DRAW_COURSE, false)) return;
        sp.edit().putBoolean(TIP_DRAW_COURSE, true).apply();
        Toast.makeText(this, "小技巧：长按空白格子再上下拖，可以直接画一节课", Toast.LENGTH_LONG).show();
    }

    /** 版本升级后弹一次新版说明；返回 true 表示已排上弹窗。 */
    private boolean maybeShowWhatsNew(View anchor) {
        // Any failure reading the package info is swallowed and leaves upgrade false.
        boolean upgrade = false;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            upgrade = WhatsNew.isUpgrade(info.firstInstallTime, info.lastUpdateTime);
        } catch (Exception ignored) {
        }
        boolean show = WhatsNew.shouldShow(Prefs.lastSeenVersionCode(this), WhatsNew.NOTES_CODE, upgrade);
        // The stored code is overwritten before deciding whether to show, so the notice is shown
        // at most once for a given recorded value.
        Prefs.setLastSeenVersionCode(this, WhatsNew.NOTES_CODE);
        if (!show) return false;
        anchor.postDelayed(() -> {
            if (isFinishing()) return;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.whats_new_title)
                    .setMessage(R.string.whats_new_body)
                    .setNegativeButton(R.string.whats_new_go_icon, (d, w) -> {
                        // showTab builds the settings page, so settings is non-null when
                        // revealAppIcon is called.
                        showTab(TAB_SETTINGS);
                        if (settings != null) settings.revealAppIcon();
                    })
                    .setPositiveButton(R.string.whats_new_ok, null)
                    .show();
        }, 700);
        return true;
    }

    /** 每个迁移版本只跑一次的启动数据修正。 */
    private void runStartupMigrationsOnce() {
        SharedPreferences sp = getSharedPreferences(STARTUP_PREFS, MODE_PRIVATE);
        // A matching marker skips all three steps.
        if (sp.getInt("migrated_vc", 0) == MIGRATE_VERSION) return;
        SemesterArchive.clearUnsetStartDates(this);
        SemesterArchive.migratePollutedStartDates(this);
        SemesterArchive.reconcileActiveMeta(this);
        // The marker is written only after all three steps return. If one of them throws, the
        // migrations run again on the next launch.
        sp.edit().putInt("migrated_vc", MIGRATE_VERSION).apply();
    }

    /**
     * An existing course is identified by its key alone; the day and section are sent only for a
     * new course.
     */
    private void openCourseEditor(Timetable.Course course, int day, int section) {
        Intent intent = new Intent(this, CourseEditActivity.class);
        if (course != null) {
            intent.putExtra("course_key", course.key);
        } else {
            intent.putExtra("default_day", day);
            intent.putExtra("default_section", section);
        }
        intent.putExtra("current_week", currentViewedWeek());
        startActivity(intent);
    }

    final void openCourseEditor(Timetable.Course course, Timetable.Session session) {
        Intent intent = new Intent(this, CourseEditActivity.class);
        if (course != null) {
            intent.putExtra("course_key", course.key);
            // The session index is found by position in the course's session list. With a null
            // course, only the week is sent.
            intent.putExtra("session_index", course.sessions.indexOf(session));
        }
        intent.putExtra("current_week", currentViewedWeek());
        startActivity(intent);
    }

    /** 当前有效开学日：手动设置优先，否则按学期和学校推算。 */
    private String effectiveStart() {
        // Without a semester, an empty id is passed, and the manual date still takes priority
        // inside WeekMath.
        Timetable.Semester sem = currentTimetable != null ? currentTimetable.semester : null;
        String semId = sem != null ? sem.id : "";
        return WeekMath.effectiveStart(Prefs.semesterStartDate(this), semId, Schools.current(this).isEcut());
    }

    private void ensureAdblockTab() {
        // The page is built and bound once, and any later calls return early.
        if (adblockFragment != null) return;
        adblockFragment = getLayoutInflater().inflate(R.layout.fragment_adblock, contentContainer, false);
        contentContainer.addView(adblockFragment);
        adblock = new AdblockTab(this, adblockFragment);
        adblock.bind();
    }

    private void ensureSettingsTab() {
        // Same lazy, build-once pattern as ensureAdblockTab.
        if (settingsFragment != null) return;
        settingsFragment = getLayoutInflater().inflate(R.layout.fragment_settings, contentContainer, false);
        contentContainer.addView(settingsFragment);
        settings = new SettingsTab(this, settingsFragment);
        settings.bind();
    }

    public void jumpToWeek(int week) {
        // Not clamped here; refreshTimetableTab only pulls values above total back down.
        Prefs.setCurrentWeek(this, week);
        refreshTimetableTab();
    }

    /** 外部入口：带 tangli_action 的宿主动作，或 tangli:// 指令链接。 */
    private void handleExternalIntent(Intent intent) {
        // The host-action extra takes priority over link data. Each one is removed from the intent
        // before handling, so re-reading the intent does not repeat it.
        if (intent == null || isFinishing()) return;
        String action = intent.getStringExtra("tangli_action");
        if (action != null) {
            String value = intent.getStringExtra("tangli_value");
            intent.removeExtra("tangli_action");
            runHostAction(action, value == null ? "" : value);
            return;
        }
        Uri data = intent.getData();
        // The scheme is compared case-insensitively. Link handling switches to the timetable tab
        // first.
        if (data != null && "tangli".equalsIgnoreCase(data.getScheme())) {
            intent.setData(null);
            showTab(TAB_TIMETABLE);
            CommandUi.openLink(this, data, this::onCommandApplied);
        }
    }

    /**
     * The wrapper used by the runnable posted from onCreate.
     */
    private void handleExternalIntentLater(Intent intent) { handleExternalIntent(intent); }

    private void applyDockInsetToTimetable() {
        if (timetableView != null) timetableView.setBottomInset(dockInset());
    }

    /** Dock 占用的底部空间：Dock 高度 + bottomMargin + 6dp 间隙。 */
    private int dockInset() {
        // Returns 0 before layout. For example, a height of 168 px and a bottom margin of 48 px at
        // density 3 give 216 plus an 18 px gap, which is 234 px. The cast assumes margin layout
        // params.
        if (textDock == null || textDock.getHeight() == 0) return 0;
        android.view.ViewGroup.MarginLayoutParams lp =
                (android.view.ViewGroup.MarginLayoutParams) textDock.getLayoutParams();
        int dockH = textDock.getHeight() + lp.bottomMargin;
        int gap = Math.round(6f * getResources().getDisplayMetrics().density);
        return dockH + gap;
    }

    /** 切 Tab 只切显隐，已建好的页面保留。 */
    private void showTab(int tab) {
        // currentTab is set first because the refresh methods read it, for example when deciding
        // whether to ask for the weather permission.
        currentTab = tab;
        if (tab == TAB_ADBLOCK) ensureAdblockTab();
        if (tab == TAB_SETTINGS) ensureSettingsTab();
        campusFragment.setVisibility(tab == TAB_TIMETABLE ? View.VISIBLE : View.GONE);
        if (adblockFragment != null)
            adblockFragment.setVisibility(tab == TAB_ADBLOCK ? View.VISIBLE : View.GONE);
        if (settingsFragment != null)
            settingsFragment.setVisibility(tab == TAB_SETTINGS ? View.VISIBLE : View.GONE);
        // The dock is updated only when it disagrees, which happens when the tab is changed from
        // code rather than by tapping the dock.
        if (textDock != null && textDock.selectedTab() != tab) textDock.setSelected(tab, true);
        if (dockBlur != null) dockBlur.markDirty();
        // Only the tab being shown is refreshed, matching onResume.
        if (tab == TAB_TIMETABLE) refreshTimetableTab();
        else if (tab == TAB_ADBLOCK) refreshStatus();
        else refreshSettingsTab();
    }

    /**
     * Any pick that doesn't match, including "课表设置", opens the timetable settings screen.
     */
    private void onTimetableMenuPick(View anchor, String pick) {
        if ("同步课表".equals(pick)) syncTimetable();
        else if ("切换学期".equals(pick)) semesterPicker.show();
        else if ("分享课表".equals(pick)) showShareMenu(anchor);
        else startActivity(new android.content.Intent(this, TimetableSettingsActivity.class));
    }

    private void showTimetableMenu(View anchor) {
        new GaugeMenu(this)
                .add("同步课表").add("切换学期").divider()
                .add("分享课表").add("课表设置")
                .show(anchor, pick -> onTimetableMenuPick(anchor, pick));
    }

    private void showWeekMenu(View anchor) {
        // Passes the viewed, total and real week so the picker can mark both.
        WeekPickerDialog.show(this, currentViewedWeek(),
                Prefs.totalWeeks(this), actualCurrentWeek());
    }

    public void openWeb(String targetKey) {
        // Callers here pass "portal" or "timetable" as the target key.
        Intent i = new Intent(this, WebShellActivity.class);
        i.putExtra("target_key", targetKey);
        startActivity(i);
    }

    public void exportIcs() {
        // Exports the timetable and schedule as last loaded by refreshTimetableTab.
        TimetableFiles.exportIcs(this, currentTimetable, scheduleSettings);
    }

    /**
     * 给后台同步用的隐藏 WebView：1×1、全透明，挂在 syncHost 下。
     */
    public WebView newWebViewForSync() {
        // A new WebView is created for every sync and attached to syncHost, so it sits in the
        // window while staying invisible.
        WebView webView = new WebView(this);
        android.view.ViewGroup.LayoutParams lp =
                new android.view.ViewGroup.LayoutParams(1, 1);
        webView.setLayoutParams(lp);
        webView.setAlpha(0f);
        syncHost.addView(webView);
        return webView;
    }

    public void refreshDockBlur() {
        if (dockBlur != null) dockBlur.markDirty();
    }

    public void refreshSettingsTab() {
        // Does nothing until the settings page has been built.
        if (settings != null) settings.refresh();
    }

    private void refreshStatus() { if (adblock != null) adblock.refreshStatus(); }

    /** 宿主动作：同步 / 导出 / 切 Tab / 启动 DNS 过滤。 */
    @Override
    public void runHostAction(String action, String value) {
        // Any sync action switches to the timetable tab first. "grades" syncs grades, "history"
        // starts the history sync, and any other value syncs the timetable.
        if ("sync".equals(action)) {
            showTab(TAB_TIMETABLE);
            if ("grades".equals(value)) syncGrades();
            else if ("history".equals(value)) historySync.start();
            else syncTimetable();
        } else if ("export".equals(action) && "ics".equals(value)) {
            exportIcs();
        } else if ("open".equals(action)) {
            // Values that are not recognised are ignored.
            if ("timetable".equals(value)) showTab(TAB_TIMETABLE);
            else if ("settings".equals(value)) showTab(TAB_SETTINGS);
            else if ("adblock".equals(value)) showTab(TAB_ADBLOCK);
        } else if ("dns".equals(action) && "start".equals(value)) {
            // showTab builds the network page, so adblock is non-null on the next line. The VPN is
            // not prepared again if the service is already running.
            showTab(TAB_ADBLOCK);
            if (!DnsFilterService.isRunning) adblock.prepareAndStartVpn();
        }
    }

}
