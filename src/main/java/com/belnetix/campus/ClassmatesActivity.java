/*
 * Builds the classmates settings page and adds, renames and removes classmates whose timetables
 * were shared with the user. Every time the activity resumes, render builds the whole page again
 * from Prefs and FriendStore. There are two ways to add someone: a QR scan through the barcode
 * scanner contract, or pasted text. Both end in importText, which stores the friend, renders
 * again, and may offer to switch to the friend's class-period times. Every dialog that changes
 * stored data calls render afterwards, so the list always matches what was saved.
 */
package com.belnetix.campus;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.TimetableStore;
import com.belnetix.campus.fun.FunCards;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.List;

/**
 * 同学管理页：我的课表二维码、添加同学、已添加的同学列表。
 * 添加同学有两种方式：扫二维码 / 粘贴分享码。
 */
public class ClassmatesActivity extends AppCompatActivity {

    /**
     * This is registered as a field initializer so that it exists before the activity starts,
     * which the Activity Result API requires; scan results arrive in onScanResult.
     */
    private final ActivityResultLauncher<ScanOptions> scanner = registerForActivityResult(
            new ScanContract(), this::onScanResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering here rather than in onCreate means that coming back from ShareActivity or
        // FreeTimeActivity shows the current name and friend list.
        render();
    }

    private void render() {
        LinearLayout body = Ui.page(this, "设置", "同学",
                "互相导入课表，看谁什么时候有空");

        // —— ME —— 我的课表
        Ui.label(this, body, "ME · 我的课表");
        LinearLayout mine = Ui.card(this, body);
        // An empty name selects the placeholder subtitle on the next row instead of showing a
        // blank.
        String name = Prefs.shareName(this);
        Ui.row(this, mine, "01", "分享我的课表",
                "二维码 / 分享码，只含课程、地点和时间", "›",
                v -> startActivity(new Intent(this, ShareActivity.class)));
        Ui.row(this, mine, "02", "分享时显示的名字",
                name.isEmpty() ? "未设置（同学那边会显示「同学」）" : name, "改",
                v -> editName());

        // —— ADD —— 添加同学
        Ui.label(this, body, "ADD · 添加同学");
        LinearLayout add = Ui.card(this, body);
        Ui.row(this, add, "01", "扫同学的二维码",
                "对方在「分享我的课表」里打开二维码", "SCAN", v -> scan());
        Ui.row(this, add, "02", "粘贴分享码",
                "微信里复制整段消息就行，会自动识别", "PASTE", v -> paste());

        // —— FRIENDS —— 已添加的同学
        List<FriendStore.Friend> friends = FriendStore.load(this);
        Ui.label(this, body, "FRIENDS · 同学 " + friends.size());
        LinearLayout fcard = Ui.card(this, body);
        if (friends.isEmpty()) {
            Ui.row(this, fcard, "--", "还没有同学",
                    "加上之后，就能看你们的共同空闲", "", null);
        } else {
            // The group row appears only with at least two friends, and its count includes the
            // user: three friends show "4 人".
            if (friends.size() >= 2) {
                Ui.row(this, fcard, "ALL", "大家的共同空闲",
                        (friends.size() + 1) + " 人一起，约自习、约饭、排小组作业", "›",
                        v -> startActivity(new Intent(this, FreeTimeActivity.class)
                                .putExtra("all", true)));
            }
            Ui.row(this, fcard, "DUO", "双人课表海报",
                    "选一个同学，两人课表叠成一张长图，可存相册", "›",
                    v -> FunCards.pickFriend(this));
            // Rows are numbered from 01 with %02d, so the third friend shows "03"; a hundredth
            // friend would get three digits.
            int i = 1;
            for (FriendStore.Friend f : friends) {
                int courses = f.shared.timetable.courses.size();
                // Ui.row returns the row view so a long-press handler can be attached: a tap opens
                // shared free time with this friend, and a long press opens the manage menu.
                Ui.row(this, fcard, String.format("%02d", i++), f.name,
                        "和我的共同空闲 · 对方 " + courses + " 门课 · 长按做海报/管理", "›",
                                v -> openFreeTimeWith(f))
                        .setOnLongClickListener(v -> {
                            manage(f, v);
                            // Returning true consumes the long press, so the tap action does not
                            // also fire.
                            return true;
                        });
            }
        }
    }

    private void openFreeTimeWith(FriendStore.Friend f) {
        // Only the friend id is passed, under "friend"; the group row above passes the "all" flag
        // instead.
        startActivity(new Intent(this, FreeTimeActivity.class)
                .putExtra("friend", f.id));
    }

    private void scan() {
        ScanOptions o = new ScanOptions();
        // Only QR codes are decoded, and the orientation is locked so the camera view stays steady
        // while aiming.
        o.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        o.setPrompt("对准同学的课表二维码");
        o.setBeepEnabled(false);
        o.setOrientationLocked(true);
        scanner.launch(o);
    }

    private void onScanResult(ScanIntentResult result) {
        String text = result.getContents();
        // Contents are null when the user leaves the scanner without a result; nothing is imported
        // then.
        if (text != null) importText(text);
    }

    private void paste() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clipboard service or clip may be missing, and the first item may hold no text; each
        // case falls back to an empty string.
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        String current = clip != null && clip.getItemCount() > 0
                && clip.getItemAt(0).getText() != null
                ? clip.getItemAt(0).getText().toString() : "";
        // If the clipboard already contains the share marker, it is imported directly; otherwise
        // the user gets a box to paste into by hand.
        if (current.contains("TLKB1:")) {
            importText(current);
            return;
        }
        EditText box = new EditText(this);
        box.setHint("把同学发来的整段消息粘贴到这里");
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.setMinLines(3);
        box.setBackgroundResource(R.drawable.bg_gauge_input);
        LinearLayout wrap = Ui.dialogBox(this, box, LinearLayout.LayoutParams.WRAP_CONTENT);
        new AlertDialog.Builder(this)
                .setTitle("粘贴分享码")
                .setView(wrap)
                .setNegativeButton("取消", null)
                .setPositiveButton("导入", (d, w) -> importText(box.getText().toString()))
                .show();
    }

    private void importText(String text) {
        // A null result means the text was not recognized as a share code, so nothing was stored.
        FriendStore.Friend f = FriendStore.add(this, text, null);
        if (f == null) {
            Toast.makeText(this, "没认出课表分享码", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "已添加「" + f.name + "」的课表 · "
                + f.shared.timetable.courses.size() + " 门", Toast.LENGTH_SHORT).show();
        // The list is redrawn before the schedule prompt, so the new friend already shows behind
        // that dialog.
        render();
        // 对方用的不是你这边的上课时间 → 问要不要整体换过来
        offerSchedule(f);
    }

    private void editName() {
        EditText box = new EditText(this);
        box.setText(Prefs.shareName(this));
        box.setSingleLine(true);
        box.setHint("例如：小董");
        box.setBackgroundResource(R.drawable.bg_gauge_input);
        LinearLayout wrap = Ui.dialogBox(this, box, Ui.dp(this, 46f));
        new AlertDialog.Builder(this)
                .setTitle("分享时显示的名字")
                .setView(wrap)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    // The name is trimmed, and an empty result is still saved, which brings back
                    // the "未设置" placeholder.
                    Prefs.setShareName(this, box.getText().toString().trim());
                    render();
                })
                .show();
    }

    /** 长按同学弹出的菜单：双人海报、改名、删除。 */
    private void manage(FriendStore.Friend f, View anchor) {
        new GaugeMenu(this)
                .add("双人海报")
                .add("改名")
                .divider()
                .add("删除")
                .show(anchor, item -> {
                    // Menu items are matched by their label text. Any label other than the poster
                    // and delete entries falls through to rename, so the labels added above must
                    // stay in step with these checks.
                    if ("双人海报".equals(item)) {
                        FunCards.showPair(this, f);
                    } else if ("删除".equals(item)) {
                        new AlertDialog.Builder(this)
                                .setTitle("删除「" + f.name + "」？")
                                .setMessage("只会删掉你手机上的这份课表。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("删除", (d, w) -> {
                                    // Removal goes by id, so it works even if this friend object
                                    // is stale after a rename.
                                    FriendStore.remove(this, f.id);
                                    render();
                                })
                                .show();
                    } else { // 改名
                        EditText box = new EditText(this);
                        box.setText(f.name);
                        box.setSingleLine(true);
                        box.setBackgroundResource(R.drawable.bg_gauge_input);
                        LinearLayout wrap = Ui.dialogBox(this, box,
                                Ui.dp(this, 46f));
                        new AlertDialog.Builder(this)
                                .setTitle("改名")
                                .setView(wrap)
                                .setNegativeButton("取消", null)
                                .setPositiveButton("保存", (d, w) -> {
                                    String newName = box.getText().toString().trim();
                                    // A blank new name is ignored, but the page is still redrawn.
                                    if (!newName.isEmpty()) FriendStore.rename(this, f.id, newName);
                                    render();
                                })
                                .show();
                    }
                });
    }

    /**
     * 同学课表里带了 schedule，且和你现有的不是同一套时间——问要不要换。
     */
    private void offerSchedule(FriendStore.Friend f) {
        // A null result means the share carried no usable schedule, so there is nothing to offer.
        ScheduleSettings theirs = ScheduleSettings.fromShare(f.shared.schedule);
        if (theirs == null) return;
        // If the friend's section times match the current settings, no prompt is shown.
        if (ScheduleSettingsStore.load(this).sameTimesAs(theirs)) return;

        StringBuilder times = new StringBuilder();
        // The message gets one line per section with no trailing newline: with n = 3 it is three
        // lines, "第1节 …" through "第3节 …".
        int n = theirs.sectionCount();
        for (int i = 1; i <= n; i++) {
            times.append("第").append(i).append("节  ").append(theirs.rangeLabel(i));
            if (i < n) times.append('\n');
        }
        new AlertDialog.Builder(this)
                .setTitle("「" + f.name + "」的上课时间和你的不一样")
                .setMessage("要换成 TA 的吗？同校同学一般一样，换了以后课表、提醒都按这个时间。\n\n"
                        + times)
                .setNegativeButton("不用", null)
                .setPositiveButton("用 TA 的", (d, w) -> {
                    // Before saving, the friend's settings are made to cover the highest section
                    // used in the user's own timetable, so existing courses keep a time range.
                    theirs.ensureCovers(ScheduleSettings.maxSectionUsed(
                            TimetableStore.load(this)));
                    // The confirmation and the follow-up work run only when saving succeeds. The
                    // reminders and home-screen widgets are then refreshed because both depend on
                    // section times.
                    if (ScheduleSettingsStore.save(this, theirs)) {
                        Toast.makeText(this, "已换成「" + f.name + "」的上课时间",
                                Toast.LENGTH_SHORT).show();
                        // 时间一变，上课提醒和桌面课表都得跟着走
                        ClassReminder.reschedule(this);
                        ClassWidget.updateAll(this);
                    }
                })
                .show();
    }

}
