package com.belnetix.campus.data;

/**
 * 课表数据来源/解析 SPI（教务课表通用化）。每种教务系统实现一个：识别页面、给出取数脚本、解析结果。
 * 注册在 {@link TimetableSources}。
 */
public interface TimetableSource {

    /** 所归属的教务系统 */
    SchoolProfile.Vendor vendor();

    /** 人类可读系统名（给 UI 文案用） */
    default String label() {
        // Defaults to the vendor's label, so several sources of one vendor show the same name
        // unless they override.
        return vendor().label;
    }

    /** 当前页面像本系统课表页的置信度（0 = 不是）。 */
    int detect(String currentUrl, String html);

    /** 该系统课表页的 URL */
    String timetableUrl(SchoolProfile p);

    /** 判定当前是否为本系统的登录页（true=未登录） */
    boolean isLoginPage(String url);

    /** 判定当前是否为本系统的已登录页 */
    boolean isLoggedInPage(String url);

    /** 该系统的取数 JS。 */
    String extractionJs(SchoolProfile p, String schoolYear, String term);

    /** 解析本系统取到的课表数据为标准 Result */
    JwglxtFetcher.Result parse(String payload);

    /** 提取成功但无课时给用户的提示（默认通用；可按系统定制） */
    default String emptyHint(JwglxtFetcher.Result r) {
        // The default ignores r. A per-system hint has to override this method.
        return "请先在教务里打开「我的课表」（学期课表）页面，再点「导入此页课表」。";
    }
}
