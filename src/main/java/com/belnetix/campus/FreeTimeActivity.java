/*
 * Shows the class periods in which "me" and one or more friends are all free, for one week at a
 * time. onCreate fills the parallel lists names and tables, with my own timetable first and then
 * either one friend chosen by id or every friend, and picks the starting week. render counts, for
 * each day and section, how many of those timetables are busy in that person's own week. It then
 * builds the week navigation, the Grid view and a per-day list of runs of sections where the count
 * is zero. The prev and next buttons change the shared field week and call render again.
 */
package com.belnetix.campus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.FreeTime;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 共同空闲 —— 多人空闲交集。
 * <p>
 * 周网格里把每个人都没课的格子涂深色，超过两个人时其余格子标出「几个人有课」，
 * 下方是按天列的都空的节次时间段。
 */
public class FreeTimeActivity extends AppCompatActivity {

    // 「与某个好友的空闲」和「我们所有人的空闲」两种视图，共用这一个界面，用 EXTRA_FRIEND / EXTRA_ALL 区分
    public static final String EXTRA_FRIEND = "friend";
    /**
     * When this is true every stored friend is added; otherwise only the friend whose id equals
     * EXTRA_FRIEND is added.
     */
    public static final String EXTRA_ALL = "all";

    /**
     * Index d here matches the day index of busyCount, so 0 is Monday. The grid and the list read
     * only the first dayCount entries.
     */
    private static final String[] DAYS = {"一", "二", "三", "四", "五", "六", "日"};

    // "我" + 被选中的朋友
    private final List<String> names = new ArrayList<>();
    /**
     * Parallel to names, and its size is the head count shown in the grid as the denominator of
     * "busy/total".
     */
    private final List<Timetable> tables = new ArrayList<>();

    private String myStart; // 我这边的开学日，用来把周次换算成各自课表的周次
    private int week;       // 我们自己的周次
    private ScheduleSettings s; // 节次时间线——下面的时间段要显示具体钟点

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
        s = ScheduleSettingsStore.load(this);

        // 我这边的开学日和当前周次
        myStart = WeekMath.effectiveStart(
                Prefs.semesterStartDate(this),
                TimetableStore.load(this).semester.id,
                Schools.current(this).isEcut());
        // A stored current week takes priority; the week is only computed from the start date when
        // none is stored.
        week = Prefs.hasCurrentWeek(this)
                ? Prefs.currentWeek(this)
                : WeekMath.currentWeek(myStart, WeekMath.openWeekSpan(myStart));

        // My entry is added first so that, with exactly one friend, names.get(1) is that friend.
        names.add("我");
        tables.add(TimetableStore.load(this));

        String only = getIntent().getStringExtra(EXTRA_FRIEND);
        boolean all = getIntent().getBooleanExtra(EXTRA_ALL, false);
        for (FriendStore.Friend f : FriendStore.load(this)) {
            // If EXTRA_FRIEND is absent, only is null and equals(null) is false, so without
            // EXTRA_ALL no friend is added and the page shows just "1 人".
            if (all || f.id.equals(only)) {
                names.add(f.name);
                tables.add(f.shared.timetable);
            }
        }

        render();
    }

    private void render() {
        // 按设置里的节数建网格
        int n = ScheduleSettingsStore.load(this).sectionCount();
        // Any setting other than 5 falls back to the full week.
        int dayCount = Prefs.displayDays(this) == 5 ? 5 : 7;

        // 统计每格有课的人数；每个人按自己课表的周次算
        int[][] busyCount = new int[7][n];
        for (Timetable t : tables) {
            boolean[][] busy = FreeTime.busy(t, weekFor(t), n);
            for (int d = 0; d < 7; d++)
                for (int p = 0; p < n; p++) if (busy[d][p]) busyCount[d][p]++;
        }

        String who = names.size() == 2
                ? "我和" + names.get(1)
                : names.size() + " 人";
        LinearLayout body = Ui.page(this, "同学", "共同空闲", who + " · 都没课的时段");

        // ── 周导航 ──────────────────────────────────────────────
        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        // The week only goes down while it is above 1. Each tap rebuilds the page through render,
        // which recomputes every count for the new week.
        TextView prev = navBtn("‹", v -> { if (week > 1) { week--; render(); } });
        TextView title = new TextView(this);
        // Single-digit weeks are zero-padded, so week 7 shows as "第 07 周".
        title.setText("第 " + (week < 10 ? "0" + week : week) + " 周");
        title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        title.setTextSize(20);
        title.setTextColor(G.INK);
        title.setGravity(Gravity.CENTER);
        TextView next = navBtn("›", v -> { week++; render(); });
        nav.addView(prev, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        nav.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(next, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout.LayoutParams lpn = new LinearLayout.LayoutParams(-1, -2);
        lpn.topMargin = Ui.dp(this, 14);
        body.addView(nav, lpn);

        // ── 空闲网格 ────────────────────────────────────────────
        // 高度跟着节数走：每节 44dp，再加表头
        Grid grid = new Grid(this, busyCount, dayCount, n, tables.size());
        // For example, 12 sections give 34 + 12 × 44 = 562dp. Grid.onDraw divides that height
        // minus its 26dp header among the sections.
        LinearLayout.LayoutParams lpg = new LinearLayout.LayoutParams(-1,
                Ui.dp(this, 34 + n * 44));
        lpg.topMargin = Ui.dp(this, 8);
        body.addView(grid, lpg);

        // ── 都有空的时段清单 ─────────────────────────────────────
        Ui.label(this, body, "FREE · 都有空");
        LinearLayout list = Ui.card(this, body);

        // Only days that have at least one all-free run add to this, so the row numbers stay
        // consecutive.
        int free = 0; // 有空闲时段的天数，用作行序号
        for (int d = 0; d < dayCount; d++) {
            // 同一天可以有好几段空闲，这里把每段都列出来，而不是一天只出一条
            StringBuilder slots = new StringBuilder();
            for (int p = 0; p < n; p++) {
                if (busyCount[d][p] != 0) continue;
                // Extends q across the following zero-count sections. For example, zeros at p = 2,
                // 3, 4 give "3–5 节" with the start time of section 3 and the end time of section
                // 5.
                int q = p;
                while (q + 1 < n && busyCount[d][q + 1] == 0) q++;
                if (slots.length() > 0) slots.append('\n');
                slots.append(p + 1).append("–").append(q + 1).append(" 节  ")
                        .append(s.startTime(p + 1)).append("–").append(s.endTime(q + 1));
                // Jumping p to q lets the loop's p++ continue just after the run, so no section is
                // listed twice.
                p = q;
            }
            if (slots.length() == 0) continue;
            free++;
            Ui.row(this, list, String.format("%02d", free), "周" + DAYS[d], slots.toString(), "", null);
        }
        // This placeholder row appears only when none of the shown days has a section free for
        // everyone.
        if (free == 0) {
            Ui.row(this, list, "--", "这周没有大家都空的时段", "换一周看看", "", null);
        }

        TextView note = new TextView(this);
        // 超过两个人时网格里还有人数，说明也要跟着变
        note.setText(tables.size() > 2 ? "深色格子 = 所有人都有空；数字 = 这节有几个人有课" : "深色格子 = 你们都有空");
        note.setTextSize(11.5f);
        note.setTextColor(G.MUTE);
        note.setPadding(0, Ui.dp(this, 12), 0, 0);
        body.addView(note);
    }

    // 把 week 换算成某人课表自己的周：各人学期开学日不同，先对齐到同一个日历周；
    // 开学日缺失、相同或换算结果小于 1 时直接用 week
    private int weekFor(Timetable t) {
        // If either start date is missing, or both fall on the same Monday, the two timetables
        // share week numbering, so week is returned unchanged.
        String start = WeekMath.normalizeToMonday(t.semester.startDate);
        if (myStart == null || myStart.isEmpty() || start == null || start.isEmpty()
                || start.equals(myStart))
            return week;
        // Looks up which week of the friend's semester contains the first day of my current week.
        int friendWeek = WeekMath.weekOfDate(start, WeekMath.weekRangeStart(myStart, week));
        return friendWeek < 1 ? week : friendWeek;
    }

    /**
     * Both arrows share this style. The click listener is the only thing that differs between
     * them.
     */
    private TextView navBtn(String txt, View.OnClickListener l) {
        TextView tv = new TextView(this);
        tv.setText(txt);
        tv.setTextSize(22);
        tv.setTextColor(G.INK);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(Ui.selectable(this, true));
        tv.setOnClickListener(l);
        return tv;
    }

    // —— 空闲网格 ————————————————————————————————————————————
    public static final class Grid extends View {
        /**
         * The same array that render filled. Its values run from 0 up to people.
         */
        private final int[][] busy; // [day][section] = 有课的人数
        private final int days, n, people;
        /**
         * The text paint t is reused for every label, so its colour is reset before each drawText
         * call.
         */
        private final Paint line = new Paint(), fill = new Paint(), bar = new Paint(), t = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float d;

        public Grid(Context c, int[][] busy, int days, int n, int people) {
            super(c);
            this.busy = busy;
            this.days = days;
            this.n = n;
            this.people = people;
            d = c.getResources().getDisplayMetrics().density;
            line.setColor(G.LINE);
            line.setStrokeWidth(Math.max(1f, d * 0.6f));
            // alpha() keeps the RGB of INK and replaces only the alpha, which is 46 at night and
            // 26 by day.
            fill.setColor(G.alpha(G.INK, G.NIGHT ? 46 : 26)); // 深色格子
            bar.setColor(G.INK);
            t.setTypeface(Typeface.MONOSPACE);
        }

        @Override
        public void onDraw(Canvas cv) {
            // The left column and the header each take 26dp, and the rest is split evenly. For
            // example, a width of 360px at density 2 gives cw = (360 − 52) / 7 = 44px.
            float tw = d * 26, th = d * 26, rh = (getHeight() - th) / n, cw = (getWidth() - tw) / days;
            t.setTextSize(d * 11);
            t.setTextAlign(Paint.Align.CENTER);
            t.setColor(G.MUTE);
            for (int i = 0; i < days; i++)
                cv.drawText(DAYS[i], tw + i * cw + cw / 2f, th - d * 9, t);

            for (int p = 0; p < n; p++) {
                t.setColor(G.MUTE);
                cv.drawText(String.format("%02d", p + 1), tw / 2f, th + p * rh + rh / 2f + d * 4, t);
                cv.drawLine(tw, th + p * rh, getWidth(), th + p * rh, line);

                for (int dd = 0; dd < days; dd++) {
                    // Each cell is inset by 2dp on every side, so neighbouring cells keep a gap
                    // between them.
                    float left = tw + dd * cw + d * 2, top = th + p * rh + d * 2;
                    RectF r = new RectF(left, top, tw + (dd + 1) * cw - d * 2, th + (p + 1) * rh - d * 2);
                    int busyPeople = busy[dd][p];
                    if (busyPeople == 0) {
                        // 都空：深色底 + 左侧竖条 + 「空」字
                        cv.drawRoundRect(r, d * 3, d * 3, fill);
                        cv.drawRect(r.left, r.top, r.left + d * 2, r.bottom, bar);
                        t.setColor(G.INK);
                        cv.drawText("空", r.centerX(), r.centerY() + d * 4, t);
                    } else if (people > 2) {
                        // 三个人及以上时标「几个人有课」
                        t.setColor(G.MUTE);
                        cv.drawText(busyPeople + "/" + people, r.centerX(), r.centerY() + d * 4, t);
                    }
                }
            }
            // The loop draws only the top edge of each row, so this line closes the bottom of the
            // last row.
            cv.drawLine(tw, th + n * rh, getWidth(), th + n * rh, line);
        }
    }
}
