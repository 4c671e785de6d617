/*
 * Turns a grade into a one-line verdict for the flip card. band sorts the grade into one of five
 * bands from its numeric value, or from the grade word when the score is text. pick chooses a line
 * of that band by seed, so the same seed always gets the same line.
 */
package com.belnetix.campus.data;

/** 成绩判词：按分数段挑一句，同一科每次都是同一句。 */
public final class GradeVerdict {

    private GradeVerdict() {}

    /** 分数段：90+/优秀、80+/良好、70+/中等、及格、不及格。 */
    public enum Band { TOP, GOOD, MID, PASS, FAIL }

    private static final String[] TOP = {
            "这分数，建议裱起来挂床头",
            "卷王本王，实至名归",
            "阅卷老师大概点了点头",
            "高光时刻，记得截图留念",
    };
    private static final String[] GOOD = {
            "稳稳拿捏，离满分只差一点运气",
            "努力没白费，这波不亏",
            "成绩单上的一抹亮色",
            "可以奖励自己一杯奶茶",
    };
    private static final String[] MID = {
            "不上不下，刚刚好",
            "中规中矩，胜在稳定",
            "平平无奇，但平平安安",
            "及格线之上，卷王之下",
    };
    private static final String[] PASS = {
            "有惊无险，安全落地",
            "六十分万岁，多一分浪费",
            "踩线飞过，心跳加速",
            "过了就是胜利",
    };
    private static final String[] FAIL = {
            "别慌，补考是第二次机会",
            "这次只是热身，下次再战",
            "先难过五分钟，再去翻书",
            "跌倒了就先躺一会儿，再爬起来",
    };

    /**
     * 没通过或数值低于 60 为 FAIL；有数值按 90/80/70 分段；文字成绩看「优/良/中」，其余通过的算 PASS。
     */
    public static Band band(String score, Double scoreValue, boolean isPassed) {
        if (!isPassed || (scoreValue != null && scoreValue < 60)) return Band.FAIL;
        if (scoreValue != null) {
            if (scoreValue >= 90) return Band.TOP;
            if (scoreValue >= 80) return Band.GOOD;
            if (scoreValue >= 70) return Band.MID;
            return Band.PASS;
        }
        String s = score == null ? "" : score;
        if (s.contains("优")) return Band.TOP;
        if (s.contains("良")) return Band.GOOD;
        if (s.contains("中")) return Band.MID;
        return Band.PASS;
    }

    /** 按 seed 取本段的一句（seed 可为负）。 */
    public static String pick(Band band, int seed) {
        String[] lines;
        switch (band) {
            case TOP: lines = TOP; break;
            case GOOD: lines = GOOD; break;
            case MID: lines = MID; break;
            case PASS: lines = PASS; break;
            default: lines = FAIL; break;
        }
        return lines[Math.floorMod(seed, lines.length)];
    }
}
