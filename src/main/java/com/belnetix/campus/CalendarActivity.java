/*
 * Builds the calendar screen from the built-in academic calendar for today's date: a status line,
 * today's first event, the current term's key dates and a list of upcoming events. The
 * source-image row fetches the list page on a background thread, extracts the newest article's
 * image address, then posts back to the main thread to open it, falling back to the last saved
 * address. The set-start button asks for confirmation, writes the term's first Monday into the
 * active semester archive, recomputes the current week and calls render again to redraw.
 */
package com.belnetix.campus;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.AcademicCalendar;
import com.belnetix.campus.data.CalendarSource;
import com.belnetix.campus.data.SemesterArchive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 校历页：显示内置校历的当前学期信息和接下来的校历事件。
 *
 * 「原图」：联网从学校官网抓最新校历图并打开查看；抓不到就退回上次保存的地址。
 *
 * 「设为开学日」：把当前学期的第 1 周周一写进课表开学日期，并重新推算当前周次。
 */
public class CalendarActivity extends AppCompatActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
        render();
    }

    /**
     * Called from onCreate and again after a confirmed start date, so everything shown is derived
     * afresh from today's date and the stored preferences.
     */
    private void render() {
        String today = WeekMath.todayDateLabel();
        LinearLayout page = Ui.page(this, "校园", "校历",
                "数据来自学校官网「校园生活 → 校历」");

        TextView status = new TextView(this);
        status.setText(AcademicCalendar.statusLine(today));
        status.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        status.setTextSize(15);
        status.setTextColor(G.INK);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.topMargin = Ui.dp(this, 18);
        page.addView(status, sp);

        // 今天有校历事件时，单独补一行
        List<AcademicCalendar.Event> todays = AcademicCalendar.eventsOn(today);
        // Only the first of today's events is shown, even when several fall on the same day.
        if (!todays.isEmpty()) {
            TextView holiday = new TextView(this);
            holiday.setText("● 今天：" + todays.get(0).label);
            holiday.setTypeface(Typeface.MONOSPACE);
            holiday.setTextSize(12);
            holiday.setTextColor(G.ACCENT);
            holiday.setPadding(0, Ui.dp(this, 6), 0, 0);
            page.addView(holiday);
        }

        AcademicCalendar.Term term = AcademicCalendar.termFor(today);
        // termFor can return null, in which case the whole term card and the set-start button are
        // skipped and only the upcoming list and source card appear.
        if (term != null) {
            Ui.label(this, page, "TERM · " + term.name);
            LinearLayout card = Ui.card(this, page);
            Ui.row(this, card, "01", "第 1 周周一",
                    AcademicCalendar.shortDate(term.classStart) + " 上课", null, null);
            Ui.row(this, card, "02", "教学周",
                    term.teachingWeeks + " 周", null, null);
            Ui.row(this, card, "03", "期末考试周",
                    AcademicCalendar.shortDate(term.examStart) + " – " +
                    AcademicCalendar.shortDate(term.examEnd), null, null);
            Ui.row(this, card, "04", term.breakName,
                    AcademicCalendar.shortDate(term.breakStart) + " – " +
                    AcademicCalendar.shortDate(term.breakEnd), null, null);
            // These four rows have no trailing marker, so the third cell of each three-child row
            // in this card is hidden.
            removeTrailing(card);

            // 课表开学日期与本学期第 1 周周一不一致时，给出「设为开学日」入口
            String storedMonday = WeekMath.normalizeToMonday(Prefs.semesterStartDate(this));
            // The button appears only when the normalized stored start date differs, as a string,
            // from term.classStart.
            if (!term.classStart.equals(storedMonday)) {
                TextView btn = Ui.button(this,
                    "把课表开学日期设为 " + AcademicCalendar.shortDate(term.classStart),
                    true, v -> applyStart(term));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    -1, Ui.dp(this, 44));
                bp.topMargin = Ui.dp(this, 12);
                page.addView(btn, bp);
            }
        }

        Ui.label(this, page, "NEXT · 接下来");
        LinearLayout events = Ui.card(this, page);
        int i = 1;
        // The row number counts up from 01 for each event returned with a limit of 8, and the
        // right-hand tag is 假 for holidays and 校 otherwise.
        for (AcademicCalendar.Event ev : AcademicCalendar.upcoming(today, 8)) {
            String when = ev.start.equals(ev.end)
                ? AcademicCalendar.shortDate(ev.start)
                : AcademicCalendar.shortDate(ev.start) + "–" + AcademicCalendar.shortDate(ev.end);
            long d = AcademicCalendar.daysBetween(today, ev.start);
            // For an event starting three days after today, d is 3 and the row reads "<start> · 3
            // 天后"; a d of 0 or below, such as an event that starts today, shows as 进行中.
            String eventStatus = d > 0 ? when + " · " + d + " 天后" : when + " · 进行中";
            Ui.row(this, events, String.format("%02d", i++), ev.label, eventStatus,
                ev.holiday ? "假" : "校", null);
        }

        Ui.label(this, page, "SOURCE · 原图");
        LinearLayout src = Ui.card(this, page);
        Ui.row(this, src, "01", "查看官网校历原图",
                "联网获取最新一年，可缩放", "↗", this::onOriginalClicked);
        TextView note = new TextView(this);
        note.setText("节假日调休以国务院公布为准。学校每年 6 月发布新校历。");
        note.setTextSize(11.5f);
        note.setTextColor(G.MUTE);
        note.setPadding(0, Ui.dp(this, 14), 0, 0);
        page.addView(note);
    }

    // ===== 原图：抓官网最新校历图 =====

    /** 点击「原图」行。 */
    private void onOriginalClicked(View v) { openOriginal(); }

    private void openOriginal() {
        String fallback = Prefs.calendarImageUrl(this);
        Toast.makeText(this, "正在获取官网校历…", Toast.LENGTH_SHORT).show();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Network work runs off the main thread; any exception from either fetch, or a null
        // article address, leaves imageUrl null.
        new Thread(() -> {
            String imageUrl = null;
            try {
                String listHtml = get("https://www.ecut.edu.cn/7595/list.htm");
                String articleUrl = CalendarSource.latestArticleUrl(listHtml);
                if (articleUrl != null) imageUrl = CalendarSource.imageUrl(get(articleUrl));
            } catch (Exception ignored) {
                // 抓不到：回退到上次保存的地址
            }
            // Prefers the freshly fetched address, then the saved one, and turns an empty saved
            // value into null so that showOriginal reports failure.
            final String url = (imageUrl != null) ? imageUrl
                : (fallback.isEmpty() ? null : fallback);
            // Results go back through the main looper because showOriginal shows toasts and starts
            // activities.
            mainHandler.post(() -> showOriginal(url));
        }).start();
    }

    private void showOriginal(String url) {
        // The fetch can finish after the user has left, so nothing is shown once the activity is
        // finishing.
        if (isFinishing()) return;
        if (url == null) {
            Toast.makeText(this, "官网暂时打不开，稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        // Saving each resolved address makes it the fallback for the next failed fetch.
        Prefs.setCalendarImageUrl(this, url);
        // PDF 交给系统查看器打开
        if (url.endsWith(".pdf")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "没找到能打开 PDF 的应用", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        startActivity(new Intent(this, MapActivity.class)
            .putExtra("url", url).putExtra("title", "校历原图"));
    }

    /** 抓官网用: 给个浏览器 UA, 8s/10s 超时, 自己关连接, 全程 UTF-8。 */
    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) TangLi");
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Reads the whole body into memory in 8 KB chunks and decodes it as UTF-8; an error
            // status makes getInputStream throw, which the caller treats as a failed fetch.
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    // ===== 设为开学日：把本学期第 1 周周一写进课表 =====

    /** 把当前学期第 1 周周一设为课表开学日（用户确认后执行）。 */
    private void applyStart(AcademicCalendar.Term term) {
        // The dialog callback captures the term from when the page was drawn, so confirming
        // applies exactly the date shown in the message.
        new AlertDialog.Builder(this)
            .setTitle("设置开学日期")
            .setMessage("把当前学期课表的第 1 周周一设为 " + term.classStart
                + "（" + term.name + "）？")
            .setNegativeButton("取消", null)
            .setPositiveButton("设置", (d, w) -> onStartConfirmed(term))
            .show();
    }

    private void onStartConfirmed(AcademicCalendar.Term term) {
        // Only the start date changes, and the stored total week count is passed back unchanged;
        // the mirror step runs only if the update succeeded, and a false from either step leads to
        // the failure toast.
        boolean ok = SemesterArchive.updateActiveSemesterMeta(this, term.classStart,
            Prefs.storedTotalWeeks(this));
        ok = ok && SemesterArchive.ensureActiveMirror(this);
        if (ok) {
            // The current week is recomputed from the new start date and stored before the page is
            // rebuilt, so the status line reflects it.
            Prefs.setCurrentWeek(this,
                WeekMath.currentWeek(term.classStart, WeekMath.openWeekSpan(term.classStart)));
            Toast.makeText(this, "已设置，课表周次已更新", Toast.LENGTH_SHORT).show();
            render();   // 刷新页面
        } else {
            Toast.makeText(this, "设置失败：请先同步或导入课表", Toast.LENGTH_LONG).show();
        }
    }

    /** 卡片里有三个子视图的行，隐藏第三个（行尾那一格）。 */
    private void removeTrailing(LinearLayout card) {
        // Only LinearLayout children with exactly three children are touched; anything else in the
        // card is left as is.
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) card.getChildAt(i);
                if (row.getChildCount() == 3) row.getChildAt(2).setVisibility(View.GONE);
            }
        }
    }
}
