/*
 * Hosts a school's academic website in a WebView where the user signs in on the device, then
 * reuses that live session to read timetables and grades by running JavaScript inside the page.
 * onCreate takes the school profile and sync snapshot, resolves a target from the intent extras,
 * installs the WebView clients and calls route() to pick the first URL. From then on the page
 * callbacks drive everything: they capture the proxy host, mark session state and start timetable
 * or grade syncing based on the URL. Every script goes through evaluate(), which drops the result
 * if the page generation, sync generation or school owner has changed. Other schools use a manual
 * chain instead: importThisPage detects a source, runImport extracts and parses, probeTermStart
 * may fill the start date, and showImportPreview asks before saving.
 */
package com.belnetix.campus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.GradeDiff;
import com.belnetix.campus.data.GradeGridQuery;
import com.belnetix.campus.data.Grades;
import com.belnetix.campus.data.GradesStore;
import com.belnetix.campus.data.ImportCheck;
import com.belnetix.campus.data.JwglxtFetcher;
import com.belnetix.campus.data.PageSample;
import com.belnetix.campus.data.PageTextForAi;
import com.belnetix.campus.data.QiangzhiGrades;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.SemesterArchive;
import com.belnetix.campus.data.SyncDiff;
import com.belnetix.campus.data.SyncGeneration;
import com.belnetix.campus.data.TermStartProbe;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableSource;
import com.belnetix.campus.data.TimetableSources;
import com.belnetix.campus.data.TimetableStore;
import com.belnetix.campus.data.ZhengfangSource;
import com.google.android.material.button.MaterialButton;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;

/**
 * Login-in-WebView shell. User authenticates on-device; our overlay injects
 * session-based sync/import after login.
 */
public class WebShellActivity extends AppCompatActivity {
    private static final String TAG = "WebShell";

    /**
     * Intent extra keys. A non-blank raw path overrides the key lookup in resolveTarget. If a
     * title extra is present, onCreate hides the fit toggle and the import button.
     */
    public static final String EXTRA_TARGET_KEY = "target_key";
    public static final String EXTRA_RAW_PATH = "raw_path";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_HINT = "hint";

    /**
     * Matches a host name under the atrust domain whose first label is four dash-separated groups
     * of one to three digits. Group 1 is the whole host, which is stored with Prefs.setPortalHost.
     * It is run both on single URLs and on the JSON list of portal links.
     */
    private static final Pattern PROXY_HOST = Pattern.compile(
        "([0-9]{1,3}-[0-9]{1,3}-[0-9]{1,3}-[0-9]{1,3}\\.atrust\\.ecut\\.edu\\.cn)");
    /**
     * Start page used when no proxy host is known yet. Loading it with pendingJump set lets host
     * capture or link scraping carry on to the target.
     */
    private static final String DEFAULT_PORTAL =
        "https://atrust1.ecut.edu.cn/portal/#/app_center";
    /**
     * Starting point of the ECUT timetable flow, and where that flow returns when the jwglxt login
     * page shows up.
     */
    private static final String EHALL_HOME =
        "https://ehall.ecut.edu.cn/new/index.html";

    WebView webView;
    ProgressBar progress;
    /**
     * Pending file chooser callback. It must be answered exactly once: a stale one gets null
     * before a new chooser opens, and it is cleared after onActivityResult answers it.
     */
    private ValueCallback<Uri[]> fileCallback;
    private static final int REQ_FILE = 3001;

    private String title = "教务";
    private String targetPath;
    /**
     * URL of the last direct load. onPageFinished checks it once, on the next finished page, and
     * clears the stored host if that page is not a jwglxt page.
     */
    String pendingDirectUrl;
    /**
     * Counts main-frame error retries for the activity's lifetime; retryOnce stops after two.
     */
    private int retryCount = 0;
    /**
     * True only for the ECUT timetable key. It sends routing through eHall and makes
     * rememberEhallSession click the timetable tile after login.
     */
    boolean autoOpenTimetable = false;
    /**
     * Flipped by the toggle button. While false, applyMobileAdaptation returns without touching
     * the page.
     */
    private boolean mobileFitEnabled = true;
    private MaterialButton toggleFitBtn;
    private TextView webTitle;

    /** 等抓到代理 host 后再跳到目标 */
    boolean pendingJump = false;

    /** 是否同步过课表 / 成绩（只在首次提示，避免反复 Toast） */
    private boolean syncedTimetableOnce = false;
    private boolean syncedGradesOnce = false;
    /**
     * Makes sure the eHall timetable tile is clicked at most once per activity, even if the eHall
     * home finishes loading several times.
     */
    private boolean openingEhallTarget = false;
    /**
     * Set by importThisPage and cleared in runImport's callback, on an early exit or when a new
     * page starts, so repeated taps cannot start overlapping imports.
     */
    private boolean importing = false;
    /**
     * Snapshot of SyncGeneration.current() and of the school owner taken in onCreate.
     * acceptsResult compares against them to reject results after a sync reset or a school switch.
     */
    private long syncGeneration;
    private String syncOwner;
    /**
     * Incremented on every page start and in onDestroy. Callbacks capture it and only act if it is
     * still the same value.
     */
    long pageGeneration;
    /**
     * Grade polls scheduled for the current page. onPageStarted resets it, and postGradeRead caps
     * it at 40, which is about 20 seconds at 500 ms each.
     */
    private int gradeQueryAttempts;
    SchoolProfile school;

    /**
     * Clicks the eHall app tile whose text matches the title. It scans leaf elements and accepts
     * an exact match, the title plus the (新) suffix, or text containing the title with at most six
     * extra characters. It then walks up to seven ancestors looking for a clickable element or a
     * pointer cursor. With no match it polls every 250 ms for up to 32 tries, about 8 seconds. A
     * window flag blocks a second click on the same document, and the returned status is only
     * logged.
     */
    private void openEhallTarget(WebView view, String title) {
        // The title is embedded through jsQuote so that quotes or backslashes in it cannot break
        // the script string.
        evaluate(view, "(function(){if(window.__tangliTimetableOpening)return 'ALREADY';"
                + "var target=" + jsQuote(title) + ";"
                + "function matchesTarget(t){return t===target||t===target+'(新)'||"
                + "(t.indexOf(target)>=0&&t.length<=target.length+6);}"
                + "function pick(){var all=document.querySelectorAll('body *');"
                + "for(var i=0;i<all.length;i++){var el=all[i];"
                + "if(el.children.length>0)continue;"
                + "var text=(el.innerText||el.textContent||'').replace(/\\s+/g,'').trim();"
                + "if(!matchesTarget(text))continue;"
                + "var node=el;"
                + "for(var n=0;n<7&&node;n++,node=node.parentElement){"
                + "if(node.matches&&node.matches('a,button,[onclick],[role=button],.amp-app-item,.amp-app-card,.appFlag')){"
                + "window.__tangliTimetableOpening=true;node.click();return 'CLICKED';}"
                + "var style=getComputedStyle(node);"
                + "if(style&&style.cursor==='pointer'){"
                + "window.__tangliTimetableOpening=true;node.click();return 'CLICKED_POINTER';}}}"
                + "return 'WAIT';}"
                + "var result=pick();"
                + "if(result==='WAIT'){var tries=0;var timer=setInterval(function(){"
                + "tries++;var r=pick();if(r!=='WAIT'||tries>=32)clearInterval(timer);},250);}"
                + "return result;})()", result -> Log.i(TAG, "EHALL_TARGET: " + result));
    }

    /**
     * A null reason means the system was not recognised. A non-null reason means it was recognised
     * but no timetable came back, and this also changes the dialog title. Nothing is shown while
     * the activity is finishing.
     */
    private void showUnsupported(String reason) {
        if (isFinishing()) return;
        String message = (reason != null
                ? reason + "\n\n"
                : "烫梨还读不了这个页面的课表。\n\n")
                + "可以「交给 AI 读」：在课表那一页点它，烫梨把页面文字（去掉姓名学号）"
                + "连同说明一起复制，发给任意 AI 换成烫梨指令再导回来。\n\n"
                + "也可以点「发给开发者」一键上传错误日志，帮忙适配你的学校："
                + "会附一份页面结构样本，只记网页用了哪些标签和字段名，不含姓名、学号等文字。";
        // Neutral button uploads a page-structure sample; positive button copies the page text for
        // an AI to convert into app commands.
        new AlertDialog.Builder(this)
                .setTitle(reason != null ? "没读到课表" : "暂不支持这个教务系统")
                .setMessage(message)
                .setNegativeButton("关闭", null)
                .setNeutralButton("发给开发者", (dialog, which) -> exportPageSample())
                .setPositiveButton("交给 AI 读", (dialog, which) -> copyPageForAi())
                .show();
    }

    /**
     * Converts dp to pixels using the display density; for example 120 dp at density 3.0 gives 360
     * px.
     */
    private float dpPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Sends a synchronous XMLHttpRequest from inside the page, so the request uses the page's
     * cookies and a same-origin relative path. The script returns the raw response text, or an
     * empty string on any exception. The result is parsed, merged with the stored timetable and
     * saved.
     */
    final void syncTimetableFromSession(WebView view) {
        // 页面上没有学年/学期选择框时，按当前日期推算的默认学期查询。
        String[] defaults = ZhengfangSource.defaultTerm(Calendar.getInstance());
        // Year and term come from the page's xnm/xqm fields when they have values; otherwise the
        // computed defaults are embedded as literal strings.
        String js = "(function(){try{"
                + "var yEl=document.getElementById('xnm');"
                + "var tEl=document.getElementById('xqm');"
                + "var xnm=(yEl&&yEl.value)?yEl.value:'" + defaults[0] + "';"
                + "var xqm=(tEl&&tEl.value)?tEl.value:'" + defaults[1] + "';"
                + "var xhr=new XMLHttpRequest();"
                + "xhr.open('POST','/jwglxt/kbcx/xskbcx_cxXsKb.html?gnmkdm=N2151',false);"
                + "xhr.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "xhr.setRequestHeader('X-Requested-With','XMLHttpRequest');"
                + "xhr.send('xnm='+encodeURIComponent(xnm)+'&xqm='+encodeURIComponent(xqm)+'&kzlx=ck');"
                + "return xhr.responseText||'';"
                + "}catch(e){return '';}})()";
        evaluate(view, js, result -> {
                    // An empty text means the request failed or returned nothing. Nothing is
                    // logged or saved in that case.
                    String text = unwrapJsString(result);
                    if (text == null || text.isEmpty()) return;

                    JwglxtFetcher.Result r = JwglxtFetcher.parse(text);
                    // The raw response is saved for diagnostics before ok() is checked, so failed
                    // parses can still be inspected.
                    DiagLog.saveKbList(this, text);
                    DiagLog.log(this, "webshell",
                            "课表解析: 学期=" + r.timetable.semester.id
                            + " 原始=" + r.rawRecords + " 课程=" + r.courseCount
                            + " 合并重复=" + r.mergedDuplicates
                            + (r.warnings.isEmpty() ? "" : " " + r.warnings));
                    // A parse that is not ok leaves the stored timetable and all refresh targets
                    // untouched.
                    if (!r.ok()) {
                        Log.w(TAG, "Timetable parse empty or warning: " + r.warnings);
                        return;
                    }
                    // Merges into the stored timetable instead of replacing it.
                    Timetable merged = TimetableStore.merge(TimetableStore.load(this), r.timetable);
                    boolean saved = TimetableStore.save(this, merged);
                    // Colors, timestamps, widgets, reminders and the next-class notice are
                    // refreshed only after the save succeeds.
                    if (!saved) return;
                    SemesterArchive.unifyColors(this);
                    Prefs.setLastSyncTime(this, new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date()));
                    Prefs.setTimetableSyncedAt(this, System.currentTimeMillis());
                    ClassWidget.updateAll(getApplicationContext());
                    ClassReminder.reschedule(getApplicationContext());
                    NextClassNotice.update(getApplicationContext());
                    Log.i(TAG, "Timetable saved: " + merged.courses.size()
                            + " courses (" + r.rawRecords + " records)");
                    // The success toast appears only for the first sync in this activity. Later
                    // page loads sync silently.
                    if (!syncedTimetableOnce) {
                        syncedTimetableOnce = true;
                        Toast.makeText(this,
                                "课表同步成功：共 " + merged.courses.size() + " 门课已保存至本地",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * False once the activity is finishing or destroyed, when the global sync generation has moved
     * past the snapshot, or when the current school's owner differs from the one captured at
     * creation. A null syncOwner always rejects.
     */
    private boolean acceptsResult() {
        return !isFinishing() && !isDestroyed()
                && SyncGeneration.isCurrent(syncGeneration)
                && syncOwner != null && syncOwner.equals(SchoolFiles.owner(Schools.current(this)));
    }

    /**
     * Injects a viewport meta (device width, zoom up to 3x) and a style sheet. The styles hide
     * navigation, footer and export buttons, stretch containers to the screen and compact the
     * timetable grid. The viewport content is rewritten on every call, but the style element is
     * added only once per document because it is looked up by its id.
     */
    final void applyMobileAdaptation(WebView view) {
        if (!mobileFitEnabled) {
            return;
        }
        String js = "(function(){"
                + "var m=document.querySelector('meta[name=viewport]');"
                + "if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}"
                + "m.content='width=device-width,initial-scale=1.0,maximum-scale=3.0,user-scalable=yes';"
                + "if(document.getElementById('ecut-mobile-css'))return;"
                + "var s=document.createElement('style');s.id='ecut-mobile-css';s.textContent=`"
                + "body{background:#F5F4F0 !important;font-family:sans-serif !important;overflow-x:hidden !important;}"
                + ".navbar-inverse,header.navbar,#footerID,.footer,#btn_dy,#shuchuPDF,#btn_sort{display:none !important;}"
                + ".container,.container-fluid,.row,#yhgnPage,.panel,.panel-body{width:100% !important;min-width:0 !important;max-width:100vw !important;margin:0 !important;padding:6px !important;box-sizing:border-box !important;}"
                + ".sl_all_form,.search_box,.form-horizontal{background:#FBFAF7 !important;border-radius:16px !important;padding:10px 12px !important;margin-bottom:10px !important;border:1px solid #E3E1DB !important;box-shadow:none !important;}"
                + ".form-group{margin-bottom:8px !important;}.form-control,select{border-radius:10px !important;border:1px solid #D2D0CA !important;height:36px !important;font-size:13px !important;}"
                + ".btn-primary,.btn-default{border-radius:10px !important;font-size:13px !important;padding:6px 14px !important;}.btn-primary{background:#111111 !important;border-color:#111111 !important;color:#FFF !important;}"
                + "h4,.timetable_title,caption{font-size:16px !important;line-height:1.3 !important;text-align:center !important;white-space:normal !important;}.pull-right{float:none !important;display:block !important;text-align:center !important;font-size:12px !important;}"
                + "#kbgrid_table_0,.timetable{width:100% !important;table-layout:fixed !important;border-collapse:collapse !important;background:#FFF !important;border-radius:12px !important;overflow:hidden !important;}"
                + "#kbgrid_table_0 th,#kbgrid_table_0 td,.timetable th,.timetable td{padding:3px 2px !important;font-size:11px !important;line-height:1.25 !important;word-break:break-word !important;overflow-wrap:anywhere !important;vertical-align:top !important;}"
                + "#kbgrid_table_0 th:nth-child(1),#kbgrid_table_0 td:nth-child(1),#kbgrid_table_0 th:nth-child(2),#kbgrid_table_0 td:nth-child(2){width:22px !important;text-align:center !important;vertical-align:middle !important;font-size:10px !important;}"
                + ".timetable_con{padding:4px 3px !important;margin:2px 0 !important;border-radius:4px !important;background:#FBFAF7 !important;border-left:2px solid #111111 !important;color:#111111 !important;text-align:left !important;font-size:10.5px !important;line-height:1.25 !important;}"
                + ".ui-jqgrid,.ui-jqgrid-view,.ui-jqgrid-hdiv,.ui-jqgrid-bdiv{width:100% !important;max-width:100vw !important;overflow-x:auto !important;-webkit-overflow-scrolling:touch !important;}"
                + "`;document.head.appendChild(s);"
                + "})()";
        // Fire-and-forget: with no callback, evaluate ignores the script's return value.
        evaluate(view, js, null);
    }

    /**
     * Must run after school is set, because the mixed-content mode and the page callbacks both
     * read it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // ECUT pages may load mixed HTTP/HTTPS content in compatibility mode; all other schools
        // never allow mixed content.
        s.setMixedContentMode(school.isEcut()
                ? WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Removes the "; wv" marker from the default user agent, so the page sees the same string
        // as the regular mobile browser.
        s.setUserAgentString(s.getUserAgentString().replace("; wv", ""));

        // 🔑 WebView 第三方 Cookie（登录态的关键）
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            // Bumping pageGeneration here invalidates script callbacks and grade polls still
            // pending from the previous page.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageGeneration++;
                gradeQueryAttempts = 0;
                importing = false;
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
                // Host capture and session clearing on page start apply only to the ECUT flow.
                if (!school.isEcut()) return;
                maybeCaptureHost(url);
                // 又到了登录页：清除会话标记
                if (isJwglxtLoginPage(url)) {
                    Prefs.setPortalSession(WebShellActivity.this, false);
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                Log.i(TAG, "PAGE URL: " + url);

                // Non-ECUT schools only get the session and mobile-style handling in
                // onOtherSchoolPageFinished; none of the proxy or eHall logic below applies to
                // them.
                if (!school.isEcut()) {
                    onOtherSchoolPageFinished(view, url);
                    return;
                }

                // Timetable pages are matched by xskbcx or kbcx in the URL and grade pages by
                // cjcx. Only the first matching branch runs.
                if (isJwglxtPage(url)) {
                    applyMobileAdaptation(view);
                    // 教务系统可访问 → 标记会话为有效
                    rememberPortalSession(url);
                    // 课表查询页同步课表，成绩查询页同步成绩
                    if (url.contains("xskbcx") || url.contains("kbcx")) {
                        syncTimetableFromSession(view);
                    } else if (url.contains("cjcx")) {
                        syncGradesFromDom(view);
                    }
                }

                // If the timetable flow lands on the login page, the stored host and pending
                // navigation are dropped. eHall is then reloaded after 500 ms so the user can sign
                // in there again.
                if (isJwglxtLoginPage(url)) {
                    Log.w(TAG, "jwglxt login page opened, session is missing");
                    Prefs.setPortalSession(WebShellActivity.this, false);
                    if (autoOpenTimetable) {
                        Toast.makeText(WebShellActivity.this,
                                "统一身份会话已失效，正在返回办事大厅", Toast.LENGTH_LONG).show();
                        Prefs.clearPortalHost(WebShellActivity.this);
                        pendingJump = false;
                        pendingDirectUrl = null;
                        webView.postDelayed(() -> {
                            if (webView != null) webView.loadUrl(EHALL_HOME);
                        }, 500);
                    }
                }

                // 直通验证：没落到教务页 → 清掉 host 走完整流程
                if (pendingDirectUrl != null && url != null) {
                    // Cleared before the check so that each direct load is verified only once.
                    pendingDirectUrl = null;
                    // Bounce case: if the direct URL was redirected somewhere other than a jwglxt
                    // page, the host is forgotten and the full portal flow restarts with
                    // pendingJump set.
                    if (!isJwglxtPage(url)) {
                        Log.w(TAG, "direct bounced, clearing host: " + url);
                        Prefs.clearPortalHost(WebShellActivity.this);
                        webView.loadUrl(DEFAULT_PORTAL);
                        pendingJump = true;
                        // Returning here skips link scraping and the eHall check on the bounced
                        // page.
                        return;
                    }
                    Log.i(TAG, "direct ok: " + url);
                }

                // 抓应用中心真实 host（只要在 portal 上就尝试）
                if (url != null && url.contains("/portal/")) {
                    // Scraping runs on every portal page, so a newer proxy host found in the
                    // app-center links replaces the stored one.
                    scrapeAppCenterUrls();
                }

                // 在 eHall 首页时顺便捕获登录态 + 按需打开课表入口
                if (url != null && url.contains("ehall.ecut.edu.cn") && !url.contains("/jwglxt/")) {
                    rememberEhallSession(view, autoOpenTimetable);
                }
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                // Subresource errors are ignored; only a main-frame failure triggers a retry.
                if (request.isForMainFrame()) {
                    Log.w(TAG, "main frame error: " + error.getDescription());
                    retryOnce();
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // The URL is rewritten first, so the allow-list check and host capture see the
                // rewritten form.
                String url = rewriteBareCampusHost(req.getUrl().toString());
                // Returning true for any other scheme means tel:, mailto: and similar links are
                // consumed and never opened.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // 其它 scheme（tel:/mailto:）直接拒绝
                    return true;
                }
                if (!isAllowedCampusUrl(url)) {
                    // 外链拦截：只放行本校教务相关地址
                    Toast.makeText(WebShellActivity.this, "已拦截非教务外链",
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (school.isEcut()) {
                    maybeCaptureHost(url);
                }
                // 地址被改写过：拦下并加载改写后的地址
                if (!url.equals(req.getUrl().toString())) {
                    // The original request is cancelled and the rewritten URL loads in its place.
                    view.loadUrl(url);
                    return true;
                }
                // Returning false lets the WebView load the unchanged URL itself.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                                          Message resultMsg) {
                // 目标链接常用 target=_blank。这里临时借一个 WebView 读取真正地址，
                // 然后回到主壳按同一套白名单加载。
                WebView popup = new WebView(WebShellActivity.this);
                // One-element array so the inner client can change it. Only the first real URL
                // gets forwarded, even though both onPageStarted and shouldOverrideUrlLoading can
                // fire.
                boolean[] consumed = {false};
                popup.setWebViewClient(new WebViewClient() {
                    private void forwardAndDestroy(WebView popupView, String url) {
                        if (consumed[0]) return;
                        // Empty and about:blank URLs are skipped without consuming, since a popup
                        // can start there before it navigates to its real target.
                        if (url == null || url.isEmpty() || "about:blank".equals(url)) return;
                        consumed[0] = true;
                        String next = rewriteBareCampusHost(url);
                        // A URL outside the allow list is dropped without a toast, but the popup
                        // is still stopped and destroyed.
                        if (isAllowedCampusUrl(next)) {
                            maybeCaptureHost(next);
                            webView.loadUrl(next);
                        }
                        popupView.stopLoading();
                        // Destroy is posted rather than called directly, so it runs after the
                        // current client callback has returned.
                        popupView.post(popupView::destroy);
                    }

                    @Override
                    public void onPageStarted(WebView popupView, String url, Bitmap favicon) {
                        forwardAndDestroy(popupView, url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest req) {
                        forwardAndDestroy(popupView, req.getUrl().toString());
                        // Always true, so the popup itself never loads anything.
                        return true;
                    }
                });
                // Handing the popup WebView back through the transport and sending the message
                // completes the window-creation handshake.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }

            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                if (p >= 100) progress.setVisibility(View.GONE);
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                                       FileChooserParams params) {
                // An earlier callback that was never answered gets null first, because the WebView
                // expects each chooser request to be completed.
                if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
                fileCallback = cb;
                // If starting the chooser throws, the callback is cleared, and returning false
                // tells the WebView no chooser is shown.
                try { startActivityForResult(params.createIntent(), REQ_FILE); return true; }
                catch (Exception e) { fileCallback = null; return false; }
            }
        });
    }

    /**
     * Collects the page text with PageTextForAi.collectJs and hands it to CommandUi.copyPageForAi.
     * The log records only its length and the school summary.
     */
    private void copyPageForAi() {
        if (webView == null) return;
        evaluate(webView, PageTextForAi.collectJs(), r -> {
            if (isFinishing()) return;
            String text = unwrapJsString(r);
            DiagLog.log(this, "import",
                    "交给 AI 读: 页面文字 " + text.length() + " 字 · " + school.diagSummary());
            CommandUi.copyPageForAi(this, text);
        });
    }

    /** 结果回来时页面已换代或学校已切换，就丢弃结果。 */
    private void evaluate(WebView view, String javaScript, ValueCallback<String> callback) {
        // Checked before the script runs as well, so nothing starts for a stale activity. The
        // generation captured here is compared again when the value comes back.
        if (!acceptsResult()) return;
        long generation = pageGeneration;
        view.evaluateJavascript(javaScript, value -> {
            // The callback may be null for scripts whose result is not needed.
            if (callback != null && generation == pageGeneration && acceptsResult()) {
                callback.onReceiveValue(value);
            }
        });
    }

    /**
     * Sanitizes the collected structure sample. An empty sample shows a toast and uploads nothing;
     * otherwise the sample is saved locally and then DiagLog.upload is called.
     */
    private void exportPageSample() {
        if (webView == null) return;
        evaluate(webView, PageSample.collectJs(), r -> {
            String sample = PageSample.sanitize(unwrapJsString(r));
            if (sample.isEmpty()) {
                Toast.makeText(this, "没能读取页面结构", Toast.LENGTH_SHORT).show();
                return;
            }
            DiagLog.savePageSample(this, sample);
            DiagLog.log(this, "import",
                    "已保存页面结构样本 " + sample.length() + " 字 · " + school.diagSummary());
            DiagLog.upload(this);
        });
    }

    private void importThisPage() {
        if (webView == null || importing) return;
        importing = true;
        // Returns the top document's HTML plus each frame's HTML, each cut to 200000 characters. A
        // frame whose document cannot be read throws inside the loop and is skipped.
        String extractJs = "(function(){try{"
                + "var h=document.documentElement?document.documentElement.outerHTML:'';"
                + "h=h.substring(0,200000);"
                + "for(var f=0;f<window.frames.length;f++){"
                + "try{var d=window.frames[f].document;h+='\\n'"
                + "+d.documentElement.outerHTML.substring(0,200000);}catch(e){}}"
                + "return h;"
                + "}catch(e){return '';}})()";
        evaluate(webView, extractJs, r -> {
            if (webView == null) {
                importing = false;
                return;
            }
            String html = unwrapJsString(r);
            String url = webView.getUrl();
            // Detection by URL and HTML comes first. If it finds nothing but the URL belongs to
            // the school, the school's configured source is used.
            TimetableSource source = TimetableSources.detect(url, html);
            if (source == null && school.allowsUrl(url)) {
                source = Schools.source(school);
            }
            DiagLog.log(this, "import", "导入此页: 识别=" + (source == null ? "无" : source.label())
                    + " · " + school.diagSummary() + " · path=" + pathOnly(url));
            // Without a source runImport never runs, so the importing flag must be cleared here.
            if (source == null) {
                importing = false;
                showUnsupported(null);
                return;
            }
            runImport(source, url);
        });
    }

    /**
     * Runs the source's extraction script. Empty output, or output starting with ERR:, becomes an
     * empty Result; anything else is parsed by the source. importing is cleared at the start of
     * the callback, so a later tap can retry whatever the outcome.
     */
    private void runImport(TimetableSource source, String url) {
        Toast.makeText(this, "正在读取" + source.label() + "教务的课表…", Toast.LENGTH_SHORT).show();
        String js = source.extractionJs(school, null, null);
        evaluate(webView, js, r -> {
            importing = false;
            if (webView == null || isFinishing()) return;
            String data = unwrapJsString(r);
            JwglxtFetcher.Result result = (data == null || data.isEmpty() || data.startsWith("ERR:"))
                    ? new JwglxtFetcher.Result() : source.parse(data);
            // Raw Zhengfang data is kept for diagnostics only when the parse succeeded.
            if (source.vendor() == SchoolProfile.Vendor.ZHENGFANG && result.ok()) {
                DiagLog.saveKbList(this, data);
            }
            DiagLog.log(this, "import", "解析(" + source.vendor().key() + "): 学期="
                    + result.timetable.semester.id + " 原始=" + result.rawRecords
                    + " 课程=" + result.courseCount + " 周次失败=" + result.failedWeekExpr
                    + (result.warnings.isEmpty() ? "" : " " + result.warnings));
            if (!result.ok()) {
                showUnsupported("认出这是" + source.label() + "教务，但没有读到课表。\n\n"
                        + source.emptyHint(result));
                return;
            }
            // The preview dialog waits until the term-start probe has finished, so it can show the
            // detected first Monday.
            probeTermStart(source, result, () -> showImportPreview(source, result, url));
        });
    }

    /**
     * Skips the probe for ECUT, or when the parsed semester already has a start date. Otherwise it
     * runs a vendor-specific probe. A non-empty date from TermStartProbe.detect is written into
     * the result, and next runs either way.
     */
    private void probeTermStart(TimetableSource source, JwglxtFetcher.Result result, Runnable next) {
        String existing = result.timetable.semester.startDate;
        // && binds tighter than ||, so this reads as: ECUT, or an existing non-empty start date.
        if (school.isEcut() || existing != null && !existing.isEmpty()) {
            next.run();
            return;
        }
        String probeJs = TermStartProbe.probeJs(source.vendor(), result.timetable.semester.id);
        evaluate(webView, probeJs, probe -> {
            if (webView == null || isFinishing()) return;
            String startDate = TermStartProbe.detect(unwrapJsString(probe), WeekMath.todayDateLabel());
            DiagLog.log(this, "import", "开学日探测: "
                    + (startDate.isEmpty() ? "没找到" : startDate));
            if (!startDate.isEmpty()) result.timetable.semester.startDate = startDate;
            next.run();
        });
    }

    /**
     * Returns every anchor href as a JSON array string. The regex runs over that raw string; host
     * names are only digits, dashes and dots, so JSON escaping does not affect the match.
     */
    final void scrapeAppCenterUrls() {
        String js = "(function(){"
                + "var out=[];var as=document.querySelectorAll('a[href]');"
                + "for(var i=0;i<as.length;i++){out.push(as[i].href);}"
                + "return JSON.stringify(out);"
                + "})()";
        evaluate(webView, js, value -> {
                    if (value == null) return;
                    // 找出最后一个 atrust 反向代理主机名
                    Matcher m = PROXY_HOST.matcher(value);
                    String bestHost = null;
                    while (m.find()) bestHost = m.group(1);
                    if (bestHost != null) {
                        Prefs.setPortalHost(this, bestHost);
                        // A pending jump continues straight to the target once a host is known.
                        if (pendingJump) {
                            pendingJump = false;
                            navigateToTarget(bestHost);
                        }
                    }
                });
    }

    /**
     * Treats the incoming timetable as another semester only when both semester ids are non-empty
     * and different. In that case the merge base is the archived copy of that semester, or an
     * empty Timetable, and saving goes to the archive; otherwise the merge is with the current
     * timetable. The dialog lists courses, warnings, the diff and the start date before anything
     * is written.
     */
    private void showImportPreview(TimetableSource source, JwglxtFetcher.Result result,
                                   String url) {
        Timetable existing = TimetableStore.load(this);
        String incomingTerm = result.timetable.semester.id;
        boolean otherSemester = incomingTerm != null && !incomingTerm.isEmpty()
                && existing.semester.id != null && !existing.semester.id.isEmpty()
                && !incomingTerm.equals(existing.semester.id);
        Timetable archived = otherSemester ? SemesterArchive.loadSemester(this, incomingTerm) : null;
        Timetable base = otherSemester
                ? (archived != null ? archived : new Timetable()) : existing;
        Timetable preview = TimetableStore.merge(base, result.timetable);
        // The diff compares the merge base with the merged preview, so it reflects what the import
        // would actually change.
        String diff = SyncDiff.summarize(base, preview);

        StringBuilder message = new StringBuilder();
        message.append("识别为：").append(source.vendor().label).append("教务\n");
        String semesterName = result.timetable.semester.name;
        message.append("学期：").append(semesterName == null || semesterName.isEmpty()
                ? "没认出来（沿用当前学期）" : semesterName).append("\n");
        message.append("共 ").append(result.courseCount).append(" 门课：");
        // Shows at most 12 course names; for example, with 15 courses the first 12 are listed,
        // followed by the 等 marker.
        int shown = 0;
        for (Timetable.Course c : result.timetable.courses) {
            if (shown == 12) { message.append(" 等"); break; }
            if (shown++ > 0) message.append("、");
            message.append(c.name);
        }
        if (result.failedWeekExpr > 0) {
            message.append("\n\n有 ").append(result.failedWeekExpr)
                    .append(" 处上课周没认出来，导入后请核对。");
        }
        ImportCheck.Result check = ImportCheck.check(result.timetable);
        String importWarning = ImportCheck.warning(check);
        if (!importWarning.isEmpty()) {
            message.append("\n\n").append(importWarning);
            DiagLog.log(this, "import", "自检: 拥挤时段 " + check.crowdedSlots
                    + " 最多同时 " + check.maxTogether + " 门"
                    + " · 最大节次 " + check.maxSection);
        }
        // Unrecognised week expressions or a non-empty self-check warning make the developer
        // button appear.
        boolean anomalous = result.failedWeekExpr > 0 || !importWarning.isEmpty();
        if (diff != null && !diff.isEmpty()) {
            message.append("\n\n和现在的课表相比：\n").append(diff);
        }
        String semesterStart = preview.semester.startDate;
        // The first-Monday line is shown only for other schools; ECUT never probes for it.
        if (!school.isEcut()) {
            message.append("\n\n第 1 周周一：")
                    .append(semesterStart == null || semesterStart.isEmpty()
                            ? "没从教务读到，导入后请在课表设置里选一下" : semesterStart);
        }
        if (otherSemester) {
            message.append("\n\n这不是当前学期，会存到历史学期里，当前课表不变。");
        }
        message.append("\n\n导入会替换之前从教务导入的课程，你自己添加的课程会保留。");

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("导入这份课表？")
                .setMessage(message.toString())
                .setNegativeButton("取消", null)
                .setPositiveButton("导入", (d, w) -> {
                    // Checked again on tap, because the dialog can outlive a school switch or a
                    // sync reset.
                    if (!acceptsResult()) return;
                    boolean ok = otherSemester
                            ? SemesterArchive.saveSemester(this, preview, false)
                            : TimetableStore.save(this, preview);
                    if (!ok) {
                        Toast.makeText(this, "课表写入本地失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    SemesterArchive.unifyColors(this);
                    Prefs.setLastSyncTime(this,
                            new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date()));
                    Prefs.setTimetableSyncedAt(this, System.currentTimeMillis());
                    // 导入成功后把校园门户会话标为可用。
                    Prefs.setPortalSession(this, true);
                    Prefs.setSessionExpired(this, false);
                    ClassWidget.updateAll(getApplicationContext());
                    ClassReminder.reschedule(getApplicationContext());
                    NextClassNotice.update(getApplicationContext());
                    rememberDetectedVendor(source, url);
                    DiagLog.log(this, "import", "已导入 " + preview.courses.size() + " 门");
                    // The toast counts parsed courses, while the log above counts the merged
                    // preview, which also keeps courses the user added.
                    Toast.makeText(this, "已导入 " + result.courseCount + " 门课",
                            Toast.LENGTH_SHORT).show();
                });
        // 结果像被理解错了才露「发给开发者」按钮。
        if (anomalous) {
            b.setNeutralButton("发给开发者", (d, w) -> exportPageSample());
        }
        b.show();
    }

    /**
     * Runs the trigger script. If it reports CLICKED, the grid is polled with readGradeDomOnce;
     * otherwise the trigger is tried again. Both paths are scheduled through postGradeRead, so
     * they share the 40-attempt limit for the page.
     */
    final void syncGradesFromDom(WebView view) {
        evaluate(view, GradeGridQuery.triggerJs(), result -> {
            Log.i(TAG, "GRADE_TRIGGER: " + result);
            Runnable next = "CLICKED".equals(unwrapJsString(result))
                    ? () -> readGradeDomOnce(view)
                    : () -> syncGradesFromDom(view);
            postGradeRead(view, next);
        });
    }

    /**
     * Empty data means the rows are not there yet, so it polls again. When GradeGridQuery.complete
     * rejects the data, it returns without scheduling another read.
     */
    private void readGradeDomOnce(WebView view) {
        evaluate(view, GradeGridQuery.readJs(), result -> {
                    String data = unwrapJsString(result);
                    if (data == null || data.isEmpty()) {
                        postGradeRead(view, () -> readGradeDomOnce(view));
                        return;
                    }
                    Grades grades = Grades.parseFromDomRows(data);
                    if (!GradeGridQuery.complete(data, grades.totalCourseCount())) return;

                    // Timestamp in ISO-8601 form with a numeric UTC offset.
                    grades.updatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                            .format(new Date());
                    grades.recomputeAll();
                    // Failures while diffing are only logged, so they never block saving the
                    // grades.
                    try {
                        Grades old = GradesStore.load(this);
                        if (Prefs.isGradesDemo(this)) {
                            // 示例数据不是真实成绩，不标记新成绩。
                            Prefs.setNewGradeKeys(this, Collections.emptySet());
                        } else {
                            // Only a non-empty list of fresh grades adds keys and posts a
                            // notification. New keys are added to the stored set, not substituted
                            // for it.
                            List<Grades.CourseGrade> fresh = GradeDiff.newGrades(old, grades);
                            if (!fresh.isEmpty()) {
                                Set<String> keys = Prefs.newGradeKeys(this);
                                keys.addAll(GradeDiff.newKeys(old, grades));
                                Prefs.setNewGradeKeys(this, keys);
                                Notify.newGrades(this, fresh);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "grade diff failed", e);
                    }
                    // The demo flag and the sync time change only after GradesStore.save succeeds.
                    if (GradesStore.save(this, grades)) {
                        Prefs.setGradesDemo(this, false);
                        Prefs.setLastSyncTime(this,
                                new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date()));
                        Log.i(TAG, "Grades saved: " + grades.totalCourseCount() + " courses");
                        if (!syncedGradesOnce) {
                            syncedGradesOnce = true;
                            Toast.makeText(this,
                                    "已同步 " + grades.totalCourseCount() + " 门成绩到本地，离线可秒开",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /** 自定义学校还没认出教务类型时，导入成功后记下识别到的类型。 */
    private void rememberDetectedVendor(TimetableSource source, String loadedUrl) {
        // Relearning happens only for custom schools whose vendor is still OTHER.
        if (!school.isCustom() || school.vendor != SchoolProfile.Vendor.OTHER) return;
        // A null profile from SchoolProfile.custom leaves the current school as it is.
        SchoolProfile learned = SchoolProfile.custom(loadedUrl, source.vendor());
        if (learned == null) return;
        // Login URL, name and every earlier host are carried over, so the learned profile keeps
        // the user's setup. Hosts are added without duplicates.
        learned.loginUrl = school.loginUrl;
        learned.name = school.name;
        for (String host : school.hosts) {
            if (!learned.hosts.contains(host)) learned.hosts.add(host);
        }
        // Persisted first, then used as the school for the rest of this activity.
        Prefs.setCustomSchoolJson(this, learned.toJson().toString());
        school = learned;
        DiagLog.log(this, "school", "自定义学校识别为 " + learned.diagSummary());
    }

    /**
     * Treats the page as logged in when the hidden user id is non-empty and not guest, when the
     * header user name has text, or when the login tool is displayed as block. On LOGIN it marks
     * the session and flushes cookies. If asked, and not already done, it then opens the timetable
     * tile.
     */
    private void rememberEhallSession(WebView view, boolean openTimetable) {
        String js = "(function(){"
                + "var id=document.getElementById('analysisUserId');"
                + "var name=document.getElementById('ampHeaderToolUserName');"
                + "var tool=document.getElementById('ampHasLoginTool');"
                + "var uid=id?(id.value||''):'';var text=name?((name.innerText||name.textContent||'').trim()):'';"
                + "var logged=(uid&&uid!=='guest')||(text&&text.length>0)||(tool&&getComputedStyle(tool).display==='block');"
                + "return logged?'LOGIN':'GUEST';})()";
        evaluate(view, js, r -> {
                    if (!"LOGIN".equals(unwrapJsString(r))) return;
                    Prefs.setPortalSession(this, true);
                    CookieManager.getInstance().flush();
                    if (!openTimetable || openingEhallTarget) return;
                    openingEhallTarget = true;
                    openTimetableFromEhall(view);
                });
    }

    final void rememberPortalSession(String url) {
        // Null URLs, login_slogin URLs and URLs outside /jwglxt/ are ignored. isJwglxtPage below
        // also excludes any /login path.
        if (url == null || url.contains("login_slogin") || !url.contains("/jwglxt/")) return;
        if (isJwglxtPage(url)) {
            Prefs.setPortalSession(this, true);
            Prefs.setSessionExpired(this, false);
            // Materialize any Set-Cookie values before the user could leave the activity.
            CookieManager.getInstance().flush();
        }
    }

    /**
     * 真实路径 = 代理 host + 这个 path
     */
    private void resolveTarget() {
        // A non-blank raw path takes priority over everything else and leaves autoOpenTimetable
        // false.
        String rawPath = getIntent().getStringExtra(EXTRA_RAW_PATH);
        if (rawPath != null && !rawPath.trim().isEmpty()) {
            targetPath = rawPath.trim();
            title = getIntent().getStringExtra(EXTRA_TITLE);
            if (title == null || title.isEmpty()) title = "路径测试";
            return;
        }
        String key = getIntent().getStringExtra(EXTRA_TARGET_KEY);
        if (!school.isEcut()) {
            resolveOtherSchoolTarget(key);
            return;
        }
        autoOpenTimetable = "timetable".equals(key);
        TargetStore.Target t = null;
        List<TargetStore.Target> list = TargetStore.load(this);
        // Looks the target up by key. An unknown key falls back to the first stored target, and an
        // empty list falls back to the portal.
        for (TargetStore.Target x : list) if (x.key.equals(key)) { t = x; break; }
        if (t == null && !list.isEmpty()) t = list.get(0);
        if (t != null) {
            targetPath = t.path;
            title = t.title;
        } else {
            targetPath = DEFAULT_PORTAL;
            title = "应用中心";
        }
    }

    /**
     * The timetable key uses the source's timetable URL, and the grades key uses the Qiangzhi or
     * Zhengfang grades URL when grades are supported. Without a portal session the login URL is
     * used instead. For example, a grades key with grades unsupported and an empty login URL ends
     * at jwBase.
     */
    private void resolveOtherSchoolTarget(String key) {
        autoOpenTimetable = false;
        title = school.name != null && !school.name.isEmpty() ? school.name : "教务";
        TimetableSource source = Schools.source(school);
        String target = null;
        if ("timetable".equals(key) && source != null) {
            target = source.timetableUrl(school);
        }
        if ("grades".equals(key) && school.supportsGrades()) {
            target = school.vendor == SchoolProfile.Vendor.QIANGZHI
                    ? QiangzhiGrades.gradesUrl(school)
                    : ZhengfangSource.gradesUrl(school);
        }
        // 还没有可用会话时不直接进教务 URL；先让用户在登录页完成登录。
        if (target == null || !Prefs.hasPortalSession(this)) {
            target = school.loginUrl;
        }
        targetPath = target == null || target.isEmpty() ? school.jwBase : target;
    }

    final void retryOnce() {
        // At most two retries over the activity's life; each reloads after 800 ms.
        if (retryCount >= 2) return;
        retryCount++;
        webView.postDelayed(this::reloadOrRoute, 800);
    }

    private void reloadOrRoute() {
        if (webView == null) return;
        String current = webView.getUrl();
        // Reloads the current URL when there is one; otherwise it repeats the initial routing.
        if (current != null) webView.loadUrl(current); else route();
    }

    // ---------- 真正的路由逻辑 ----------

    public static String rewriteBareCampusHost(String url) {
        return CampusUrlPolicy.rewriteBareCampusHost(url);
    }

    /**
     * Absolute targets load as-is, and the ECUT timetable flow always starts at eHall. Otherwise a
     * known proxy host allows a direct load. An unknown host sends the user to the portal with
     * pendingJump set, so a later host capture continues to the target.
     */
    private void route() {
        if (isAbsoluteTarget()) {
            webView.loadUrl(targetPath);
            return;
        }
        if (autoOpenTimetable) {
            Log.i(TAG, "timetable sync starts from ehall");
            pendingJump = false;
            pendingDirectUrl = null;
            webView.loadUrl(EHALL_HOME);
            return;
        }
        String host = Prefs.portalHost(this);
        if (host == null) {
            // 没抓到代理 host：先到应用中心（WebView 里登录即可，cookie 会带过来）
            webView.loadUrl(DEFAULT_PORTAL);
            pendingJump = true;
        } else {
            // host 已知：直接加载目标，onPageFinished 里验证是否落到教务页
            navigateToTarget(host);
        }
    }

    private boolean isAbsoluteTarget() {
        return targetPath != null
                && (targetPath.startsWith("http://") || targetPath.startsWith("https://"));
    }

    final boolean isAllowedCampusUrl(String url) {
        return CampusUrlPolicy.isAllowedFor(school, url);
    }

    final boolean isJwglxtPage(String url) {
        // A normal page is any /jwglxt/ URL that does not also match the login-page test below.
        return url != null && url.contains("/jwglxt/") && !isJwglxtLoginPage(url);
    }

    final boolean isJwglxtLoginPage(String url) {
        // Counts as a login page when the URL contains /jwglxt/ together with login_slogin or
        // /login.
        return url != null && url.contains("/jwglxt/")
                && (url.contains("login_slogin") || url.contains("/login"));
    }

    private static String jsQuote(String s) {
        // Backslashes are escaped before single quotes. Reversing the order would double the
        // backslash just added for a quote. For example, a'b becomes 'a\'b'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * 从 URL 里抓 atrust 反向代理 host 并记下；挂起跳转时顺势跳到目标。
     */
    final void maybeCaptureHost(String url) {
        if (url == null) return;
        Matcher m = PROXY_HOST.matcher(url);
        if (m.find()) {
            String host = m.group(1);
            // Prefs is written only when the captured host differs from the stored one.
            if (!host.equals(Prefs.portalHost(this))) {
                Log.i(TAG, "captured proxy host: " + host);
                Prefs.setPortalHost(this, host);
            }
            // 🎯 挂起跳转时，看到代理 host 直接跳到目标
            if (pendingJump && !url.contains("/jwglxt/")) {
                pendingJump = false;
                Log.i(TAG, "host captured while pending, continue to target");
                navigateToTarget(host);
            } else if (pendingJump && url.contains("/jwglxt/")) {
                pendingJump = false;
            }
        }
    }

    /** 直载目标并做一次直通验证（onPageFinished 里判定是否落到了教务页） */
    private void navigateToTarget(String host) {
        String direct = "https://" + host + targetPath;
        pendingDirectUrl = direct;
        Log.i(TAG, "load direct -> " + direct);
        webView.loadUrl(direct);
    }

    final void onOtherSchoolPageFinished(WebView view, String url) {
        TimetableSource source = Schools.source(school);
        // The session is marked only when the school's source says the URL is a logged-in page.
        // The mobile style sheet is applied only for Zhengfang.
        boolean loggedIn = source != null && url != null && source.isLoggedInPage(url);
        if (loggedIn) {
            Prefs.setPortalSession(this, true);
            Prefs.setSessionExpired(this, false);
            CookieManager.getInstance().flush();
            if (school.vendor == SchoolProfile.Vendor.ZHENGFANG) {
                // 正方教务页面套用手机适配样式
                applyMobileAdaptation(view);
            }
        }
    }

    private void openTimetableFromEhall(WebView view) {
        openEhallTarget(view, "学生课表查询");
    }

    /**
     * 只取 URL 的路径部分（仍是编码形式）用于诊断日志；解析失败返回空串。
     */
    public static String pathOnly(String url) {
        if (url == null) return "";
        try {
            // getRawPath keeps the percent-encoding, so a path with %20 stays as written. A
            // malformed URL makes URI.create throw, and the result is an empty string.
            String raw = URI.create(url).getRawPath();
            return raw != null ? raw : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private void postGradeRead(WebView view, Runnable task) {
        long generation = pageGeneration;
        // The counter goes up before scheduling, so the 41st call on the same page returns without
        // scheduling. Each task runs 500 ms later, and only if the page has not changed and
        // results are still accepted.
        if (++gradeQueryAttempts > 40) return;
        view.postDelayed(() -> {
            if (generation == pageGeneration && acceptsResult()) task.run();
        }, 500);
    }

    @Override public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for other request codes, or arriving with no pending callback, are ignored.
        if (req != REQ_FILE || fileCallback == null) return;
        Uri[] r = null;
        // Multi-select results come from ClipData, a single file from getData. A cancel or empty
        // data delivers null, which means no selection.
        if (res == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                r = new Uri[clip.getItemCount()];
                for (int i = 0; i < r.length; i++) r[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                r = new Uri[]{data.getData()};
            }
        }
        fileCallback.onReceiveValue(r);
        fileCallback = null;
    }

    /** 把 evaluateJavascript 回调收到的值剥成纯文本。
     *  回调里的值是 JSON 编码后的：字符串会是带引号的转义字面量，
     *  null/undefined 会是字面 "null"。 */
    public static String unwrapJsString(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // Fast paths: blank input, the JS null literal and an empty JSON string all return an
        // empty string.
        if (s.isEmpty() || "null".equals(s) || "\"\"".equals(s)) return "";
        try {
            // JSONTokener decodes the quoted literal. Non-string JSON such as a number or an array
            // comes back in its toString form.
            Object v = new JSONTokener(s).nextValue();
            return v != null ? v.toString() : "";
        } catch (Exception e) {
            // If the tokener throws, the surrounding quotes are stripped and only escaped quotes
            // and backslashes are unescaped; any other escape stays as written.
            if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) {
                return s.substring(1, s.length() - 1)
                        .replace("\\\"", "\"").replace("\\\\", "\\");
            }
            return s;
        }
    }

    @Override public void onBackPressed() {
        // Back moves through the WebView's own history first and leaves the activity only when
        // there is nothing to go back to.
        if (webView != null && webView.canGoBack()) { webView.goBack(); return; }
        super.onBackPressed();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.webview);
        progress = findViewById(R.id.progress);
        webTitle = findViewById(R.id.web_title);
        toggleFitBtn = findViewById(R.id.btn_toggle_fit);

        // School, sync generation and owner are captured before resolveTarget and
        // configureWebView, because both read them. route() runs last, once the WebView clients
        // are in place.
        school = Schools.current(this);
        syncGeneration = SyncGeneration.current();
        syncOwner = SchoolFiles.owner(school);
        resolveTarget();
        if (webTitle != null) webTitle.setText(title);
        // Opening with an explicit title hides the fit toggle.
        if (getIntent().hasExtra(EXTRA_TITLE) && toggleFitBtn != null) {
            toggleFitBtn.setVisibility(View.GONE);
        }

        // Hint bubble sliding up from the bottom
        String hint = getIntent().getStringExtra(EXTRA_HINT);
        View hintBubble = findViewById(R.id.web_hint);
        if (hint != null && !hint.isEmpty() && hintBubble != null) {
            ((TextView) findViewById(R.id.web_hint_text)).setText(hint);
            hintBubble.setVisibility(View.VISIBLE);
            // Slide up from bottom with 400ms delay
            hintBubble.setTranslationY(dpPx(120));
            // The interpolator's control points give a fast start that slows down at the end of
            // the slide.
            hintBubble.animate()
                    .translationY(0)
                    .setStartDelay(400)
                    .setDuration(320)
                    .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f))
                    .start();
            findViewById(R.id.web_hint_close).setOnClickListener(v -> {
                // Slides the bubble down past its own height plus 32 dp while fading it out, then
                // hides it.
                hintBubble.animate().translationY(hintBubble.getHeight() + dpPx(32))
                        .alpha(0).setStartDelay(0).setDuration(220)
                        .withEndAction(() -> hintBubble.setVisibility(View.GONE))
                        .start();
            });
        }
        if (findViewById(R.id.btn_web_back) != null) {
            findViewById(R.id.btn_web_back).setOnClickListener(v -> finish());
        }
        if (findViewById(R.id.btn_web_refresh) != null) {
            findViewById(R.id.btn_web_refresh).setOnClickListener(v -> {
                if (webView != null) webView.reload();
            });
        }
        if (toggleFitBtn != null) {
            toggleFitBtn.setOnClickListener(v -> {
                // The reload runs onPageFinished again, which either injects or skips the mobile
                // style sheet depending on the new flag.
                mobileFitEnabled = !mobileFitEnabled;
                toggleFitBtn.setText(mobileFitEnabled ? "手机适配" : "原版网页");
                if (webView != null) webView.reload();
            });
        }
        View importBtn = findViewById(R.id.btn_import_page);
        if (importBtn != null) {
            // The manual import button is shown only for non-ECUT schools opened without a title
            // extra.
            boolean hideImport = school.isEcut() || getIntent().hasExtra(EXTRA_TITLE);
            importBtn.setVisibility(hideImport ? View.GONE : View.VISIBLE);
            importBtn.setOnClickListener(v -> importThisPage());
        }

        configureWebView();
        route();
    }

    /** 页面代际加一，之后回来的脚本结果都会被丢弃。 */
    @Override public void onDestroy() {
        pageGeneration++;
        CookieManager.getInstance().flush();
        if (webView != null) {
            // The WebView is blanked, detached from its parent and destroyed, and the field is
            // nulled so callbacks that check webView == null stop early.
            webView.loadUrl("about:blank");
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Pausing also flushes cookies, so the session cookies reach storage while the activity is in
     * the background.
     */
    @Override public void onPause() { super.onPause(); if (webView != null) webView.onPause(); CookieManager.getInstance().flush(); }
    @Override public void onResume() { super.onResume(); if (webView != null) webView.onResume(); }
}
