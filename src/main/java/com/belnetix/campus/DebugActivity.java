/*
 * Builds a debug page entirely in code: a monospace command input, a text dump of the app's
 * current state, a tools card and a list of recent commands. render() rebuilds every view and
 * replaces the input field, so onResume and the preview callback copy the typed text out first and
 * put it back afterwards. Input without a command header gets one added before it is previewed or
 * turned into a link. The state text is built once per render, and that same string is what the
 * copy row puts on the clipboard.
 */
package com.belnetix.campus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.AppSetting;
import com.belnetix.campus.data.Dates;
import com.belnetix.campus.data.TangliCommand;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 调试台。把烫梨指令的入口和诊断信息收在一页里。
 */
public class DebugActivity extends AppCompatActivity {

    /**
     * Replaced by each render(). onResume checks it for null and skips the rebuild while it is
     * unset.
     */
    private EditText input;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Runs before render(), whose views read colours from G.
        G.init(this);
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 重建页面时保留输入框里的内容
        if (input != null) {
            // Rebuilding re-reads the timetable, preferences and history. Because render() creates
            // a new EditText, the old text must be read before the call and set afterwards.
            String keep = input.getText().toString();
            render();
            input.setText(keep);
        }
    }

    // ── 输入 ──

    private String commandText() {
        // Trimmed blank input returns "", which both callers treat as nothing to do. For example,
        // "同步 课表" without a recognised header becomes the header line plus a newline plus that
        // text.
        String raw = input.getText().toString().trim();
        if (raw.isEmpty()) return "";
        // 裸文本补上指令头
        return TangliCommand.looksLike(raw) ? raw : "烫梨指令 v1\n" + raw;
    }

    private void copy(String label, String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If no clipboard service is returned, nothing is copied.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    private void copyLink() {
        String text = commandText();
        if (text.isEmpty()) {
            Toast.makeText(this, "先写一条指令", Toast.LENGTH_SHORT).show();
            return;
        }
        // The link is built from the header-completed text, not the raw input.
        copy("烫梨链接", CommandUi.toLink(text));
        Toast.makeText(this, "已复制链接，在浏览器或备忘录里点它就能打开烫梨", Toast.LENGTH_LONG).show();
    }

    // ── 当前状态 ──

    private String state() {
        // Each call reloads the stored timetable, so the dump reflects what is saved now.
        Timetable table = TimetableStore.load(this);
        TangliCommand.Env env = CommandUi.env(this, table);

        StringBuilder sb = new StringBuilder();
        sb.append("版本      v" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n");

        // 今天、周次
        sb.append("今天      ").append(env.today);
        // The weekday name is appended only for a valid date. Otherwise the raw today value is
        // printed alone.
        if (Dates.valid(env.today)) sb.append(' ').append(Dates.cnDay(Dates.dayOfWeek(env.today)));
        sb.append('\n');
        if (Dates.valid(env.start)) {
            sb.append("第1周周一 ").append(env.start);
            // The suffix is added only when Prefs holds no semester start date.
            sb.append(Prefs.semesterStartDate(this).isEmpty() ? "（按校历推算）" : "");
            sb.append("\n本周      第 ").append(Dates.weekOf(env.start, env.today)).append(" 周\n");
        } else {
            sb.append("第1周周一 未设置\n");
        }
        sb.append("学期      ").append(table.semester.id.isEmpty() ? "—" : table.semester.id).append('\n');

        // 课表
        int periods = 0;
        int manual = 0;
        int notes = 0;
        // Sessions are summed across courses. Any source other than "jwglxt", including null,
        // counts as manual. Example: courses with 3 and 2 sessions, one from "jwglxt", print "2 门
        // / 5 个时段（手动 1）".
        for (Timetable.Course c : table.courses) {
            periods += c.sessions.size();
            if (c.note != null && !c.note.isEmpty()) notes++;
            if (!"jwglxt".equals(c.source)) manual++;
        }
        sb.append("课程      ").append(table.courses.size()).append(" 门 / ").append(periods)
                .append(" 个时段（手动 ").append(manual).append("）\n");
        sb.append("临时安排  ").append(table.adjusts.size()).append(" 条 · 备注 ").append(notes).append(" 条\n");
        // A zero or negative timestamp prints "—". Otherwise it is formatted in the device's
        // default time zone.
        long synced = Prefs.timetableSyncedAt(this);
        sb.append("上次同步  ").append(synced > 0
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(synced)) : "—")
                .append('\n');
        // Expiry is checked first, so an expired session shows 已失效 even when a portal session is
        // also recorded.
        sb.append("登录状态  ").append(Prefs.sessionExpired(this) ? "已失效"
                : Prefs.hasPortalSession(this) ? "正常" : "未登录").append('\n');

        // 显示设置：逐项列出，空的分享名显示成—
        sb.append('\n');
        // Rows follow the iteration order of env.settings.
        for (Map.Entry<String, String> e : env.settings.entrySet()) {
            String value = AppSetting.display(e.getKey(), e.getValue());
            if ("shareName".equals(e.getKey()) && value.isEmpty()) value = "—";
            sb.append(pad(AppSetting.label(e.getKey()))).append(value).append('\n');
        }

        // 节次作息
        sb.append('\n');
        // Slot 0 of the section arrays is skipped, so the count is length minus one. Values are
        // minutes of the day, so 490 prints as 08:10.
        int periodCount = env.sectionStart.length - 1;
        for (int s = 1; s <= periodCount; s++) {
            sb.append(String.format(Locale.ROOT, "第%-2d节  %02d:%02d-%02d:%02d\n", s,
                    env.sectionStart[s] / 60, env.sectionStart[s] % 60,
                    env.sectionEnd[s] / 60, env.sectionEnd[s] % 60));
        }
        // The trim drops the trailing newline left by the last row.
        return sb.toString().trim();
    }

    /** 按显示宽度（中文算两格）补空格到 16，对齐含中文的键名 */
    private static String pad(String s) {
        StringBuilder out = new StringBuilder(s);
        int width = 0;
        // Characters above U+2E80 count as two columns. "主题" has width 4, so the loop appends 12
        // spaces. Labels 16 or more columns wide get no padding.
        for (char c : s.toCharArray()) width += c > 0x2E80 ? 2 : 1;
        while (width++ < 16) out.append(' ');
        return out.toString();
    }

    // ── 历史 ──

    /** 去掉空行、代码围栏和指令头行（含“烫梨指令”但不含“整表”），留下能贴进输入框的正文 */
    private static String stripHeader(String text) {
        StringBuilder body = new StringBuilder();
        // Splitting on \r?\n also handles CRLF text. "烫梨指令 v1\n同步 课表" yields "同步 课表", while a
        // header line mentioning 整表 is kept.
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("```")) continue;
            if (line.contains("烫梨指令") && !line.contains("整表")) continue;
            if (body.length() > 0) body.append('\n');
            body.append(line);
        }
        return body.toString();
    }

    // ── 页面 ──

    private void render() {
        LinearLayout root = Ui.page(this, "关于", "调试台", "直接执行烫梨指令 · 每条仍需确认");

        // ── 写指令 ──
        Ui.label(this, root, "CONSOLE · 指令");
        ViewGroup consoleCard = Ui.card(this, root);
        input = new EditText(this);
        input.setHint("同步 课表\n设置 主题=深色\n作息 第1节 08:10-08:55\n打开 校园邮箱");
        // The flags give a multi-line field without keyboard suggestions.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setTypeface(Typeface.MONOSPACE);
        input.setTextSize(13);
        input.setTextColor(G.INK);
        input.setHintTextColor(G.MUTE);
        input.setMinLines(4);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setBackground(null);
        // This one padding value is reused for the state text and the empty-history message.
        int pad = Ui.dp(this, 16);
        input.setPadding(pad, pad, pad, pad);
        consoleCard.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons have zero width and weight 1, so they split the row equally. Only the
        // second gets a 10dp left gap.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        LinearLayout.LayoutParams halfGap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        halfGap.leftMargin = Ui.dp(this, 10);
        actions.addView(Ui.button(this, "预览并执行", true, v -> run()), half);
        actions.addView(Ui.button(this, "复制为链接", false, v -> copyLink()), halfGap);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.topMargin = Ui.dp(this, 10);
        root.addView(actions, ap);

        // ── 当前状态 ──
        Ui.label(this, root, "STATE · 当前状态");
        ViewGroup stateCard = Ui.card(this, root);
        // Captured once, so the copy row copies this snapshot even if the state changes before the
        // page is rebuilt.
        String state = state();
        TextView body = new TextView(this);
        body.setText(state);
        body.setTypeface(Typeface.MONOSPACE);
        body.setTextSize(11.5f);
        body.setTextColor(G.INK);
        body.setLineSpacing(0, 1.2f);
        body.setTextIsSelectable(true);
        body.setPadding(pad, pad, pad, pad);
        stateCard.addView(body);
        Ui.row(this, stateCard, "01", "复制状态", "反馈问题时一起发过来", "COPY",
                v -> {
                    copy("烫梨状态", state);
                    Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                });

        // ── 工具 ──
        Ui.label(this, root, "TOOLS · 工具");
        ViewGroup tools = Ui.card(this, root);
        Ui.row(this, tools, "01", "导出全部为指令",
                "课表、停课调课、备注、设置、作息，换手机时一次还原",
                "COPY", v -> CommandUi.exportAll(this));
        Ui.row(this, tools, "02", "复制给 AI 的说明",
                "粘给任意 AI，说出你想怎么改", "COPY",
                v -> CommandUi.copyAiGuide(this));
        Ui.row(this, tools, "03", "导出诊断日志",
                "不含 Cookie、学号、姓名",
                "EXPORT", v -> DiagLog.export(this));

        // ── 历史 ──
        List<String> history = CommandUi.history(this);
        Ui.label(this, root, "HISTORY · 最近执行");
        ViewGroup histCard = Ui.card(this, root);
        // Returning here ends render(), which is safe because history is the last section.
        if (history.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("还没有执行过指令");
            empty.setTextSize(12.5f);
            empty.setTextColor(G.MUTE);
            empty.setPadding(pad, pad, pad, pad);
            histCard.addView(empty);
            return;
        }
        int n = 1;
        for (String text : history) {
            // At most ten rows are shown, numbered 01 to 10.
            if (n > 10) break;
            String clean = stripHeader(text);
            // An empty cleaned text still splits into one element, giving a blank title and a
            // count of 1.
            String first = clean.split("\n")[0];
            int lines = clean.split("\n").length;
            // A three-line entry gets the subtitle "共 3 行 · 点一下放回输入框". Single-line entries show
            // only the hint.
            Ui.row(this, histCard, String.format(Locale.ROOT, "%02d", n++),
                    first,
                    (lines > 1 ? "共 " + lines + " 行 · " : "") + "点一下放回输入框",
                    "↺", v -> {
                        // This puts back the text with its header removed. commandText adds a
                        // header again when the entry is run or linked.
                        input.setText(clean);
                        input.requestFocus();
                    });
        }
    }

    private void run() {
        String text = commandText();
        if (text.isEmpty()) {
            Toast.makeText(this, "先写一条指令", Toast.LENGTH_SHORT).show();
            return;
        }
        // When CommandUi invokes this callback, the page is rebuilt the same way onResume does it,
        // keeping the typed text.
        CommandUi.showPreview(this, text, () -> {
            String keep = input.getText().toString();
            render();
            input.setText(keep);
        });
    }
}
