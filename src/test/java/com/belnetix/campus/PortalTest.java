package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnetix.campus.data.GradesStore;
import com.belnetix.campus.data.JwglxtFetcher;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The portal jobs played against Robolectric's WebView: the test answers each page and script. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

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
        Prefs.setPortalSession(ctx, true);
    }

    /** kbList reply of the jwglxt timetable endpoint for one term. */
    private static String kbList(String xnm, String xqm, String... names) {
        StringBuilder s = new StringBuilder("{\"xsxx\":{\"XNM\":\"" + xnm + "\",\"XQM\":\"" + xqm
                + "\",\"XNMC\":\"" + xnm + "-" + (Integer.parseInt(xnm) + 1) + "\",\"XQMMC\":\"1\"},\"kbList\":[");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) s.append(',');
            s.append("{\"kcmc\":\"").append(names[i]).append("\",\"xqj\":\"").append(i + 1)
                    .append("\",\"jcor\":\"1-2\",\"zcd\":\"1-16周\",\"cdmc\":\"A10").append(i)
                    .append("\",\"xm\":\"教师\",\"xf\":\"2.0\",\"jxb_id\":\"JXB").append(i).append("\"}");
        }
        return s.append("]}").toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page answers the script it was last asked to run. */
    private static void answer(WebView w, String value) {
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(value));
        idle();
    }

    /** The WebView reports that the page at url has loaded. */
    private static void loaded(WebView w, String url) {
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        idle();
    }

    /** The shown dialog with this title. */
    private static AlertDialog dialog(String title) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Opens the timetable menu (⋯) and taps an item. */
    private static void menuPick(MainActivity a, String item) {
        a.findViewById(R.id.btn_more).performClick();
        idle();
        View row = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
        ((View) row.getParent()).performClick();
        idle();
    }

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
        return (WebView) host.getChildAt(host.getChildCount() - 1);
    }

    @Test
    public void timetableSyncSavesKbListAndShowsTheDiff() {
        zhengfangSchool();
        // An earlier sync left 高等数学 and 线性代数; the portal now lists 高等数学 and 大学物理.
        assertTrue(TimetableStore.save(ctx, JwglxtFetcher.parse(kbList("2026", "3", "高等数学", "线性代数")).timetable));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        menuPick(a, "同步课表");
        WebView w = syncView(a);
        String url = shadowOf(w).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8080/jwglxt/kbcx/xskbcx_cxXskbcxIndex.html?gnmkdm=N2151&layout=default", url);

        loaded(w, url);
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("xskbcx_cxXsKb.html"));
        answer(w, kbList("2026", "3", "高等数学", "大学物理"));
        answer(w, "{\"jxzl\":\"\",\"text\":\"当前 第3周\"}");    // term start probe

        Timetable t = TimetableStore.load(ctx);
        assertEquals("2026-2027-1", t.semester.id);
        assertEquals(2, t.courses.size());
        assertFalse(t.semester.startDate.isEmpty());
        String diff = shadowOf(dialog("课表有变化")).getMessage().toString();
        assertTrue(diff, diff.contains("新增：大学物理") && diff.contains("教务已取消：线性代数"));
    }

    /** One row of the jwglxt grade grid as GradeGridQuery.readJs reads it (序号 first). */
    private static String gradeRow(String code, String name, String credit, String score, String point) {
        return "[\"1\",\"2025-2026\",\"1\",\"" + code + "\",\"" + name + "\",\"必修\",\"" + credit
                + "\",\"" + score + "\",\"\",\"" + point + "\",\"正常考试\",\"否\",\"是\",\"数学学院\","
                + "\"\",\"公共课\",\"\",\"班1\",\"张老师\"]";
    }

    @Test
    public void gradeSyncSavesListsNotifiesAndFlips() {
        zhengfangSchool();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<GradesActivity> c = Robolectric.buildActivity(GradesActivity.class).setup();
        GradesActivity a = c.get();
        a.findViewById(R.id.btn_sync_grades).performClick();
        WebView w = (WebView) ((ViewGroup) a.findViewById(R.id.grades_sync_host)).getChildAt(0);
        String url = shadowOf(w).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8080/jwglxt/cjcx/cjcx_cxDgXscj.html?gnmkdm=N305005&layout=default", url);

        loaded(w, url);
        answer(w, "CLICKED");                  // the query button of the grid was clicked
        answer(w, "{}");                       // grid diagnostics, only logged
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("tr.jqgrow"));
        answer(w, "{\"rows\":[" + gradeRow("C001", "高等数学", "4.0", "92", "4.2") + ","
                + gradeRow("C002", "大学英语", "2.0", "78", "2.8") + "],\"records\":2}");

        assertEquals(2, GradesStore.load(ctx).totalCourseCount());
        assertEquals("3.73", ((TextView) a.findViewById(R.id.tv_gpa_value)).getText().toString());
        assertEquals("87.3", ((TextView) a.findViewById(R.id.tv_weighted_value)).getText().toString());
        ViewGroup list = a.findViewById(R.id.grades_list_container);
        assertEquals(2, list.getChildCount());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("再点", badge.getText().toString());
            card.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(i == 0 ? "92" : "78", badge.getText().toString());
        }
        assertTrue(Prefs.newGradeKeys(ctx).isEmpty());
        assertEquals(0, shadowOf(nm).size());
    }
}
