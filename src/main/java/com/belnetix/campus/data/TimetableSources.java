/*
 * Keeps one shared instance of each registered timetable source and works out which system a page
 * belongs to by asking every source for a confidence score and keeping the highest. detect returns
 * null when no score reaches MIN_CONFIDENCE, and detectVendor turns that null into OTHER.
 * forVendor skips scoring and maps a vendor straight to its instance.
 */
package com.belnetix.campus.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 课表来源注册表（教务课表通用化）。新教务系统的适配在此登记。
 *
 * <p>按 {@link TimetableSource#detect} 置信度择优；未识别（最高置信度仍低）返回 null。</p>
 */
public final class TimetableSources {

    /** 置信度低于此值时视为未识别 */
    public static final int MIN_CONFIDENCE = 40;

    private static final ZhengfangSource ZHENGFANG = new ZhengfangSource();
    private static final QiangzhiSource QIANGZHI = new QiangzhiSource();

    private static final QiangzhiH5Source QIANGZHI_H5 = new QiangzhiH5Source();
    private static final WiseduSource WISEDU = new WiseduSource();

    /**
     * The order of this list decides ties in detect.
     */
    private static final List<TimetableSource> ALL = Collections.unmodifiableList(Arrays.asList(
            ZHENGFANG, QIANGZHI, QIANGZHI_H5, WISEDU
    ));

    private TimetableSources() {}

    /** 全部已注册来源（不可变） */
    public static List<TimetableSource> all() {
        return ALL;
    }

    /** 识别当前页所属系统；置信度都不足返回 null */
    public static TimetableSource detect(String currentUrl, String html) {
        TimetableSource best = null;
        // Starting one below the threshold accepts a score of exactly 40, while scores of 39, 0,
        // 0, 0 leave best null.
        int bestScore = MIN_CONFIDENCE - 1;
        for (TimetableSource s : ALL) {
            int score = s.detect(currentUrl, html);
            // The strict comparison lets the earlier entry win a tie: ZHENGFANG and WISEDU both
            // scoring 60 yields ZHENGFANG.
            if (score > bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    /** 识别当前页的教务系统，未识别返回 OTHER */
    public static SchoolProfile.Vendor detectVendor(String currentUrl, String html) {
        TimetableSource s = detect(currentUrl, html);
        return s != null ? s.vendor() : SchoolProfile.Vendor.OTHER;
    }

    /** 按教务系统取来源（未注册返回 null） */
    public static TimetableSource forVendor(SchoolProfile.Vendor v) {
        // Only these two vendors map to an instance; every other vendor, including OTHER, gets
        // null.
        if (v == SchoolProfile.Vendor.ZHENGFANG) return ZHENGFANG;
        if (v == SchoolProfile.Vendor.QIANGZHI) return QIANGZHI;
        return null;
    }
}
