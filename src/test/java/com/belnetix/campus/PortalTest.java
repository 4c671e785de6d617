/*
 * Plays the app's campus-portal features end to end under Robolectric, with the test standing in
 * for the portal. Each test picks a school profile, starts an activity and finds the hidden or
 * visible WebView. It then feeds that WebView page-finished events and JavaScript replies in the
 * order the code under test asks for them. The helpers loaded, answer and idle must keep that
 * order, because a reply always goes to the callback of the most recently evaluated script. A
 * reply sent out of step would be handed to the wrong script. Outcomes are checked through the
 * stores, Prefs, dialogs, toasts, notifications, the clipboard and started intents.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belnetix.campus.data.Grades;
import com.belnetix.campus.data.GradesStore;
import com.belnetix.campus.data.JwglxtFetcher;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.SemesterArchive;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The portal jobs played against Robolectric's WebView: the test answers each page and script. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    /**
     * The application context that Schools, Prefs and the stores read and write, shared by the
     * activities each test builds.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A Zhengfang school on this machine, logged in. */
    private void zhengfangSchool() {
        SchoolProfile p = new SchoolProfile();
        p.id = SchoolProfile.CUSTOM_ID;
        p.name = "本机大学";
        p.vendor = SchoolProfile.Vendor.ZHENGFANG;
        p.jwBase = "http://127.0.0.1:8080/jwglxt/";
        p.loginUrl = "http://127.0.0.1:8080/jwglxt/xtgl/login_slogin.html";
        p.hosts.add("127.0.0.1");
        Schools.select(ctx, p);
        // Marking the session as logged in lets syncs go straight to the data pages without
        // passing through login. Tests that need the logged-out path clear this flag again
        // themselves.
        Prefs.setPortalSession(ctx, true);
    }

    /** kbList reply of the jwglxt timetable endpoint for one term. */
    private static String kbList(String xnm, String xqm, String... names) {
        // Builds the JSON the timetable endpoint returns. xsxx names the term, and XNMC is xnm and
        // xnm+1 joined by a dash. Each name becomes one course on weekday i+1, periods 1-2, weeks
        // 1-16. Its room and class id are suffixed with i, so the entries stay distinct. For
        // example, names "A", "B" give A on weekday 1 in room A100 and B on weekday 2 in room
        // A101.
        StringBuilder s = new StringBuilder("{\"xsxx\":{\"XNM\":\"" + xnm + "\",\"XQM\":\"" + xqm
                + "\",\"XNMC\":\"" + xnm + "-" + (Integer.parseInt(xnm) + 1) + "\",\"XQMMC\":\"1\"},\"kbList\":[");
        for (int i = 0; i < names.length; i++) {
            // A comma goes before every entry except the first, so the array stays valid JSON, and
            // an empty names list yields an empty kbList.
            if (i > 0) s.append(',');
            s.append("{\"kcmc\":\"").append(names[i]).append("\",\"xqj\":\"").append(i + 1)
                    .append("\",\"jcor\":\"1-2\",\"zcd\":\"1-16周\",\"cdmc\":\"A10").append(i)
                    .append("\",\"xm\":\"教师\",\"xf\":\"2.0\",\"jxb_id\":\"JXB").append(i).append("\"}");
        }
        return s.append("]}").toString();
    }

    /**
     * Runs every task already queued on the main looper, so callbacks, dialogs and toasts posted
     * by the last step exist before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page answers the script it was last asked to run. */
    private static void answer(WebView w, String value) {
        // The value is JSON-quoted because evaluateJavascript hands a string result back as a JSON
        // string literal. Only the callback of the last evaluated script is reachable. So each
        // call must follow the script it answers, and it fails if no script has been evaluated
        // yet.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(value));
        idle();
    }

    /** The WebView reports that the page at url has loaded. */
    private static void loaded(WebView w, String url) {
        // Calls onPageFinished on the client the activity installed, since the Robolectric WebView
        // loads nothing on its own. This event is what makes the code under test run its next
        // script.
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        idle();
    }

    /** The shown dialog with this title. */
    private static AlertDialog dialog(String title) {
        // Scans every dialog shown so far in the test, not only the latest, and matches the title
        // exactly.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                return (AlertDialog) d;
            }
        }
        // Naming the title makes a missing or renamed dialog plain in the test report.
        throw new AssertionError("no dialog " + title);
    }

    /** Opens the timetable menu (⋯) and taps an item. */
    private static void menuPick(MainActivity a, String item) {
        // The menu opens as a popup window, so its rows are looked up in the latest popup's
        // content view rather than in the activity's views.
        a.findViewById(R.id.btn_more).performClick();
        idle();
        // find returns the TextView whose text equals the label. The click then goes to that
        // TextView's parent row.
        View row = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
        ((View) row.getParent()).performClick();
        idle();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text. It returns null when
     * nothing matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static WebView syncView(MainActivity a) {
        ViewGroup host = a.findViewById(R.id.sync_host);
        // Takes the last child of sync_host, the view most recently added there. The multi-term
        // walk relies on this to reach the view for the current term.
        return (WebView) host.getChildAt(host.getChildCount() - 1);
    }

    @Test
    public void timetableSyncSavesKbListAndShowsTheDiff() {
        zhengfangSchool();
        // An earlier sync left 高等数学 and 线性代数; the portal now lists 高等数学 and 大学物理.
        assertTrue(TimetableStore.save(ctx, JwglxtFetcher.parse(kbList("2026", "3", "高等数学", "线性代数")).timetable));
        // setup() runs create through resume, so the menu button is attached and clickable.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        menuPick(a, "同步课表");
        WebView w = syncView(a);
        String url = shadowOf(w).getLastLoadedUrl();
        // Sync first loads the timetable index page. The data request only happens later, from the
        // script run once that page has finished loading.
        assertEquals("http://127.0.0.1:8080/jwglxt/kbcx/xskbcx_cxXskbcxIndex.html?gnmkdm=N2151&layout=default", url);

        loaded(w, url);
        // The script run on the finished index page queries the kbList endpoint xskbcx_cxXsKb.html
        // from inside the page.
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("xskbcx_cxXsKb.html"));
        // The reply keeps one stored course, drops another and adds a third. The next answer goes
        // to the follow-up probe that reads the current week from the page.
        answer(w, kbList("2026", "3", "高等数学", "大学物理"));
        answer(w, "{\"jxzl\":\"\",\"text\":\"当前 第3周\"}");    // term start probe

        Timetable t = TimetableStore.load(ctx);
        // The id is the year pair followed by the term number. XQM code 3 is term 1, the same
        // mapping the history walk test relies on.
        assertEquals("2026-2027-1", t.semester.id);
        assertEquals(2, t.courses.size());
        // The start date is filled in from the week-3 probe answer, since kbList itself carries no
        // date.
        assertFalse(t.semester.startDate.isEmpty());
        // Courses are compared by name. 大学物理 is reported as new and 线性代数 as cancelled, while 高等数学
        // is on both sides and is not listed.
        String diff = shadowOf(dialog("课表有变化")).getMessage().toString();
        assertTrue(diff, diff.contains("新增：大学物理") && diff.contains("教务已取消：线性代数"));
    }

    /** One row of the jwglxt grade grid as GradeGridQuery.readJs reads it (序号 first). */
    private static String gradeRow(String code, String name, String credit, String score, String point) {
        // Builds a grid row as a JSON array. Zero-based columns 3, 4, 6, 7 and 9 carry code, name,
        // credit, score and grade point. Every other column holds the same fixed text in each row,
        // and column 8 is empty.
        return "[\"1\",\"2025-2026\",\"1\",\"" + code + "\",\"" + name + "\",\"必修\",\"" + credit
                + "\",\"" + score + "\",\"\",\"" + point + "\",\"正常考试\",\"否\",\"是\",\"数学学院\","
                + "\"\",\"公共课\",\"\",\"班1\",\"张老师\"]";
    }

    /** The grade page loads, its grid query runs, and the grid then holds these rows. */
    private static void playGradePage(WebView w, String... rows) {
        // Order matters here: page finished, then the click script, then a diagnostics script,
        // then, after a delay, the script that reads the tr.jqgrow rows.
        loaded(w, shadowOf(w).getLastLoadedUrl());
        answer(w, "CLICKED");                  // the query button of the grid was clicked
        answer(w, "{}");                       // grid diagnostics, only logged
        // The row read is scheduled after the click rather than run at once. Advancing the clock
        // 500 ms lets it be evaluated, and the assertion below proves it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("tr.jqgrow"));
        // records equals the row count, so a reply with no rows reports 0.
        answer(w, "{\"rows\":[" + String.join(",", rows) + "],\"records\":" + rows.length + "}");
    }

    @Test
    public void gradeSyncSavesListsNotifiesAndFlips() {
        zhengfangSchool();
        // Granting POST_NOTIFICATIONS lets the new-grades notification be posted so it can be read
        // back below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<GradesActivity> c = Robolectric.buildActivity(GradesActivity.class).setup();
        GradesActivity a = c.get();
        a.findViewById(R.id.btn_sync_grades).performClick();
        // The grade sync puts its WebView as the first child of grades_sync_host.
        WebView w = (WebView) ((ViewGroup) a.findViewById(R.id.grades_sync_host)).getChildAt(0);
        assertEquals("http://127.0.0.1:8080/jwglxt/cjcx/cjcx_cxDgXscj.html?gnmkdm=N305005&layout=default",
                shadowOf(w).getLastLoadedUrl());
        playGradePage(w, gradeRow("C001", "高等数学", "4.0", "92", "4.2"),
                gradeRow("C002", "大学英语", "2.0", "78", "2.8"));

        assertEquals(2, GradesStore.load(ctx).totalCourseCount());
        // Credit-weighted grade point: (4.0×4.2 + 2.0×2.8) / 6.0 = 22.4 / 6 = 3.733, shown to two
        // places as 3.73.
        assertEquals("3.73", ((TextView) a.findViewById(R.id.tv_gpa_value)).getText().toString());
        // Credit-weighted score: (4×92 + 2×78) / 6 = 524 / 6 = 87.33, shown to one place as 87.3.
        assertEquals("87.3", ((TextView) a.findViewById(R.id.tv_weighted_value)).getText().toString());
        ViewGroup list = a.findViewById(R.id.grades_list_container);
        assertEquals(2, list.getChildCount());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2001 carries the new-grades notice. With two new courses its title gives the count,
        // while the periodic test with one course expects the course name instead.
        Notification n = shadowOf(nm).getNotification(2001);
        assertEquals("出了 2 门新成绩", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("grades", n.getChannelId());

        // Back on the screen the new grades are covered: the first tap gives the verdict, the
        // second shows the score; once both are seen the notice goes away.
        c.pause().resume();
        for (int i = 0; i < 2; i++) {
            View card = list.getChildAt(i);
            TextView badge = card.findViewById(R.id.tv_grade_score_badge);
            assertEquals("翻开", badge.getText().toString());
            card.performClick();
            // A second of idle time lets any delayed update of the badge run before its text is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("再点", badge.getText().toString());
            card.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The final tap reveals each card's own score, taken from the grid rows above.
            assertEquals(i == 0 ? "92" : "78", badge.getText().toString());
        }
        // Revealing both cards empties the stored set of new grade keys and removes the
        // notification.
        assertTrue(Prefs.newGradeKeys(ctx).isEmpty());
        assertEquals(0, shadowOf(nm).size());
    }

    /** A Qiangzhi timetable page: term select and #kbtable with two courses in the first big section. */
    private static final String QIANGZHI_PAGE = "<html><body><select id=\"xnxq01id\">"
            + "<option value=\"2026-2027-1\" selected>2026-2027-1</option></select>"
            + "<table id=\"kbtable\"><tr><th></th><th>星期一</th><th>星期二</th><th>星期三</th><th>星期四</th><th>星期五</th></tr>"
            + "<tr><th>第一大节<br>0102</th>"
            + "<td><div class=\"kbcontent\">数据结构<br><font title=\"老师\">李老师</font><br>"
            + "<font title=\"周次(节次)\">1-16(周)</font><br><font title=\"教室\">B201</font></div></td><td></td>"
            + "<td><div class=\"kbcontent\">操作系统<br><font title=\"老师\">王老师</font><br>"
            + "<font title=\"周次(节次)\">1-8(周)</font><br><font title=\"教室\">B305</font></div></td><td></td><td></td></tr>"
            + "</table></body></html>";

    @Test
    public void importThisPagePreviewsAndSaves() {
        // A school entered by address only: the system behind it is not known yet.
        SchoolProfile p = new SchoolProfile();
        // No vendor is set on this profile, so the import has to detect the system from the page's
        // HTML.
        p.id = SchoolProfile.CUSTOM_ID;
        p.jwBase = "http://127.0.0.1:8080/jsxsd/";
        p.loginUrl = "http://127.0.0.1:8080/jsxsd/";
        p.hosts.add("127.0.0.1");
        Schools.select(ctx, p);
        // The timetable target opens the shell at the school's login URL.
        WebShellActivity a = Robolectric.buildActivity(WebShellActivity.class,
                new Intent(ctx, WebShellActivity.class).putExtra("target_key", "timetable")).setup().get();
        WebView w = a.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8080/jsxsd/", shadowOf(w).getLastLoadedUrl());
        View importBtn = a.findViewById(R.id.btn_import_page);
        // The page-import button is visible in the shell opened for the timetable.
        assertEquals(View.VISIBLE, importBtn.getVisibility());

        // The student logs in and opens 我的课表.
        String page = "http://127.0.0.1:8080/jsxsd/xskb/xskb_list.do";
        // loadUrl only records the URL in Robolectric; loaded then sends the finish event the
        // shell reacts to.
        w.loadUrl(page);
        loaded(w, page);
        // The import asks three things in turn: the page HTML for detection, the vendor's table
        // script, and the week probe.
        importBtn.performClick();
        answer(w, QIANGZHI_PAGE);              // the page's HTML, to find out which system it is
        answer(w, QIANGZHI_PAGE);              // the vendor script's timetable table
        answer(w, "{\"jxzl\":\"\",\"text\":\"本周 第3周\"}");

        AlertDialog d = dialog("导入这份课表？");
        String msg = shadowOf(d).getMessage().toString();
        // The preview names the detected system and lists the course names found in the table.
        assertTrue(msg, msg.contains("识别为：强智教务") && msg.contains("数据结构、操作系统"));
        Timetable before = TimetableStore.load(ctx);
        // Nothing is stored until the preview is confirmed.
        assertTrue(before.courses.isEmpty());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Timetable t = TimetableStore.load(ctx);
        assertEquals("2026-2027-1", t.semester.id);
        assertEquals(2, t.courses.size());
        assertFalse(t.semester.startDate.isEmpty());
        // The preview already showed the week-1 Monday it computed, and that same date is what
        // gets stored.
        assertTrue(msg.contains("第 1 周周一：" + t.semester.startDate));
        // The custom school now knows its system, so background sync can use it.
        assertEquals(SchoolProfile.Vendor.QIANGZHI, Schools.current(ctx).vendor);
        // A successful import also marks the portal session as logged in.
        assertTrue(Prefs.hasPortalSession(ctx));
    }

    @Test
    public void historySyncWalksTheTermsIntoTheArchive() throws Exception {
        zhengfangSchool();
        // Grades reach back to the first term of this academic year, so the walk has its three terms.
        Calendar now = Calendar.getInstance();
        // Picks the academic year, which starts in the summer half. Calendar months are 0-based,
        // so +1 gives 1 to 12. In March, 3 < 7, so the year is last calendar year. In September it
        // is this one.
        int year = now.get(Calendar.YEAR) - (now.get(Calendar.MONTH) + 1 < 7 ? 1 : 0);
        String y = String.valueOf(year);
        Grades g = Grades.fromJson("{\"semesters\":[{\"id\":\"" + y + "-" + (year + 1)
                + "-1\",\"courses\":[{\"name\":\"高等数学\",\"score\":\"90\"}]}]}");
        assertTrue(GradesStore.save(ctx, g));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The history action asks for confirmation before it starts walking the terms.
        a.runHostAction("sync", "history");
        dialog("同步历史学期课表").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The XQM codes the walk requests for terms 1, 2 and 3, in that order.
        String[] codes = {"3", "12", "16"};
        for (int term = 0; term < 3; term++) {
            // The view is looked up again on every term, so the loop always reads from the last
            // view in sync_host.
            WebView w = syncView(a);
            loaded(w, shadowOf(w).getLastLoadedUrl());
            String js = shadowOf(w).getLastEvaluatedJavascript();
            // The script sets the year and term as JavaScript variables before it queries.
            assertTrue(js, js.contains("var xnm='" + y + "'") && js.contains("var xqm='" + codes[term] + "'"));
            if (term == 1) {
                answer(w, "");                 // this term fails and is skipped
                continue;
            }
            answer(w, kbList(y, codes[term], "第" + (term + 1) + "学期的课"));
            answer(w, "{}");                   // no term start on the page
        }

        // The toast appears only after the last term is done, even though one term failed.
        assertEquals("历史学期同步完成", ShadowToast.getTextOfLatestToast());
        List<String> ids = new ArrayList<>();
        for (SemesterArchive.Entry e : SemesterArchive.listSemesters(ctx)) ids.add(e.id);
        String id = y + "-" + (year + 1);
        assertTrue(ids.toString(), ids.contains(id + "-1") && ids.contains(id + "-3"));
        // The failed term leaves no archive entry, while the terms on either side of it are kept.
        assertFalse(ids.contains(id + "-2"));
        // Each archived term holds the course from its own reply, so term 3 is not mixed up with
        // term 1.
        assertEquals("第3学期的课", SemesterArchive.loadSemester(ctx, id + "-3").courses.get(0).name);
    }

    @Test
    public void expiredLoginLeadsToRelogin() {
        zhengfangSchool();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grades sync runs in a hidden view under sync_host, which syncView returns.
        a.runHostAction("sync", "grades");
        WebView w = syncView(a);
        // The portal sends the hidden page to its login form, and it stays there.
        String login = "http://127.0.0.1:8080/jwglxt/xtgl/login_slogin.html";
        // Loading the login URL in the hidden view stands in for the portal's redirect to its
        // login form.
        w.loadUrl(login);
        loaded(w, login);
        // Five seconds outlasts the wait the sync gives the page to leave the login form before it
        // declares the login expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // An expired login clears the session flag and sets the expired flag.
        assertFalse(Prefs.hasPortalSession(ctx));
        assertTrue(Prefs.sessionExpired(ctx));
        dialog("登录已过期").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog starts the shell on the portal target so the student can log in
        // again.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebShellActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("portal", next.getStringExtra("target_key"));
    }

    @Test
    public void periodicGradeCheckSyncsOnTheResumedScreen() throws Exception {
        zhengfangSchool();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GradesActivity a = Robolectric.buildActivity(GradesActivity.class).setup().get();
        // Schedules the periodic grade check through WorkManager on the app context.
        GradeCheckWorker.schedule(ctx);
        // Two hours on, the work runs on its own thread and borrows the resumed screen's window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        WebView w = null;
        // Polls up to 500 times, 10 ms apart, because the worker thread adds the WebView to the
        // decor view by posting to the main thread. idle runs those posts.
        for (int i = 0; i < 500 && w == null; i++) {
            Thread.sleep(10);
            idle();
            View last = decor.getChildAt(decor.getChildCount() - 1);
            if (last instanceof WebView) w = (WebView) last;
        }
        assertNotNull(w);
        playGradePage(w, gradeRow("C001", "高等数学", "4.0", "92", "4.2"));

        assertEquals(1, GradesStore.load(ctx).totalCourseCount());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a single new grade, the title names the course rather than giving a count.
        assertEquals("出成绩了：高等数学", shadowOf(nm).getNotification(2001).extras.getString(Notification.EXTRA_TITLE));
        // Once the sync ends, the WebView is taken back out of the borrowed window.
        assertEquals(-1, decor.indexOfChild(w));
    }

    /** A tap on a link in the page. */
    private static WebResourceRequest link(String url) {
        // A main-frame GET with a user gesture and no redirect, shaped like a real tap on a link.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static void back(WebShellActivity a) {
        // Sends a full press, key down then key up, as a hardware back key would.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void loginInTheWebShellMarksTheSession() {
        zhengfangSchool();
        // Starting logged out lets the shell's own login detection be what sets the flag.
        Prefs.setPortalSession(ctx, false);
        Prefs.setSessionExpired(ctx, true);    // an earlier sync found the login expired
        MainActivity main = SettingsTest.openSettings(Robolectric.buildActivity(MainActivity.class));
        SettingsTest.click(main, R.id.btn_settings_open_portal);
        // The hint the campus map row sends along.
        Intent open = shadowOf(main).getNextStartedActivity().putExtra(WebShellActivity.EXTRA_HINT, "登录后返回");
        assertEquals("portal", open.getStringExtra("target_key"));
        ActivityController<WebShellActivity> shell = Robolectric.buildActivity(WebShellActivity.class, open).setup();
        WebShellActivity a = shell.get();
        WebView w = a.findViewById(R.id.webview);
        String login = "http://127.0.0.1:8080/jwglxt/xtgl/login_slogin.html";
        assertEquals(login, shadowOf(w).getLastLoadedUrl());
        // pushEntryToHistory gives the WebView a back stack, which back() steps through at the end
        // of the test.
        shadowOf(w).pushEntryToHistory(login);
        loaded(w, login);
        // Finishing the login page alone does not count as logged in.
        assertFalse(Prefs.hasPortalSession(ctx));

        String home = "http://127.0.0.1:8080/jwglxt/xtgl/index_initMenu.html";
        w.loadUrl(home);
        shadowOf(w).pushEntryToHistory(home);
        loaded(w, home);
        // Reaching the menu page after login sets the session, clears the expired flag and injects
        // the mobile style script.
        assertTrue(Prefs.hasPortalSession(ctx));
        assertFalse(Prefs.sessionExpired(ctx));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("ecut-mobile-css"));

        // 原版网页: the page reloads without the mobile style sheet; 手机适配 brings it back.
        TextView fit = a.findViewById(R.id.btn_toggle_fit);
        fit.performClick();
        assertEquals("原版网页", fit.getText().toString());
        // Switching to the original page reloads it once.
        assertEquals(1, shadowOf(w).getReloadInvocations());
        Object lastScript = shadowOf(w).getLastEvaluatedJavascriptCallback();
        loaded(w, home);
        // With the original page chosen, the finished load evaluates no new script, so the last
        // callback is the same object as before.
        assertSame(lastScript, shadowOf(w).getLastEvaluatedJavascriptCallback());
        fit.performClick();
        loaded(w, home);
        assertEquals("手机适配", fit.getText().toString());
        // Switched back, the next load injects the style script again, which gives a new callback.
        assertNotSame(lastScript, shadowOf(w).getLastEvaluatedJavascriptCallback());
        a.findViewById(R.id.btn_web_refresh).performClick();
        // Reloads so far: one for each toggle plus one from the refresh button, 3 in all.
        assertEquals(3, shadowOf(w).getReloadInvocations());

        // Only campus links open inside the shell.
        WebViewClient client = shadowOf(w).getWebViewClient();
        // Returning true stops the WebView from loading a link whose host is not in the profile,
        // and a toast says so.
        assertTrue(client.shouldOverrideUrlLoading(w, link("https://ads.example.com/win")));
        assertEquals("已拦截非教务外链", ShadowToast.getTextOfLatestToast());
        // A link on a host listed in the profile loads inside the shell as usual.
        assertFalse(client.shouldOverrideUrlLoading(w, link("http://127.0.0.1:8080/jwglxt/cjcx/cjcx_cxDgXscj.html")));

        View hint = a.findViewById(R.id.web_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        a.findViewById(R.id.web_hint_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The hint closes with a delay, so the clock is advanced before its visibility is checked.
        assertEquals(View.GONE, hint.getVisibility());

        // Back steps through the page history first, then leaves.
        back(a);
        // With two history entries, the first back goes back one page and leaves the activity
        // running.
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        back(a);
        // The second back has no page left to return to, so it finishes the activity.
        assertTrue(a.isFinishing());

        // A failed page load retries 800 ms later; leaving the screen before then is safe.
        client.onReceivedError(w, link(home), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        });
        // The retry is still pending when the activity is destroyed. Advancing a second lets it
        // come due after destroy, and the test passes only if that does not throw.
        shell.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void unsupportedPageOffersAiAndDeveloperHelp() throws Exception {
        // A school entered by address only, whose pages no source reads.
        SchoolProfile p = new SchoolProfile();
        // An address with no vendor and pages that no source reads, so both background sync and
        // import treat it as unsupported.
        p.id = SchoolProfile.CUSTOM_ID;
        p.name = "本机学院";
        p.jwBase = "http://127.0.0.1:8080/eams/";
        p.loginUrl = "http://127.0.0.1:8080/eams/login.action";
        p.hosts.add("127.0.0.1");
        Schools.select(ctx, p);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menuPick(main, "同步课表");
        // Background sync offers to open the shell instead. Confirming starts WebShellActivity,
        // which the next line picks up.
        dialog("这个学校还不能后台同步").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WebShellActivity a = Robolectric.buildActivity(WebShellActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView w = a.findViewById(R.id.webview);
        String page = "http://127.0.0.1:8080/eams/courseTableForStd.action";
        w.loadUrl(page);
        loaded(w, page);
        String html = "<html><body><table id=\"grid\"><tr><td>数据结构</td></tr></table></body></html>";

        a.findViewById(R.id.btn_import_page).performClick();
        // The first answer is the page HTML. No system matches it, so the unsupported dialog
        // appears.
        answer(w, html);
        dialog("暂不支持这个教务系统").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button asks the page for a text dump: table lines, then page text. The
        // copied prompt keeps the table rows.
        answer(w, "[表格]\n节次 | 星期一\n第1-2节 | 数据结构 / 李老师 / B201\n[页面文字]\n欢迎 张小明同学 学号：2023123456");
        String copied = ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("你是「烫梨」课表 App 的助手") && copied.contains("第1-2节 | 数据结构 / 李老师 / B201"));
        // The personal details in the page text must not reach the clipboard.
        assertFalse(copied, copied.contains("张小明") || copied.contains("2023123456"));
        // dialog throws if this confirmation was not shown.
        dialog("已复制，发给 AI 吧");

        // 发给开发者: a structure sample without the student's details is kept, then the log goes out.
        a.findViewById(R.id.btn_import_page).performClick();
        answer(w, html);
        // The neutral button takes the developer route, which first asks the page for a structure
        // sample.
        dialog("暂不支持这个教务系统").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The sample has a session id in its path, a personal label and a note holding a number.
        // All of these must be gone from the file written below.
        answer(w, "{\"path\":\"/eams/courseTableForStd.action;jsessionid=AB12\",\"tags\":{\"td\":42},"
                + "\"fields\":[\"input[stdId]:hidden\"],\"labels\":{\"张小明\":1,\"教室\":3},"
                + "\"tables\":[{\"id\":\"grid\",\"rows\":13,\"maxCols\":8,\"note\":\"学号2023123456\"}]}");
        // The sample is written to diag/page_sample.json under the app's files directory.
        String sample = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "diag/page_sample.json").toPath()), "UTF-8");
        assertTrue(sample, sample.contains("\"td\":42") && sample.contains("教室") && sample.contains("input[stdId]:hidden"));
        assertFalse(sample, sample.contains("jsessionid") || sample.contains("张小明") || sample.contains("2023123456"));
        // The upload runs on its own thread; here it reaches only a closed local port.
        for (int i = 0; i < 200 && !"没发出去：网络不通，改用分享发送".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("没发出去：网络不通，改用分享发送", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncActionFromOutsideRunsAGradeSync() {
        zhengfangSchool();
        // A notification or widget opens the app with a host action.
        Intent i = new Intent(ctx, MainActivity.class).putExtra("tangli_action", "sync").putExtra("tangli_value", "grades");
        // The action extras are read at startup and start the same grade sync the in-app action
        // runs.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle();
        WebView w = syncView(a);
        assertEquals("http://127.0.0.1:8080/jwglxt/cjcx/cjcx_cxDgXscj.html?gnmkdm=N305005&layout=default",
                shadowOf(w).getLastLoadedUrl());
        playGradePage(w, gradeRow("C001", "高等数学", "4.0", "92", "4.2"));

        assertEquals(1, GradesStore.load(ctx).totalCourseCount());
        // A grade sync started from outside reports its result in a toast giving the number of
        // courses.
        assertEquals("成绩已更新：1 门", ShadowToast.getTextOfLatestToast());
        // The action extras are removed from the activity's intent once they have been handled.
        assertFalse(a.getIntent().hasExtra("tangli_action"));
    }
}
