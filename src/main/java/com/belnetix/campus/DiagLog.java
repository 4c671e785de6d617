/*
 * Collects diagnostic material in a private "diag" folder under the app's files and turns it into
 * one plain-text report. log() appends scrubbed, timestamped lines to a rolling log file, while
 * savePageSample and saveKbList overwrite single snapshot files. buildReport reads those files
 * back and adds live sections about device, permissions, school, login, week, settings, semesters,
 * timetable, grades and classmates. upload builds the report on the calling thread, posts it from
 * a worker thread, then returns to the UI thread to show a report code or fall back to export,
 * which writes the same text to a shareable file. All file access goes through dir(), which
 * creates the folder on demand.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.belnetix.campus.data.AppSetting;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** 诊断日志：同步过程日志、页面结构样本、后台/权限/学期快照，供反馈排查。
 * 上传走「发给开发者」同一条 /api/report 通道，分享/导出只是备用；上传体是纯文本。 */
public final class DiagLog {

    private static final String DIR = "diag";
    private static final String LOG = "log.txt";
    private static final String KB = "kblist.json";
    private static final String PAGE_SAMPLE = "page_sample.json";
    /**
     * Checked before every append. Once the log passes 256 KiB (262144 bytes), trim() keeps
     * roughly the newer half, so the file stays near this size plus one line.
     */
    private static final long MAX_BYTES = 256 * 1024;

    /**
     * The endpoint postReport posts to. Its text appears only here.
     */
    static final String REPORT_URL = "https://diag.example/api/report";
    private DiagLog() {}

    /**
     * Resolves through the application context, so every Activity or Service that passes ctx gets
     * the same folder. The mkdirs result is ignored; if the folder cannot be made, later writes
     * throw and their callers swallow or log the failure.
     */
    private static File dir(Context ctx) {
        File d = new File(ctx.getApplicationContext().getFilesDir(), DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 追加一行日志。任何线程可调，写失败静默。脱敏在写入这一刻做。 */
    public static synchronized void log(Context ctx, String tag, String msg) {
        // The class-level lock makes the size check, trim and append one step. Concurrent callers
        // therefore never interleave partial lines or append while the file is being truncated. A
        // null context is silently ignored.
        if (ctx == null) return;
        try {
            File f = new File(dir(ctx), LOG);
            // Trimming happens before the append, so the new line always survives. For example, a
            // 300 KiB file is first cut to about its last 150 KiB, and the line is then added.
            if (f.length() > MAX_BYTES) trim(f);
            String ts = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
            // Only the message goes through scrub(); the tag is written as given. The timestamp
            // has no year.
            String line = ts + " [" + tag + "] " + scrub(msg) + "\n";
            // Append mode. Any exception here, including one from trim(), is swallowed by the
            // outer catch, so logging never throws to callers.
            try (FileOutputStream fos = new FileOutputStream(f, true)) {
                fos.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignore) {}
    }

    /** 记录异常：把栈也写进去。脱敏在 log() 里做。 */
    public static void error(Context ctx, String tag, String msg, Throwable t) {
        StringWriter sw = new StringWriter();
        // A null throwable logs only the message. Otherwise the full stack trace is appended and,
        // because it goes through log(), it is scrubbed like any other message.
        if (t != null) t.printStackTrace(new PrintWriter(sw));
        log(ctx, tag, msg + (t == null ? "" : "\n" + sw.toString()));
    }

    /** 进程意外崩溃时把堆栈落档，下次打开就能从反馈里看到。链式接上原处理器不吞崩溃。 */
    public static void installCrashHandler(Context context) {
        // Keeps the application context rather than the caller's, so the process-wide handler
        // never pins an Activity.
        final Context app = context.getApplicationContext();
        // The earlier handler is read before replacement and called after the crash is written, so
        // whatever it did still happens. Installing twice chains two loggers, and each crash is
        // then written twice.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            error(app, "CRASH", "thread " + t.getName(), e);
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /** 页面结构样本：调用方给的 JSON 原样写入。 */
    public static void savePageSample(Context ctx, String json) {
        if (ctx == null || json == null) return;
        // Overwrites the previous sample, so reports only ever show the latest one. A failure is
        // logged, not thrown.
        try (FileOutputStream fos = new FileOutputStream(new File(dir(ctx), PAGE_SAMPLE))) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) { log(ctx, "diag", "savePageSample failed: " + t); }
    }

    /** kbList 端点原始 JSON（每门课一个对象）。只留课程字段。 */
    public static void saveKbList(Context ctx, String body) {
        if (ctx == null || body == null) return;
        try {
            JSONArray arr = new JSONObject(body).optJSONArray("kbList");
            // A body without a "kbList" array returns early and leaves the existing kblist.json
            // untouched. Malformed JSON throws, is caught below, and is logged.
            if (arr == null) return;
            // Allow-list: a field not named here never reaches the file, whatever else each course
            // object carries.
            String[] keep = {"kcmc","xm","jxb_id","jxbmc","xqj","jcor","jc","zcd","cdmc","xqmc","kcxz","khfsmc"};
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                // Non-object entries are skipped, so the output can be shorter than the input. A
                // kept object with none of the keys becomes {}.
                JSONObject src = arr.optJSONObject(i); if (src == null) continue;
                JSONObject dst = new JSONObject();
                // optString turns every kept value into text, so numbers appear as strings in the
                // saved file.
                for (String k : keep) if (src.has(k)) dst.put(k, src.optString(k, ""));
                out.put(dst);
            }
            try (FileOutputStream fos = new FileOutputStream(new File(dir(ctx), KB))) {
                // Pretty-printed with a one-space indent so the raw section stays readable inside
                // the report.
                fos.write(out.toString(1).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) { log(ctx, "diag", "saveKbList failed: " + t); }
    }

    /** 拼装诊断报告全文。按节写入；任何单节出错只换来 "(读取失败: …)" 不影响其他节。也是上传/导出的正文。 */
    public static String buildReport(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("烫梨诊断日志（全局）\n生成时间: ")
            .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
        // The version label is hard-coded here and again in postReport and export; all three must
        // be changed together.
        sb.append("版本: 1.4.5-preview.3 (62)\n");
        sb.append("设备: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
          .append(" · Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n\n");

        // Each section runs inside section(). A throw in one section only replaces the rest of
        // that section's body with a failure note; later sections still run.
        section(sb, "运行环境", b -> appendRuntimeEnv(ctx, b));
        section(sb, "权限与后台", b -> appendPermissions(ctx, b));
        section(sb, "学校", b -> appendSchool(ctx, b));
        section(sb, "登录与同步", b -> appendLogin(ctx, b));
        // 一次加载课表：周次面板和课表段共用，省一次 load。
        Timetable localTt = null;
        // If loading fails, localTt stays null. The week section then receives an empty semester
        // id, and the local timetable section prints "(无)".
        try { localTt = TimetableStore.load(ctx); } catch (Throwable ignore) {}
        // Copied into a never-reassigned local because the lambdas below cannot capture localTt,
        // which is assigned twice.
        final Timetable loadedTt = localTt;
        String ttSem = (loadedTt != null && loadedTt.semester != null) ? loadedTt.semester.id : "";
        section(sb, "周次", b -> appendWeek(ctx, ttSem, b));
        section(sb, "设置", b -> appendSettings(ctx, b));
        section(sb, "学期", b -> appendSemesters(ctx, b));
        section(sb, "本地课表", b -> appendLocalTimetable(loadedTt, ttSem, b));
        section(sb, "成绩（只记门数，不含分数）", b -> appendGrades(ctx, b));
        section(sb, "同学与指令", b -> appendClassmates(ctx, b));

        sb.append("== 最近一次教务原始课表（已去除学生信息）==\n");
        // The kbList snapshot is always printed, with a fallback text when it has never been saved
        // or is empty.
        sb.append(readText(new File(dir(ctx), KB), "(还没有同步过)")).append("\n\n");

        File page = new File(dir(ctx), PAGE_SAMPLE);
        // Unlike the other file sections, the page sample heading appears only when its file
        // exists.
        if (page.exists()) {
            sb.append("== 页面结构样本（只含标签和字段名）==\n");
            sb.append(readText(page, "(空)")).append("\n\n");
        }

        sb.append("== 运行日志（同步过程、指令、崩溃）==\n");
        // The log goes last and is not scrubbed again here; scrubbing already happened when each
        // line was written.
        sb.append(readText(new File(dir(ctx), LOG), "(空)")).append('\n');
        return sb.toString();
    }

    /**
     * write may declare NameNotFoundException, so appendRuntimeEnv fits directly. section()
     * catches Throwable anyway.
     */
    public interface Section { void write(StringBuilder b) throws PackageManager.NameNotFoundException; }
    private static void section(StringBuilder sb, String title, Section part) {
        sb.append("== ").append(title).append(" ==\n");
        // Whatever the part appended before throwing stays in sb, followed by the failure note on
        // its own line.
        try { part.write(sb); } catch (Throwable t) { sb.append("(读取失败: ").append(t).append(")\n"); }
        sb.append('\n');
    }

    private static void appendRuntimeEnv(Context ctx, StringBuilder sb) throws PackageManager.NameNotFoundException {
        // Flags 0 suffice because only the install and update timestamps are read.
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        sb.append("首次安装: ").append(ts(pi.firstInstallTime))
          .append(" · 本次更新: ").append(ts(pi.lastUpdateTime)).append('\n');
        Configuration cfg = ctx.getResources().getConfiguration();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        sb.append("语言: ").append(Locale.getDefault()).append(" · 时区: ")
          .append(TimeZone.getDefault().getID()).append('\n');
        // Converts pixels to dp by dividing by density. For example, 1080 px at density 2.75 gives
        // round(392.7) = 393dp.
        sb.append("屏幕: ").append(Math.round(dm.widthPixels / dm.density)).append('x')
          .append(Math.round(dm.heightPixels / dm.density)).append("dp · 密度 ")
          .append(dm.density).append(" · 字体缩放 ").append(cfg.fontScale)
          .append(" · 系统深色 ").append(yn((cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                  == Configuration.UI_MODE_NIGHT_YES)).append('\n');
        String wv = "(未知)";
        // getCurrentWebViewPackage exists from API 26. On older devices, or when it returns null,
        // "(未知)" is printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo w = WebView.getCurrentWebViewPackage();
            if (w != null) wv = w.packageName + " " + w.versionName;
        }
        sb.append("WebView: ").append(wv).append('\n');
        String net = "无网络";
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // With no active network the capabilities come back null and the label stays "无网络".
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc != null) {
                StringBuilder t = new StringBuilder();
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) t.append("WiFi ");
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) t.append("移动数据 ");
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) t.append("VPN ");
                // Several transports join with spaces, for example "WiFi VPN". A network that has
                // none of the three shows "其他".
                net = t.length() == 0 ? "其他" : t.toString().trim();
            }
        }
        sb.append("网络: ").append(net).append('\n');
    }

    private static void appendPermissions(Context ctx, StringBuilder sb) {
        boolean notifOn = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        sb.append("通知: ").append(yn(notifOn));
        // The POST_NOTIFICATIONS runtime permission exists only on API 33+, so it is checked only
        // there; the app-level notification switch is always reported.
        if (Build.VERSION.SDK_INT >= 33) {
            sb.append(" · 通知权限 ").append(yn(ctx.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED));
        }
        sb.append('\n');
        sb.append("相机权限: ").append(yn(ctx.checkSelfPermission(
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)).append('\n');
        // VpnService.prepare returns null when the app already holds VPN consent, so null means 是.
        sb.append("VPN 已授权: ").append(yn(VpnService.prepare(ctx) == null))
          .append(" · 拦截运行中: ").append(yn(DnsFilterService.isRunning)).append('\n');
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm != null) sb.append("忽略电池优化: ").append(yn(
                pm.isIgnoringBatteryOptimizations(ctx.getPackageName()))).append('\n');
        // The background-refresh timestamp is read twice. A value of 0 or below shows "从没有".
        sb.append("桌面小组件: ").append(ClassWidget.placedCount(ctx))
          .append(" 个 · 上次后台自己刷新: ")
          .append(Prefs.widgetBgRefreshAt(ctx) > 0 ? ts(Prefs.widgetBgRefreshAt(ctx)) : "从没有").append('\n');
        // canScheduleExactAlarms exists from API 31; the line is omitted on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            sb.append("精确闹钟: ").append(yn(am != null && am.canScheduleExactAlarms()))
              .append('\n');
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            // The standby bucket is printed as its raw integer; the API exists from 28.
            if (usm != null) sb.append("待机分组: ").append(usm.getAppStandbyBucket()).append('\n');
        }
    }

    static void appendWeek(Context ctx, String semesterId, StringBuilder sb) {
        String savedStart = Prefs.semesterStartDate(ctx);
        // The first-week Monday actually used comes from WeekMath, combining the saved start date,
        // the timetable's semester id and whether the current school isEcut. An empty result means
        // none could be settled.
        String used = WeekMath.effectiveStart(savedStart, semesterId, Schools.current(ctx).isEcut());
        sb.append("今天: ").append(WeekMath.todayDateLabel()).append('\n');
        sb.append("设置的开学日期: ").append(savedStart.isEmpty() ? "(未设置)" : savedStart).append('\n');
        sb.append("实际使用的第1周周一: ").append(used.isEmpty() ? "(无)" : used).append('\n');
        // The current week is computed only when a start date was settled; otherwise "-" is
        // printed.
        sb.append("算出的本周: ").append(used.isEmpty() ? "-" : String.valueOf(WeekMath.currentWeek(used, WeekMath.OPEN_WEEKS_MAX))).append('\n');
    }

    /** 客户端数据快照：同学 + 指令历史（脱敏口径与运行日志一致）。 */
    private static void appendClassmates(Context ctx, StringBuilder sb) {
        sb.append("已添加同学: ").append(FriendStore.load(ctx).size()).append('\n');
        java.util.List<String> hist = CommandUi.history(ctx);
        sb.append("指令历史: ").append(hist.size()).append("条\n");
        for (int i = 0; i < Math.min(5, hist.size()); i++) {
            // Lists at most the first five history entries. Each entry shows its second line when
            // it has two or more lines, and its only line otherwise.
            String[] lines = hist.get(i).split("\n");
            String first = lines.length > 1 ? lines[1] : lines[0];
            // Any chosen line mentioning 昵称 is replaced wholesale, so the nickname value never
            // reaches the report.
            if (first.contains("昵称")) first = "设置 昵称=***";   // 设置值兜底
            sb.append("  ").append(lines.length).append("行 · ")
              .append(scrub(first.length() > 40 ? first.substring(0, 40) + "…" : first)).append('\n');
        }
    }

    private static void appendSchool(Context ctx, StringBuilder sb) {
        SchoolProfile s = Schools.current(ctx);
        sb.append("学校: ").append(s.name).append(" · id=").append(s.id)
          .append(" · 教务: ").append(s.vendor.label).append('(').append(s.vendor.key()).append(')')
          .append(" · 访问: ").append(s.access.key()).append('\n');
        // An empty host prints "-".
        sb.append("教务主机: ").append(s.jwHost().isEmpty() ? "-" : s.jwHost())
          .append(" · 已验证: ").append(yn(s.verified))
          .append(" · 后台同步: ").append(yn(s.supportsBackgroundSync()))
          .append(" · 成绩: ").append(yn(s.supportsGrades())).append('\n');
    }

    private static void appendLogin(Context ctx, StringBuilder sb) {
        sb.append("门户会话: ").append(yn(Prefs.hasPortalSession(ctx)))
          .append(" · 登录过期: ").append(yn(Prefs.sessionExpired(ctx))).append('\n');
        String ph = Prefs.portalHost(ctx);
        boolean cookie = false;
        try {
            String base = (ph == null || ph.isEmpty()) ? "" : (ph.startsWith("http") ? ph : "https://" + ph);
            // Any CookieManager failure is swallowed, leaving cookie false.
            cookie = !base.isEmpty() && android.webkit.CookieManager.getInstance().getCookie(base) != null;
        } catch (Throwable ignore) {}
        sb.append("门户地址: ").append(ph == null || ph.isEmpty() ? "(默认)" : ph)
          .append(" · 有 Cookie: ").append(yn(cookie)).append('\n');
        sb.append("上次同步: ").append(Prefs.lastSyncTime(ctx))
          .append(" · 课表同步于: ").append(ts(Prefs.timetableSyncedAt(ctx))).append('\n');
    }

    private static void appendSettings(Context ctx, StringBuilder sb) {
        for (java.util.Map.Entry<String, String> e : AppActions.currentSettings(ctx).entrySet()) {
            // The share name is always skipped; every other current setting is printed under its
            // AppSetting label.
            if ("shareName".equals(e.getKey())) continue;   // 分享名不进诊断
            sb.append(AppSetting.label(e.getKey())).append(" = ").append(e.getValue()).append('\n');
        }
        sb.append("更新: 上次检查 ").append(ts(Prefs.updateCheckedAt(ctx)))
          .append(" · 跳过版本 ").append(Prefs.updateSkippedTag(ctx).isEmpty() ? "(无)" : Prefs.updateSkippedTag(ctx)).append('\n');
        ScheduleSettings ss = ScheduleSettingsStore.load(ctx);
        StringBuilder times = new StringBuilder();
        // Sections are numbered from 1 and printed as "1:start  2:start …", separated by two
        // spaces.
        for (int i = 1; i <= ss.sectionCount(); i++) {
            if (times.length() > 0) times.append("  ");
            times.append(i).append(':').append(ss.startTime(i));
        }
        sb.append("作息: ").append(times).append('\n');
    }

    private static void appendSemesters(Context ctx, StringBuilder sb) {
        String active = com.belnetix.campus.data.SemesterArchive.activeSemesterId(ctx);
        for (com.belnetix.campus.data.SemesterArchive.Entry e
                : com.belnetix.campus.data.SemesterArchive.listSemesters(ctx)) {
            // The active semester is marked "*", all others "-". An empty start date shows "(未设)",
            // and custom semesters get "自建".
            sb.append(e.id.equals(active) ? "* " : "- ").append(e.displayName())
              .append(" · 开学 ").append(e.startDate.isEmpty() ? "(未设)" : e.startDate)
              .append(" · ").append(e.totalWeeks).append("周 · ").append(e.courseCount).append("门")
              .append(e.custom ? " · 自建" : "").append('\n');
        }
    }

    static void appendLocalTimetable(Timetable tt, String semesterId, StringBuilder sb) {
        // A null timetable or a null course list prints "(无)" and nothing else.
        if (tt == null || tt.courses == null) { sb.append("(无)\n"); return; }
        sb.append("学期: ").append(semesterId).append(' ').append(tt.semester.name)
          .append(" · startDate=").append(tt.semester.startDate)
          .append(" touched=").append(tt.semester.startDateTouched).append('\n');
        int withNote = 0;
        // Counts only courses whose note is non-null and non-empty.
        for (Timetable.Course c : tt.courses) if (c.note != null && !c.note.isEmpty()) withNote++;
        sb.append("课程数: ").append(tt.courses.size()).append(" · 有备注: ").append(withNote)
          .append(" · 停课/调课/放假: ").append(tt.adjusts == null ? 0 : tt.adjusts.size()).append('\n');
        for (Timetable.Course c : tt.courses) {
            sb.append("- ").append(c.name).append(" | ").append(c.teacher).append(" | ").append(c.source).append('\n');
            if (c.sessions == null) continue;
            for (Timetable.Session s : c.sessions) {
                // Prints each session's raw week text beside the parsed week list, so parsing
                // mismatches show up side by side.
                sb.append("    周").append(s.dayOfWeek).append(' ').append(s.startSection).append('-')
                  .append(s.endSection).append("节 ").append(s.weeksRaw)
                  .append(" → ").append(s.weeks).append(" @").append(s.location).append('\n');
            }
        }
        // An adjustment with an empty date prints week, day and section range; otherwise it prints
        // just the date. Only "move" adjustments get the target slot appended.
        if (tt.adjusts != null) for (Timetable.Adjust a : tt.adjusts) {
            sb.append("  调整 ").append(a.type).append(' ').append(a.name)
              .append(a.date.isEmpty() ? (" 第" + a.week + "周 周" + a.day + " " + a.start + "-" + a.end + "节")
                                       : (" " + a.date))
              .append("move".equals(a.type) ? (" → 第" + a.toWeek + "周 周" + a.toDay + " "
                                               + a.toStart + "-" + a.toEnd + "节") : "")
              .append('\n');
        }
    }

    /** 成绩只记每学期门数，绝不带分数/绩点——反馈里不该有学生的成绩。 */
    private static void appendGrades(Context ctx, StringBuilder sb) {
        com.belnetix.campus.data.Grades g = com.belnetix.campus.data.GradesStore.load(ctx);
        int demo = 0;
        for (com.belnetix.campus.data.Grades.SemesterGrades sg : g.semesters) {
            // Demo-flagged courses are counted across all semesters as leftover samples. Only
            // semester ids and course counts are printed, never grade values.
            for (com.belnetix.campus.data.Grades.CourseGrade cg : sg.courses) if (com.belnetix.campus.data.DemoGrades.isDemo(cg)) demo++;
            sb.append("- ").append(sg.id).append(": ").append(sg.courses.size()).append("门\n");
        }
        sb.append("合计: ").append(g.totalCourseCount()).append("门 · 更新于 ")
          .append(g.updatedAt == null || g.updatedAt.isEmpty() ? "(从未同步)" : g.updatedAt).append('\n');
        sb.append("演示标记: ").append(yn(Prefs.isGradesDemo(ctx))).append(" · 残留样本: ").append(demo)
          .append(" · 未读新成绩: ").append(Prefs.newGradeKeys(ctx).size()).append('\n');
    }

    private static String ts(long ms) {
        // Non-positive timestamps mean "never" and print "(无)". Output is minute-precision in the
        // device's default time zone.
        if (ms <= 0) return "(无)";
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(ms));
    }
    private static String yn(boolean b) { return b ? "是" : "否"; }

    /** 一键上传：在页面线程组装正文，后台线程 POST 到 /api/report。
     * 成功弹报告码；没网/服务端拒，落到系统分享当兜底——上传坏了至少还能发出去。 */
    public static void upload(Activity activity) {
        if (activity == null) return;
        String report;
        // If building the report throws, control goes straight to export. Export builds the report
        // again and shows its own failure toast if that also fails.
        try { report = buildReport(activity); } catch (Throwable t) { export(activity); return; }
        Toast.makeText(activity, "正在发送错误日志…", Toast.LENGTH_SHORT).show();
        // The application context is used for logging on the worker thread; the Activity is still
        // captured for the UI callback.
        final android.content.Context app = activity.getApplicationContext();
        // Network I/O cannot run on the main thread, so the POST runs on a named worker thread.
        new Thread(() -> postReport(report, app, activity), "diag-upload").start();
    }
    static void postReport(String report, Context app, Activity activity) {
        HttpURLConnection c = null;
        String id = null, err = null;
        try {
            byte[] body = report.getBytes(StandardCharsets.UTF_8);
            c = (HttpURLConnection) new URL(REPORT_URL).openConnection();
            // Waits up to 10 s to connect and 20 s for the response.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Fixed-length mode sends the exact byte count as the body length.
            c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            c.setRequestProperty("X-Tangli-Version", "1.4.5-preview.3 (62)");
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
            int code = c.getResponseCode();
            // Status codes below 400 read the normal stream; others read the error stream, which
            // may be null and is then treated as "".
            java.io.InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = is == null ? "" : new String(readAll(is), StandardCharsets.UTF_8);
            // An empty body becomes an empty object, so optBoolean("ok") is false. A non-JSON body
            // throws and ends up as "网络不通".
            JSONObject j = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // Success requires status 200 and ok true; a missing id still counts, as "". Status
            // 429 gets its own message, and any other failure shows the code.
            if (code == 200 && j.optBoolean("ok")) id = j.optString("id", "");
            else err = code == 429 ? "发得太频繁了，过一会儿再试" : "服务器没收下（" + code + "）";
        } catch (Throwable t) {
            err = "网络不通";
        } finally {
            // The connection is always released, whether the call succeeded or threw.
            if (c != null) c.disconnect();
        }
        final String fId = id, fErr = err;
        // Exactly one of fId and fErr is non-null here, so the log line and the dialog agree on
        // the outcome.
        log(app, "fail", fId != null ? "日志已上传 #" + fId : "日志上传失败: " + fErr);
        // Dialogs and toasts must run on the UI thread, so the result is handed back there.
        activity.runOnUiThread(() -> showUploadResult(activity, fId, fErr));
    }
    static void showUploadResult(Activity activity, String id, String err) {
        // If the Activity finished during the upload, nothing is shown, not even the share
        // fallback.
        if (activity.isFinishing()) return;
        if (id != null) {
            new AlertDialog.Builder(activity)
                .setTitle("已发给开发者")
                .setMessage("报告码 #" + id + "\n\n反馈时报上这个码，开发者就能对上你的日志。")
                .setPositiveButton("复制报告码", (d, w) -> copyReportCode(activity, id, d, w))
                .setNegativeButton("好", null)
                .show();
        } else {
            // Failure path: tells the user why, then opens the share-file fallback.
            Toast.makeText(activity, "没发出去：" + err + "，改用分享发送", Toast.LENGTH_LONG).show();
            export(activity);
        }
    }
    static void copyReportCode(Activity activity, String id, DialogInterface d, int w) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("tangli", "烫梨报告码 #" + id));
        // The dialog and button index are accepted but not used.
        Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read() returns -1 (or 0) and buffers the whole body in memory.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** 失败卡片：给用户看原话 + 反馈按钮（复用 upload 通道）。调用方（主线程事件）直接弹，省得到处重复做弹窗。 */
    public static void failDialog(Activity activity, String title, String detail) {
        // A null or finishing Activity shows nothing and also writes no log line.
        if (activity == null || activity.isFinishing()) return;
        // The failure is logged before the dialog opens, so an upload or export started from it
        // already contains this line.
        log(activity, "fail", title + ": " + detail);
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(detail + "\n\n弄不好的话，点「发给开发者」一键上传错误日志（不含账号密码，姓名学号已去掉）。")
            .setNegativeButton("知道了", null)
            .setNeutralButton("导出文件", (d, w) -> DiagLog.export(activity))
            .setPositiveButton("发给开发者", (d, w) -> DiagLog.upload(activity))
            .show();
    }

    /** 导出成文件并交给系统分享。 */
    public static void export(Activity activity) {
        try {
            // The name carries a minute-resolution stamp, so two exports in the same minute get
            // the same file name.
            String name = "tangli-diag-" + new SimpleDateFormat("MMdd-HHmm", Locale.US).format(new Date()) + ".txt";
            File out = ShareFiles.exportFile(activity, name);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // The report is rebuilt here rather than reused from upload, so it reflects the
                // moment of export.
                fos.write(buildReport(activity).getBytes(StandardCharsets.UTF_8));
            }
            ShareFiles.send(activity, out, "text/plain", "烫梨诊断日志 v1.4.5-preview.3", "发送诊断日志");
        } catch (Throwable t) {
            // Any failure, in file creation, building or sharing, ends in a long toast showing the
            // exception message.
            Toast.makeText(activity, "导出失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 脱敏：会话 id（jsessionid）、地址里的查询参数、9 位以上的连续数字都遮掉。 */
    public static String scrub(String s) {
        // Null becomes "", so a null message is logged as an empty line body.
        if (s == null) return "";
        // Case-insensitive: a ";jsessionid=" value up to whitespace, a quote, ?, # or / is
        // replaced by ";…".
        s = s.replaceAll("(?i);jsessionid=[^\\s\"'?#/]*", ";…");
        // Everything from a "?" up to the next whitespace or quote becomes "?…". This removes URL
        // query strings, and it applies equally to any question mark in ordinary text.
        s = s.replaceAll("\\?[^\\s\"']*", "?…");
        // The lookarounds match only whole runs of 9 or more digits, and each run becomes exactly
        // nine #. For example, "12345678901" is masked, while "12345678" stays.
        s = s.replaceAll("(?<![0-9])[0-9]{9,}(?![0-9])", "#########");
        return s;
    }

    private static String readText(File f, String fallback) {
        try {
            // A missing or empty file returns the caller's fallback. A read error returns an
            // inline failure note instead of throwing.
            if (!f.exists() || f.length() == 0) return fallback;
            return new String(readBytes(f), StandardCharsets.UTF_8);
        } catch (Throwable t) { return "(读取失败: " + t + ")"; }
    }

    private static byte[] readBytes(File f) throws java.io.IOException {
        try (FileInputStream fis = new FileInputStream(f);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            // Copies in 8 KiB chunks until read() returns -1 (or 0); both streams are closed by
            // try-with-resources.
            for (int n; (n = fis.read(buf)) > 0; ) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }

    /** 砍掉日志开头的一半，避免无限胀大。 */
    private static void trim(File f) throws java.io.IOException {
        byte[] all = readBytes(f);
        // Starts at the midpoint and advances to the next newline, so the kept tail begins on a
        // whole line. For example, the 10 bytes "aa\nbbb\ncc\n" give start 5, which advances to
        // the newline at 6; writing from 7 keeps "cc\n".
        int start = all.length / 2;
        while (start < all.length && all[start] != '\n') start++;
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // The file is truncated and then rewritten in place through the same handle.
            raf.setLength(0);
            // If no newline follows the midpoint, start reaches the length and the min clamps it,
            // so nothing is written and the file ends up empty.
            raf.write(all, Math.min(start + 1, all.length), all.length - Math.min(start + 1, all.length));
        }
    }
}
