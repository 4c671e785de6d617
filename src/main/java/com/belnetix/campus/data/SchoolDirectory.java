/*
 * Turns a JSON list of school rows into a directory of entries, then maps each entry's type string
 * to a display label and a vendor and builds profiles from entries. It also ranks name searches.
 * parse builds the only instances, so every directory from it holds a list that cannot be
 * modified. norm supplies the shared normalisation that search applies to both the query and each
 * school name.
 */
package com.belnetix.campus.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置学校目录：「学校名称 → 系统类型 → 教务地址」数据集。
 */
public final class SchoolDirectory {

    /** 一条记录。 */
    public static final class Entry {
        public final String name;
        public final String type;
        public final String url;

        public Entry(String name, String type, String url) {
            this.name = name;
            // A null type is stored as "", so typeLabel and importable always see a string.
            this.type = type == null ? "" : type;
            this.url = url;
        }

        /** 类型是否属于可导入的系统（正方、强智、金智）。 */
        public boolean importable() {
            SchoolProfile.Vendor v = vendorOf(type);
            if (v == SchoolProfile.Vendor.ZHENGFANG || v == SchoolProfile.Vendor.QIANGZHI) return true;
            // Wisedu types count as importable even though vendorOf maps them to OTHER.
            return type != null && type.toLowerCase(Locale.ROOT).startsWith("wisedu");
        }

        /** 类型的显示名。 */
        public String typeLabel() {
            return SchoolDirectory.typeLabel(type);
        }
    }

    private final List<Entry> entries;

    private SchoolDirectory(List<Entry> entries) {
        this.entries = entries;
    }

    /** 筛选匹配用的规范化：去空白/括号/间隔号/连字符，转小写。 */
    public static String norm(String s) {
        if (s == null) return "";
        // For example, "北京大学 (本部)" becomes "北京大学本部", so spacing and bracket style never affect
        // matching.
        return s.replaceAll("[\\s（）()·\\-—]", "").toLowerCase(Locale.ROOT);
    }

    /**
     * 解析学校目录 JSON 文本。单行坏数据跳过。
     */
    public static SchoolDirectory parse(String json) {
        ArrayList<Entry> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("schools");
            // A root object without a "schools" array gives an empty directory rather than an
            // error.
            if (arr == null) return new SchoolDirectory(Collections.<Entry>emptyList());
            for (int i = 0; i < arr.length(); i++) {
                JSONArray row = arr.optJSONArray(i);
                // Rows that are not arrays or have fewer than three cells (name, type, url) are
                // skipped.
                if (row == null || row.length() < 3) continue;
                String name = row.optString(0, "").trim();
                String url = row.optString(2, "").trim();
                if (name.isEmpty() || !url.matches("(?i)^https?://.+")) continue;
                list.add(new Entry(name, row.optString(1, ""), url));
            }
        } catch (Exception e) {
            // JSON 整体坏了：返回已解析的部分
        }
        // If the root text fails to parse, the list is still empty here. A failure during the loop
        // keeps the rows added before it.
        return new SchoolDirectory(Collections.unmodifiableList(list));
    }

    /** b 是否按顺序包含 a 的所有字符。 */
    private static boolean subsequence(String a, String b) {
        int i = 0;
        // Greedy scan: a="bj", b="beijing" matches 'b' at j=0 and 'j' at j=3, so i reaches 2 and
        // the result is true.
        for (int j = 0; j < b.length() && i < a.length(); j++) {
            if (b.charAt(j) == a.charAt(i)) i++;
        }
        return i == a.length();
    }

    /** 条目转配置：地址与类型推断出的系统一致才采用，否则归为 OTHER。 */
    public static SchoolProfile toProfile(Entry e) {
        SchoolProfile.Vendor byUrl = SchoolProfile.guessVendor(e.url);
        SchoolProfile.Vendor byType = vendorOf(e.type);
        // The type is trusted only when the URL guess agrees with it. A zhengfang type whose URL
        // guesses QIANGZHI becomes OTHER.
        SchoolProfile.Vendor vendor = (byUrl == byType) ? byType : SchoolProfile.Vendor.OTHER;
        SchoolProfile profile = SchoolProfile.custom(e.url, vendor);
        // A null from SchoolProfile.custom is passed on to the caller.
        if (profile == null) return null;
        profile.name = e.name;
        return profile;
    }

    // ── 筛选 ──

    /** 系统类型的显示标签（带版本号的类型统一到主体名）。 */
    public static String typeLabel(String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (t.startsWith("zhengfang")) return "正方";
        if (t.startsWith("qiangzhi")) return "强智";
        if (t.startsWith("kingosoft")) return "青果";
        if (t.startsWith("wisedu")) return "金智";
        if (t.startsWith("chaoxing")) return "超星";
        if (t.startsWith("urp")) return "URP";
        if (t.startsWith("south_soft")) return "南软";
        return "其他";
    }

    /** 类型→系统：正方、强智，其余为 OTHER。 */
    public static SchoolProfile.Vendor vendorOf(String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (t.startsWith("zhengfang")) return SchoolProfile.Vendor.ZHENGFANG;
        if (t.startsWith("qiangzhi")) return SchoolProfile.Vendor.QIANGZHI;
        return SchoolProfile.Vendor.OTHER;
    }

    /** 全部记录。 */
    public List<Entry> all() {
        // Returns the stored list itself. After parse, that list cannot be modified.
        return entries;
    }

    /**
     * 把 query 与每条「规范化校名」做包含匹配（再容忍输入为该子序列的模糊匹配），
     * 前缀命中优先，其次包含，最后模糊。输入为空返回空列表。
     */
    public List<Entry> search(String query, int limit) {
        ArrayList<Entry> out = new ArrayList<>();
        String q = norm(query);
        if (q.isEmpty()) return out;
        ArrayList<Entry> prefix = new ArrayList<>();
        ArrayList<Entry> contains = new ArrayList<>();
        ArrayList<Entry> fuzzy = new ArrayList<>();
        for (Entry e : entries) {
            String n = norm(e.name);
            if (n.startsWith(q)) prefix.add(e);
            else if (n.contains(q)) contains.add(e);
            else if (q.length() >= 2 && subsequence(q, n)) fuzzy.add(e);
        }
        // Buckets are drained in rank order and keep directory order inside each bucket.
        for (List<Entry> bucket : Arrays.asList(prefix, contains, fuzzy)) {
            for (Entry e : bucket) {
                // The check runs before each add, so a limit of zero or less returns an empty
                // list.
                if (out.size() >= limit) return out;
                out.add(e);
            }
        }
        return out;
    }

    /** 记录条数。 */
    public int size() {
        return entries.size();
    }
}
