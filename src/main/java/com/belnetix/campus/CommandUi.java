package com.belnetix.campus;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.data.AiGuide;
import com.belnetix.campus.data.Dates;
import com.belnetix.campus.data.ExamCountdown;
import com.belnetix.campus.data.PageTextForAi;
import com.belnetix.campus.data.TangliCommand;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 烫梨指令相关的界面：预览、粘贴、导出，以及长按课程时的菜单和小对话框。
 */
final class CommandUi {

    /**
     * URI scheme that fromLink accepts case-insensitively and toLink writes.
     */
    static final String SCHEME = "tangli";
    private static final String PREFS = "tangli_cmd";
    private static final String KEY_HISTORY = "history";
    /**
     * Preference key for the trimmed-text hash of the last command text this class has handled,
     * copied or previewed.
     */
    private static final String KEY_LAST_HASH = "last_clip_hash";
    /**
     * Maximum number of history entries kept; addHistory trims to this on every write.
     */
    private static final int HISTORY_MAX = 20;
    /** 预览框开着时不再弹出新的预览。 */
    private static boolean previewShowing;

    /** 只停这一周的这一次课，并给出撤销条。 */
    private static void cancelOnce(Activity a, Timetable.Course c, Timetable.Session src, int week,
                                   Runnable onContent) {
        // The timetable is loaded twice so that the undo snapshot is a separate object from the
        // copy being edited.
        Timetable before = TimetableStore.load(a);
        Timetable t = TimetableStore.load(a);
        // A "cancel" adjust records the original week, day and sections of this one session, so
        // other weeks are untouched.
        TangliCommand.addAdjust(t, sourceOf("cancel", c, src, week));
        TimetableStore.save(a, t);
        if (onContent != null) onContent.run();
        undoBar(a, "第" + week + "周" + Dates.cnDay(src.dayOfWeek) + "「" + c.name + "」停一次",
                before, onContent);
    }

    /** 粘贴框里的文字不像指令时补上指令头，再预览。 */
    private static void confirmPaste(EditText box, Activity a, Runnable onContent,
                                     DialogInterface d, int w) {
        String text = box.getText().toString();
        // Text without the command header gets "烫梨指令 v1" added as a first line, so bare lines like
        // "+ 课程名 | 周三 | …" still parse.
        if (!TangliCommand.looksLike(text)) text = "烫梨指令 v1\n" + text;
        // Marking the text handled first stops checkClipboard from opening a second preview for
        // the same text when the user returns to the screen.
        markHandled(a, text);
        showPreview(a, text, onContent);
    }

    /** 长按课程：有标注的交给 onMarked，其余弹出操作菜单。 */
    public static void onLongPress(Activity a, Timetable.Course course, Timetable.Session src,
                                   boolean selected, String marked, String undoKey, boolean locked,
                                   int week, Runnable onContent, Editor editor) {
        // A marked session (stopped, holiday, make-up, moved) gets the explanation dialog instead
        // of the normal menu.
        if (marked != null) {
            onMarked(a, course, src, marked, undoKey, locked, onContent, editor);
            return;
        }
        // Unselected courses only get the two-item menu; the week-specific actions need a selected
        // session.
        if (!selected) {
            String semesterId = TimetableStore.load(a).semester.id;
            new AlertDialog.Builder(a)
                    .setTitle(course.name)
                    .setItems(new String[]{"考试倒计时…", "编辑课程"},
                            (dialog, which) -> openExamOrEdit(a, course, semesterId, onContent, editor,
                                    src, dialog, which))
                    .show();
            return;
        }
        // The time label uses custom clock times when the session has them, otherwise its section
        // range, e.g. sections 3 to 4 give "3-4节".
        String when = Dates.cnDay(src.dayOfWeek) + " "
                + (src.hasCustomTime() ? src.timeStart + "-" + src.timeEnd
                : src.startSection + "-" + src.endSection + "节");
        String head = course.name + " · 第" + week + "周" + when + "";
        // Long notes are cut to their first 16 characters plus an ellipsis so the menu item stays
        // one short line.
        String noteLabel = course.note == null || course.note.isEmpty() ? "写备注…"
                : "备注：" + (course.note.length() > 16 ? course.note.substring(0, 16) + "…"
                : course.note);
        // The semester id is read when the menu opens, so the countdown is stored under the
        // semester in effect at that moment.
        String semesterId = TimetableStore.load(a).semester.id;
        new AlertDialog.Builder(a)
                .setTitle(head)
                .setItems(new String[]{"仅本周停课", "调到其他时间…", noteLabel, "考试倒计时…", "编辑课程"}, (dialog, which) -> {
                    // The branches follow the item order in the array above; adding or reordering
                    // items means changing these indexes too.
                    if (which == 0) {
                        cancelOnce(a, course, src, week, onContent);
                    } else if (which == 1) {
                        showMoveDialog(a, course, src, week, onContent);
                    } else if (which == 2) {
                        showNoteDialog(a, course, onContent);
                    } else if (which == 3) {
                        showExamCountdown(a, course, semesterId, onContent);
                    } else {
                        editor.open(course, src);
                    }
                })
                .show();
    }

    /** 简短菜单：第一项是考试倒计时，其余是编辑课程。 */
    private static void openExamOrEdit(Activity a, Timetable.Course course, String semesterId,
                                       Runnable onContent, Editor editor, Timetable.Session src,
                                       DialogInterface di, int which) {
        // Index 0 matches "考试倒计时…"; any other index opens the editor.
        if (which == 0) showExamCountdown(a, course, semesterId, onContent);
        else editor.open(course, src);
    }

    /**
     * Plans the text against the stored timetable without saving anything, lists each planned
     * item, and offers "应用" only when the plan has at least one change.
     */
    public static void showPreview(Activity a, String text, Runnable onContent) {
        Timetable current = TimetableStore.load(a);
        // The plan is computed here once and reused by apply(), so what is applied is exactly what
        // was shown, including plan.result built from this snapshot.
        TangliCommand.Plan plan =
                TangliCommand.plan(text, current, env(a, current));
        int changes = plan.changeCount();
        int errors = plan.errorCount();
        float d = a.getResources().getDisplayMetrics().density;

        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * d);
        list.setPadding(pad, Math.round(6 * d), pad, Math.round(6 * d));
        for (TangliCommand.Item it : plan.items) {
            TextView row = new TextView(a);
            row.setTextSize(13.5f);
            row.setLineSpacing(0, 1.15f);
            row.setPadding(0, Math.round(5 * d), 0, Math.round(5 * d));
            // Failed items show a cross and, when present, the raw line they came from, indented
            // on a second line.
            if (!it.ok) {
                row.setText("✕ " + it.desc + (it.line.isEmpty() ? "" : "\n   " + it.line));
                row.setTextColor(G.MUTE);
            } else if (it.warn) {
                row.setText("! " + it.desc);
                row.setTextColor(G.ACCENT);
                row.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                // Both branches give the same bullet; only the colour marks whether the item
                // changes anything.
                row.setText((it.changed ? "· " : "· ") + it.desc);
                row.setTextColor(it.changed ? G.INK : G.MUTE);
            }
            list.addView(row);
        }
        ScrollView sv = new ScrollView(a);
        sv.addView(list);

        // For example, 3 changes and 1 unparsed line give "烫梨指令 · 3 处改动（1 行没看懂）".
        String title = changes > 0 ? "烫梨指令 · " + changes + " 处改动"
                : "烫梨指令";
        if (errors > 0) title += "（" + errors + " 行没看懂）";

        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(title)
                .setView(sv);
        // With no changes there is nothing to apply, so only a dismiss button is offered.
        if (changes > 0) {
            b.setNegativeButton("取消", null)
                    .setPositiveButton("应用", (dialog, w) -> apply(a, text, plan, current, onContent));
        } else {
            b.setPositiveButton("知道了", null);
        }
        // The flag is raised before the dialog exists and cleared only by its dismiss listener, so
        // it covers every way the dialog closes.
        previewShowing = true;
        Dialog dlg = b.create();
        dlg.setOnDismissListener(dialog -> previewShowing = false);
        dlg.show();
    }

    /**
     * 撤销条：点撤销时把课表、设置和作息恢复成改动之前的样子。
     */
    private static void undoBar(Activity a, String what, Timetable before,
                                Runnable onContent) {
        // Timetable-only undo: settings and section times are not restored.
        undoBar(a, what, before, null, null, onContent);
    }

    private static void undoBar(Activity a, String what, Timetable before,
                                Map<String, String> oldSettings, String oldSchedule,
                                Runnable onContent) {
        // The snackbar anchors to the activity content view; without it no undo is offered and
        // nothing else happens.
        android.view.View root = a.findViewById(android.R.id.content);
        if (root == null) return;
        // The bar stays for 6000 milliseconds.
        Snackbar s = Snackbar.make(root, what, 6000);
        // Each part is restored only when its snapshot was passed, so null means "this part was
        // not changed".
        s.setAction("撤销", v -> {
            if (before != null) TimetableStore.save(a, before);
            if (oldSettings != null) AppActions.applySettings(a, oldSettings);
            if (oldSchedule != null) {
                AppActions.restoreSchedule(a, oldSchedule);
            }
            if (onContent != null) onContent.run();
        });
        s.show();
    }

    private static void markHandled(Context a, String text) {
        // The text is trimmed before hashing, matching checkClipboard, so whitespace differences
        // at the ends do not count as new text.
        prefs(a).edit().putInt(KEY_LAST_HASH, text == null ? 0 : text.trim().hashCode()).apply();
    }

    // ---- 底层 ----

    private CommandUi() {
    }

    /**
     * Stores applied command text newest first, without duplicates, capped at HISTORY_MAX entries
     * in a JSON array.
     */
    private static void addHistory(Context a, String applied) {
        if (applied == null || applied.trim().isEmpty()) return;
        List<String> h = history(a);
        String job = applied.trim();
        // The split limit of 3 is enough to reach the second line, which follows the header line
        // and is used as the log preview; e.g. "烫梨指令 v1\n+ A\n+ B" logs 3 lines with preview "+
        // A".
        String[] lines = job.split("\n", 3);
        String preview = lines.length > 1 ? lines[1] : job;
        DiagLog.log(a, "cmd", "执行指令 " + job.split("\n").length + " 行 · "
                + (preview.length() > 40 ? preview.substring(0, 40) + "…" : preview));
        // Removing an equal older entry before inserting at the front moves a re-applied command
        // to the top instead of keeping two copies.
        h.remove(job);
        h.add(0, job);
        JSONArray arr = new JSONArray();
        // Only the first HISTORY_MAX entries are written back, so the oldest fall off once the
        // list is full.
        for (int i = 0; i < Math.min(HISTORY_MAX, h.size()); i++) arr.put(h.get(i));
        prefs(a).edit().putString(KEY_HISTORY, arr.toString()).apply();
    }

    /**
     * Applies a confirmed plan: timetable first, then settings, then section times, then history,
     * refresh, undo bar and the remaining actions.
     */
    private static void apply(Activity a, String appliedText, TangliCommand.Plan plan,
                              Timetable before, Runnable onContent) {
        boolean weekChanged = plan.timetableChanged() || plan.replaceAll;
        // A failed timetable save stops here, before settings, section times or history are
        // touched.
        if (weekChanged && !TimetableStore.save(a, plan.result)) {
            Toast.makeText(a, "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // Current settings and section times are captured before anything is applied so the undo
        // bar can put them back.
        java.util.Map<String, String> oldSettings = AppActions.currentSettings(a);
        String oldSchedule = AppActions.scheduleJson(a);
        java.util.Map<String, String> newSettings = plan.settings();
        // settingsChanged is true only when the plan has settings and applySettings reports a
        // change.
        boolean settingsChanged = !newSettings.isEmpty() && AppActions.applySettings(a, newSettings);
        if (plan.sectionsChanged) {
            if (!AppActions.applySections(a, plan.sectionStart, plan.sectionEnd))
                Toast.makeText(a, "作息保存失败", Toast.LENGTH_SHORT).show();
        }
        addHistory(a, appliedText);
        if (onContent != null) onContent.run();
        // 这根撤销条把课表、设置、作息三件事一起兜着。
        boolean undoable = weekChanged || !newSettings.isEmpty() || plan.sectionsChanged;
        // Counts changed items with an action other than "set" and "section"; the filter must stay
        // the same as in runChangedItems.
        int onlyActions = 0;
        for (TangliCommand.Item it : plan.items)
            if (it.ok && it.changed && !it.action.isEmpty() && !"set".equals(it.action)
                    && !"section".equals(it.action)) {
                onlyActions++;
            }
        // The undo bar is shown only when something undoable was in the plan and settingsChanged
        // is false.
        if (undoable && !settingsChanged) {
            // Each snapshot is passed only for the parts this plan touched, so undo leaves the
            // other parts as they are now.
            undoBar(a, "已应用 " + plan.changeCount() + " 处改动",
                    weekChanged ? before : null,
                    newSettings.isEmpty() ? null : oldSettings,
                    plan.sectionsChanged ? oldSchedule : null,
                    onContent);
        }
        // 其余动作稍等片刻再执行，让界面先刷新。
        if (onlyActions > 0) {
            Runnable ch = () -> runChangedItems(plan, a);
            android.view.View root = a.findViewById(android.R.id.content);
            // The 250 ms delay lets the refresh from onContent run first; with no content view the
            // actions run at once.
            if (root != null) root.postDelayed(ch, 250);
            else ch.run();
        }
        // A settings change refreshes all widgets and re-applies the night mode from the stored
        // preference.
        if (settingsChanged) {
            ClassWidget.updateAll(a.getApplicationContext());
            App.applyNightMode(Prefs.nightMode(a));
        }
    }

    /**
     * Small grey centred label used above each picker column in the move dialog.
     */
    private static TextView caption(Activity a, String s) {
        TextView tv = new TextView(a);
        tv.setText(s);
        tv.setTextColor(G.MUTE);
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /**
     * 剪贴板里有还没处理过的烫梨指令时，弹出预览。
     */
    public static void checkClipboard(Activity a, Runnable onContent) {
        // Nothing happens while a preview is already open, so a second clipboard check cannot
        // stack dialogs.
        if (previewShowing) return;
        String text = clipText(a);
        if (!TangliCommand.looksLike(text)) return;
        if (isGuide(text)) return;  // 复制出去的 AI 说明本身不算指令。
        int h = text.trim().hashCode();
        // Clipboard text equal (after trimming) to the last handled text is skipped, so the same
        // command opens only one preview.
        if (prefs(a).getInt(KEY_LAST_HASH, 0) == h) return;
        markHandled(a, text);
        showPreview(a, text, onContent);
    }

    /**
     * Returns the first clip item as text, or an empty string when there is no clipboard, no clip,
     * no items, or the call throws.
     */
    private static String clipText(Context a) {
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()
                    || cm.getPrimaryClip() == null || cm.getPrimaryClip().getItemCount() == 0) {
                return "";
            }
            CharSequence t = cm.getPrimaryClip().getItemAt(0).coerceToText(a);
            return t == null ? "" : t.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void copy(Context a, String label, String text) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copied text is also marked handled, so the app's own export or guide does not open a
        // preview when the user comes back.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, text));
        markHandled(a, text);
    }

    public static void copyAiGuide(Activity a) {
        Timetable t = TimetableStore.load(a);
        copy(a, "烫梨 · 给 AI 的说明",
                AiGuide.build(t, env(a, t), sectionTimes(a)));
        new AlertDialog.Builder(a)
                .setTitle("已复制给 AI 的说明")
                .setMessage("粘贴给任意 AI（豆包、DeepSeek、Kimi、ChatGPT…），在末尾说你想怎么改，"
                        + "比如「下周三下午加一场地质学考试，14:30 到 16:30，在 3-402」，也可以附上课表截图。\n\n"
                        + "把 AI 回复的指令复制下来，回到烫梨就会自动弹出预览，确认后才生效。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /** 把课表网页的文字连同说明一起复制，交给 AI 转成指令。 */
    public static void copyPageForAi(Activity a, String raw) {
        String page = PageTextForAi.clean(raw);
        // Cleaned page text shorter than 20 characters is treated as not being a timetable page,
        // and nothing is copied.
        if (page.length() < 20) {
            Toast.makeText(a, "这个页面上没读到课表文字，先打开课表那一页再试", Toast.LENGTH_LONG).show();
            return;
        }
        Timetable t = TimetableStore.load(a);
        copy(a, "烫梨 · 给 AI 的课表页面",
                AiGuide.buildFromPage(t, env(a, t), sectionTimes(a), page));
        new AlertDialog.Builder(a)
                .setTitle("已复制，发给 AI 吧")
                .setMessage("粘贴给豆包、DeepSeek、Kimi 等任意 AI，它会回一段「烫梨指令」。"
                        + "把那段指令复制下来，回到烫梨课表页就会弹出预览，确认后才会替换现在的课表。"
                        + "\n\n复制的内容有课程、老师、教室，已经去掉姓名、学号、手机号；发之前可以先看一眼。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * 指令解析所需的环境：学期起始周一、今天、总周数、当前设置和每节课的起止分钟。
     */
    public static TangliCommand.Env env(Context a, Timetable t) {
        TangliCommand.Env e = new TangliCommand.Env();
        // effectiveStart picks the semester start from the stored date, the semester id and the
        // school; empty or null yields an empty start.
        String start = WeekMath.effectiveStart(Prefs.semesterStartDate(a),
                t == null ? "" : t.semester.id, Schools.current(a).isEcut());
        // The start is moved to the Monday of its week so week numbers count from a week boundary.
        e.start = start == null || start.isEmpty() ? "" : WeekMath.normalizeToMonday(start);
        e.today = WeekMath.todayDateLabel();
        e.totalWeeks = Prefs.storedTotalWeeks(a);
        e.settings = AppActions.currentSettings(a);
        ScheduleSettings ss = ScheduleSettingsStore.load(a);
        int n = ss.sectionCount();
        // The arrays hold n + 1 slots so they are indexed by section number 1..n; slot 0 stays 0.
        // For 12 sections the arrays have length 13.
        e.sectionStart = new int[n + 1];
        e.sectionEnd = new int[n + 1];
        for (int s = 1; s <= n; s++) {
            e.sectionStart[s] = ss.startMinutes(s);
            e.sectionEnd[s] = ss.endMinutes(s);
        }
        return e;
    }

    /** 读取已保存的课表后构建环境。 */
    public static TangliCommand.Env envWithSettings(Context a) {
        return env(a, TimetableStore.load(a));
    }

    /** 把课表、调课、备注、设置和作息整体复制成一段指令。 */
    public static void exportAll(Activity a) {
        // The exported text is also marked handled by copy(), so it is not previewed again on
        // return.
        copy(a, "烫梨指令 · 全部", exportAllText(a));
        new AlertDialog.Builder(a)
                .setTitle("已复制全部设置")
                .setMessage("课表、停课调课、备注、设置和作息都在这段指令里。换手机后在新烫梨里粘贴，"
                        + "就能一次还原。\n\n注意：它以「整表」开头，粘贴时会先清空那边的课表。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /** 整表导出的指令文本。 */
    public static String exportAllText(Context a) {
        Timetable t = TimetableStore.load(a);
        return TangliCommand.exportAll(t, env(a, t));
    }

    /** 把课表导出成指令并复制，也可以直接分享给同学。 */
    public static void exportForShare(Activity a) {
        Timetable t = TimetableStore.load(a);
        // An empty course list stops the export with a toast and copies nothing.
        if (t.courses.isEmpty()) {
            Toast.makeText(a, "课表是空的", Toast.LENGTH_SHORT).show();
            return;
        }
        String text = TangliCommand.exportForShare(t);
        // The text is copied before the share sheet opens, so it stays available even if sharing
        // fails.
        copy(a, "烫梨指令", text);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        try {
            a.startActivity(Intent.createChooser(share, "已复制，也可以直接发给同学"));
        } catch (RuntimeException e) {
            Toast.makeText(a, "已复制烫梨指令，对方复制后打开烫梨即可导入", Toast.LENGTH_LONG).show();
        }
    }

    public static String fromLink(Uri uri) {
        if (uri == null || !SCHEME.equalsIgnoreCase(uri.getScheme())) return "";
        String text = null;
        // Parameter "t" wins over "text"; exceptions from reading query parameters are dropped and
        // the path fallback below is used.
        try {
            text = uri.getQueryParameter("t");
            if (text == null) text = uri.getQueryParameter("text");
        } catch (RuntimeException ignored) {}
        if (text == null || text.trim().isEmpty()) {
            // 没有查询参数时，取 tangli:// 后面的部分。
            String sspOnly = uri.getSchemeSpecificPart();
            text = sspOnly == null ? "" : sspOnly.replaceFirst("^//(cmd/?)?", "");
        }
        text = text.trim();
        if (text.isEmpty()) return "";
        // As in confirmPaste, text without the command header gets the header line added.
        if (!TangliCommand.looksLike(text)) text = "烫梨指令 v1\n" + text;
        return text;
    }

    public static List<String> history(Context a) {
        List<String> out = new ArrayList<>();
        try {
            // Malformed stored JSON makes the constructor throw before the loop, so the result is
            // an empty list.
            JSONArray arr = new JSONArray(prefs(a).getString(KEY_HISTORY, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i, ""));
        } catch (JSONException ignored) {
        }
        return out;
    }

    /** 是否是复制给 AI 的说明文字本身。 */
    private static boolean isGuide(String text) {
        // Text containing this sentence is the copied AI guide; it includes command text, but
        // checkClipboard and the paste box ignore it.
        return text.contains("你是「烫梨」课表 App 的助手");
    }

    /** 执行指令里除设置和作息以外的动作。 */
    private static void runChangedItems(TangliCommand.Plan p, Activity a) {
        // Same filter as the onlyActions count in apply(): changed items whose action is not "set"
        // or "section", which apply() handles itself.
        for (TangliCommand.Item it : p.items)
            if (it.ok && it.changed && !it.action.isEmpty() && !"set".equals(it.action) && !"section".equals(it.action))
                AppActions.run(a, it);
    }

    /** 长按带标注的课：说明这次标注，可以撤掉它或去编辑课程。 */
    public static void onMarked(Activity a, Timetable.Course course, Timetable.Session src, String mark,
                                String undoKey, boolean locked, Runnable onContent, Editor editor) {
        String when = src.hasCustomTime() ? src.timeStart + "-" + src.timeEnd
                : src.startSection + "-" + src.endSection + "节";
        String explain;
        // Any mark not listed is explained as a session moved here from another time.
        switch (mark) {
            case "停课":
                explain = "这一周停一次，其它周照常。";
                break;
            case "放假":
                explain = "这天放假，课自动置灰。";
                break;
            case "补课":
                explain = "调休补课日，上的是被换掉那天的课。";
                break;
            case "已调走":
                explain = "这次课调到别的时间了，那边会显示「调课」。";
                break;
            default:
                explain = "这次课是从别的时间调过来的。";
                break;
        }
        String message = Dates.cnDay(src.dayOfWeek) + " " + when
                + (src.location.isEmpty() ? "" : " · " + src.location) + "\n\n" + explain;
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(course.name + " · " + mark)
                .setMessage(message);
        // The restore button appears only when the caller gave an undo key identifying the adjust
        // that produced this mark.
        if (undoKey != null && !undoKey.isEmpty()) {
            // Holiday and make-up marks cover a whole day, so the button is labelled as cancelling
            // that day's arrangement.
            boolean wholeDay = "放假".equals(mark) || "补课".equals(mark);
            b.setPositiveButton(wholeDay ? "取消这天的安排" : "恢复原样", (dialog, w) -> {
                Timetable before = TimetableStore.load(a);
                Timetable t = TimetableStore.load(a);
                // Removes every adjust whose id equals the key; the untouched copy loaded above
                // becomes the undo snapshot.
                t.adjusts.removeIf(adj -> undoKey.equals(adj.id));
                TimetableStore.save(a, t);
                if (onContent != null) onContent.run();
                undoBar(a, "已恢复", before, onContent);
            });
            b.setNegativeButton("关闭", null);
        } else {
            b.setPositiveButton("知道了", null);
        }
        // Locked courses get no edit button.
        if (!locked) {
            b.setNeutralButton("编辑课程", (dialog, w) -> editor.open(course, src));
        }
        b.show();
    }

    /** 从 tangli:// 链接取出指令并预览。 */
    public static void openLink(Activity a, Uri uri, Runnable onContent) {
        // An empty result covers a wrong scheme, no parameter and no path text alike.
        String text = fromLink(uri);
        if (text.isEmpty()) {
            Toast.makeText(a, "链接里没有烫梨指令", Toast.LENGTH_SHORT).show();
            return;
        }
        markHandled(a, text);
        showPreview(a, text, onContent);
    }

    /**
     * Callback that opens the course editor for the given course and session.
     */
    public interface Editor { void open(Timetable.Course c, Timetable.Session s); }

    /** 带文字标签、不循环滚动的数字选择器。 */
    private static NumberPicker picker(Activity a, int min, int max, int value, String[] labels) {
        NumberPicker p = new NumberPicker(a);
        p.setMinValue(min);
        p.setMaxValue(max);
        // When labels are given they must cover every value from min to max; the callers build
        // arrays of exactly max - min + 1 labels.
        if (labels != null) p.setDisplayedValues(labels);
        // The starting value is clamped into range, e.g. value 0 with min 1 starts at 1.
        p.setValue(Math.max(min, Math.min(max, value)));
        p.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from opening the keyboard.
        p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return p;
    }

    private static SharedPreferences prefs(Context a) {
        return a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 同名的课共用一条备注。 */
    private static void saveNote(Activity a, String courseName, String note, Runnable onContent) {
        // The note is written to every course with exactly this name, so all sessions of a
        // same-name course share it; an empty string clears it.
        Timetable t = TimetableStore.load(a);
        for (Timetable.Course c : t.courses) {
            if (c.name.equals(courseName)) c.note = note;
        }
        // On a failed save the screen is not refreshed, so it keeps showing the previous note.
        if (!TimetableStore.save(a, t)) {
            Toast.makeText(a, "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (onContent != null) onContent.run();
    }

    /** 每节课的起止时间，写给 AI 看。 */
    private static String sectionTimes(Context a) {
        ScheduleSettings s = ScheduleSettingsStore.load(a);
        StringBuilder out = new StringBuilder();
        // Emits one line per section, numbered from 1, with its start and end time.
        for (int i = 1; i <= s.sectionCount(); i++) {
            out.append("第").append(i).append("节 ").append(s.startTime(i))
                    .append('-').append(s.endTime(i)).append('\n');
        }
        return out.toString();
    }

    /** 为这门课设置、修改或清除考试倒计时。 */
    private static void showExamCountdown(Activity a, Timetable.Course course, String semesterId,
                                          Runnable onContent) {
        float d = a.getResources().getDisplayMetrics().density;
        int pad = Math.round(20 * d);
        int padV = Math.round(12 * d);
        int gap = Math.round(8 * d);
        int bigGap = Math.round(16 * d);
        int fieldPad = Math.round(10 * d);
        // An existing countdown fills in the name and date and enables the clear button.
        ExamCountdown.Event old = ExamCountdownStore.get(a, semesterId, course.key);

        android.widget.LinearLayout box = new android.widget.LinearLayout(a);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(pad, padV, pad, 0);

        android.widget.TextView nameLabel = new android.widget.TextView(a);
        nameLabel.setText("显示名称");
        nameLabel.setTextColor(G.SUB);
        nameLabel.setTextSize(12);
        box.addView(nameLabel);
        EditText name = new EditText(a);
        name.setSingleLine(true);
        name.setHint("例如：大学英语四级");
        name.setHintTextColor(G.MUTE);
        name.setTextColor(G.INK);
        name.setTextSize(15);
        name.setBackgroundResource(R.drawable.bg_gauge_input);
        name.setPadding(0, fieldPad, 0, fieldPad);
        // Without an existing countdown the course name is the default display name.
        name.setText(old == null ? course.name : old.name);
        name.setSelection(name.getText().length());
        android.widget.LinearLayout.LayoutParams nameLp =
                new android.widget.LinearLayout.LayoutParams(-1, -2);
        nameLp.topMargin = Math.round(4 * d);
        box.addView(name, nameLp);

        android.widget.TextView dateLabel = new android.widget.TextView(a);
        dateLabel.setText("考试日期");
        dateLabel.setTextColor(G.SUB);
        dateLabel.setTextSize(12);
        android.widget.LinearLayout.LayoutParams dateLabLp =
                new android.widget.LinearLayout.LayoutParams(-2, -2);
        dateLabLp.topMargin = bigGap;
        box.addView(dateLabel, dateLabLp);
        android.widget.TextView date = new android.widget.TextView(a);
        // A one-element array lets the click and picker lambdas replace the chosen date; an empty
        // string means no date picked yet.
        final String[] picked = {old == null ? "" : old.date};
        date.setBackgroundResource(R.drawable.bg_gauge_outline);
        int dp14 = Math.round(14 * d);
        date.setPadding(dp14, padV, dp14, padV);
        date.setTextSize(14.5f);
        date.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        date.setText(picked[0].isEmpty() ? "选择日期" : picked[0]);
        date.setTextColor(picked[0].isEmpty() ? G.MUTE : G.INK);
        android.widget.LinearLayout.LayoutParams dateLp =
                new android.widget.LinearLayout.LayoutParams(-1, -2);
        dateLp.topMargin = gap;
        box.addView(date, dateLp);
        date.setOnClickListener(v -> {
            Calendar cur = Calendar.getInstance();
            // A valid stored "yyyy-MM-dd" date opens the picker on that day; Calendar months are
            // zero-based, hence the minus one.
            if (Dates.valid(picked[0])) {
                String[] seg = picked[0].split("-");
                cur.set(Integer.parseInt(seg[0]), Integer.parseInt(seg[1]) - 1, Integer.parseInt(seg[2]));
            }
            GaugePickers.date(a, cur.get(Calendar.YEAR),
                    cur.get(Calendar.MONTH), cur.get(Calendar.DAY_OF_MONTH), false,
                    (y, m, dd) -> {
                        // The picker month is zero-based, so it is shifted back by one; year,
                        // month and day are zero-padded to "yyyy-MM-dd".
                        picked[0] = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, dd);
                        date.setText(picked[0]);
                        date.setTextColor(G.INK);
                    });
        });

        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("考试倒计时")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, w) -> {
                    // An empty date, a blank name and a failed store save all show the same toast,
                    // and the dialog still closes without saving.
                    if (picked[0].isEmpty() || name.getText().toString().trim().isEmpty()
                            || !ExamCountdownStore.save(a, semesterId, course.key,
                            name.getText().toString(), picked[0])) {
                        Toast.makeText(a, "请填写名称和日期", Toast.LENGTH_SHORT).show();
                    } else {
                        ClassWidget.updateAll(a);
                        if (onContent != null) onContent.run();
                    }
                });
        // "清除" is offered only when a countdown already exists for this course and semester.
        if (old != null) b.setNeutralButton("清除", (dialog, w) -> {
            ExamCountdownStore.clear(a, semesterId, course.key);
            ClassWidget.updateAll(a);
            if (onContent != null) onContent.run();
        });
        b.show();
    }

    /** 把这一次课调到别的周、星期、节次，可顺带换地点。 */
    private static void showMoveDialog(Activity a, Timetable.Course course,
                                       Timetable.Session src, int week, Runnable onContent) {
        float d = a.getResources().getDisplayMetrics().density;
        // The week list reaches at least the current week, so the picker can start on it even when
        // it is past the stored total.
        int maxWeek = Math.max(week, Prefs.totalWeeks(a));
        String[] weeks = new String[maxWeek];
        // Label i is "第(i+1)周", matching picker values 1..maxWeek.
        for (int i = 0; i < maxWeek; i++) weeks[i] = "第" + (i + 1) + "周";
        String[] days = new String[7];
        for (int i = 0; i < 7; i++) days[i] = Dates.cnDay(i + 1);
        ScheduleSettings s = ScheduleSettingsStore.load(a);
        int n = s.sectionCount();
        String[] sections = new String[n];
        for (int i = 0; i < n; i++) sections[i] = "第" + (i + 1) + "节";

        NumberPicker pWeek = picker(a, 1, maxWeek, week, weeks);
        NumberPicker pDay = picker(a, 1, 7, src.dayOfWeek, days);
        NumberPicker pFrom = picker(a, 1, n, src.startSection, sections);
        NumberPicker pTo = picker(a, 1, n, src.endSection, sections);
        // These two listeners keep "从" no later than "到": raising the start drags the end up,
        // lowering the end drags the start down.
        pFrom.setOnValueChangedListener((p, o, nv) -> { if (pTo.getValue() < nv) pTo.setValue(nv); });
        pTo.setOnValueChangedListener((p, o, nv) -> { if (pFrom.getValue() > nv) pFrom.setValue(nv); });

        android.widget.LinearLayout row = new android.widget.LinearLayout(a);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        // One weight-1 params object is shared so the four pickers and their four captions line up
        // in equal columns.
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(0, -2, 1);
        row.addView(pWeek, lp);
        row.addView(pDay, lp);
        row.addView(pFrom, lp);
        row.addView(pTo, lp);

        android.widget.LinearLayout heads = new android.widget.LinearLayout(a);
        heads.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        for (String t : new String[]{"周次", "星期", "从", "到"}) heads.addView(caption(a, t), lp);

        EditText loc = new EditText(a);
        loc.setHint("新地点（不变就留空）");
        loc.setSingleLine(true);
        loc.setTextSize(14);

        android.widget.LinearLayout box = new android.widget.LinearLayout(a);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = Math.round(16 * d);
        box.setPadding(pad, Math.round(8 * d), pad, 0);
        box.addView(heads);
        box.addView(row);
        box.addView(loc);

        new AlertDialog.Builder(a)
                .setTitle("把这次「" + course.name + "」调到")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("调过去", (dialog, w) -> {
                    Timetable before = TimetableStore.load(a);
                    Timetable t = TimetableStore.load(a);
                    // The move adjust starts from the original week, day and sections, then gets
                    // the target values from the pickers.
                    Timetable.Adjust adj = sourceOf("move", course, src, week);
                    adj.toWeek = pWeek.getValue();
                    adj.toDay = pDay.getValue();
                    adj.toStart = pFrom.getValue();
                    adj.toEnd = pTo.getValue();
                    // An empty location means keep the current one.
                    adj.toLocation = loc.getText().toString().trim();
                    // A target equal to the source with no new location is dropped, and the dialog
                    // closes without saving.
                    if (adj.toWeek == week && adj.toDay == src.dayOfWeek
                            && adj.toStart == src.startSection && adj.toEnd == src.endSection
                            && adj.toLocation.isEmpty()) {
                        return;  // 什么都没变，不记录。
                    }
                    TangliCommand.addAdjust(t, adj);
                    TimetableStore.save(a, t);
                    if (onContent != null) onContent.run();
                    undoBar(a, "已调到第" + adj.toWeek + "周" + Dates.cnDay(adj.toDay) + " "
                                    + adj.toStart + "-" + adj.toEnd + "节",
                            before, onContent);
                })
                .show();
    }

    /** 编辑或清空这门课的备注。 */
    public static void showNoteDialog(Activity a, Timetable.Course course, Runnable onContent) {
        float d = a.getResources().getDisplayMetrics().density;
        EditText e = new EditText(a);
        e.setHint("比如：周三前交第三章作业");
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        e.setMinLines(2);
        e.setTextSize(14);
        e.setText(course.note == null ? "" : course.note);
        e.setSelection(e.getText().length());
        android.widget.LinearLayout box = new android.widget.LinearLayout(a);
        int pad = Math.round(20 * d);
        box.setPadding(pad, Math.round(8 * d), pad, 0);
        box.addView(e, new android.widget.LinearLayout.LayoutParams(-1, -2));
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(course.name + " · 备注")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, w) ->
                        saveNote(a, course.name, e.getText().toString().trim(), onContent));
        // "清空" is offered only when the course already has a note.
        if (course.note != null && !course.note.isEmpty()) {
            b.setNeutralButton("清空", (dialog, w) -> saveNote(a, course.name, "", onContent));
        }
        b.show();
    }

    /** 手动粘贴指令的输入框；剪贴板里已有指令时预先填好。 */
    public static void showPasteDialog(Activity a, Runnable onContent) {
        float d = a.getResources().getDisplayMetrics().density;
        EditText e = new EditText(a);
        e.setHint("烫梨指令 v1\n+ 课程名 | 周三 | 3-4节 | 1-16周 | 地点");
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        e.setMinLines(5);
        e.setGravity(Gravity.TOP | Gravity.START);
        e.setTextSize(13.5f);
        String clip = clipText(a);
        // Clipboard text that looks like a command, and is not the copied AI guide, is filled in
        // so the user only needs to confirm.
        if (TangliCommand.looksLike(clip) && !isGuide(clip)) e.setText(clip);

        android.widget.LinearLayout box = new android.widget.LinearLayout(a);
        int pad = Math.round(20 * d);
        box.setPadding(pad, Math.round(8 * d), pad, 0);
        box.addView(e, new android.widget.LinearLayout.LayoutParams(-1, -2));

        new AlertDialog.Builder(a)
                .setTitle("粘贴烫梨指令")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("预览", (dialog, w) -> confirmPaste(e, a, onContent, dialog, w))
                .show();
    }

    /** 按原来这一次课的周、星期、节次生成一条调课记录。 */
    private static Timetable.Adjust sourceOf(String type, Timetable.Course course,
                                             Timetable.Session src, int week) {
        // Only the source slot is filled here; callers add the target fields for a move.
        Timetable.Adjust a = new Timetable.Adjust();
        a.type = type;
        a.name = course.name;
        a.week = week;
        a.day = src.dayOfWeek;
        a.start = src.startSection;
        a.end = src.endSection;
        return a;
    }

    public static String toLink(String text) {
        try {
            // URLEncoder writes spaces as "+", so each "+" is turned into "%20"; a literal plus is
            // encoded as "%2B" first, so "+ A" becomes "%2B%20A".
            return SCHEME + "://cmd?t=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // An encoding error gives an empty link.
            return "";
        }
    }
}
