/*
 * Maps the app's eight setting keys to Chinese aliases, parses user-typed values into stored
 * strings, and turns stored strings back into display text. keyOf is the entry point for any
 * setting name. resolve calls it first and then picks a per-key parsing branch. bool supplies the
 * on/off vocabulary that resolve uses for the plain switches, the dark-mode aliases of theme and
 * the weekend alias of days. The static ALIAS table is filled once at class load and only read
 * after that. label and display go the other way and render what resolve stored.
 */
package com.belnetix.campus.data;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * APP 设置的"名字"：标准 key、中文别名、取值解析与展示。
 * 想给某个开关起新别名，改这里一处就都生效。
 */
public final class AppSetting {

    public static final String THEME = "theme";              // 0=跟随系统 1=浅色 2=深色
    public static final String DAYS = "days";              // 5=隐藏周末  7=显示周末
    public static final String INACTIVE = "inactive";         // 显示非本周课程
    public static final String FIT_ALL = "fitAll";            // 一屏显示全部节次
    public static final String GRADE_NOTIFY = "gradeNotify";        // 成绩提醒
    public static final String UPDATE_CHECK = "updateCheck";        // 自动检查更新
    public static final String OBSERVE = "observe";             // 拦截统计域名
    public static final String SHARE_NAME = "shareName";           // 分享昵称

    /** 设置项的固定顺序。 */
    public static final String[] ORDER = {
            THEME, DAYS, INACTIVE, FIT_ALL,
            GRADE_NOTIFY, UPDATE_CHECK, OBSERVE, SHARE_NAME
    };

    /**
     * Maps alias text to its standard key. Lookups are exact, so an alias typed with extra inner
     * spaces or other punctuation is not found here.
     */
    private static final Map<String, String> ALIAS = new LinkedHashMap<>();

    static {
        alias(THEME, "主题", "外观", "深色模式", "夜间模式", "暗色模式");
        alias(DAYS, "显示天数", "显示周末", "周末");
        alias(INACTIVE, "显示非本周课程", "显示其他周课程", "显示非本周课", "非本周课程");
        alias(FIT_ALL, "一屏显示10节", "一屏显示全部节次", "显示全部节次", "压缩课表", "一屏10节");
        alias(GRADE_NOTIFY, "成绩提醒", "新成绩提醒", "出成绩提醒");
        alias(UPDATE_CHECK, "自动检查更新", "检查更新", "更新提醒");
        alias(OBSERVE, "拦截统计域名", "拦截观察名单", "增强拦截");
        alias(SHARE_NAME, "分享昵称", "昵称");
    }

    private AppSetting() {}

    /**
     * Later puts win, so a name registered under two keys would end up pointing at the last one.
     */
    private static void alias(String key, String... names) {
        for (String n : names) ALIAS.put(n, key);
    }

    /** 别名或 key（key 忽略大小写，首尾空白忽略）→ 标准 key；认不出返回 null。 */
    public static String keyOf(String keyOrName) {
        if (keyOrName == null) return null;
        String t = keyOrName.trim();
        // Aliases are matched first and case-sensitively. Only standard keys get the
        // case-insensitive pass below, e.g. "FITALL" → "fitAll".
        String byAlias = ALIAS.get(t);
        if (byAlias != null) return byAlias;
        for (String k : ORDER) if (k.equalsIgnoreCase(t)) return k;
        return null;
    }

    /** 标准 key 的中文名；未知 key 原样返回。 */
    public static String label(String key) {
        switch (key) {
            case THEME:        return "主题";
            case DAYS:         return "显示天数";
            case INACTIVE:     return "显示非本周课程";
            case FIT_ALL:      return "一屏显示10节";
            case GRADE_NOTIFY: return "成绩提醒";
            case UPDATE_CHECK: return "自动检查更新";
            case OBSERVE:      return "拦截统计域名";
            case SHARE_NAME:   return "分享昵称";
            default:           return key;
        }
    }

    /**
     * 把自然语言说的"开/关"值标准化。不认识返回 null。
     *  · 认得：开/关、开启/关闭、打开、显示/隐藏/不显示、是/否、要/不要、启用/停用、on/off、yes/no、true/false、1/0
     */
    public static Boolean bool(String s) {
        // null becomes "" and falls to default, returning null. Lowercasing with ROOT lets "ON" or
        // "Yes" match and leaves the Chinese words unchanged.
        String t = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        switch (t) {
            case "1": case "on": case "开": case "开启": case "打开": case "启用":
            case "显示": case "是": case "要": case "yes": case "true":
                return Boolean.TRUE;
            case "0": case "off": case "关": case "关闭": case "停用": case "隐藏":
            case "不显示": case "否": case "不要": case "no": case "false":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /**
     * 把 key + 值 规范化成最终存的字符串。
     * 设置名或值不认识时抛 IllegalArgumentException（消息可直接展示给用户）。
     *
     * <p>返回数组：[key, storeValue]。
     *
     * 存值约定：
     *  ·theme：1=浅色  2=深色  0=跟随系统
     *  ·days：5 或 7
     *  ·inactive/fitAll/... 的布尔：1=开  0=关
     *  ·shareName：原始昵称（≤20 字）
     */
    public static String[] resolve(String rawKey, String rawValue) {
        // rawKey may be an alias. It is still read below because the alias used changes how theme
        // and days values are parsed.
        String key = keyOf(rawKey);
        if (key == null) throw new IllegalArgumentException("没有「" + rawKey + "」这个设置");
        // A null value is treated as empty. That stores an empty nickname for shareName and fails
        // parsing for every other key.
        String v = rawValue == null ? "" : rawValue.trim();

        switch (key) {
            case SHARE_NAME:
                // length() counts UTF-16 units, so a nickname of 20 Chinese characters passes.
                if (v.length() > 20) throw new IllegalArgumentException("昵称最多 20 个字");
                return new String[]{key, v};

            case THEME: {
                // Dark-mode aliases turn the value into an on/off answer: "深色模式" with "开" stores
                // "2" (dark), and with "关" stores "1" (light), not follow-system.
                if (rawKey.trim().contains("深色") || rawKey.contains("夜间") || rawKey.contains("暗色")) {
                    // 深色模式 这类别名 → 开关
                    Boolean b = bool(v);
                    if (b == null) {
                        // "跟随/系统/自动" 也算，对应跟随系统
                        if (v.contains("跟随") || v.contains("系统") || v.contains("自动")) {
                            return new String[]{key, "0"};
                        }
                        throw new IllegalArgumentException(rawKey.trim() + " 只能是 开/关/跟随系统");
                    }
                    return new String[]{key, b ? "2" : "1"};
                }
                // Checks run in this order, so a value holding both words, such as "跟随系统深色",
                // resolves to "0".
                if (v.contains("跟随") || v.contains("系统") || v.contains("自动") || v.equals("0")) return new String[]{key, "0"};
                if (v.contains("浅") || v.contains("亮") || v.contains("白") || v.equalsIgnoreCase("light") || v.equals("1")) return new String[]{key, "1"};
                if (v.contains("深") || v.contains("暗") || v.contains("黑") || v.contains("夜") || v.equalsIgnoreCase("dark") || v.equals("2")) return new String[]{key, "2"};
                throw new IllegalArgumentException("主题只能是 跟随系统/浅色/深色");
            }

            case DAYS: {
                // Weekend aliases read yes/no, showing as "7" and hiding as "5". "显示天数" and the
                // key "days" itself fall through to the number parsing.
                if (rawKey.contains("周末")) {
                    Boolean show = bool(v);
                    if (show == null) throw new IllegalArgumentException("显示周末 只能是 是/否");
                    return new String[]{key, show ? "7" : "5"};
                }
                // 显示天数
                String n = v.replaceAll("[^0-9]", "");
                if (v.contains("五") || n.equals("5")) return new String[]{key, "5"};
                if (v.contains("七") || n.equals("7")) return new String[]{key, "7"};
                throw new IllegalArgumentException("显示天数只能是 5 或 7");
            }

            default: {
                Boolean b = bool(v);
                // Every other key is a plain switch stored as "1"/"0". label supplies the Chinese
                // name for the error text.
                if (b == null) throw new IllegalArgumentException(label(key) + " 只能是 开/关");
                return new String[]{key, b ? "1" : "0"};
            }
        }
    }

    /** 开关打印成 开/关，主题打印成 浅色/深色/跟随系统，昵称原样。 */
    public static String display(String key, String stored) {
        // The reverse of resolve. Any theme value other than "1"/"2", null included, shows as
        // follow-system, and days shows "7" unless the stored value is exactly "5".
        String v = stored == null ? "" : stored;
        switch (key) {
            case SHARE_NAME:
                return v;
            case THEME:
                return "1".equals(v) ? "浅色" : "2".equals(v) ? "深色" : "跟随系统";
            case DAYS:
                return "5".equals(v) ? "5" : "7";
            default:
                // Switches show 开 only for "1"; anything else, null included, shows 关.
                return "1".equals(v) ? "开" : "关";
        }
    }
}
