/*
 * Runs a hidden WebView through the campus portal to fetch the timetable or grades, parse them,
 * save them locally and report through Callback. start builds the client, configure installs the
 * page and popup handlers, and load opens the JW page directly, or a vendor URL for other schools.
 * onPageFinished then sends each page to one of three paths: the e-hall card-click path, a
 * login-wall check, or requestData, which runs the extraction scripts through evaluate. Every step
 * runs on the main-looper handler and shares the flags finished, dataRequested, cardClicked and
 * fallbackStarted. Only the first of fail, finishSuccess or cancel takes effect, and cleanup then
 * destroys the WebView.
 */
package com.belnetix.campus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnetix.campus.data.GradeDiff;
import com.belnetix.campus.data.GradeGridQuery;
import com.belnetix.campus.data.Grades;
import com.belnetix.campus.data.GradesStore;
import com.belnetix.campus.data.JwglxtFetcher;
import com.belnetix.campus.data.QiangzhiGrades;
import com.belnetix.campus.data.QiangzhiSource;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.SemesterArchive;
import com.belnetix.campus.data.SyncDiff;
import com.belnetix.campus.data.SyncGeneration;
import com.belnetix.campus.data.TermStartProbe;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableSource;
import com.belnetix.campus.data.TimetableStore;
import com.belnetix.campus.data.ZhengfangSource;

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

/**
 * Syncs the timetable or grades from the JW system in a hidden WebView, using the
 * persistent portal session in the shared cookie jar. No manual password is needed
 * while that session is alive.
 */
public final class CampusSyncClient {

    /**
     * Gets at most one call per sync, because fail and finishSuccess both return early once
     * finished is set; cancel sets finished without calling either method. onSuccess receives the
     * course count after merging, not the raw record count.
     */
    public interface Callback {
        void onSuccess(int courseCount);
        void onFailure(String reason);
    }

    /**
     * cardText must match the e-hall card title that clickEhallCard searches for; label only tags
     * log lines and messages.
     */
    public enum Kind {
        TIMETABLE("学生课表查询", "课表"),
        GRADES("学生成绩查询", "成绩");

        final String cardText;
        final String label;

        Kind(String cardText, String label) {
            this.cardText = cardText;
            this.label = label;
        }
    }

    private static final String TAG = "CampusSync";

    /**
     * targetUrl appends these to the portal host; extractTimetable posts to a sibling endpoint
     * under the same gnmkdm.
     */
    private static final String TIMETABLE_PATH =
            "/jwglxt/kbcx/xskbcx_cxXskbcxIndex.html?gnmkdm=N2151&layout=default";
    private static final String GRADES_PATH =
            "/jwglxt/cjcx/cjcx_cxDgXscj.html?gnmkdm=N305005&layout=default";

    /**
     * The navigation timeout is armed by load and re-armed after a card click; requestData
     * replaces it with the shorter data timeout.
     */
    private static final long NAVIGATION_TIMEOUT_MS = 45_000;
    private static final long DATA_TIMEOUT_MS = 20_000;

    /** Last successful timetable sync's change summary ("" when nothing changed). */
    public static volatile String lastTimetableDiff = "";

    // atrust proxy host: auto-detected from visited URLs, with a default as fallback.
    static final String DEFAULT_JW_HOST = "172-20-130-13.atrust.ecut.edu.cn";
    /**
     * Matches four 1–3 digit groups joined by hyphens under the proxy domain; capturePortalHost
     * stores group 1 as the portal host.
     */
    private static final Pattern PROXY_HOST = Pattern.compile(
            "([0-9]{1,3}-[0-9]{1,3}-[0-9]{1,3}-[0-9]{1,3}\\.atrust\\.ecut\\.edu\\.cn)");
    private static final String EHALL_DIRECT_HOME = "https://ehall.ecut.edu.cn/new/index.html";
    /**
     * startEhallFallback loads this page when the direct JW link hits a login wall.
     */
    private static final String EHALL_PROXY_HOME =
            "https://ehall-ecut-edu-cn-s.atrust.ecut.edu.cn/new/index.html";

    /**
     * Every delayed step, poll and timeout is posted here, so cleanup and requestData can cancel
     * them all in one call.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final WebView webView;
    final Context appContext;
    final Kind kind;
    private final Callback callback;
    /**
     * A non-empty targetXnm sends the saved timetable into SemesterArchive instead of
     * TimetableStore, and overrides the page's term selectors.
     */
    private final String targetXnm;   // null/empty -> timetable current term; else history term
    private final String targetXqm;
    final SchoolProfile school;       // school locked in at launch
    private final TimetableSource source; // adapter for non-ECUT schools
    /**
     * Snapshot taken when the client is constructed; acceptsResult drops results once another sync
     * has advanced the generation.
     */
    private final long syncGeneration = SyncGeneration.current();

    /**
     * These flags are read and written only from main-thread callbacks, and together they decide
     * which navigation step may still act.
     */
    private boolean running;
    boolean directAttempted;
    boolean fallbackStarted;
    boolean cardClicked;
    boolean finished;
    private boolean dataRequested;
    private boolean openedAppFrameLoaded;
    /**
     * Counts poll ticks; it resets to 0 whenever the e-hall home loads and when the fallback
     * starts.
     */
    private int pollAttempts;
    /**
     * Incremented before each row read; readGradeRows gives up at 40, which is about 20 s at 500
     * ms a try.
     */
    private int gradeReadAttempts;

    /**
     * Caps the login probe: with the check-then-increment at the retry step, the script runs six
     * times (the first call plus five retries 1200 ms apart) before failing.
     */
    private int ehallLoginChecks;
    /**
     * Does nothing if the sync has already ended; otherwise it reports a timeout naming the portal
     * or the JW login, whichever applies to the school.
     */
    private final Runnable timeout = () -> {
        if (!finished) fail("同步超时，请确认" + loginLabel() + "登录仍有效");
    };
    /**
     * Ticks every 500 ms for up to 40 ticks (about 20 s) while no card has been clicked, clicking
     * the card whenever the WebView shows the e-hall home. Once the limit is reached or a card is
     * clicked, it stops rescheduling itself.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (finished) return;
            if (pollAttempts++ < 40 && !cardClicked) {
                // Navigation may still be sliding in; re-click whenever the page is the e-hall home.
                if (isEhallUrl(webView.getUrl())) clickEhallCard();
                handler.postDelayed(this, 500);
                return;
            }
        }
    };

    /**
     * Passes null terms, so the timetable uses the page's current term selectors.
     */
    public static CampusSyncClient start(WebView webView, Kind kind, Callback callback) {
        return start(webView, kind, null, null, callback);
    }

    public static String targetUrl(String host, Kind kind) {
        return "https://" + host + (kind == Kind.TIMETABLE ? TIMETABLE_PATH : GRADES_PATH);
    }

    /**
     * Start a sync. targetXnm/targetXqm null = auto/current: the timetable reads the page's own
     * selectors. Non-null (history timetable) fetches that term and merges it into the archive.
     */
    public static CampusSyncClient start(WebView webView, Kind kind, String targetXnm,
                                         String targetXqm, Callback callback) {
        // The constructor fixes the school before anything loads, so the diagnostic line and all
        // later checks refer to the same profile.
        CampusSyncClient client = new CampusSyncClient(webView, kind, targetXnm, targetXqm, callback);
        client.running = true;
        DiagLog.log(webView.getContext(), "sync", "开始同步 " + kind.label
                + (targetXnm != null ? " xnm=" + targetXnm + " xqm=" + targetXqm : "")
                + " · " + client.school.diagSummary());
        // configure must run before load so that JavaScript, cookies and the URL filter are in
        // place for the first navigation.
        client.configure();
        client.load();
        return client;
    }

    /**
     * Captures the application context, not the WebView's context, because the WebView is
     * destroyed at the end while the context keeps being used for prefs and logs.
     */
    private CampusSyncClient(WebView webView, Kind kind, String targetXnm, String targetXqm,
                             Callback callback) {
        this.webView = webView;
        this.appContext = webView.getContext().getApplicationContext();
        this.kind = kind;
        this.callback = callback;
        this.targetXnm = targetXnm;
        this.targetXqm = targetXqm;
        // The school and its adapter are resolved once; acceptsResult later compares this school's
        // owner with the current selection.
        this.school = Schools.current(appContext);
        this.source = Schools.source(school);
    }

    /**
     * All three conditions must hold. If the user switches school mid-sync, the owners differ, so
     * evaluate callbacks and saves are dropped without a callback; the pending timeout still
     * reports failure if it is armed.
     */
    private boolean acceptsResult() {
        return !finished
                && SyncGeneration.isCurrent(syncGeneration)
                && SchoolFiles.owner(school).equals(SchoolFiles.owner(Schools.current(appContext)));
    }

    /** atrust proxy host embedded in any URL form (normal, encoded, https-s). */
    final void capturePortalHost(String url) {
        // Only the first proxy-style host found in the URL is stored, and only when it differs
        // from the stored value, so repeated loads of the same host write nothing.
        if (url == null) return;
        Matcher m = PROXY_HOST.matcher(url);
        if (m.find() && !m.group(1).equals(Prefs.portalHost(appContext))) {
            Prefs.setPortalHost(appContext, m.group(1));
        }
    }

    /**
     * e-hall home finished loading: confirm the persistent portal session is alive
     * (analysisUserId = real uid instead of guest, with retries for slow pages). On success
     * mark the session alive and flush cookies; the click hops take over.
     */
    final void checkEhallLogin() {
        // Once data is requested or a card is clicked, this probe no longer matters, so stale
        // delayed checks exit here.
        if (finished || dataRequested || cardClicked) return;
        // The script returns LOGIN when the hidden uid is set and not "guest", when the header
        // shows a user name, or when the login tool is displayed; it returns GUEST otherwise.
        evaluate("(function(){var id=document.getElementById('analysisUserId');"
                + "var name=document.getElementById('ampHeaderToolUserName');"
                + "var tool=document.getElementById('ampHasLoginTool');"
                + "var uid=id?(id.value||''):'';var text=name?((name.innerText||name.textContent||'').trim()):'';"
                + "if(uid&&uid!=='guest')return 'LOGIN';if(text&&text.length>0)return 'LOGIN';"
                + "if(tool&&getComputedStyle(tool).display==='block')return 'LOGIN';return 'GUEST';})()",
                raw -> {
            if (finished || dataRequested || cardClicked) return;
            // A live session is persisted and cookies are flushed to disk; navigation is left to
            // the poll, which clicks the card.
            if ("LOGIN".equals(WebShellActivity.unwrapJsString(raw))) {
                Prefs.setPortalSession(appContext, true);
                CookieManager.getInstance().flush();
                return;
            }
            // The counter is compared before it is incremented: values 0 to 4 reschedule and 5
            // fails, so the failure comes after five extra checks about 6 s apart in total.
            if (ehallLoginChecks++ < 5) {
                handler.postDelayed(this::checkEhallLogin, 1200);
            } else {
                fail("请先在设置页登录统一门户");
            }
        });
    }

    /**
     * Removing every handler callback first stops the timeout, poll or a delayed check from firing
     * after the WebView is destroyed. The view is detached from its parent and blanked before
     * destroy.
     */
    private void cleanup() {
        handler.removeCallbacksAndMessages(null);
        CookieManager.getInstance().flush();
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configure() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies let the proxy host and the portal pages inside it share the
        // persistent session cookies.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so any URL the school's policy rejects
                // never loads; the String overload covers the older callback.
                return !isAllowed(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !isAllowed(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Disallowed URLs are ignored here as well, since a redirect can still finish on
                // one.
                if (finished || !isAllowed(url)) return;
                capturePortalHost(url);  // adopt whatever atrust host the gateway handed us
                if (!school.isEcut()) {
                    onOtherSchoolPage(url);
                    return;
                }
                // The e-hall home restarts the poll from zero and checks the login 300 ms later.
                // The early return keeps this page out of the login and data branches below.
                if (isEhallUrl(url) && !cardClicked) {
                    handler.removeCallbacks(poll);
                    pollAttempts = 0;
                    handler.post(poll);
                    // Home loaded: confirm once that the persistent session is alive.
                    handler.postDelayed(() -> checkEhallLogin(), 300);
                    return;
                }

                // This path runs only once per sync: a direct link that lands on either login wall
                // switches to the e-hall route, and fallbackStarted keeps it from repeating.
                if (directAttempted && !fallbackStarted && (isLoginPage(url) || isTrustLoginWall(url))) {
                    // The direct link bounced to a login wall: re-authenticate via the e-hall home.
                    startEhallFallback("教务直达需要重新认证");
                    return;
                }

                // The expiry is confirmed only if the WebView is still on a login page after 5 s.
                // A hop that leaves the page cancels the failure.
                if (isLoginPage(url)) {
                    // Only trust this after the portal had a chance to auto-auth from the
                    // persistent session (e-hall home may still be hopping here).
                    handler.postDelayed(() -> {
                        String current = webView.getUrl();
                        if (!finished && isLoginPage(current)) {
                            Prefs.setPortalSession(appContext, false);
                            fail("登录已失效，请先在设置页登录统一门户");
                        }
                    }, 5000);
                    return;
                }

                // requestData is idempotent, so reloads of the data page after the first one do
                // nothing.
                if (isTimetablePage(url) || isGradesPage(url)) {
                    requestData();
                    return;
                }

                // atrust logout page: the portal session is dead.
                if (url != null && url.contains("atrust.ecut.edu.cn") && url.contains("/portal/logout")) {
                    Prefs.setPortalSession(appContext, false);
                    fail("登录已失效，请先在设置页登录统一门户");
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                WebView popup = new WebView(view.getContext());
                popup.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView popupView, String url, Bitmap favicon) {
                        openPopupUrl(popupView, url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
                        openPopupUrl(popupView, request.getUrl().toString());
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }
        });
    }

    /** Mirror to logcat and the persistent on-device log. */
    final void dlog(String msg) {
        Log.i(TAG, msg);
        DiagLog.log(appContext, "sync", msg);
    }

    /**
     * acceptsResult is checked before running and again when the value arrives, because the sync
     * may finish or become stale while the script runs.
     */
    private void evaluate(String script, ValueCallback<String> callback) {
        if (!acceptsResult()) return;
        webView.evaluateJavascript(script, raw -> {
            if (acceptsResult()) callback.onReceiveValue(raw);
        });
    }

    /**
     * The ECUT timetable is read by a synchronous XHR POST from inside the page, so it reuses the
     * page's session cookies. The term comes from targetXnm and targetXqm, then from the page
     * selectors, then from a default computed from today's date.
     */
    private void extractTimetable() {
        if (!school.isEcut()) {
            extractOtherTimetable();
            return;
        }
        String[] defaultTerm = ZhengfangSource.defaultTerm(Calendar.getInstance());
        // Single quotes are stripped so the given term always stays inside the single-quoted JS
        // literal it is wrapped in.
        String xnmExpr = (targetXnm != null && !targetXnm.isEmpty())
                ? "'" + targetXnm.replace("'", "") + "'"
                : "((yEl&&yEl.value)?yEl.value:'" + defaultTerm[0] + "')";
        String xqmExpr = (targetXqm != null && !targetXqm.isEmpty())
                ? "'" + targetXqm.replace("'", "") + "'"
                : "((tEl&&tEl.value)?tEl.value:'" + defaultTerm[1] + "')";
        // Passing false to open makes the XHR synchronous, so the response text becomes the
        // script's return value. Exceptions come back as an "ERR:"-prefixed string instead of
        // undefined.
        evaluate("(function(){try{var yEl=document.getElementById('xnm');var tEl=document.getElementById('xqm');"
                + "var xnm=" + xnmExpr + ";var xqm=" + xqmExpr + ";"
                + "var xhr=new XMLHttpRequest();xhr.open('POST','/jwglxt/kbcx/xskbcx_cxXsKb.html?gnmkdm=N2151',false);"
                + "xhr.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "xhr.setRequestHeader('X-Requested-With','XMLHttpRequest');"
                + "xhr.send('xnm='+encodeURIComponent(xnm)+'&xqm='+encodeURIComponent(xqm)+'&kzlx=ck');"
                + "return xhr.responseText||'';}catch(e){return 'ERR:'+e;}})()", raw -> {
            String json = WebShellActivity.unwrapJsString(raw);
            if (json == null || json.isEmpty() || json.startsWith("ERR:")) {
                fail("课表接口没有返回数据");
                return;
            }
            JwglxtFetcher.Result parsed = JwglxtFetcher.parse(json);
            // The raw JSON is saved for diagnostics before the ok check, so empty or failed parses
            // can still be inspected.
            DiagLog.saveKbList(appContext, json);
            DiagLog.log(appContext, "sync", "课表解析: 学期=" + parsed.timetable.semester.id
                    + " 原始=" + parsed.rawRecords + " 课程=" + parsed.courseCount
                    + " 周次失败=" + parsed.failedWeekExpr + " 合并重复=" + parsed.mergedDuplicates
                    + (parsed.warnings.isEmpty() ? "" : " " + parsed.warnings));
            if (!parsed.ok()) {
                fail("课表解析为空，请稍后重试");
                return;
            }
            // Unlike other schools, ECUT saves directly, without probing for the term start date.
            saveTimetable(parsed);
        });
    }

    /**
     * The trigger script is retried every 500 ms until it reports CLICKED. These retries are
     * bounded only by the data timeout armed in requestData.
     */
    private void extractGrades() {
        // Qiangzhi schools have their own grades fetch; the rest read the grade page DOM.
        if (!school.isEcut()
                && school.vendor == SchoolProfile.Vendor.QIANGZHI) {
            extractQiangzhiGrades();
            return;
        }
        evaluate(GradeGridQuery.triggerJs(), raw -> {
            dlog("GRADE_TRIGGER: " + raw);
            if (!"CLICKED".equals(WebShellActivity.unwrapJsString(raw))) {
                handler.postDelayed(this::extractGrades, 500);
                return;
            }
            logGradePageDiagnostics();
            // The delay gives the grid time to fill after the query is triggered; readGradeRows
            // keeps polling if it is still empty.
            handler.postDelayed(this::readGradeRows, 500);
        });
    }

    private void extractOtherTimetable() {
        // Both the script and the parser come from the school's TimetableSource adapter, with the
        // same target term passed through.
        evaluate(source.extractionJs(school, targetXnm, targetXqm), raw -> {
            String json = WebShellActivity.unwrapJsString(raw);
            if (json == null || json.isEmpty() || json.startsWith("ERR:")) {
                fail("课表接口没有返回数据");
                return;
            }
            JwglxtFetcher.Result parsed = source.parse(json);
            if (school.vendor == SchoolProfile.Vendor.ZHENGFANG) {
                DiagLog.saveKbList(appContext, json);
            }
            DiagLog.log(appContext, "sync", "课表解析(" + school.vendor.key() + "): 学期=" + parsed.timetable.semester.id
                    + " 原始=" + parsed.rawRecords + " 课程=" + parsed.courseCount
                    + " 周次失败=" + parsed.failedWeekExpr + " 合并重复=" + parsed.mergedDuplicates
                    + (parsed.warnings.isEmpty() ? "" : " " + parsed.warnings));
            if (!parsed.ok()) {
                // A result starting with "NOTABLE" means the script found no timetable on the
                // page, which points to a login problem rather than a parse failure.
                fail(json.startsWith("NOTABLE") ? "没找到课表，可能需要重新登录教务系统"
                        : "课表解析为空，请稍后重试");
                return;
            }
            probeTermStartThenSave(parsed);
        });
    }

    /**
     * Keeps the stored 开学日 when the saved timetable of this term already has one; otherwise
     * probes the page for the term start date before saving.
     */
    private void probeTermStartThenSave(JwglxtFetcher.Result parsed) {
        // For a history term the existing start date is looked up in that term's archive slice;
        // otherwise it comes from the current store.
        String semesterId = parsed.timetable.semester.id;
        Timetable existing = (targetXnm != null && !targetXnm.isEmpty())
                ? SemesterArchive.loadSemester(appContext, semesterId)
                : TimetableStore.load(appContext);
        // A stored start date counts only if it is non-empty and belongs to the same semester id.
        // An empty parsed id accepts any stored semester, so the probe is skipped.
        boolean hasStartDate = existing != null && existing.semester != null
                && (semesterId == null || semesterId.isEmpty()
                || semesterId.equals(existing.semester.id))
                && existing.semester.startDate != null
                && !existing.semester.startDate.isEmpty();
        if (hasStartDate) {
            saveTimetable(parsed);
            return;
        }
        evaluate(TermStartProbe.probeJs(school.vendor, semesterId), raw -> {
            if (finished) return;
            // detect receives today's date label and returns an empty string when nothing is
            // found, in which case the parsed timetable keeps its own start date.
            String startDate = TermStartProbe.detect(WebShellActivity.unwrapJsString(raw),
                    WeekMath.todayDateLabel());
            dlog("开学日探测: " + (startDate.isEmpty() ? "没找到" : startDate));
            if (!startDate.isEmpty()) {
                parsed.timetable.semester.startDate = startDate;
            }
            saveTimetable(parsed);
        });
    }

    private void saveTimetable(JwglxtFetcher.Result parsed) {
        // This checks again because the probe callback can arrive after a school switch or a newer
        // sync.
        if (!acceptsResult()) return;
        Timetable merged;
        if (targetXnm != null && !targetXnm.isEmpty()) {
            // History term: merge into that term's own archive slice, not current.
            Timetable historical = SemesterArchive.loadSemester(appContext, parsed.timetable.semester.id);
            // With no archived slice yet, the fetched term is merged into an empty Timetable, so
            // the result is just the parsed data.
            merged = TimetableStore.merge(historical != null ? historical : new Timetable(),
                    parsed.timetable);
            if (!SemesterArchive.saveSemester(appContext, merged, false)) {
                fail("历史课表写入归档失败");
                return;
            }
        } else {
            Timetable previous = TimetableStore.load(appContext);
            merged = TimetableStore.merge(previous, parsed.timetable);
            // The diff is computed from the old and merged timetables before saving. It is
            // published only once the save below succeeds.
            String diff = SyncDiff.summarize(previous, merged);
            if (!TimetableStore.save(appContext, merged)) {
                fail("课表写入本地失败");
                return;
            }
            lastTimetableDiff = diff;
        }
        // Colour unification and the widget refresh run after either branch has saved, so history
        // and current terms share the same colours.
        SemesterArchive.unifyColors(appContext);
        ClassWidget.updateAll(appContext);
        Prefs.setLastSyncTime(appContext, now());
        dlog("Timetable saved: " + merged.courses.size() + " courses (" + parsed.rawRecords + " records)");
        // Data came back through the session, so the session flag is set true.
        Prefs.setPortalSession(appContext, true);  // data came back -> session verifiably alive
        finishSuccess(merged.courses.size());
    }

    /**
     * Whitespace is trimmed; a null or blank stored host falls back to the default proxy host.
     */
    private String hostOrDefault() {
        String host = Prefs.portalHost(appContext);
        return host != null && !host.trim().isEmpty() ? host.trim() : DEFAULT_JW_HOST;
    }

    final void fail(String reason) {
        // The first call wins; later failures, such as a timeout racing a parse error, are
        // ignored.
        if (finished) return;
        finished = true;
        running = false;
        Log.w(TAG, kind.label + " failed: " + reason);
        DiagLog.log(appContext, "sync", kind.label + " 失败: " + reason);
        // Session expiry is detected by matching this phrase in the message, and the expired-login
        // messages for both the portal and other schools contain it. Rewording them changes
        // whether the flag is set.
        if (reason != null && reason.contains("登录已失效")) Prefs.setSessionExpired(appContext, true);
        cleanup();
        callback.onFailure(reason);
    }

    private void finishSuccess(int courses) {
        if (finished) return;
        finished = true;
        running = false;
        // Any success clears a previously recorded expiry; only timetable syncs record their
        // synced-at time.
        Prefs.setSessionExpired(appContext, false);
        DiagLog.log(appContext, "sync", kind.label + " 成功: " + courses);
        if (kind == Kind.TIMETABLE) Prefs.setTimetableSyncedAt(appContext, System.currentTimeMillis());
        cleanup();
        callback.onSuccess(courses);
    }

    final boolean isAllowed(String url) {
        return CampusUrlPolicy.isAllowedFor(school, url);
    }

    public static boolean isEhallUrl(String url) {
        return CampusUrlPolicy.isEhallUrl(url);
    }

    final boolean isGradesPage(String url) {
        // The page must be under /jwglxt/ and contain "cjcx", and it must not be a JW login page.
        return url != null && url.contains("/jwglxt/") && url.contains("cjcx") && !isLoginPage(url);
    }

    public static boolean isLoginPage(String url) {
        // Any /jwglxt/ URL containing "login_slogin" or "/login" counts as a login page, wherever
        // the match occurs.
        return url != null && url.contains("/jwglxt/")
                && (url.contains("login_slogin") || url.contains("/login"));
    }

    final boolean isTimetablePage(String url) {
        // "xskbcx" or "/kbcx/" under /jwglxt/ marks the timetable page; login URLs are excluded
        // first.
        return url != null && url.contains("/jwglxt/")
                && (url.contains("xskbcx") || url.contains("/kbcx/")) && !isLoginPage(url);
    }

    public static boolean isTrustLoginWall(String url) {
        if (url == null) return false;
        // Matches the auth-server login, or the portal shortcut page whose URL carries a
        // percent-encoded login fragment.
        return url.contains("authserver/login")
                || (url.contains("portal/shortcut.html") && url.contains("%23%21%2Flogin"));
    }

    private static String jsString(String value) {
        // Backslashes are escaped before quotes. The reverse order would double the backslashes
        // added for quotes; a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The script matches a card title after removing all whitespace. It accepts the exact text,
     * the text followed by "(新)", or the text followed by any parenthesised suffix, and it clicks
     * the card both natively and through jQuery when present.
     */
    private void clickEhallCard() {
        String expected = kind.cardText;
        StringBuilder js = new StringBuilder();
        js.append("(function(){");
        js.append("var wanted=").append(jsString(expected)).append(";");
        js.append("function norm(s){return (s||'').replace(/\\s+/g,'').trim();}");
        js.append("function isWanted(t){t=norm(t);return t===wanted||t===wanted+'(新)'||t.indexOf(wanted+'(')===0;}");
        js.append("var titles=document.querySelectorAll('.appTitleFlag');");
        js.append("for(var i=0;i<titles.length;i++){var title=titles[i];if(!isWanted(title.innerText||title.textContent))continue;");
        js.append("var card=title.closest('.appFlag');if(!card)continue;var appId=card.getAttribute('data-appid')||'';");
        js.append("try{card.click();}catch(e){}");
        js.append("if(window.jQuery){try{window.jQuery(card).trigger('click');}catch(e){}}");
        js.append("return 'CLICKED:'+appId+':'+(card.className||'');}");
        js.append("return 'WAIT';})()");

        evaluate(js.toString(), raw -> {
            String result = WebShellActivity.unwrapJsString(raw);
            dlog(kind.label + " card: " + result);
            // After a click the poll stops and the navigation timeout restarts from full length.
            // Frame probes are scheduled at 0.8, 2 and 4 s, and a direct retry at 5 s in case the
            // hop has refreshed the session without opening the JW page.
            if (result.startsWith("CLICKED")) {
                cardClicked = true;
                handler.removeCallbacks(poll);
                handler.removeCallbacks(timeout);
                handler.postDelayed(timeout, NAVIGATION_TIMEOUT_MS);
                handler.postDelayed(this::openEhallAppFrame, 800);
                handler.postDelayed(this::openEhallAppFrame, 2000);
                handler.postDelayed(this::openEhallAppFrame, 4000);
                handler.postDelayed(this::retryDirectAfterEhallHop, 5000);
            }
        });
    }

    private void openEhallAppFrame() {
        // Only one of the three scheduled probes may load a frame URL; openedAppFrameLoaded blocks
        // the others.
        if (finished || openedAppFrameLoaded) return;

        String js = "(function(){var list=document.querySelectorAll('#iframeList iframe');"
                + "for(var i=0;i<list.length;i++){var src=list[i].getAttribute('src')||'';"
                + "if(src&&src!=='about:blank')return src;}return '';})()";
        evaluate(js, raw -> {
            if (finished || openedAppFrameLoaded) return;
            String src = WebShellActivity.unwrapJsString(raw);
            if (src == null || src.isEmpty() || "about:blank".equals(src)) return;

            // The flag is set even if the resolved URL is then rejected, so a rejected frame is
            // never retried.
            openedAppFrameLoaded = true;
            String url = resolveEhallUrl(src);
            dlog(kind.label + " app frame: " + url);
            if (isAllowed(url)) webView.loadUrl(url);
        });
    }

    private void openPopupUrl(WebView popup, String url) {
        // This runs from both onPageStarted and shouldOverrideUrlLoading, so the same URL may
        // arrive twice; after finished it only returns.
        if (popup == null || finished || url == null || url.isEmpty() || "about:blank".equals(url)) return;
        capturePortalHost(url);
        // The popup URL goes through rewriteBareCampusHost before the policy check, and the result
        // is what loads in the main WebView.
        String target = WebShellActivity.rewriteBareCampusHost(url);
        if (isAllowed(target)) {
            webView.loadUrl(target);
            popup.stopLoading();
        }
        // Destruction is posted rather than done inline, so it runs after the popup's current
        // callback returns; rejected URLs destroy the popup too.
        popup.post(popup::destroy);
    }

    private void logGradePageDiagnostics() {
        // The script only collects diagnostics: the term selects with their options, the page-size
        // select, and the grid row count, with -1 when there is no grid.
        String js = "(function(){function opts(id){var e=document.getElementById(id);if(!e)return null;"
                + "var out=[];for(var i=0;i<e.options.length;i++)out.push({v:e.options[i].value,t:e.options[i].text});"
                + "return {value:e.value,options:out};}"
                + "function pgopts(){var e=document.querySelector('select.ui-pg-selbox');if(!e)return null;"
                + "var out=[];for(var i=0;i<e.options.length;i++)out.push(e.options[i].value);"
                + "return {value:e.value,options:out};}"
                + "var t=document.getElementById('tabGrid');"
                + "return JSON.stringify({xnm:opts('xnm'),xqm:opts('xqm'),pg:pgopts(),"
                + "rows:t&&t.rows?t.rows.length:-1});})()";
        evaluate(js, raw -> dlog("GRADE_DIAG: " + WebShellActivity.unwrapJsString(raw)));
    }

    private void readGradeRows() {
        if (finished) return;
        // Counting before the async read means a run of empty results fails on the 40th attempt.
        gradeReadAttempts++;
        // Reads the grade grid rows; retried while the page has not returned any yet.
        evaluate(GradeGridQuery.readJs(), raw -> {
            String html = WebShellActivity.unwrapJsString(raw);
            // This marker comes from the read script and ends the sync at once, without using the
            // remaining attempts.
            if ("__NOPERM__".equals(html)) {
                // Permission wall is terminal: retrying never helps.
                fail("教务系统提示「无操作权限」：学校没给这个账号开放成绩查询（新生还没有成绩、评教没做完或查询未开放），在教务网页里能查到后再同步");
                return;
            }
            if (html == null || html.isEmpty()) {
                if (gradeReadAttempts >= 40) fail("成绩查询未完成或数据不完整，本地成绩已保留");
                else handler.postDelayed(this::readGradeRows, 500);
                return;
            }
            Grades parsedGrades = Grades.parseFromDomRows(html);
            int courseCount = parsedGrades.totalCourseCount();
            StringBuilder semSummary = new StringBuilder();
            for (Grades.SemesterGrades s : parsedGrades.semesters) {
                if (semSummary.length() > 0) semSummary.append(", ");
                semSummary.append(s.id).append('=').append(s.courses.size());
            }
            dlog("GRADE_ROWS: " + html.length() + " chars, courses=" + courseCount
                    + ", semesters=[" + semSummary + "]");
            // Only a complete snapshot may replace the saved grades; otherwise keep them.
            if (GradeGridQuery.complete(html, courseCount)) {
                saveGrades(parsedGrades);
                return;
            }
            fail("成绩解析不完整，本地成绩已保留，请稍后重试");
        });
    }

    /**
     * Non-ECUT grades (qiangzhi): fetched through the persistent portal session and parsed
     * from the returned grade table.
     */
    private void extractQiangzhiGrades() {
        // This path skips the grade-grid trigger; a single script returns the grade table HTML, or
        // a marker string.
        evaluate(QiangzhiGrades.extractionJs(), raw -> {
            if (finished) return;
            String html = WebShellActivity.unwrapJsString(raw);
            if ("__NOPERM__".equals(html)) {
                fail("教务系统没开放成绩查询（可能评教没做完或查询未开放），在教务网页里能查到后再同步");
                return;
            }
            if (html == null || html.isEmpty() || html.startsWith("ERR:")
                    || html.startsWith("NOTABLE")) {
                fail("没找到成绩表，可能需要重新登录教务系统");
                return;
            }
            Grades parsedGrades = QiangzhiGrades.parseHtml(html);
            dlog("GRADE_ROWS(qiangzhi): " + html.length() + " chars, courses="
                    + parsedGrades.totalCourseCount() + ", semesters=" + parsedGrades.semesters.size());
            // With zero parsed courses, the presence of "dataList" in the HTML separates an empty
            // table from a parse failure.
            if (parsedGrades.totalCourseCount() <= 0) {
                fail(html.contains("dataList")
                        ? "成绩表是空的：这个账号暂时还没有成绩"
                        : "成绩解析为空，请稍后重试");
                return;
            }
            saveGrades(parsedGrades);
        });
    }

    private void saveGrades(Grades grades) {
        if (!acceptsResult()) return;
        // The timestamp is ISO-style with the zone offset and Locale.US, so the digits stay ASCII;
        // recomputeAll then runs before the diff and the save.
        grades.updatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
        grades.recomputeAll();
        // Diffing and notification are best-effort: any exception is logged and the grades are
        // still saved.
        try {
            Grades previous = GradesStore.load(appContext);
            // While the stored grades are demo data, nothing is treated as new; the new-grade keys
            // are cleared and no notification is sent.
            if (!Prefs.isGradesDemo(appContext)) {
                List<Grades.CourseGrade> fresh = GradeDiff.newGrades(previous, grades);
                if (!fresh.isEmpty()) {
                    // New keys are added to the existing set, so badges from earlier syncs stay
                    // until something else clears them.
                    Set<String> keys = Prefs.newGradeKeys(appContext);
                    keys.addAll(GradeDiff.newKeys(previous, grades));
                    Prefs.setNewGradeKeys(appContext, keys);
                    Notify.newGrades(appContext, fresh);
                }
            } else {
                Prefs.setNewGradeKeys(appContext, Collections.emptySet());
            }
        } catch (Exception e) {
            Log.w(TAG, "grade diff failed", e);
        }
        // The demo flag and sync time change only after a successful save; a failed write ends the
        // sync through fail.
        if (!GradesStore.save(appContext, grades)) {
            fail("成绩写入本地失败");
            return;
        }
        Prefs.setGradesDemo(appContext, false);
        Prefs.setLastSyncTime(appContext, now());
        dlog("Grades replaced: " + grades.totalCourseCount() + " courses in " + grades.semesters.size() + " semesters");
        Prefs.setPortalSession(appContext, true);
        finishSuccess(grades.totalCourseCount());
    }

    private void load() {
        if (!school.isEcut()) {
            loadOtherSchool();
            return;
        }
        // Only the direct JW link is tried first, and directAttempted lets onPageFinished switch
        // to the e-hall fallback if it bounces.
        handler.postDelayed(timeout, NAVIGATION_TIMEOUT_MS);
        directAttempted = true;
        String url = targetUrl(hostOrDefault(), kind);
        dlog(kind.label + " direct: " + url);
        webView.loadUrl(url);
    }

    /** Non-ECUT schools: timetable needs the adapter; grades need a supported vendor. */
    private void loadOtherSchool() {
        // The target stays null when there is no adapter, or for grades when the school does not
        // support them.
        String target = null;
        if (source != null) {
            if (kind == Kind.TIMETABLE) {
                target = source.timetableUrl(school);
            } else if (school.supportsGrades()) {
                target = school.vendor == SchoolProfile.Vendor.QIANGZHI
                        ? QiangzhiGrades.gradesUrl(school)
                        : ZhengfangSource.gradesUrl(school);
            }
        }
        if (target == null) {
            String msg = kind == Kind.GRADES
                    ? "这个学校暂不支持成绩"
                    : "这个学校暂不支持后台同步：打开教务网页进入课表页，点「导入此页课表」";
            // The failure is posted, so the callback fires only after start has returned the
            // client to its caller.
            handler.post(() -> fail(msg));
            return;
        }
        handler.postDelayed(timeout, NAVIGATION_TIMEOUT_MS);
        directAttempted = true;
        dlog(kind.label + " direct(" + school.vendor.key() + "): " + target);
        webView.loadUrl(target);
    }

    private String loginLabel() {
        // Chooses which login the timeout message names: the JW system for other schools, the
        // unified portal for ECUT.
        return school != null && !school.isEcut() ? "教务系统" : "统一门户";
    }

    private static String now() {
        // Uses a short month-day and hour-minute form for display as the last sync time.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date());
    }

    /**
     * A non-ECUT page just loaded. Fetch the data once the vendor's page check says this is
     * the timetable (or grades) page. A login page gets ~5 s to auto-auth from the persistent
     * session before the session is treated as expired.
     */
    final void onOtherSchoolPage(String url) {
        if (source == null || dataRequested) return;
        boolean isDataPage = kind == Kind.GRADES
                ? (school.vendor == SchoolProfile.Vendor.QIANGZHI
                ? QiangzhiGrades.isGradesPage(url)
                : ZhengfangSource.isGradesPage(url))
                : (school.vendor == SchoolProfile.Vendor.QIANGZHI
                ? QiangzhiSource.isTimetablePage(url)
                : ZhengfangSource.isTimetablePage(url));
        if (isDataPage && !source.isLoginPage(url)) {
            requestData();
            return;
        }
        // As on the ECUT path, a login page only counts as expired if the WebView is still on one
        // 5 s later and no data has been requested.
        if (source.isLoginPage(url) || looksLikeCasLogin(url)) {
            handler.postDelayed(() -> {
                String current = webView.getUrl();
                if (!finished && !dataRequested && current != null
                        && (source.isLoginPage(current) || looksLikeCasLogin(current))) {
                    Prefs.setPortalSession(appContext, false);
                    fail("教务系统登录已失效，请先在设置页重新登录");
                }
            }, 5000);
        }
    }

    /** Whether the URL points at a CAS/SSO style login page. */
    public static boolean looksLikeCasLogin(String url) {
        if (url == null) return false;
        // The text is lowercased first, so the match ignores case.
        String p = url.toLowerCase(Locale.ROOT);
        return p.contains("authserver/login") || p.contains("/cas/login")
                || p.contains("/sso/login") || p.contains("login.action");
    }

    final void requestData() {
        // Runs once per sync until startEhallFallback resets the flag. Clearing every callback
        // cancels the poll, login checks, frame probes and the direct retry, and replaces the
        // navigation timeout with the data timeout.
        if (dataRequested) return;
        dataRequested = true;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeout, DATA_TIMEOUT_MS);
        if (kind == Kind.TIMETABLE) {
            extractTimetable();
        } else {
            extractGrades();
        }
    }

    private String resolveEhallUrl(String src) {
        if (src == null || src.isEmpty()) return "";
        if (src.startsWith("http://") || src.startsWith("https://")) return src;
        if (src.startsWith("//")) return "https:" + src;
        String base = webView.getUrl();
        if (base == null) return src;
        try {
            return URI.create(base).resolve(src).toString();
        } catch (IllegalArgumentException e) {
            return src;
        }
    }

    private void retryDirectAfterEhallHop() {
        // Skipped if the frame probe has already reached a data page.
        if (finished || dataRequested) return;
        String url = targetUrl(hostOrDefault(), kind);
        dlog(kind.label + " retry direct after ehall hop: " + url);
        webView.loadUrl(url);
    }

    private void startEhallFallback(String reason) {
        // The flags are reset so the poll, the card click and the data request can all run again.
        // The navigation timeout armed by load is not cleared and keeps running.
        if (finished || fallbackStarted) return;
        fallbackStarted = true;
        cardClicked = false;
        dataRequested = false;
        pollAttempts = 0;
        ehallLoginChecks = 0;
        dlog(kind.label + " fallback: " + reason);
        webView.stopLoading();
        // The poll starts after 1.5 s, and onPageFinished restarts it once the home page actually
        // finishes loading.
        webView.loadUrl(EHALL_PROXY_HOME);
        handler.postDelayed(poll, 1500);
    }

    public void cancel() {
        // Ends the sync without calling the callback; any result that arrives later is dropped by
        // acceptsResult.
        if (finished) return;
        finished = true;
        running = false;
        cleanup();
    }

    public boolean isRunning() {
        // True from start until fail, finishSuccess or cancel ends the sync.
        return running;
    }
}
