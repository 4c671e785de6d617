/*
 * Tests the timetable command features of the main screen. These are the long-press actions on a
 * session (cancel this week only, note, exam countdown), commands from a pasted line, the
 * clipboard or a link (each previewed before it applies), undo, and exporting the timetable as
 * command text. Each test drives the UI through the MainScreen helpers and then reads the result
 * back from TimetableStore or ExamCountdownStore. ADD is one add command reused in several ways:
 * as a bare line, after a header line, inside a multi-line script and as a link.
 */
package com.belnetix.campus;

import static com.belnetix.campus.MainScreen.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.belnetix.campus.data.Dates;
import com.belnetix.campus.data.ExamCountdown;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /**
     * An add command whose fields are separated by |: name, day, sections, weeks and room.
     */
    private static final String ADD = "+ 线性代数 | 周四 | 1-2节 | 1-16周 | D101";

    /** 长按周一第 1 节的「高数」，弹出操作菜单。 */
    private static void longPressMath(MainActivity a) {
        View grid = a.findViewById(R.id.timetable_view);
        // Screen coordinates of the grid cell for day 1, section 1.
        float[] c = MainScreen.cell(grid, 1, 1);
        MainScreen.longPress(grid, c[0], c[1]);
    }

    private static Timetable stored() {
        // Loads from storage on each call, so assertions see what was saved, not what is on
        // screen.
        return TimetableStore.load(ctx());
    }

    private static void undo(MainActivity a) {
        // Clicks the view showing 撤销 and idles, so the undo has been applied before the next read.
        MainScreen.text(a.findViewById(android.R.id.content), "撤销").performClick();
        MainScreen.idle();
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void cancelOnceIsUndoneAndAMarkedSessionIsRestored() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        longPressMath(a);
        // The first item of the long-press menu is 仅本周停课.
        assertEquals("仅本周停课", MainScreen.dialog().getListView().getAdapter().getItem(0));
        MainScreen.item(0);
        // One cancel adjust for 高数 in week 1, day 1, ending at section 2, so it covers the whole
        // seeded session.
        Timetable.Adjust adj = stored().adjusts.get(0);
        assertEquals("cancel", adj.type);
        assertEquals("高数", adj.name);
        assertEquals(1, adj.week);
        assertEquals(1, adj.day);
        assertEquals(2, adj.end);
        undo(a);
        assertTrue(stored().adjusts.isEmpty());

        // Cancels again, this time to check the restore path instead of undo.
        longPressMath(a);
        MainScreen.item(0);
        // The cancelled session now carries its mark; a tap offers to restore it.
        View grid = a.findViewById(R.id.timetable_view);
        float[] c = MainScreen.cell(grid, 1, 1);
        // A tap on the cancelled session opens a dialog whose positive button is 恢复原样.
        MainScreen.tap(grid, c[0], c[1]);
        assertEquals("恢复原样", MainScreen.dialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .getText().toString());
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        // Restoring removes the adjust record.
        assertTrue(stored().adjusts.isEmpty());
    }

    @Test
    public void examCountdownNeedsADateThenSavesThePickedOne() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        longPressMath(a);
        // Item 3 is the exam countdown; confirming it with no date is refused with a toast.
        MainScreen.item(3);
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请填写名称和日期", ShadowToast.getTextOfLatestToast());
        // Nothing was stored under the keys t1 and math.
        assertNull(ExamCountdownStore.get(ctx(), "t1", "math"));

        longPressMath(a);
        MainScreen.item(3);
        android.app.AlertDialog countdown = MainScreen.dialog();
        // 选择日期 opens a date picker; its positive button accepts the picker's default date, today.
        MainScreen.text(countdown.getWindow().getDecorView(), "选择日期").performClick();
        MainScreen.idle();
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);   // the date picker's 确定: today
        // The countdown dialog is confirmed through its own button, since the picker has become
        // the latest dialog.
        countdown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        ExamCountdown.Event e = ExamCountdownStore.get(ctx(), "t1", "math");
        assertEquals("高数", e.name);
        assertEquals(WeekMath.todayDateLabel(), e.date);
    }

    @Test
    public void noteIsSavedOnTheCourse() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        longPressMath(a);
        MainScreen.item(2);
        // The note is entered with spaces around it and stored without them.
        MainScreen.find(MainScreen.dialog().getWindow().getDecorView(), EditText.class)
                .setText(" 带计算器 ");
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("带计算器", stored().courses.get(0).note);
    }

    @Test
    public void pastedLineIsPreviewedAppliedAndUndone() {
        MainActivity a = MainScreen.start();
        a.findViewById(R.id.btn_add_course).performClick();
        // The add button's menu item opens a dialog to paste a command.
        MainScreen.menu("粘贴烫梨指令");
        // A bare line without the command header is still read as a command.
        MainScreen.find(MainScreen.dialog().getWindow().getDecorView(), EditText.class).setText(ADD);
        // The first positive press parses the text and shows a preview counting 1 change; the
        // second press applies it.
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(MainScreen.text(MainScreen.dialog().getWindow().getDecorView(),
                "烫梨指令 · 1 处改动") != null);
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        // Nothing was seeded, so the added course is the only one.
        assertEquals("线性代数", stored().courses.get(0).name);
        undo(a);
        assertTrue(stored().courses.isEmpty());
    }

    @Test
    public void datedRemovalCutsThatDayAndAFailedMoveLeavesNoPart() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        // When the term starts on a Monday, day offsets 0–6 are week 1 and 7 is week 2's Monday,
        // so offset 10 is week 2's Thursday.
        String week2Thursday = Dates.addDays(stored().semester.startDate, 10);
        a.findViewById(R.id.btn_add_course).performClick();
        MainScreen.menu("粘贴烫梨指令");
        // Week 20 has no 线性代数, so the two-week move fails as a whole.
        MainScreen.find(MainScreen.dialog().getWindow().getDecorView(), EditText.class)
                .setText(ADD + "\n- 线性代数 | " + week2Thursday
                        + "\n调 线性代数 | 3,20周 | 周四 | 1-2节 -> 周五");
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        Timetable t = stored();
        // The new course follows the two seeded courses, at index 2.
        assertEquals("线性代数", t.courses.get(2).name);
        // 16 weeks minus the dated removal of week 2 leaves 15.
        assertEquals(15, t.courses.get(2).sessions.get(0).weeks.size());
        assertFalse(t.courses.get(2).sessions.get(0).weeks.contains(2));
        // The move covers weeks 3 and 20, and week 20 has no session, so neither week is moved and
        // no adjust is stored.
        assertTrue(t.adjusts.isEmpty());
    }

    @Test
    public void clipboardCommandIsPreviewedOnce() {
        MainActivity a = MainScreen.start();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds a header line and the command; gaining window focus makes the app
        // check it.
        cm.setPrimaryClip(ClipData.newPlainText("", "烫梨指令 v1\n" + ADD));
        a.onWindowFocusChanged(true);
        MainScreen.idle();
        // The offer is declined; focusing again with the same clip must not offer it a second
        // time.
        MainScreen.button(DialogInterface.BUTTON_NEGATIVE);
        a.onWindowFocusChanged(true);
        MainScreen.idle();
        assertNull(MainScreen.dialog());
    }

    @Test
    public void linkOpensThePreview() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse(CommandUi.toLink(ADD)), ctx(), MainActivity.class);
        MainScreen.start(link);
        // The preview shows an 添加 line for the course, and confirming adds it.
        assertTrue(MainScreen.text(MainScreen.dialog().getWindow().getDecorView(),
                "添加 线性代数") != null);
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("线性代数", stored().courses.get(0).name);

        // A link with no command in it only shows a toast.
        MainScreen.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tangli://cmd"),
                ctx(), MainActivity.class));
        assertEquals("链接里没有烫梨指令", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aiGuideIsCopied() {
        MainActivity a = MainScreen.start();
        a.findViewById(R.id.btn_add_course).performClick();
        // This menu item copies a guide that contains the command header, and the dialog reports
        // it as copied.
        MainScreen.menu("用 AI 改课表");
        assertTrue(clip().contains("烫梨指令"));
        assertEquals("已复制给 AI 的说明", MainScreen.text(MainScreen.dialog().getWindow()
                .getDecorView(), "已复制").getText().toString());
    }

    @Test
    public void commandTextIsSharedAndCopied() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        a.findViewById(R.id.btn_more).performClick();
        // Sharing as commands copies the timetable's command text and starts a chooser.
        MainScreen.menu("分享课表");
        MainScreen.menu("烫梨指令");
        String text = clip();
        assertTrue(text.contains("高数") && text.contains("英语"));
        Intent chooser = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        // The chooser wraps an ACTION_SEND intent whose text is the same as what was copied.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
