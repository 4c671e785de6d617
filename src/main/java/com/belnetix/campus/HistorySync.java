/*
 * Walks a cursor of academic year and term from the earliest year found in stored grades up to the
 * current academic year, starting one CampusSyncClient TIMETABLE sync per term and chaining the
 * next from each callback, so only one request runs at a time. The running client is kept in the
 * activity's activeSync, which start checks to refuse overlapping runs. Ordinary per-term failures
 * are shown and skipped; a login-expiry failure ends the walk and offers a route to log in again.
 */
package com.belnetix.campus;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.data.GradesStore;

import java.util.Calendar;

/** Imports the timetables of historical semesters one term at a time. */
final class HistorySync {
    final MainActivity a;
    /**
     * Cursor state; historyCursorYear is the first year of an academic year, and historyEndYear is
     * inclusive.
     */
    int historyCursorYear, historyCursorTerm, historyEndYear;

    public HistorySync(MainActivity activity) {
        a = activity;
    }

    void advanceHistoryCursor() {
        // The number of terms per year depends on the vendor: 2 for QIANGZHI, 3 otherwise. At term
        // 2 of year Y, QIANGZHI moves to term 1 of Y+1, while other vendors move to term 3 of Y.
        int maxTerm = Schools.current(a).vendor
                == com.belnetix.campus.data.SchoolProfile.Vendor.QIANGZHI ? 2 : 3;
        if (historyCursorTerm >= maxTerm) {
            historyCursorYear++;
            historyCursorTerm = 1;
        } else {
            historyCursorTerm++;
        }
        syncNextHistorySemester();
    }

    /** Earliest semester's first-year (from grade ids), or -1 when none found. */
    public static int earliestGradeYear(com.belnetix.campus.data.Grades g) {
        if (g == null || g.semesters.isEmpty()) return -1;
        java.util.List<com.belnetix.campus.data.Grades.SemesterGrades> ss = g.semesters;
        String id = ss.get(ss.size() - 1).id;
        if (id == null) id = "";
        String[] p = id.split("-");
        if (p.length < 1 || p[0].isEmpty()) return -1;
        try { return Integer.parseInt(p[0].trim()); } catch (NumberFormatException e) { return -1; }
    }

    private void syncNextHistorySemester() {
        // If the activity is gone, the walk stops silently and the cursor is left where it was.
        if (a.isFinishing() || a.isDestroyed()) return;
        // Every term of the end year is requested, because the walk ends only once the year passes
        // it.
        if (historyCursorYear > historyEndYear) {
            Toast.makeText(a, "历史学期同步完成", Toast.LENGTH_SHORT).show();
            a.refreshTimetableTab();
            a.refreshSettingsTab();
            return;
        }
        String year = String.valueOf(historyCursorYear);
        // Portal term codes for terms 1, 2 and 3.
        String term = historyCursorTerm == 1 ? "3"
                : historyCursorTerm == 2 ? "12" : "16";
        Toast.makeText(a, "同步 " + historyCursorYear + "-" + (historyCursorYear + 1)
                + " 第" + historyCursorTerm + "学期…", Toast.LENGTH_SHORT).show();
        // Storing the client in activeSync lets start detect a walk already in progress.
        a.activeSync = CampusSyncClient.start(a.newWebViewForSync(),
                CampusSyncClient.Kind.TIMETABLE, year, term, new CampusSyncClient.Callback() {
            @Override public void onSuccess(int courses) {
                a.activeSync = null;
                advanceHistoryCursor();
            }

            @Override public void onFailure(String reason) {
                a.activeSync = null;
                // Auth failures are recognised only by these phrases in the reason text.
                boolean auth = reason != null && (reason.contains("重新登录")
                        || reason.contains("登录已失效"));
                if (auth) {
                    // Moving the cursor past the end year marks the walk as finished.
                    historyCursorYear = historyEndYear + 1;
                    AlertDialog.Builder b = new AlertDialog.Builder(a);
                    b.setTitle(Schools.loginLabel(a) + "登录已失效");
                    b.setMessage("历史学期同步已中止。请到「设置 → 教务账号」重新登录后，再点"
                            + "「同步历史学期」。");
                    b.setPositiveButton("去登录", (dialog, which) -> a.openWeb("portal"));
                    b.setNegativeButton("稍后", null);
                    b.show();
                    return;
                }
                // Any other failure is reported and skipped, so one bad term doesn't stop the
                // walk.
                Toast.makeText(a, "第 " + historyCursorTerm + " 学期：" + reason
                        + "，继续下一个", Toast.LENGTH_SHORT).show();
                advanceHistoryCursor();
            }
        });
    }

    private void syncSemesterRange(int fromYear, int toYear, int fromTerm) {
        historyCursorYear = fromYear;
        historyCursorTerm = fromTerm;
        historyEndYear = toYear;
        syncNextHistorySemester();
    }

    public void start() {
        if (a.activeSync != null && a.activeSync.isRunning()) {
            Toast.makeText(a, "正在同步，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        com.belnetix.campus.data.Grades g = GradesStore.load(a);
        // The year range comes from grade ids, so without stored grades there is nothing to start
        // from.
        if (g.semesters.isEmpty()) {
            Toast.makeText(a, "先同步一次成绩，才知道要拉取哪些学年", Toast.LENGTH_SHORT).show();
            return;
        }
        int fromYear = earliestGradeYear(g);
        if (fromYear < 0) {
            Toast.makeText(a, "无法识别学年范围", Toast.LENGTH_SHORT).show();
            return;
        }
        Calendar now = Calendar.getInstance();
        // Academic years start in July: in March of year Y the current academic year is Y-1, and
        // in September it is Y.
        int currentAcademicYear = now.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) + 1 < 7) currentAcademicYear--;
        final int toYear = currentAcademicYear;
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle("同步历史学期课表");
        b.setMessage("将按成绩记录从 " + fromYear + " 年级第一学期拉到当前学期，每个学期"
                + "单独请求教务接口并写入归档，当前学期不受影响。");
        b.setNegativeButton("取消", null);
        // The walk starts only after confirmation, always from term 1 of fromYear.
        b.setPositiveButton("开始",
                (d, w) -> syncSemesterRange(fromYear, toYear, 1));
        b.show();
    }
}
