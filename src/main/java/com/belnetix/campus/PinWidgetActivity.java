/*
 * Guides the user through placing the today's-classes widget on the home screen, and falls back to
 * manual steps when the launcher will not place it. On creation it asks PinLauncher whether the
 * default launcher ignores pin requests. If it does not, the first resume fires one automatic
 * request. A request records the current widget count, shows a waiting state and arms a timeout.
 * Success arrives either through the static onPinned, reached via the weak reference to the
 * resumed instance, or as a rise in the widget count. A pause during a request tells a launcher
 * that showed a dialog apart from one that stayed silent.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.PinLauncher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 引导用户把「今日课程」小组件放到桌面；桌面不响应放置请求时改为手动指引。
 */
public final class PinWidgetActivity extends AppCompatActivity {
    /**
     * Extra key put on the pin-success broadcast intent built in pinCallback, with the value
     * "class".
     */
    static final String EXTRA_WIDGET = "widget";

    /**
     * How long a request may go without the page being paused before the launcher is judged
     * silent.
     */
    private static final long WAIT_MS = 3000L;
    /**
     * Delay after coming back from the launcher's dialog before counting widgets, so a just-placed
     * widget has time to show up in the count.
     */
    private static final long AFTER_RETURN_MS = 1500L;

    /**
     * Points at the most recently resumed instance, so the static onPinned can reach the page
     * without keeping it alive. onDestroy clears it only while it still points at that instance.
     */
    private static WeakReference<PinWidgetActivity> live = new WeakReference<>(null);

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Runs WAIT_MS after a request. A grown count means success. No pause since the request means
     * no dialog appeared, so help is shown with the silent wording. If a pause did happen, it does
     * nothing and leaves the decision to afterReturn.
     */
    private final Runnable timeout = () -> {
        if (this.done || !this.asking) return;
        if (placedMore()) showDone();
        else if (!this.pausedWhileAsking) showHelp(true);
    };
    /**
     * Posted from onResume after a pause during a request. A count that did not grow is read as a
     * cancel, so help uses the softer wording.
     */
    private final Runnable afterReturn = () -> {
        if (this.done) return;
        if (placedMore()) showDone();
        else showHelp(false);
    };

    private TextView status, steps;
    private Button primary, secondary;
    /**
     * Widget count taken just before each request; placedMore compares against it, e.g. 1 before
     * and 2 after means a widget was placed.
     */
    private int countBefore;
    /**
     * asking spans a started request until it is resolved. autoAsked survives recreation through
     * saved state. fromSettings marks that a permission screen was opened. done turns every later
     * state change into a no-op. manualLauncher is fixed at creation.
     */
    private boolean asking, autoAsked, fromSettings, pausedWhileAsking, done,
            manualLauncher;

    public static Intent intent(Context ctx) {
        return new Intent(ctx, PinWidgetActivity.class);
    }

    public static void choose(Activity a) {
        a.startActivity(intent(a));
    }

    /**
     * One-line form of the manual steps for callers outside this page; the page itself shows
     * multi-line steps.
     */
    public static String manual() {
        return "手动添加：长按桌面空白处 → 小组件 → 搜「烫梨」 → 今日课程";
    }

    /**
     * 放置成功回调：本页仍在时切到完成状态并返回 true，否则返回 false。
     */
    public static boolean onPinned() {
        PinWidgetActivity a = live.get();
        if (a == null || a.isFinishing()) return false;
        // Posted to the main-looper handler so the UI change runs on the main thread. Calling it
        // twice is harmless because showDone returns early once done is set.
        a.ui.post(a::showDone);
        return true;
    }

    @Override
    public void onCreate(Bundle b) {
        G.init(this);
        super.onCreate(b);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_pin_widget);
        // Restoring autoAsked keeps a recreated page from firing a second automatic request.
        if (b != null) autoAsked = b.getBoolean("asked");

        View card = findViewById(R.id.pin_card);
        GradientDrawable bg = new GradientDrawable();
        float d = getResources().getDisplayMetrics().density;
        bg.setCornerRadius((G.GLASS ? 26f : G.CARD_RADIUS) * d);
        bg.setColor(G.GLASS ? getColor(R.color.glass_dialog_sheet) : G.DIALOG);
        // Stroke width is at least one pixel: at density 1.0 a 0.5 dp stroke gives (int) 0.5 = 0,
        // which max raises to 1.
        bg.setStroke(Math.max(1, (int) (d * (G.GLASS ? 1f : 0.5f))),
                G.GLASS ? getColor(R.color.glass_dialog_stroke) : G.CARD_STROKE);
        card.setBackground(bg);

        status = findViewById(R.id.pin_status);
        steps = findViewById(R.id.pin_steps);
        primary = findViewById(R.id.btn_pin_primary);
        secondary = findViewById(R.id.btn_pin_secondary);
        findViewById(R.id.pin_scrim).setOnClickListener(v -> finish());
        findViewById(R.id.btn_pin_close).setOnClickListener(v -> finish());

        // Decided once per creation. A true value suppresses the automatic request and makes ask()
        // show manual steps instead.
        manualLauncher = ignoresPin();
        bindWidget();
        showStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so onPinned always targets the visible instance.
        live = new WeakReference<>(this);
        if (done) return;
        if (asking && pausedWhileAsking) {
            // 放置弹窗会暂停本页；回来后稍等再检查是否已放置。
            ui.removeCallbacks(timeout);
            ui.postDelayed(afterReturn, AFTER_RETURN_MS);
            return;
        }
        // Returning from a permission screen retries the request once. The flag is cleared first
        // so later resumes do not repeat the retry.
        if (fromSettings) {
            fromSettings = false;
            ui.postDelayed(this::ask, 400);
            return;
        }
        // 只自动请求一次；手动指引模式下不自动请求。
        if (autoAsked || manualLauncher) return;
        autoAsked = true;
        ui.postDelayed(this::ask, 350);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause during a request is taken as the launcher's dialog covering the page. The
        // timeout and onResume rely on this flag to tell a dialog from silence.
        if (asking) pausedWhileAsking = true;
    }

    @Override
    public void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        s.putBoolean("asked", autoAsked);
    }

    @Override
    public void onDestroy() {
        // Drops pending timeout, afterReturn, delayed ask and delayed finish callbacks so none of
        // them touches views after destruction.
        ui.removeCallbacksAndMessages(null);
        if (live.get() == this) live = new WeakReference<>(null);
        super.onDestroy();
    }

    private void bindWidget() {
        ((ImageView) findViewById(R.id.pin_preview)).setImageResource(R.drawable.widget_classes_preview);
        ((TextView) findViewById(R.id.pin_name)).setText("今日课程（4×2，可拉成 2×2）");
    }

    private void showStart() {
        if (manualLauncher) showManual();
        else showReady();
    }

    private void showReady() {
        status.setText("今天剩下的课一门一条，正在上的有倒计时；拉成 2×2 也能看。");
        steps.setVisibility(View.GONE);
        primary.setText("添加到桌面");
        primary.setEnabled(true);
        primary.setOnClickListener(v -> ask());
        secondary.setVisibility(View.GONE);
    }

    private void ask() {
        if (done || isFinishing()) return;
        if (manualLauncher) {
            showManual();
            return;
        }
        // Stale callbacks from an earlier request are cancelled so they cannot judge this one.
        ui.removeCallbacks(timeout);
        ui.removeCallbacks(afterReturn);
        boolean started = false;
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                AppWidgetManager awm = AppWidgetManager.getInstance(this);
                if (awm != null && awm.isRequestPinAppWidgetSupported()) {
                    // Counted before the request so that a widget placed by this request shows up
                    // as an increase.
                    countBefore = placed();
                    PendingIntent cb = pinCallback();
                    // Set before calling requestPinAppWidget so that a pause caused by the dialog
                    // is recorded by onPause.
                    asking = true;
                    pausedWhileAsking = false;
                    started = awm.requestPinAppWidget(
                            new ComponentName(this, ClassWidget.class), null, cb);
                }
            } catch (Exception ignored) {
                // Any exception from the pin API counts as a request that did not start.
                started = false;
            }
        }
        // Below API 26 the pin API does not exist, so the unsupported screen is shown. On 26 and
        // later, a refused or unavailable request gets the help screen with the silent wording.
        if (!started) {
            asking = false;
            if (Build.VERSION.SDK_INT >= 26) showHelp(true);
            else showUnsupported();
            return;
        }
        showWaiting();
        ui.postDelayed(timeout, WAIT_MS);
    }

    private PendingIntent pinCallback() {
        Intent back = new Intent(this, ClassWidget.class)
                .setAction("com.belnetix.campus.WIDGET_PINNED")
                .putExtra(EXTRA_WIDGET, "class");
        // Android 12 and later require an explicit mutability flag. FLAG_UPDATE_CURRENT reuses the
        // PendingIntent with the same request code, replacing its extras rather than adding
        // another.
        int f = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(this, 0x4a, back, f);
    }

    private void showWaiting() {
        status.setText("正在请桌面放置…在弹出的窗口里点「添加」就好。");
        steps.setVisibility(View.GONE);
        primary.setText("等待桌面…");
        primary.setEnabled(false);
        secondary.setVisibility(View.GONE);
    }

    /**
     * The flag is true after a timeout with no pause or after a failed start, and false after
     * returning without a new widget. Both wordings offer the permission screen and a retry.
     * Resetting asking makes any late timeout a no-op.
     */
    private void showHelp(boolean rejectedOrSilent) {
        asking = false;
        pausedWhileAsking = false;
        status.setText(rejectedOrSilent
                ? "系统没弹出添加窗口。vivo、小米、OPPO、华为等手机要先给烫梨开「桌面快捷方式」权限，开好回来会自动再试。"
                : "还没添加上。如果是点了取消，再试一次就好；窗口没出现的话，先去开「桌面快捷方式」权限。");
        steps.setText("也可以手动添加：\n"
                + "1. 长按桌面空白处\n2. 点「小组件」（vivo 叫「原子组件」）\n"
                + "3. 搜「烫梨」\n4. 选「今日课程」拖到桌面");
        steps.setVisibility(View.VISIBLE);
        primary.setText("去开启权限");
        primary.setEnabled(true);
        primary.setOnClickListener(v -> openPermission());
        secondary.setText("再试一次");
        secondary.setVisibility(View.VISIBLE);
        secondary.setOnClickListener(v -> ask());
    }

    private void showUnsupported() {
        asking = false;
        status.setText("这个桌面不支持一键添加，手动加一下：");
        steps.setText("1. 长按桌面空白处\n2. 点「小组件」（vivo 叫「原子组件」）\n"
                + "3. 搜「烫梨」\n4. 选「今日课程」拖到桌面");
        steps.setVisibility(View.VISIBLE);
        primary.setText("知道了");
        primary.setEnabled(true);
        primary.setOnClickListener(v -> finish());
        secondary.setText("去开启权限");
        secondary.setVisibility(View.VISIBLE);
        secondary.setOnClickListener(v -> openPermission());
    }

    private void showDone() {
        // Guard against reaching this twice, from onPinned and from a count check both firing.
        if (done || isFinishing()) return;
        done = true;
        asking = false;
        ui.removeCallbacks(timeout);
        ui.removeCallbacks(afterReturn);
        status.setText("已添加，回桌面看看吧。");
        steps.setVisibility(View.GONE);
        // Hides the try-anyway link in case manual mode had shown it.
        findViewById(R.id.btn_pin_try).setVisibility(View.GONE);
        secondary.setVisibility(View.GONE);
        primary.setText("已添加");
        primary.setEnabled(false);
        // 刷新所有课程小组件。
        ClassWidget.updateAll(this);
        // 稍停片刻后关闭本页。
        ui.postDelayed(this::finish, 1100);
    }

    private boolean placedMore() {
        // Strictly greater, so an unchanged count, including 0 and 0 after a failed lookup, never
        // reports success.
        return placed() > countBefore;
    }

    private int placed() {
        try {
            // Counts the ClassWidget instances currently placed; any failure counts as zero.
            return ClassWidget.ids(this, AppWidgetManager.getInstance(this), ClassWidget.class).length;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private void openPermission() {
        String pkg = getPackageName();
        // Manufacturer and brand are both lowercased with Locale.ROOT so the substring checks
        // below do not depend on the device language.
        String man = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        // Candidates are tried in order: vendor-specific permission screens first, then the
        // standard app details screen, which is always added last.
        List<Intent> tries = new ArrayList<>();
        if (man.contains("vivo") || man.contains("iqoo")) {
            tries.add(comp("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")
                    .setAction("secure.intent.action.softPermissionDetail").putExtra("packagename", pkg));
            tries.add(comp("com.iqoo.secure",
                    "com.iqoo.secure.safeguard.SoftPermissionDetailActivity").putExtra("packagename", pkg));
            tries.add(comp("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.PurviewTabActivity").putExtra("packagename", pkg));
        } else if (man.contains("xiaomi") || man.contains("redmi") || man.contains("poco")) {
            tries.add(comp("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity")
                    .setAction("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg));
            tries.add(comp("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                    .setAction("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg));
            tries.add(new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg));
        } else if (man.contains("oppo") || man.contains("realme") || man.contains("oneplus")) {
            tries.add(comp("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.PermissionManagerActivity").putExtra("packageName", pkg));
            tries.add(comp("com.oplus.safecenter",
                    "com.oplus.safecenter.permission.PermissionManagerActivity").putExtra("packageName", pkg));
            tries.add(comp("com.coloros.safecenter",
                    "com.coloros.privacypermissionsentry.PermissionTopActivity"));
        } else if (man.contains("huawei") || man.contains("honor")) {
            tries.add(comp("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.SingleAppActivity").putExtra("packageName", pkg));
            tries.add(comp("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity").putExtra("packageName", pkg));
            tries.add(comp("com.hihonor.systemmanager",
                    "com.hihonor.permissionmanager.ui.MainActivity").putExtra("packageName", pkg));
        }
        // 兜底：系统应用详情页
        tries.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", pkg, null)));
        // startActivity throws when a component is missing or not exported. The first intent that
        // starts wins and sets fromSettings so onResume retries the request.
        for (Intent it : tries) {
            try {
                startActivity(it);
                fromSettings = true;
                Toast.makeText(this, "找到「桌面快捷方式」打开，再回到烫梨",
                        Toast.LENGTH_LONG).show();
                return;
            } catch (Exception ignored) {
            }
        }
        // Reached only when every candidate, including the app details screen, failed to start.
        Toast.makeText(this, "打不开权限页，去 设置 → 应用 → 烫梨 → 权限 里找「桌面快捷方式」",
                Toast.LENGTH_LONG).show();
    }

    private static Intent comp(String p, String c) {
        return new Intent().setComponent(new ComponentName(p, c));
    }

    private void showManual() {
        asking = false;
        pausedWhileAsking = false;
        // Request state and pending callbacks are cleared so a late timeout cannot replace the
        // manual steps with the help screen.
        ui.removeCallbacks(timeout);
        ui.removeCallbacks(afterReturn);
        status.setText("这台手机的桌面不会弹出添加窗口，按下面几步手动加，十秒就好：");
        steps.setText(PinLauncher.originSteps());
        // Manual mode enlarges the steps text; these style changes stay for the life of the page.
        steps.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        steps.setTextColor(G.INK);
        steps.setLineSpacing(10f * getResources().getDisplayMetrics().density, 1f);
        steps.setVisibility(View.VISIBLE);
        primary.setText("知道了");
        primary.setEnabled(true);
        primary.setOnClickListener(v -> finish());
        secondary.setVisibility(View.GONE);
        TextView tryAnyway = findViewById(R.id.btn_pin_try);
        tryAnyway.setVisibility(View.VISIBLE);
        tryAnyway.setOnClickListener(v -> tryAnyway());
    }

    /**
     * Fires a pin request without the waiting state or a timeout. Because asking stays false,
     * pause and resume trigger no count check, and success can only arrive through onPinned.
     */
    private void tryAnyway() {
        if (done || isFinishing()) return;
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                AppWidgetManager awm = AppWidgetManager.getInstance(this);
                if (awm != null && awm.isRequestPinAppWidgetSupported()) {
                    countBefore = placed();
                    awm.requestPinAppWidget(
                            new ComponentName(this, ClassWidget.class), null, pinCallback());
                    Toast.makeText(this, "已经请过桌面了；没弹窗的话就按上面几步手动加",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        Toast.makeText(this, "这个桌面不支持一键添加，按上面几步手动加",
                Toast.LENGTH_LONG).show();
    }

    /**
     * 查出默认桌面的包名，连同厂商交给 {@link PinLauncher#ignoresPinRequest} 判断
     * 该桌面是否会忽略放置请求。
     */
    private boolean ignoresPin() {
        String launcher = null;
        try {
            Intent h = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = getPackageManager().resolveActivity(h,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null) launcher = ri.activityInfo.packageName;
        } catch (Exception ignored) {
            // 查不到默认桌面时按 null 交给 PinLauncher 判断。
        }
        // launcher is null when the home activity could not be resolved; PinLauncher decides using
        // that and the manufacturer.
        return PinLauncher.ignoresPinRequest(launcher, Build.MANUFACTURER);
    }
}
