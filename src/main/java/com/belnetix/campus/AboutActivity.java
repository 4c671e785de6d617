/*
 * Builds the settings and about screen as three cards of tappable rows, followed by footer text,
 * and connects each row to its handler. On creation it initialises G, draws the page, then runs a
 * silent update check. After drawing, the update row's subtitle and trailing text views are
 * captured so that the check's callback can rewrite them. A manual check takes the same path but
 * also reports its result with a dialog or toast, and a pending flag stops checks from
 * overlapping. The mail handler writes a diagnostic report to a file and first tries a send intent
 * that carries the attachment, falling back to a body-only mailto intent and finally to copying
 * the address.
 */
package com.belnetix.campus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 设置 / 关于。三块：项目、问题反馈、许可。版本号 7 连点进调试台。
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Appended to the email body only when the diagnostic log was attached; the body-only fallback
     * leaves it out.
     */
    static final String ATTACH_NOTE = "已自动附上诊断日志（不含学号、姓名、Cookie），不想发可以删掉。"
            + "课表显示不对的话，最好再附一张截图。";

    /** 反馈邮箱 */
    private static final String MAIL = "feedback@tangli.example";

    /**
     * Uptime of the previous tap on the version line; a gap of more than 1500 ms restarts the
     * count.
     */
    private long lastVerTap;
    private int verTaps;

    /**
     * Found by position inside the update row in bindUpdateRow and null until then, which
     * setUpdate tolerates.
     */
    private TextView updateSub, updateTrail;
    /**
     * True while a fetch is pending; a request made during that time is dropped, not queued.
     */
    private boolean checking;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
        // render must run before checkUpdate, because checkUpdate calls setUpdate at once and
        // needs the view fields that render binds.
        render();
        checkUpdate(false);   // 进屏自动检查
    }

    private void render() {
        LinearLayout root = Ui.page(this, "设置", "烫梨",
                "v1.4.5-preview.3 · 东华理工大学非官方校园工具");

        Ui.label(this, root, "PROJECT · 项目");
        LinearLayout project = Ui.card(this, root);
        Ui.row(this, project, "01", "GitHub 项目主页",
                "觉得好用就点个 Star，让更多同学找到它", "★ STAR",
                v -> Updater.open(this, "https://code.example/example-dev/tangli"));
        View upd = Ui.row(this, project, "02", "检查更新",
                "正在检查…", "…", v -> checkUpdate(true));
        // Assumes the row's layout: child 1 is a column whose second child is the subtitle, and
        // child 2 is the trailing text.
        bindUpdateRow(upd);
        Ui.row(this, project, "03", "全部版本与更新日志",
                "历史版本都在这里下载", "↗ WEB",
                v -> Updater.open(this, "https://code.example/example-dev/tangli/releases"));
        Ui.row(this, project, "04", "自动检查更新",
                "打开时检查，6 小时内最多一次", Prefs.updateAutoCheck(this) ? "ON" : "OFF",
                v -> { Prefs.setUpdateAutoCheck(this, !Prefs.updateAutoCheck(this)); recreate(); });
        Ui.row(this, project, "05", "使用指南",
                "登录后怎么同步课表、查成绩、去广告", "?", v -> LoginGuide.show(this, null));

        Ui.label(this, root, "FEEDBACK · 问题反馈");
        LinearLayout feedback = Ui.card(this, root);
        // 首位：一键把诊断日志发给开发者
        Ui.row(this, feedback, "00", "一键发送错误日志",
                "直接传给开发者，拿一个报告码 · 不含学号姓名", "SEND", v -> DiagLog.upload(this));
        Ui.row(this, feedback, "01", "发邮件反馈", MAIL + " · 自动附诊断日志", "MAIL",
                v -> mail());
        Ui.row(this, feedback, "02", "在 GitHub 提 Issue",
                "需要 GitHub 账号，方便追踪进度", "↗ WEB",
                v -> Updater.open(this, "https://code.example/example-dev/tangli/issues/new"));
        Ui.row(this, feedback, "03", "复制邮箱地址",
                "邮件打不开时用", "COPY", v -> {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("email", MAIL));
                    Toast.makeText(this, "已复制 " + MAIL, Toast.LENGTH_SHORT).show();
                });
        Ui.row(this, feedback, "04", "导出诊断日志",
                "课表不对、同步失败时导出，连同截图一起发来", "EXPORT", v -> DiagLog.export(this));
        TextView hint = Ui.text(this, root,
                "反馈时说清楚哪个页面、做了什么、看到了什么，最好附一张截图。"
                        + "发邮件反馈会自动带上版本号、机型和诊断日志"
                        + "（不含学号、姓名、Cookie），不想发可以在邮件里删掉附件。",
                12, G.MUTE);
        hint.setPadding(Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4), 0);

        Ui.label(this, root, "LICENSE · 许可");
        LinearLayout license = Ui.card(this, root);
        Ui.row(this, license, "01", "GPL-3.0 开源许可",
                "可自由使用和修改，改版须同样开源 · © Example Dev", "↗ WEB",
                v -> Updater.open(this, "https://code.example/example-dev/tangli/blob/main/LICENSE"));
        Ui.row(this, license, "02", "广告规则", "部分来自 anti-AD（MIT）",
                "↗ WEB", v -> Updater.open(this, "https://github.com/privacy-protection-tools/anti-AD"));
        TextView disclaimer = Ui.text(this, root,
                "非官方工具，与东华理工大学无关。教务数据以学校系统为准，成绩计算仅供参考。"
                        + "烫梨不保存任何账号密码。", 12, G.MUTE);
        disclaimer.setPadding(Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 4), 0);

        TextView version = Ui.text(this, root,
                "烫梨 v1.4.5-preview.3 · build 62", 11, G.MUTE);
        version.setTypeface(Typeface.MONOSPACE);
        version.setPadding(Ui.dp(this, 4), Ui.dp(this, 18), Ui.dp(this, 4), Ui.dp(this, 8));
        version.setOnClickListener(v -> {
            long now = SystemClock.uptimeMillis();
            // Example: taps at 0, 800 and 2500 ms count 1, 2, then reset back to 1, because the
            // last gap of 1700 ms exceeds 1500.
            if (now - lastVerTap > 1500) verTaps = 0;
            lastVerTap = now; verTaps++;
            // Taps four to six show how many remain (3, 2, 1); the seventh opens the debug screen
            // and zeroes the count, so the next tap starts over.
            if (verTaps >= 7) {
                verTaps = 0;
                startActivity(new Intent(this, DebugActivity.class));
            } else if (verTaps >= 4) {
                Toast.makeText(this, "再点 " + (7 - verTaps) + " 次进入调试台",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 进屏自动检查和「检查更新」行都走这里。手动点击时有结果要说出来。 */
    private void checkUpdate(boolean manual) {
        if (checking) return;
        checking = true;
        setUpdate("正在检查…", "…", G.MUTE);
        Updater.fetchLatest(rel -> {
            // Cleared before the isFinishing check, so the flag cannot stay set when the activity
            // is closing.
            checking = false;
            // Skips updating views that belong to an activity already finishing.
            if (isFinishing()) return;
            if (rel == null) {
                setUpdate("连不上 GitHub，稍后再试或点「全部版本」", "重试", G.MUTE);
                return;
            }
            // Recorded only after a successful fetch, so a failed attempt does not count as a
            // check.
            Prefs.setUpdateCheckedAt(this, System.currentTimeMillis());
            if (Updater.isNewer(rel)) {
                setUpdate("新版本 " + rel.tag + " 可以下载", "● NEW", G.ACCENT);
                // An automatic check only marks the row; the dialog or toast appears only when the
                // user asked.
                if (manual) Updater.showDialog(this, rel, false);
            } else {
                setUpdate("已是最新版本", "✓", G.MUTE);
                if (manual) Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindUpdateRow(View r) {
        LinearLayout col = (LinearLayout) ((LinearLayout) r).getChildAt(1);
        // If the column has a single child, updateSub stays null and only the trailing text
        // changes.
        updateSub = col.getChildCount() > 1 ? (TextView) col.getChildAt(1) : null;
        updateTrail = (TextView) ((LinearLayout) r).getChildAt(2);
    }

    private void setUpdate(String sub, String trail, int color) {
        if (updateSub != null) updateSub.setText(sub);
        if (updateTrail != null) {
            updateTrail.setText(trail);
            updateTrail.setTextColor(color);
        }
    }

    private void mail() {
        // 正文带上版本号、机型和系统信息
        String deviceInfo = "版本：v1.4.5-preview.3 (62)\n"
                + "机型：" + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "系统：Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
        Uri logUri = null;
        try {
            // The name carries month, day, hour and minute, for example 0315-0942, so two exports
            // within the same minute reuse one file name.
            File log = ShareFiles.exportFile(this, "tangli-diag-"
                    + new SimpleDateFormat("MMdd-HHmm", Locale.US)
                    .format(new Date()) + ".txt");
            try (FileOutputStream out = new FileOutputStream(log)) {
                out.write(DiagLog.buildReport(this)
                        .getBytes(StandardCharsets.UTF_8));
            }
            // Shares a content URI rather than a file path, because other apps cannot read this
            // app's private file directly.
            logUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", log);
        } catch (Throwable ignored) {
            // 附件失败 → 按无附件走
        }
        // Any failure while writing or sharing the file leaves logUri null, so the mail goes out
        // without an attachment.
        boolean withLog = logUri != null;
        String subject = "[烫梨反馈] v1.4.5-preview.3";

        // 优先：SEND + 附件。ClipData 加读授权，收件 app 才能读到附件
        if (withLog) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("message/rfc822");
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{MAIL});
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.putExtra(Intent.EXTRA_TEXT, "\n\n\n————\n" + ATTACH_NOTE + "\n" + deviceInfo);
            send.putExtra(Intent.EXTRA_STREAM, logUri);
            // The clip data and the grant flag together give the chosen mail app permission to
            // read the attached log.
            send.setClipData(ClipData.newRawUri("diag", logUri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Either check passing is enough to open the chooser; if both find nothing, the
            // attachment path is skipped and the body-only mail is tried.
            if (send.resolveActivity(getPackageManager()) != null
                    || hasAnySendTarget(send)) {
                try {
                    startActivity(Intent.createChooser(send, "选择邮件应用"));
                    // Returns only when the chooser started; an exception falls through to the
                    // body-only intent below.
                    return;
                } catch (Exception ignored) { /* 落到 SENDTO */ }
            }
        }

        // 只有正文、没有附件
        Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // The mailto URI has no address, so the recipient comes only from this extra; the
        // attachment note is left out because no file is sent.
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{MAIL});
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, "\n\n\n————\n" + deviceInfo);
        try {
            startActivity(Intent.createChooser(send, "选择邮件应用"));
        } catch (Exception e) {
            // 至少把邮箱地址给出去
            Toast.makeText(this, "没有邮件应用，邮箱已复制", Toast.LENGTH_SHORT).show();
            // Last resort when no app can handle even the plain mailto intent.
            ClipboardManager m = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            m.setPrimaryClip(ClipData.newPlainText("email", MAIL));
        }
    }

    private boolean hasAnySendTarget(Intent send) {
        // Any exception from the query is treated as no available target.
        try { return !getPackageManager().queryIntentActivities(send, 0).isEmpty(); }
        catch (Exception e) { return false; }
    }
}
