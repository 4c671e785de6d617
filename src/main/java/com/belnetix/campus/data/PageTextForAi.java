/*
 * Prepares web page text for an AI import. A JavaScript snippet gathers table and body text from
 * the page. clean then normalises whitespace, drops blank and repeated lines, caps the length, and
 * masks each line. The masking applies label-based and greeting-based patterns first, keeping the
 * label and replacing only the value. It then masks ID numbers, phone numbers, e-mail addresses
 * and long digit runs with MASK.
 */
package com.belnetix.campus.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 智能导入用的页面数据清洗器。
 * <p>
 * 把明显的身份标识（label 后面跟的值、"欢迎+名字"、身份证号、手机号、邮箱、长串数字）
 * 替换成 ＊，再把正文交给 AI 整理。
 */
public final class PageTextForAi {

    /** ＊，用于把整体掩掉的占位 */
    static final String MASK = "\uff0a";

    /**
     * Cap on the cleaned output. Going past it cuts the text and adds an omission note.
     */
    public static final int MAX_CHARS = 16000;

    /**
     * label 后面跟一段非空白的值 = 大概率是姓名/学号/手机号等。
     * group1 = label，group2 = 中间分隔（冒号、空格），group3 = 值
     */
    private static final Pattern LABELED = Pattern.compile(
            "(姓\\s*名|学\\s*号|学生|考生号|身份证号?|证件号|手机号?|电话|联系方式|账号|用户名?)"
                    + "(\\s*[:：]\\s*)([^\\s|，,；;]{1,24})");

    /** 「欢迎」「您好」这种问候后面紧跟的中文名 */
    private static final Pattern GREETING = Pattern.compile(
            "(欢迎(?:您|你)?|您好|你好)(\\s*[，,：:、]?\\s*)([\\u4e00-\\u9fa5·]{2,6})(同学|老师)?");

    /**
     * The lookarounds stop a match inside a longer digit run. The last character may be X or x.
     */
    private static final Pattern ID_CARD = Pattern.compile("(?<!\\d)\\d{17}[\\dXx](?!\\d)");

    /** 11 位中国大陆手机号 */
    private static final Pattern PHONE = Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)");

    /** 8 位及以上纯数字（学号、考生号、卡号等） */
    private static final Pattern LONG_DIGITS = Pattern.compile("(?<![\\d.:-])\\d{8,}(?![\\d.:-])");

    private static final Pattern EMAIL = Pattern.compile(
            "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    private PageTextForAi() {
    }

    /** 清洗可读文本：去掉空行和相邻重复行、过长截断、并遮蔽明显的身份标识。 */
    public static String clean(String raw) {
        if (raw == null) {
            return "";
        }
        // CR is dropped, and NBSP and the ideographic space become plain spaces. This lets the
        // whitespace collapse below and the \s-based patterns treat them alike.
        String text = raw.replace("\r", "").replace('\u00A0', ' ').replace('\u3000', ' ');
        StringBuilder out = new StringBuilder();
        String last = null;
        for (String line : text.split("\\n")) {
            String trimmed = line.replaceAll("[ \\t]+", " ").trim();
            // Only adjacent repeats are dropped, compared before masking. The same line repeated
            // further down is kept.
            if (trimmed.isEmpty() || trimmed.equals(last)) {
                continue;
            }
            out.append(mask(trimmed)).append('\n');
            // The check comes after appending, so the cut can land mid-line. Text up to MAX_CHARS
            // is kept and the note is appended, so the result can be slightly longer than
            // MAX_CHARS.
            if (out.length() > MAX_CHARS) {
                out.setLength(MAX_CHARS);
                out.append("\n…（后面太长，省略了）\n");
                break;
            }
            last = trimmed;
        }
        // The final trim removes the trailing newline left by the last appended line.
        return out.toString().trim();
    }

    /** 把当前页面里所有文档（主文档 + 同源可访问的 iframe）的表格/正文文字收拢起来。 */
    public static String collectJs() {
        // Returns a JavaScript expression meant to be evaluated in a page. It takes every table
        // with at least two rows, joins its cells with " | ", and skips rows that are only
        // separators. If a document's table text is under 300 characters, it also adds up to 12000
        // characters of body text. Frames that throw on access are skipped. The whole result is
        // capped at 60000 characters, and any error gives ''.
        return "(function(){try{var out=[];"
                + "function cell(c){return (c.innerText||c.textContent||'').replace(/\\s*\\n\\s*/g,' / ').trim();}"
                + "function grab(d){if(!d||!d.body)return;var ts=d.querySelectorAll('table');var tl=0;"
                + "for(var i=0;i<ts.length;i++){var rs=ts[i].rows;if(!rs||rs.length<2)continue;var buf=[];"
                + "for(var r=0;r<rs.length;r++){var cs=rs[r].cells,row=[];for(var k=0;k<cs.length;k++)row.push(cell(cs[k]));"
                + "var line=row.join(' | ');if(line.replace(/[|\\s]/g,'').length)buf.push(line);}"
                + "if(buf.length){out.push('[表格]');out=out.concat(buf);tl+=buf.join('').length;}}"
                + "if(tl<300){out.push('[页面文字]');out.push((d.body.innerText||'').substring(0,12000));}}"
                + "grab(document);"
                + "for(var f=0;f<window.frames.length;f++){try{grab(window.frames[f].document);}catch(e){}}"
                + "return out.join('\\n').substring(0,60000);}catch(e){return '';}})()";
    }

    /** 把明显的身份标识替换成 ＊，不影响其它可读文字。 */
    public static String mask(String text) {
        // Labels and greetings go first, so their names are masked while the label words stay. The
        // fixed-format patterns come next, and the generic 8+ digit rule runs last to catch what
        // remains. For example, "学号：20201234" becomes "学号：＊".
        String out = replaceGroup(LABELED, text, 3);
        out = replaceGroup(GREETING, out, 3);
        out = ID_CARD.matcher(out).replaceAll(MASK);
        out = PHONE.matcher(out).replaceAll(MASK);
        out = EMAIL.matcher(out).replaceAll(MASK);
        out = LONG_DIGITS.matcher(out).replaceAll(MASK);
        return out;
    }

    /** 只替换匹配项中第 group 组的原文，保留前后的标签/问候语。 */
    private static String replaceGroup(Pattern pattern, String text, int group) {
        Matcher matcher = pattern.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String whole = matcher.group();
            // Group offsets are turned into positions within the whole match, so the text before
            // and after the group is copied back unchanged.
            int gs = matcher.start(group) - matcher.start();
            int ge = matcher.end(group) - matcher.start();
            // quoteReplacement stops any $ or \ in the page text from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    whole.substring(0, gs) + MASK + whole.substring(ge)));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
