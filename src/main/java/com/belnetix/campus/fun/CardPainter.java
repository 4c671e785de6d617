/*
 * Draws two fixed-width (1080px) share cards as bitmaps entirely on the device: a two-person
 * timetable poster from PairInput and a semester persona card. Both public builders fill the paper
 * colour, then walk a running baseline y down the canvas, drawing text through the text/paint/fit
 * helpers. Both finish with footer(), which depends on each builder reserving the bottom 300px of
 * its height. Helpers such as ellipsize, fit and two are public so other code can format text the
 * same way. drawLane changes the style of the Paint the poster passes in, so later drawing with
 * that Paint must set its style again.
 */
package com.belnetix.campus.fun;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.belnetix.campus.QrBitmap;
import com.belnetix.campus.data.PairStats;
import com.belnetix.campus.data.SemesterPersona;
import com.belnetix.campus.data.Timetable;

import java.util.List;

/**
 * 纯离线位图卡。两类卡共用一套版式：米白纸底、墨黑文字、朱砂一点、等宽小字。
 * 页脚二维码只编码落地页地址。
 */
public final class CardPainter {

    /**
     * Card width in pixels; every x position and the inner width (W - 2*M = 936) come from this.
     */
    static final int W = 1080;
    /**
     * Left and right margin, shared by all content and the footer hairline.
     */
    static final int M = 72;
    /**
     * ARGB colours with a full alpha byte; PAPER doubles as the text colour on the filled course
     * boxes.
     */
    static final int PAPER = 0xFFF5F4F0;
    static final int INK = 0xFF111111;
    static final int SUB = 0xFF55554F;
    static final int MUTE = 0xFF6E6D67;
    static final int ACCENT = 0xFFFF4A1C;
    static final int LINE = 0xFFDEDCD5;

    /**
     * Printed in the footer, and the only content of the footer QR code through SITE_URL.
     */
    public static final String SITE = "app.example";
    static final String SITE_URL = "https://" + SITE;
    /**
     * Index 0 is empty so a 1-based dayOfWeek (1..7) indexes the label directly.
     */
    static final String[] DAY = {"", "一", "二", "三", "四", "五", "六", "日"};

    private CardPainter() {
    }

    /** 双人课表卡的输入：两人的课表、统计结果与显示名，以及网格的天数和节数。 */
    public static final class PairInput {
        /**
         * Week, title, subtitle, percentages and meal/building data all come from this; pairPoster
         * reads it without a null check.
         */
        public PairStats.Result stats;
        public String meName = "我";
        public String themName = "同学";
        public Timetable me;
        public Timetable them;
        /**
         * Grid columns; days beyond this are skipped by drawLane.
         */
        public int days = 5;
        /**
         * Grid rows; with the default 10 the grid is 56 + 10*66 = 716px tall.
         */
        public int sections = 10;
    }

    // 网格尺寸：左侧节次列宽、每节行高、表头高
    private static final int PAIR_TIME = 52;
    private static final int PAIR_ROW = 66;
    private static final int PAIR_HEAD = 56;

    /**
     * Lays out the header, title, names, three stat columns and a meal line, then the overlaid
     * grid, legend and footer. With the default 10 sections the height is 620 + 716 + 70 + 300 =
     * 1706px.
     */
    public static Bitmap pairPoster(PairInput in) {
        PairStats.Result r = in.stats;
        int gridH = PAIR_HEAD + in.sections * PAIR_ROW;
        int height = 620 + gridH + 70 + 300;  // 顶部统计区 + 格子 + 图例 + 页脚
        Bitmap bmp = Bitmap.createBitmap(W, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(PAPER);
        int x = M;
        int innerW = W - M * 2;     // 936px 网格区
        // Width of one day column after the section-number column: (936 - 52) / 5 = 176.8px with 5
        // days.
        float colW = (innerW - PAIR_TIME) / (float) in.days;

        int y = 110;
        text(c, "TANGLI · 双人课表 · 第 " + two(r.week) + " 周", x, y, 26, MUTE, true, false);
        dot(c, W - M - 10f, y - 9f);
        y += 128;
        text(c, r.title, x, y, fit(r.title, 104, innerW, false, true), INK, false, true);
        y += 58;
        text(c, r.subtitle, x, y, 34, SUB, false, false);
        y += 64;
        // The names are cut to 10 characters each before fit() shrinks the font from 40 until the
        // joined line fits 936px.
        text(c, ellipsize(in.meName, 10) + "  ×  " + ellipsize(in.themName, 10),
                x, y, fit(ellipsize(in.meName, 10) + "  ×  " + ellipsize(in.themName, 10), 40, innerW, false, true), INK, false, true);
        y += 36;
        hair(c, x, y, x + innerW);
        y += 96;
        String[] nums = {r.overlapPct + "%", String.valueOf(r.sameBuildingSections), r.lunchDays.size() + "天"};
        String[] tips = {"课表重合", "同时段同一栋楼（节）", "能一起吃午饭"};
        for (int i = 0; i < 3; i++) {
            // Each stat column starts innerW/3 = 312px further right.
            int cx = x + i * (innerW / 3);
            text(c, nums[i], cx, y, 72, INK, true, true);
            text(c, tips[i], cx, y + 40, 24, SUB, false, false);
        }
        y += 76;
        String meal = mealLine(r);
        text(c, meal, x, y, fit(meal, 26, innerW, false, false), SUB, false, false);
        y += 52;

        // —— 叠画格子：墨黑填充=我，空心框=同学 ——
        float cellTop = y;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int day = 1; day <= in.days; day++) {
            // The weekday label is centred in its column, so x is the column's midpoint.
            text(c, "周" + DAY[day], x + PAIR_TIME + (day - 1) * colW + colW / 2f, cellTop + 36, 24, SUB, false, false, Paint.Align.CENTER);
        }
        int gridTop = y + PAIR_HEAD;
        for (int s = 1; s <= in.sections; s++) {
            int sy = gridTop + (s - 1) * PAIR_ROW;
            hair(c, x, sy, x + innerW);
            // Section numbers are zero-padded, e.g. 3 becomes "03".
            text(c, two(s), x, sy + 40, 22, MUTE, true, false);
        }
        int rowBottom = gridTop + in.sections * PAIR_ROW;
        hair(c, x, rowBottom, x + innerW);
        // 每格左半画我，右半画同学
        drawLane(c, p, in.me, r.week, in, x + PAIR_TIME, gridTop, colW, PAIR_ROW, 0);
        drawLane(c, p, in.them, r.week, in, x + PAIR_TIME, gridTop, colW, PAIR_ROW, 1);
        y = rowBottom + 44;

        // 图例
        p.setStyle(Paint.Style.FILL);
        p.setColor(INK);
        c.drawRect(x, y - 20, x + 24, y + 4, p);
        text(c, ellipsize(in.meName, 8), x + 36, y, 24, SUB, false, false);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        // Outlined swatch 300px to the right, matching lane 1's hollow boxes.
        c.drawRect(x + 300, y - 19, x + 323, y + 3, p);
        text(c, ellipsize(in.themName, 8), x + 336, y, 24, SUB, false, false);
        text(c, "每格左半是" + ellipsize(in.meName, 4) + "，右半是" + ellipsize(in.themName, 4),
                W - M, y, 22, MUTE, false, false, Paint.Align.RIGHT);

        footer(c, height);
        return bmp;
    }

    public static Bitmap personaCard(SemesterPersona.Card card, String yearLabel) {
        int height = 1420;
        Bitmap bmp = Bitmap.createBitmap(W, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(PAPER);
        int x = M;
        int innerW = W - M * 2;
        int y = 110;
        String head = "TANGLI · 学期人设卡"
                + ((yearLabel == null || yearLabel.isEmpty()) ? "" : " · " + yearLabel);
        // 40px less width is allowed so the header does not run into the accent dot at the right.
        text(c, head, x, y, fit(head, 26, innerW - 40, true, false), MUTE, true, false);
        dot(c, W - M - 10f, y - 9f);

        // 刻度尺
        y += 50;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(INK);
        p.setStrokeWidth(2f);
        for (int i = 0; i <= 40; i++) {
            float lx = x + i * innerW / 40f;
            // 41 ticks about 23.4px apart; every 10th tick is 28px long, every 5th is 18px, the
            // rest are 10px.
            c.drawLine(lx, y, lx, y + (i % 10 == 0 ? 28 : i % 5 == 0 ? 18 : 10), p);
        }
        y += 120;

        text(c, "这学期的你是", x, y, 34, SUB, false, false);
        y += 150;
        text(c, card.title, x, y, fit(card.title, 120, innerW, false, true), INK, false, true);
        y += 40;

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextSize(36);
        tp.setColor(SUB);
        // The tagline wraps at innerW and is cut with an ellipsis after two lines; y then moves by
        // the layout's measured height.
        Layout tag = StaticLayout.Builder.obtain(card.tagline, 0, card.tagline.length(), tp, innerW)
                .setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(8, 1f)
                .build();
        // StaticLayout draws at its own origin, so the canvas is translated and restored around
        // it.
        c.save();
        c.translate(x, y);
        tag.draw(c);
        c.restore();
        y += tag.getHeight() + 90;

        hair(c, x, y, x + innerW);
        y += 78;
        for (int i = 0; i < card.lines.size(); i++) {
            int ly = y + i * 120;
            text(c, two(i + 1), x, ly, 26, MUTE, true, false);
            String line = card.lines.get(i);
            text(c, line, x + 80, ly + 4, fit(line, 52, innerW - 80, false, true), INK, false, true);
            hair(c, x, ly + 42, x + innerW);
        }

        footer(c, height);
        return bmp;
    }

    // ── 双人课表卡内部版式 ──

    /**
     * 画一人的课：lane 0=我（格子左半，墨黑填充）/ 1=同学（格子右半，空心框）。
     * 只画本周有效、落在网格天数和节数范围内的课。
     */
    private static void drawLane(Canvas c, Paint p, Timetable tt, int week, PairInput in,
                                 float gridX, float top, float colW, float rowH, int lane) {
        // A missing timetable leaves that lane empty instead of failing.
        if (tt == null || tt.courses == null) return;
        float halfW = colW / 2f;
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextSize(20);
        tp.setColor(lane == 0 ? PAPER : INK);
        for (Timetable.Course course : tt.courses) {
            for (Timetable.Session s : course.sessions) {
                // Sessions on days outside 1..days, or not active in this week, are skipped.
                if (s.dayOfWeek < 1 || s.dayOfWeek > in.days || !s.isActive(week)) continue;
                int from = Math.max(1, s.startSection);
                int to = Math.min(in.sections, s.endSection);
                // Sections are clamped to the grid, e.g. sections 9-12 with 10 rows give 9-10; a
                // session wholly past the last row gives to < from and is dropped.
                if (to < from) continue;
                float left = gridX + (s.dayOfWeek - 1) * colW + halfW * lane;
                // A 4px inset on every side keeps neighbouring boxes and the two lanes apart.
                RectF box = new RectF(left + 4, top + (from - 1) * rowH + 4,
                        left + halfW - 4, top + to * rowH - 4);
                p.setStyle(Paint.Style.FILL);
                p.setColor(lane == 0 ? INK : PAPER);
                c.drawRoundRect(box, 6, 6, p);
                if (lane == 1) {   // 同学：纸色底加墨黑描边
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(3f);
                    p.setColor(INK);
                    c.drawRoundRect(box, 6, 6, p);
                }
                // 课名塞进格子：反色字，行数随格子高度而定，超出省略
                String name = course.name == null ? "" : course.name;
                int padX = 5, padY = 4;
                int tw = Math.max(10, Math.round(box.width() - padX * 2));
                // Each line is allowed about 24px, e.g. a two-section box is 2*66 - 8 = 124px
                // tall, giving (124 - 8) / 24 = 4 lines.
                int maxLines = Math.max(1, (int) ((box.height() - padY * 2) / 24f));
                Layout sl = StaticLayout.Builder.obtain(name, 0, name.length(), tp, tw)
                        .setMaxLines(maxLines)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .setIncludePad(false)
                        .build();
                c.save();
                // The clip keeps the course name inside its box even when the layout overflows.
                c.clipRect(box);
                c.translate(box.left + padX, box.top + 5);
                sl.draw(c);
                c.restore();
            }
        }
    }

    /** 超过 max 个字符时截断并补省略号；null 返回空串。 */
    public static String ellipsize(String s, int max) {
        if (s == null) return "";
        // The result is exactly max characters including the ellipsis, e.g. 12 characters with max
        // 10 keep 9 plus "…".
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    /** 长文自适应字号：从 from 每次减 2，缩到放得进 maxW 为止，最小到 12。 */
    public static float fit(String s, float from, float maxW, boolean mono, boolean bold) {
        Paint p = paint(from, mono, bold);
        float size = from;
        // A size of 12 or less is returned as is, even if the text is still wider than maxW.
        while (size > 12 && p.measureText(s) > maxW) {
            size -= 2;
            p.setTextSize(size);
        }
        return size;
    }

    // —— 版式原语 ——

    private static void footer(Canvas c, int height) {
        int x = M;
        // Starts in the 300px that both builders reserve at the bottom of the card.
        int y = height - 300;
        hair(c, x, y, x + W - M * 2);
        y += 96;
        text(c, "烫梨", x, y, 52, INK, false, true);
        y += 52;
        text(c, SITE, x, y, 28, SUB, true, false);
        y += 48;
        text(c, "扫码下载 · 卡片在手机上本地生成", x, y, 24, MUTE, false, false);
        // 二维码只编码落地页地址
        Bitmap qr = QrBitmap.make(SITE_URL, 200, INK, PAPER);
        // A null QR bitmap is skipped; otherwise it is right-aligned and raised 156px above the
        // last footer text baseline.
        if (qr != null) c.drawBitmap(qr, W - M - qr.getWidth(), y - 156, null);
    }

    private static void hair(Canvas c, float x1, float y, float x2) {
        Paint p = new Paint();
        p.setColor(LINE);
        p.setStrokeWidth(2);
        c.drawLine(x1, y, x2, y, p);
    }

    private static void dot(Canvas c, float x, float y) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(ACCENT);
        c.drawCircle(x, y, 9, p);
    }

    private static void text(Canvas c, String s, float x, float y, float size, int color, boolean mono, boolean bold) {
        text(c, s, x, y, size, color, mono, bold, Paint.Align.LEFT);
    }

    private static void text(Canvas c, String s, float x, float y, float size, int color,
                             boolean mono, boolean bold, Paint.Align align) {
        // y is a text baseline, as Canvas.drawText uses it.
        Paint p = paint(size, mono, bold);
        p.setColor(color);
        p.setTextAlign(align);
        c.drawText(s, x, y, p);
    }

    private static Paint paint(float size, boolean mono, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setTypeface(Typeface.create(mono ? Typeface.MONOSPACE : Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
        return p;
    }

    /**
     * Joins day labels with single spaces, in list order.
     */
    private static String days(List<Integer> ds) {
        StringBuilder sb = new StringBuilder();
        for (int d : ds) {
            if (sb.length() > 0) sb.append(' ');
            sb.append('周').append(DAY[d]);
        }
        return sb.toString();
    }

    private static String mealLine(PairStats.Result r) {
        StringBuilder sb = new StringBuilder();
        // Empty meal-day lists produce a fallback phrase instead of an empty label.
        sb.append(r.lunchDays.isEmpty() ? "午饭时间凑不到一起" : "午饭 " + days(r.lunchDays));
        sb.append("   ·   ");
        sb.append(r.dinnerDays.isEmpty() ? "晚饭凑不到" : "晚饭 " + days(r.dinnerDays));
        // The building part is added only when a top building name is present.
        if (!r.topBuilding.isEmpty()) sb.append("   ·   常在 ").append(r.topBuilding).append(" 碰面");
        return sb.toString();
    }

    public static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
