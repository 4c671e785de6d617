/*
 * Moves timetables in and out of the app. The two pickers open the system document chooser under
 * request codes that the host activity must route back to importFrom or importExcelFrom. Both read
 * the chosen Uri, merge the parsed timetable into the stored one via TimetableStore.mergeImport,
 * save it and call ClassWidget.updateAll. The Excel path saves only after the user confirms a
 * preview dialog, and saving then runs in saveExcelImport. Exports go the other way, with
 * exportJson writing a file and exportIcs handing calendar text to ShareFiles. Failures surface as
 * toasts or DiagLog dialogs and are never rethrown.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.belnetix.campus.data.ExcelTimetableImporter;
import com.belnetix.campus.data.IcsExporter;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 课表文件的导入 / 导出：SAF 文件选择、JSON 课表的写出与读入（合并由 {@link TimetableStore#mergeImport} 处理）、
 * Excel 课表导入以及 .ics 日历导出。
 */
final class TimetableFiles {

    /**
     * These codes must differ from any other request code the activity uses, so its result handler
     * can tell a JSON pick from an Excel pick.
     */
    static final int REQ_IMPORT_JSON = 2001; // SAF 选择 JSON 课表文件的请求码
    static final int REQ_IMPORT_EXCEL = 2004; // SAF 选择 Excel 课表文件的请求码

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TimetableFiles() { }

    /** 把课表导出成 .ics 日历文件并交给系统分享 / 保存。没有第一周日期时不导出。 */
    public static void exportIcs(Activity activity, Timetable tt, ScheduleSettings schedule) {
        // The semester is checked before effectiveStart dereferences its startDate and id.
        if (tt == null || tt.semester == null) {
            Toast.makeText(activity, "暂无可导出的课表", Toast.LENGTH_SHORT).show();
            return;
        }
        // 学期开始日按 WeekMath.effectiveStart 推算。
        String start = WeekMath.effectiveStart(tt.semester.startDate, tt.semester.id, Schools.current(activity).isEcut());
        if (start == null || start.isEmpty()) {
            Toast.makeText(activity, "先在「课表设置」里设置第一周日期，才能导出日历", Toast.LENGTH_LONG).show();
            return;
        }
        String calName = tt.semester.name + " · 烫梨课表";
        // export 内部读 tt.semester.startDate，这里临时替成推算值；finally 还原。
        String prevStart = tt.semester.startDate;
        String ics;
        try {
            tt.semester.startDate = start;
            ics = IcsExporter.export(tt, schedule, calName);
        } finally {
            tt.semester.startDate = prevStart;
        }
        // A null or empty result counts as failure, so no file is created.
        if (ics == null || ics.isEmpty()) {
            Toast.makeText(activity, "导出失败：课表为空或日期无效", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Any character other than letters, digits, underscore or hyphen becomes an
            // underscore, so an id such as "a b/c" yields "tangli_a_b_c.ics". A null id throws
            // here and is reported by the catch below.
            String safe = tt.semester.id.replaceAll("[^A-Za-z0-9_-]", "_");
            File file = ShareFiles.exportFile(activity, "tangli_" + safe + ".ics");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // The stream closes at the end of this block, before send, so the shared file is
                // already complete.
                fos.write(ics.getBytes(StandardCharsets.UTF_8));
            }
            ShareFiles.send(activity, file, "text/calendar", null, "分享课表日历");
        } catch (Exception e) {
            Toast.makeText(activity, "导出失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 把课表导出成 JSON 文件，写到「下载/Tangli」；该目录建不出来时写到应用私有外部目录。 */
    public static void exportJson(Activity activity) {
        Timetable tt = TimetableStore.load(activity);
        if (tt.courses.isEmpty()) {
            Toast.makeText(activity, "当前本地课表为空，请先同步或添加课程", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String json = TimetableStore.exportJson(tt);
            // Locale.US keeps the digits ASCII. Names only resolve to the minute, so a second
            // export within the same minute truncates and overwrites the first file.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date());
            String name = "timetable_" + stamp + ".json";
            File preferred = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tangli");
            // 下载/Tangli 不存在且建不出来时降到应用私有目录。
            File dir = !preferred.exists() && !preferred.mkdirs() ? activity.getExternalFilesDir(null) : preferred;
            File out = new File(dir, name);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(json.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            Toast.makeText(activity, "已导出至：" + out.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity, "导出失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** 导入用户选定 Uri 的课表 JSON，失败时返回 false。 */
    public static boolean importFrom(Activity activity, Uri uri) {
        if (uri == null) return false;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // A null stream leaves the buffer empty, and importJson decides whether an empty
            // string fails.
            if (in != null) {
                byte[] chunk = new byte[8192]; // 2 MiB 上限，超出直接拒
                final int MAX_BYTES = 2 * 1024 * 1024;
                int read;
                while ((read = in.read(chunk)) > 0) {
                    // The test is written as size > MAX - read so it never adds to size. With
                    // 2,097,000 bytes buffered and a full 8192-byte chunk, 2,097,000 > 2,088,960,
                    // so it throws. A file of exactly 2 MiB still passes.
                    if (buffer.size() > MAX_BYTES - read) throw new IOException("课表文件超过大小限制");
                    buffer.write(chunk, 0, read);
                }
            }
            String json = buffer.toString("UTF-8");
            Timetable imported = TimetableStore.importJson(json);
            // 合并进当前本地课表，不整表覆盖。
            Timetable merged = TimetableStore.mergeImport(TimetableStore.load(activity), imported);
            // A false from save becomes an exception, so logging and the failure dialog share one
            // path.
            if (!TimetableStore.save(activity, merged)) throw new IOException("课表保存失败，请重试");
            ClassWidget.updateAll(activity.getApplicationContext());
            // This counts every course after the merge, not only the imported ones.
            int total = merged.courses.size();
            Toast.makeText(activity, "导入成功：共 " + total + " 门课程", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DiagLog.error(activity, "import", "课表文件导入失败", e);
            DiagLog.failDialog(activity, "课表文件没导进来", "原因：" + e.getMessage());
            return false;
        }
        // True is reached only after the merged timetable has been saved.
        return true;
    }

    /** 弹系统文件选择器挑 Excel 课表。真正解析在选中后的 {@link #importExcelFrom}。 */
    public static void pickExcelImport(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // This MIME type limits the picker to .xlsx workbooks.
        intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        try {
            activity.startActivityForResult(intent, REQ_IMPORT_EXCEL);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
        }
    }

    /** 解析用户选定的 Excel 课表，并在落盘前展示合并预览与警告。 */
    public static boolean importExcelFrom(Activity activity, Uri uri) {
        if (uri == null) return false;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The stored timetable is loaded here only for its semester, which is passed to
            // readXlsx.
            Timetable stored = TimetableStore.load(activity);
            ExcelTimetableImporter.Result result = ExcelTimetableImporter.readXlsx(in, stored.semester);
            StringBuilder msg = new StringBuilder();
            msg.append("识别到 ").append(result.timetable.courses.size()).append(" 门课程，")
                    .append(result.rowsRead).append(" 行课程记录。\n");
            msg.append("将合并到当前学期的本地课表；重复导入同一 Excel 课程会更新，自定义课程保留。");
            for (String warning : result.warnings) {
                msg.append("\n\n").append(warning);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("确认导入 Excel 课表");
            dialog.setMessage(msg.toString());
            dialog.setNegativeButton("取消", null);
            // The lambda keeps the parsed result. Nothing is saved unless this button is pressed,
            // and cancelling leaves the store unchanged.
            dialog.setPositiveButton("导入", (d, which) -> saveExcelImport(activity, result));
            dialog.show();
        } catch (Exception e) {
            DiagLog.error(activity, "import", "Excel 课表文件解析失败", e);
            DiagLog.failDialog(activity, "Excel 课表没导进来", "原因：" + e.getMessage());
            return false;
        }
        // True means the preview was shown, not that anything was saved.
        return true;
    }

    /**
     * Reloads the stored timetable when the user confirms rather than reusing the copy from
     * preview time. Any change made while the dialog was open is therefore merged too.
     */
    private static void saveExcelImport(Activity activity, ExcelTimetableImporter.Result result) {
        try {
            Timetable merged = TimetableStore.mergeImport(TimetableStore.load(activity), result.timetable);
            if (!TimetableStore.save(activity, merged)) {
                throw new IOException("课表保存失败，请重试");
            }
            ClassWidget.updateAll(activity.getApplicationContext());
            Toast.makeText(activity, "已导入 " + result.timetable.courses.size() + " 门课程", Toast.LENGTH_SHORT).show();
            // Only a MainActivity host gets its tabs refreshed. Any other host gets the widget
            // update and toast alone.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).refreshTimetableTab();
                ((MainActivity) activity).refreshSettingsTab();
            }
        } catch (Exception e) {
            DiagLog.error(activity, "import", "Excel 课表导入失败", e);
            DiagLog.failDialog(activity, "Excel 课表没导进来", "原因：" + e.getMessage());
        }
    }

    /** 弹系统文件选择器挑课表 JSON。真正导入在选中后的 {@link #importFrom}。 */
    public static void pickImport(Activity activity) {
        // The selection comes back through the activity's result callback with REQ_IMPORT_JSON.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*"); // 不限文件类型
        try {
            activity.startActivityForResult(intent, REQ_IMPORT_JSON);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
        }
    }
}
