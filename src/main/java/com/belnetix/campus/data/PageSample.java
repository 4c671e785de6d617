/*
 * Produces a de-identified structural sample of a web page. collectJs returns a script that, when
 * run in the page, gathers counts and names of tags, ids, classes, form fields, title attributes
 * and table sizes as a JSON string. sanitize parses that string, rebuilds it recursively through
 * clean, and scrub strips URL tails, session parameters, phone numbers, emails and long digit runs
 * from every key and string. The result is then capped in length.
 */
package com.belnetix.campus.data;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面结构诊断样本。采集页面的结构信息并脱敏:
 * <ul>
 *  <li>去掉 URL 的 query / 片段与 ;jsessionid= 路径参数</li>
 *  <li>手机号、5 位以上长数字替换为 #,邮箱替换为 @</li>
 *  <li>CJK 连续串只保留词表内的词(节次/教师/地点/课程等),其余丢弃</li>
 * </ul>
 * 样本体积上限 {@link #MAX_CHARS}。
 */
public final class PageSample {

    /**
     * The cut happens before the truncation marker is appended, so output can exceed this length
     * by the marker.
     */
    public static final int MAX_CHARS = 24 * 1024;

    /**
     * Matches runs of characters from the CJK extension-A, unified and compatibility ideograph
     * ranges.
     */
    private static final Pattern CJK = Pattern.compile("[\\u3400-\\u9fff\\uf900-\\ufaff]+");
    // 5 位以上的连续数字(学号、工号等)
    private static final Pattern LONG_DIGITS = Pattern.compile("[0-9]{5,}");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+");
    // URL 的 query / 片段整段去掉
    private static final Pattern QUERY = Pattern.compile("[?#].*$");
    // ids 条目的 "标签#" 前缀
    private static final Pattern TAG_ID = Pattern.compile("^[a-z][a-z0-9-]*#");
    // ;jsessionid= 路径参数(不带 ? 时 QUERY 匹配不到)
    private static final Pattern PATH_PARAM = Pattern.compile("(?i);jsessionid=[^/?#\\s]*");
    // 带空格或短横分隔的手机号(连续 11 位数字由 LONG_DIGITS 处理)
    private static final Pattern PHONE = Pattern.compile("(?<![0-9])1[0-9]{2}[\\s-][0-9]{4}[\\s-][0-9]{4}(?![0-9])");
    /**
     * Only the first word in this list found in a CJK run is kept, so at most one word survives
     * per run.
     */
    private static final String[] KEEP_WORDS = {
            "星期", "周次", "节次", "教室", "老师", "教师", "地点", "课程", "学分", "大节", "小节", "上课"
    };

    private PageSample() {}

    /** 采集代码:遍历文档树及可访问的 frame,收集路径、标签计数/id/class/表单字段名/title 标签/表格维度。 */
    public static String collectJs() {
        // The script caps its walk at 4000 elements per document, 200 ids, 120 fields and 40
        // tables. Frames whose document throws on access are counted in crossOriginFrames, and any
        // other error returns '', which sanitize turns into "".
        return "(function(){try{var out={path:location.pathname,frames:window.frames.length,"
                + "crossOriginFrames:0,tags:{},ids:[],classes:{},fields:[],labels:{},tables:[]};"
                + "function walk(doc){var all=doc.getElementsByTagName('*');"
                + "for(var i=0;i<all.length&&i<4000;i++){var e=all[i];var t=e.tagName.toLowerCase();"
                + "out.tags[t]=(out.tags[t]||0)+1;"
                + "if(e.id&&out.ids.length<200)out.ids.push(t+'#'+e.id);"
                + "var c=(typeof e.className==='string')?e.className:'';"
                + "var cs=c.split(/\\s+/);for(var j=0;j<cs.length;j++){"
                + "if(cs[j])out.classes[cs[j]]=(out.classes[cs[j]]||0)+1;}"
                + "if((t==='input'||t==='select'||t==='textarea')&&out.fields.length<120){"
                + "var n=e.getAttribute('name')||e.id||'';"
                + "if(n)out.fields.push(t+'['+n+']'+(e.type?':'+e.type:''));}"
                + "if(t==='font'||t==='span'){var ti=e.getAttribute('title');"
                + "if(ti)out.labels[ti]=(out.labels[ti]||0)+1;}}"
                + "var ts=doc.getElementsByTagName('table');"
                + "for(var k=0;k<ts.length&&k<40;k++){var tb=ts[k];var mc=0;"
                + "for(var r=0;r<tb.rows.length;r++)mc=Math.max(mc,tb.rows[r].cells.length);"
                + "out.tables.push({id:tb.id||'',cls:(typeof tb.className==='string'?tb.className:''),"
                + "rows:tb.rows.length,maxCols:mc,rowspan:tb.querySelectorAll('[rowspan]').length});}}"
                + "walk(document);"
                + "for(var f=0;f<window.frames.length;f++){try{walk(window.frames[f].document);}"
                + "catch(e){out.crossOriginFrames++;}}"
                + "return JSON.stringify(out);}catch(e){return '';}})()";
    }

    public static String sanitize(String json) {
        // Any parse failure, including one raised while cleaning, yields "" rather than an
        // exception.
        if (json == null || json.trim().isEmpty()) return "";
        try {
            JSONObject root = new JSONObject(json);
            JSONObject clean = (JSONObject) clean(root, 0);
            String out = clean.toString();
            return out.length() > MAX_CHARS
                    ? out.substring(0, MAX_CHARS) + "…(截断)" : out;
        } catch (Exception ignored) {
            return "";
        }
    }

    // 递归清洗:键和字符串值经 scrub,清洗后为空的键丢弃;深度超过 8 截断,数组最多取 300 项
    private static Object clean(Object v, int depth) throws JSONException {
        // Depth starts at 0, so values nested deeper than eight levels below the root become "…".
        if (depth > 8) return "…";
        if (v instanceof JSONObject) {
            JSONObject in = (JSONObject) v;
            JSONObject out = new JSONObject();
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String k = it.next();
                String ck = scrub(k);
                // Keys that scrub to empty are dropped. If two keys scrub to the same text, the
                // later one overwrites the earlier.
                if (ck.isEmpty()) continue;
                out.put(ck, clean(in.get(k), depth + 1));
            }
            return out;
        }
        if (v instanceof JSONArray) {
            JSONArray in = (JSONArray) v;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length() && i < 300; i++) out.put(clean(in.get(i), depth + 1));
            return out;
        }
        if (v instanceof String) return scrub((String) v);
        return v; // number/bool/null 原样
    }

    public static String scrub(String s) {
        if (s == null) return "";
        // This applies to every string, not only URLs; a leading "tag#" such as in an ids entry
        // "div#main" is kept and only the part after it is stripped.
        Matcher tag = TAG_ID.matcher(s);
        String t = tag.lookingAt()
                ? tag.group() + QUERY.matcher(s.substring(tag.end())).replaceAll("")
                : QUERY.matcher(s).replaceAll("");        // query / 片段
        t = PATH_PARAM.matcher(t).replaceAll("");         // ;jsessionid= 路径参数
        // Phones are replaced before LONG_DIGITS runs, and emails also go before it, so digits
        // inside an email disappear into "@". For example, "138 1234 5678" becomes "#".
        t = PHONE.matcher(t).replaceAll("#");               // 手机号
        t = EMAIL.matcher(t).replaceAll("@");
        t = LONG_DIGITS.matcher(t).replaceAll("#");
        // CJK 连续串:含词表词保留该词,否则整段丢弃;英文/符号原样(结果截断到 80 字符)
        Matcher m = CJK.matcher(t);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        // Text outside CJK runs is copied as it is, and each run is replaced by its kept word or
        // by nothing. "第3节次" becomes "3节次".
        while (m.find()) {
            sb.append(t, last, m.start());
            String run = m.group();
            String kept = "";
            for (String w : KEEP_WORDS) if (run.contains(w)) { kept = w; break; }
            sb.append(kept);
            last = m.end();
        }
        sb.append(t.substring(last));
        String out = sb.toString().trim();
        // The 80-character cap applies after trimming.
        return out.length() > 80 ? out.substring(0, 80) : out;
    }
}
