/*
 * Pure static rules for semester display defaults. They resolve a start date and a week count to
 * safe values, and decide when a value already seen for a semester may pre-fill a target's unset
 * start date or week count.
 */
package com.belnetix.campus.data;

/**
 * 学期展示元数据的纯展示策略：决定 App 在未配置起始日/周数时
 * 应展示什么保守默认值。
 */
public final class SemesterMetaPolicy {

    public static final int MIN_WEEKS = 1;
    public static final int MAX_WEEKS = 30;
    public static final int DEFAULT_WEEKS = 20;

    private SemesterMetaPolicy() {
    }

    /**
     * Null becomes ""; any other value passes through unchecked.
     */
    public static String resolveStartDate(String startDate) {
        return startDate == null ? "" : startDate;
    }

    public static int resolveTotalWeeks(int totalWeeks) {
        // Zero or negative gives 20; anything else is clamped to 1..30, so 45 gives 30.
        return totalWeeks <= 0 ? DEFAULT_WEEKS : clampWeeks(totalWeeks);
    }

    public static int clampWeeks(int weeks) {
        return Math.max(MIN_WEEKS, Math.min(MAX_WEEKS, weeks));
    }

    /**
     * 仅在同一学期、目标起始日未配置且已知开放起始日时，允许用后者预填起始日。
     */
    public static boolean shouldSeedStartDate(String sourceSemester,
                                              String targetSemester,
                                              String targetStartDate,
                                              String openedStartDate) {
        // Both seeding rules require sameSemester first.
        if (!sameSemester(sourceSemester, targetSemester)) {
            return false;
        }
        boolean targetUnset = targetStartDate == null || targetStartDate.isEmpty();
        boolean openedKnown = openedStartDate != null && !openedStartDate.isEmpty();
        return targetUnset && openedKnown;
    }

    /**
     * 同一学期、用户未显式配置、且周数在合法范围内时，允许用该值预填周数。
     */
    public static boolean shouldSeedTotalWeeks(String sourceSemester,
                                               String targetSemester,
                                               boolean weeksExplicitlySet,
                                               int seenTotalWeeks) {
        if (!sameSemester(sourceSemester, targetSemester)) {
            return false;
        }
        // Out-of-range counts such as 0 or 31 block seeding instead of being clamped.
        return !weeksExplicitlySet
                && seenTotalWeeks >= MIN_WEEKS
                && seenTotalWeeks <= MAX_WEEKS;
    }

    private static boolean sameSemester(String sourceSemester, String targetSemester) {
        // A null or empty source never matches, even when the target is also empty; the comparison
        // is exact and case-sensitive.
        return sourceSemester != null
                && !sourceSemester.isEmpty()
                && sourceSemester.equals(targetSemester);
    }
}
