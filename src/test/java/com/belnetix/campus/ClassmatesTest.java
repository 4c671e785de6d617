/*
 * Tests the 同学 page: showing your own timetable as a QR code and a copyable share code, adding
 * friends by pasting or scanning, offering a friend's class times when they differ from yours,
 * renaming and deleting friends, and listing the free time you share with a friend. monday()
 * builds one-course timetables, and codes made with TimetableShare.encode enter through the
 * clipboard, a scanner result or FriendStore directly. The QR bitmap is read back with ZXing from
 * its pixels, so the test checks what the image encodes and not just that an image is shown.
 */
package com.belnetix.campus;

import static com.belnetix.campus.CampusTest.find;
import static com.belnetix.campus.CampusTest.fromSettings;
import static com.belnetix.campus.CampusTest.next;
import static com.belnetix.campus.CampusTest.tap;
import static com.belnetix.campus.CampusTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableShare;
import com.belnetix.campus.data.TimetableStore;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Sharing a timetable and adding classmates from the 设置 tab's 同学 row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassmatesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A timetable with one course on Monday, sections from..to, every week. */
    private static Timetable monday(String name, int from, int to) {
        Timetable t = new Timetable();
        // A 20-week term starting 2026-09-07.
        t.semester = new Timetable.Semester("2026-2027-1", "2026-2027 第一学期", "2026-09-07", 20);
        Timetable.Course c = new Timetable.Course();
        c.key = name;
        c.name = name;
        Timetable.Session s = new Timetable.Session();
        // Day 1 is Monday, the day the free-time test reads under 周一.
        s.dayOfWeek = 1;
        s.startSection = from;
        s.endSection = to;
        c.sessions.add(s);
        t.courses.add(c);
        return t;
    }

    private void clip(String text) {
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("msg", text));
    }

    @Test
    public void shareShowsAQrOfTheStoredTimetableWithItsClassTimes() throws Exception {
        assertTrue(TimetableStore.save(ctx, monday("高等数学", 1, 2)));
        // The share name becomes the prefix of the copied message.
        Prefs.setShareName(ctx, "小董");
        Activity mates = fromSettings(R.id.row_settings_classmates);
        tap(mates, "分享我的课表");
        Activity share = next(mates);

        ImageView qr = find(share.getWindow().getDecorView(), ImageView.class);
        Bitmap bmp = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The ARGB pixels go through RGBLuminanceSource and HybridBinarizer to a black-and-white
        // image. decode throws if no QR code is found, which fails the test.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        tap(share, "复制分享码");
        String msg = ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(msg.startsWith("小董的课表"));
        // The copied message is a header line, then a newline, then exactly the code the QR holds.
        assertTrue(msg.endsWith("\n" + read));

        // decode is given the whole message, header included.
        TimetableShare.Shared sh = TimetableShare.decode(msg);
        assertEquals("小董", sh.owner);
        assertEquals("高等数学", sh.timetable.courses.get(0).name);
        // The share carries the sender's class times, and they must equal the stored ones.
        assertTrue(ScheduleSettingsStore.load(ctx).sameTimesAs(ScheduleSettings.fromShare(sh.schedule)));
    }

    @Test
    public void pastedCodeAddsTheFriendAndFreeTimeShowsTheCommonSlots() throws Exception {
        assertTrue(TimetableStore.save(ctx, monday("高等数学", 1, 4)));
        // Encoded without a schedule, so the code carries no class times to offer.
        clip("小王的课表，用「烫梨」导入：\n" + TimetableShare.encode(monday("大学物理", 5, 8), "小王"));
        Activity mates = fromSettings(R.id.row_settings_classmates);
        tap(mates, "粘贴分享码");

        // Pasting reads the code straight from the clipboard and adds the friend with 1 course.
        assertEquals("已添加「小王」的课表 · 1 门", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // no class times in the code
        // Tapping the friend's row opens the common free-time page.
        tap(mates, "小王");
        Activity free = next(mates);
        List<String> shown = texts(free.getWindow().getDecorView());
        // The line after each day label is its free range: Monday's sections 9–10 run 19:00–20:40,
        // and Tuesday's sections 1–10 run 08:00–20:40, the whole day.
        assertEquals("9–10 节  19:00–20:40", shown.get(shown.indexOf("周一") + 1));
        assertEquals("1–10 节  08:00–20:40", shown.get(shown.indexOf("周二") + 1));
    }

    @Test
    public void scannedCodeWithOtherClassTimesOffersThem() throws Exception {
        ScheduleSettings theirs = ScheduleSettings.createDefault();
        // Only the first class start differs from the default, which is enough to trigger the
        // offer.
        theirs.firstClassStart = "08:30";
        String code = TimetableShare.encode(monday("大学物理", 5, 8), "小李", theirs.toShare());
        Activity mates = fromSettings(R.id.row_settings_classmates);
        scan(mates, code);

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("「小李」的上课时间和你的不一样", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After accepting the offer, my first section starts at 08:30.
        assertEquals("08:30", ScheduleSettingsStore.load(ctx).startTime(1));
        assertTrue(texts(mates.getWindow().getDecorView()).contains("小李"));

        // Clears the dialog from the first scan, so the next assertion sees only a dialog the
        // second scan opens.
        ShadowAlertDialog.reset();
        scan(mates, code);   // now the same times as mine: nothing to offer
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Taps the scan row and hands back what the scanner read. */
    private static void scan(Activity mates, String read) {
        // The scan row must start the ZXing SCAN intent.
        tap(mates, "扫同学的二维码");
        Intent scan = shadowOf(mates).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Hands the scanner's text back through the activity result as the SCAN_RESULT extra.
        shadowOf(mates).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", read));
    }

    @Test
    public void longPressRenamesAndDeletesAFriend() throws Exception {
        // Stored directly, with null as the third argument, so the page starts with one friend.
        FriendStore.add(ctx, TimetableShare.encode(monday("大学物理", 5, 8), "小王"), null);
        Activity mates = fromSettings(R.id.row_settings_classmates);
        menu(mates, "小王", "改名");
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        // The new name goes into the dialog's text field and is saved by the positive button.
        find(box.getWindow().getDecorView(), EditText.class).setText("王同学");
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("王同学", FriendStore.load(ctx).get(0).name);

        menu(mates, "王同学", "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(FriendStore.load(ctx).isEmpty());
        // With no friends left, the page shows its empty-state text.
        assertTrue(texts(mates.getWindow().getDecorView()).contains("还没有同学"));
    }

    /** Long-presses the friend's row and picks the item from the menu that pops up. */
    private static void menu(Activity a, String friend, String item) {
        View v = find(a.getWindow().getDecorView(), friend);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        // The menu is the latest popup window the application showed.
        View pop = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        tap(find(pop, item));
    }

    @Test
    public void malformedCodeIsRefused() {
        Activity mates = fromSettings(R.id.row_settings_classmates);
        tap(mates, "粘贴分享码");
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        // Text with the TLKB1: prefix but a body that does not decode; the paste is refused with a
        // toast and nothing is stored.
        find(box.getWindow().getDecorView(), EditText.class).setText("TLKB1:abc");
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("没认出课表分享码", ShadowToast.getTextOfLatestToast());
        assertTrue(FriendStore.load(ctx).isEmpty());
    }
}
