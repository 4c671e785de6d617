/*
 * Drives the settings tab's timetable data rows in Robolectric and checks what reaches
 * TimetableStore and the screen. Each test seeds a known timetable with store(), then opens the 课表
 * page through settings() and data(), which tap the dock and then a row. The test then plays the
 * system's part itself: pick() answers the document picker by calling onActivityResult with a file
 * Uri, and xlsx() writes the spreadsheets to import. Results are read back from toasts, the latest
 * AlertDialog, the calendar share intent and TimetableStore, while json() takes a serialized
 * snapshot so that an unchanged timetable can be checked by string equality.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The 设置 tab's DATA rows: JSON export/import, Excel import, calendar export; and the school finder's result. */
@RunWith(RobolectricTestRunner.class)
public class TimetableFilesTest {

    /**
     * Robolectric's application context; store() saves through it before any activity is built,
     * and the tests read their results back through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A stored timetable: 高等数学 on Monday 1-2 in weeks 1-16, 大学英语 on Wednesday 3-4 every week. */
    private void store() throws Exception {
        // who is spliced into both courses: it sets the teacher and opens the sessions list with
        // room A101, and the text after it closes that session, the list and the course. The math
        // session carries weeksRaw '1-16周', while the english one has none.
        String who = "teacher: '王老师', sessions: [{location: 'A101', ";
        // Parsed with fromJson and saved before the activity is built, so the activity loads this
        // timetable on start.
        assertTrue(TimetableStore.save(ctx, Timetable.fromJson("{semester: {id: '2026-2027-1', name: '2026-2027 第一学期', "
                + "startDate: '2026-09-07', totalWeeks: 20}, courses: [{key: 'math', name: '高等数学', " + who
                + "dayOfWeek: 1, startSection: 1, endSection: 2, weeksRaw: '1-16周'}]}, "
                + "{key: 'english', name: '大学英语', " + who + "dayOfWeek: 3, startSection: 3, endSection: 4}]}]}")));
    }

    /** Starts the app and taps 设置 on the dock. */
    private static MainActivity settings() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs whatever the start-up posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View dock = main.findViewById(R.id.text_dock);
        float pad = 5f * main.getResources().getDisplayMetrics().density;
        // The dock is taken as three equal slots between 5 dp of padding at each end, and 2.5 slot
        // widths into that area is the middle of the third slot. With a 300 px dock at density 1
        // this gives 5 + 290 / 3 × 2.5 ≈ 246.7.
        float x = pad + (dock.getWidth() - 2 * pad) / 3f * 2.5f;
        // A down and then an up at the same point, each stamped with the current uptime, make one
        // tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            dock.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, dock.getHeight() / 2f, 0));
        }
        return main;
    }

    /** The 设置 tab's 课表 page, which holds the DATA rows. */
    private static MainActivity data() {
        MainActivity main = settings();
        // click() asserts that the 课表 row is shown, so this also checks that the settings tab
        // really opened.
        click(main, R.id.row_settings_timetable_page);
        return main;
    }

    private static void click(Activity a, int id) {
        View row = a.findViewById(id);
        // Fails the test when the row is hidden, for example when the wrong tab is showing,
        // instead of clicking a view that is not on screen.
        assertTrue(row.isShown());
        row.performClick();
        // Runs what the click posted, such as dialogs, toasts and started activities, before the
        // caller inspects them.
        ShadowLooper.idleMainLooper();
    }

    /** Hands the file back as the document picker's result for the request the row started. */
    private static void pick(MainActivity main, int rowId, int requestCode, File file) {
        click(main, rowId);
        // The next activity started for a result must be the picker this row launched; any other
        // pending start fails the asserts below.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        // Answers as the picker would, with RESULT_OK and a file Uri, so the import reads the file
        // straight from disk.
        main.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    private static String json(Context c) throws Exception {
        // A serialized snapshot of the stored timetable; two snapshots are equal exactly when
        // exportJson writes the same text.
        return TimetableStore.exportJson(TimetableStore.load(c));
    }

    @Test
    public void exportedJsonImportsBackIntoTheSameTimetable() throws Exception {
        store();
        String before = json(ctx);
        MainActivity main = data();
        click(main, R.id.btn_export_timetable);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast carries the export's target path after its prefix, and that file is later fed
        // back to the importer.
        assertTrue(toast, toast.startsWith("已导出至："));
        File out = new File(toast.substring("已导出至：".length()));

        // Damages the stored copy by renaming one course and emptying the other's sessions, so the
        // import has to restore both for the snapshots to match.
        Timetable changed = TimetableStore.load(ctx);
        changed.courses.get(0).name = "改坏了";
        changed.courses.get(1).sessions.clear();
        assertTrue(TimetableStore.save(ctx, changed));
        pick(main, R.id.btn_import_timetable, TimetableFiles.REQ_IMPORT_JSON, out);
        assertEquals("导入成功：共 2 门课程", ShadowToast.getTextOfLatestToast());
        assertEquals(before, json(ctx));
    }

    @Test
    public void excelTableAndGridArePreviewedThenSaved() throws Exception {
        store();
        MainActivity main = data();
        // The header row names the columns. The two 线性代数 rows on 周二 at 1-2 and 3-4 are expected to
        // become one session 2:1-4, and 体育 at 星期五 第5节 gives 5:5-5. The 周八 row has a day that
        // cannot be read and is skipped, which the last line of the preview reports.
        pick(main, R.id.btn_import_excel_timetable, TimetableFiles.REQ_IMPORT_EXCEL, xlsx(new String[][]{
                {"课程名称", "星期", "节次", "周次", "教师", "教室"},
                {"线性代数", "周二", "1-2", "1-8周", "张老师", "B202"},
                {"线性代数", "周二", "3-4", "1-8周", "张老师", "B202"},
                {"体育", "星期五", "第5节", "", "", "操场"},
                {"体育", "周八", "1-2", "", "", ""}}));
        // Nothing is saved yet; the import is committed only by the preview dialog's positive
        // button.
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(preview).getMessage().toString();
        assertTrue(msg, msg.startsWith("识别到 2 门课程，4 行课程记录。"));
        assertTrue(msg, msg.endsWith("有 1 行的星期或节次无法识别，已跳过"));
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已导入 2 门课程", ShadowToast.getTextOfLatestToast());
        // Imported courses follow the two stored ones. 线性代数 spans weeks 1-8, a count of 8; 体育 has
        // no teacher, hence the two spaces, and a blank 周次 cell, which gives 20, the semester's
        // totalWeeks.
        assertEquals("高等数学 大学英语 线性代数 2:1-4 B202 张老师 8 体育 5:5-5 操场  20", courses());

        // A day-by-section grid: cells of name / weeks / teacher / room, one course over two rows.
        pick(main, R.id.btn_import_excel_timetable, TimetableFiles.REQ_IMPORT_EXCEL, xlsx(new String[][]{
                {"课表"},
                {"节次", "星期一", "星期二", "星期三"},
                {"1-2", "", "", "大学物理\n9-16周\n李老师\n教室：C303"},
                {"3-4", "", "", "大学物理\n9-16周\n李老师\n教室：C303"}}));
        // A title row comes before the header, and the same cell in the 星期三 column for sections
        // 1-2 and 3-4 is counted as one course with two records. These merge into 3:1-4 with weeks
        // 9-16, and the room is taken from after 教室：.
        preview = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(preview).getMessage().toString().startsWith("识别到 1 门课程，2 行课程记录。"));
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The second import is added after the earlier courses instead of replacing them.
        assertEquals("高等数学 大学英语 线性代数 2:1-4 B202 张老师 8 体育 5:5-5 操场  20"
                + " 大学物理 3:1-4 C303 李老师 8", courses());
    }

    /** Stored course names; for imported ones also day:sections, room, teacher and week count. */
    private String courses() {
        StringBuilder out = new StringBuilder();
        for (Timetable.Course c : TimetableStore.load(ctx).courses) {
            out.append(out.length() > 0 ? " " : "").append(c.name);
            // Courses whose source is not "import" add only their name, so the stored 高等数学 and
            // 大学英语 show no details.
            if (!"import".equals(c.source)) continue;
            // Only the first session is printed, which is why merged sections show up as a single
            // range.
            Timetable.Session s = c.sessions.get(0);
            out.append(' ').append(s.dayOfWeek).append(':').append(s.startSection).append('-')
                    .append(s.endSection).append(' ').append(s.location).append(' ').append(c.teacher)
                    .append(' ').append(s.weeks.size());
        }
        return out.toString();
    }

    @Test
    public void aFileThatIsNoTimetableIsRefused() throws Exception {
        store();
        String before = json(ctx);
        // Plain text in the cache directory, neither JSON nor a spreadsheet.
        File notes = new File(ctx.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "明天交作业".getBytes(StandardCharsets.UTF_8));
        MainActivity main = data();
        pick(main, R.id.btn_import_timetable, TimetableFiles.REQ_IMPORT_JSON, notes);
        // The JSON importer refuses the file in a dialog with its own title, and the Excel
        // importer below uses a different one.
        assertEquals("课表文件没导进来", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        pick(main, R.id.btn_import_excel_timetable, TimetableFiles.REQ_IMPORT_EXCEL, notes);
        assertEquals("Excel 课表没导进来", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A readable spreadsheet whose header matches no timetable layout; the dialog message
        // starts with the reason.
        pick(main, R.id.btn_import_excel_timetable, TimetableFiles.REQ_IMPORT_EXCEL, xlsx(new String[][]{
                {"姓名", "学号"}, {"小董", "2024001"}}));
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(msg, msg.startsWith("原因：没识别出课表格式"));
        // None of the three refusals changed the stored timetable.
        assertEquals(before, json(ctx));
    }

    @Test
    public void schoolFinderResultFillsTheCustomSchoolDialog() {
        MainActivity main = settings();
        click(main, R.id.row_settings_school);
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The name typed in the picker's search field should reappear in the custom-school dialog
        // after the finder returns.
        find(picker, EditText.class).get(0).setText("某某职业学院");
        ListView list = find(picker, ListView.class).get(0);
        list.performItemClick(null, list.getCount() - 2, 0);   // 没找到 / 网址不对？帮我找
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SchoolFinderActivity.class.getName(), started.intent.getComponent().getClassName());
        // The finder's result carries only a url extra, and the second field of the custom dialog
        // must contain its host.
        main.onActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("url", "https://jw.example.edu.cn/jwglxt/xtgl/login_slogin.html"));
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("自定义学校", shadowOf(custom).getTitle());
        List<EditText> fields = find(custom.getWindow().getDecorView(), EditText.class);
        assertEquals("某某职业学院", fields.get(0).getText().toString());
        assertTrue(fields.get(1).getText().toString().contains("jw.example.edu.cn"));
    }

    /**
     * Depth-first with the parent before its children, so index 0 is the first match in tree
     * order; the root view itself can match.
     */
    private static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    @Test
    public void icsExportHoldsTheWeeksSessions() throws Exception {
        store();
        MainActivity main = data();
        click(main, R.id.row_export_ics);
        // The row shares through a chooser wrapping a send intent, and the send intent's stream
        // Uri is read back through the content resolver.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/calendar", send.getType());
        String ics;
        try (InputStream in = ctx.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            ics = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(ics.startsWith("BEGIN:VCALENDAR\r\n"));
        // 国庆: Monday 5 October is off; Wednesday 7 October's class moves to Saturday 10 October.
        assertEquals(15 + 20, ics.split("BEGIN:VEVENT").length - 1);
        // Neither holiday date starts an event and the moved class starts on 10 October. Together
        // with the count above, this gives 16 − 1 maths events and all 20 English ones.
        assertTrue(!ics.contains(":20261005T") && !ics.contains(":20261007T") && ics.contains(":20261010T"));
        // Week 1: Monday 7 September sections 1-2, Wednesday 9 September sections 3-4.
        assertTrue(ics.contains("DTSTART;TZID=Asia/Shanghai:20260907T080000\r\n"));
        // Summary, location, and then the teacher as the description follow one another in this
        // order.
        assertTrue(ics.contains("SUMMARY:高等数学\r\nLOCATION:A101\r\nDESCRIPTION:王老师\r\n"));
        assertTrue(ics.contains("DTSTART;TZID=Asia/Shanghai:20260909T"));
        // 7 September plus 15 × 7 = 105 days is 21 December; the Monday after that falls in week
        // 17, outside 1-16周.
        assertTrue(ics.contains("DTSTART;TZID=Asia/Shanghai:20261221T080000\r\n"));  // week 16
        assertTrue(!ics.contains("DTSTART;TZID=Asia/Shanghai:20261228T080000"));      // week 17: no maths
    }

    /** A one-sheet .xlsx whose non-empty cells are shared strings (rows start at column A). */
    private File xlsx(String[][] rows) throws Exception {
        // Each non-empty cell gets the next shared-string index, so the number in <v> always
        // matches the string's position in strings; blank cells are left out of the sheet
        // altogether.
        List<String> strings = new ArrayList<>();
        StringBuilder sheet = new StringBuilder();
        for (int r = 0; r < rows.length; r++) {
            sheet.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < rows[r].length; c++) {
                if (rows[r][c].isEmpty()) continue;
                // Column letters come from 'A' + c, so this holds only for rows of up to 26 cells.
                sheet.append("<c r=\"").append((char) ('A' + c)).append(r + 1).append("\" t=\"s\"><v>")
                        .append(strings.size()).append("</v></c>");
                strings.add("<si><t>" + rows[r][c] + "</t></si>");
            }
            sheet.append("</row>");
        }
        String ns = " xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
        // A fresh temp name in the cache directory, so each call makes a new file.
        File f = File.createTempFile("timetable", ".xlsx", ctx.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            // The package holds four parts: content types, a workbook naming one sheet 课表, the
            // shared strings, and that sheet.
            String[][] entries = {
                    {"[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>"},
                    {"xl/workbook.xml", "<workbook" + ns + "><sheets><sheet name=\"课表\" sheetId=\"1\"/></sheets></workbook>"},
                    {"xl/sharedStrings.xml", "<sst" + ns + ">" + String.join("", strings) + "</sst>"},
                    {"xl/worksheets/sheet1.xml", "<worksheet" + ns + "><sheetData>" + sheet + "</sheetData></worksheet>"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }
}
