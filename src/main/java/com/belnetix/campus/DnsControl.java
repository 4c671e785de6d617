/*
 * Starts, stops and pauses the local DNS filter (DnsFilterService) and keeps its state in its own
 * SharedPreferences file: when it was started, when a pause ends and whether the resume after a
 * pause failed. A pause arms an alarm for ResumeReceiver, which restarts the filter, or, when the
 * system refuses the start, marks the resume overdue and posts a notice that leads back to the app.
 * lookup tells how the rules treat a typed domain, and selfTest resolves a blocked ad domain
 * through the system resolver to see whether the filter really answers it.
 */
package com.belnetix.campus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * 拦截的开关、暂停与自动恢复、单域名查询和自检。
 */
public final class DnsControl {
    private static final String FILE = "dns_control";
    private static final String KEY_STARTED_AT = "started_at";
    private static final String KEY_RESUME_AT = "resume_at";
    private static final String KEY_OVERDUE = "resume_overdue";
    /** Same id, name and importance as the dns_pause channel outline in Notify. */
    static final String CH_PAUSE = "dns_pause";
    private static final int NOTIF_OVERDUE = 2202;
    private static final int REQ_RESUME = 63;
    private static final int REQ_OPEN = 23;
    /** Labels of letters, digits, '-' and '_', at least two of them, 253 characters at most. */
    private static final Pattern DOMAIN = Pattern.compile(
            "(?=.{1,253}$)[a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?(\\.[a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?)+");

    private DnsControl() {}

    /** 查询或自检的结论：good 为真时界面用实心点 / ✓。 */
    public static final class Verdict {
        public final boolean good;
        public final String title;
        public final String detail;

        Verdict(boolean good, String title, String detail) {
            this.good = good;
            this.title = title;
            this.detail = detail;
        }
    }

    public static boolean running() {
        return DnsFilterService.isRunning;
    }

    /**
     * Starts the filter when VPN consent is already held. False when consent is missing or the
     * system refuses the start (a foreground service started from the background).
     */
    public static boolean start(Context c) {
        if (VpnService.prepare(c) != null) return false;
        Intent i = new Intent(c, DnsFilterService.class).setAction(DnsFilterService.ACTION_START);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (IllegalStateException | SecurityException e) {
            return false;
        }
        markStarted(c);
        return true;
    }

    /** Stops the filter; an explicit stop also drops any pending pause. */
    public static void stop(Context c) {
        sp(c).edit().remove(KEY_STARTED_AT).remove(KEY_RESUME_AT).remove(KEY_OVERDUE).apply();
        cancelResume(c);
        c.startService(new Intent(c, DnsFilterService.class).setAction(DnsFilterService.ACTION_STOP));
    }

    /** Records the start for uptimeMs and ends any pause or overdue resume. */
    public static void markStarted(Context c) {
        sp(c).edit().putLong(KEY_STARTED_AT, System.currentTimeMillis())
                .remove(KEY_RESUME_AT).remove(KEY_OVERDUE).apply();
        cancelResume(c);
    }

    public static long uptimeMs(Context c) {
        long at = sp(c).getLong(KEY_STARTED_AT, 0L);
        return at > 0 ? Math.max(0L, System.currentTimeMillis() - at) : 0L;
    }

    /** Minutes are the finest step, since the tab repaints once a minute. */
    public static CharSequence uptimeLabel(long ms) {
        long min = ms / 60_000L;
        if (min < 1) return "刚刚开启";
        if (min < 60) return "已运行 " + min + " 分钟";
        long h = min / 60;
        if (h < 24) return "已运行 " + h + " 小时 " + (min % 60) + " 分钟";
        return "已运行 " + (h / 24) + " 天 " + (h % 24) + " 小时";
    }

    /** Stops the filter now and arms an alarm that starts it again after the given minutes. */
    public static void pause(Context c, int minutes) {
        stop(c);
        long at = System.currentTimeMillis() + minutes * 60_000L;
        sp(c).edit().putLong(KEY_RESUME_AT, at).apply();
        Wake.at(c, at, resumePending(c));
    }

    /** When the pending pause ends, in ms; 0 when no pause is pending. */
    public static long pausedUntil(Context c) {
        return sp(c).getLong(KEY_RESUME_AT, 0L);
    }

    /** True when a pause ended but the system did not let the filter start again. */
    public static boolean resumeOverdue(Context c) {
        return sp(c).getBoolean(KEY_OVERDUE, false);
    }

    /** e.g. "30 分钟后自动恢复"; a part of a minute counts as a whole one. */
    public static CharSequence pauseLabel(long resumeAt, long now) {
        long left = resumeAt - now;
        if (left <= 0) return "马上自动恢复";
        return ((left + 59_999L) / 60_000L) + " 分钟后自动恢复";
    }

    public static boolean canNotify(Context c) {
        // From API 33 the POST_NOTIFICATIONS runtime grant is needed; below that only the
        // app-level notification switch counts.
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    /**
     * How the rules treat a domain typed by the user. The text is trimmed and lower-cased, and a
     * scheme, path, port and trailing dot are dropped, so a pasted URL works too.
     */
    public static Verdict lookup(Context c, String raw) {
        String d = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (d.isEmpty()) return new Verdict(false, "先输入一个域名", "例如 ad.example.com，也可以粘贴一个网址");
        int scheme = d.indexOf("://");
        if (scheme >= 0) d = d.substring(scheme + 3);
        for (char end : new char[]{'/', '?', '#'}) {
            int i = d.indexOf(end);
            if (i >= 0) d = d.substring(0, i);
        }
        int at = d.lastIndexOf('@');
        if (at >= 0) d = d.substring(at + 1);
        int port = d.indexOf(':');
        if (port >= 0) d = d.substring(0, port);
        while (d.endsWith(".")) d = d.substring(0, d.length() - 1);
        if (!DOMAIN.matcher(d).matches()) {
            return new Verdict(false, "这不是域名", "「" + raw.trim() + "」里找不到域名，试试 ad.example.com 这样的写法");
        }
        DomainRules r = DomainRules.get(c);
        String off = running() ? "" : "（护盾现在没开）";
        String blockRule = suffixIn(d, r.blockSet());
        if (r.shouldBlock(d, false)) {
            return new Verdict(true, "会被拦截", d + " 命中拦截规则 " + blockRule + "，查询直接回 0.0.0.0" + off);
        }
        if (blockRule != null) {
            // Only an allow entry keeps a domain under a block rule from being blocked.
            return new Verdict(false, "放行", d + " 在放行名单里，优先于拦截规则 " + blockRule + "，照常解析");
        }
        if (r.shouldBlock(d, true)) {
            return Prefs.blockObserve(c)
                    ? new Verdict(true, "统计域名 · 会被拦截", d + " 在观察名单里，「拦截统计域名」已打开" + off)
                    : new Verdict(false, "统计域名 · 只观察", d + " 在观察名单里，打开「拦截统计域名」才会拦截");
        }
        return new Verdict(false, "不在规则里", d + " 不拦截，照常解析");
    }

    /**
     * Resolves a blocked ad domain through the system resolver: 0.0.0.0 / :: means the filter
     * answered it, a real address means the query went around it (e.g. Private DNS).
     */
    public static Verdict selfTest(Context c) {
        if (!running()) return new Verdict(false, "护盾没开", "先点一下护盾开启拦截，再来自检");
        DomainRules r = DomainRules.get(c);
        String probe = null;
        for (String d : new TreeSet<>(r.blockSet())) {
            if (r.shouldBlock(d, false)) { probe = d; break; }
        }
        if (probe == null) return new Verdict(false, "没有拦截规则", "规则没读到，拦截名单是空的");
        try {
            InetAddress[] all = InetAddress.getAllByName(probe);
            for (InetAddress a : all) {
                if (!a.isAnyLocalAddress()) {
                    return new Verdict(false, "没拦住", probe + " → " + a.getHostAddress()
                            + "，查询绕过了护盾（比如开着私人 DNS）");
                }
            }
            return new Verdict(true, "拦截生效", probe + " → " + all[0].getHostAddress());
        } catch (UnknownHostException e) {
            return new Verdict(false, "解析失败", probe + " 没有结果：网络不通，或上游 DNS 出错");
        }
    }

    /** The rule in set that d or one of its parent domains equals, or null. */
    private static String suffixIn(String d, Set<String> set) {
        for (String s = d; ; s = s.substring(s.indexOf('.') + 1)) {
            if (set.contains(s)) return s;
            if (s.indexOf('.') < 0) return null;
        }
    }

    /** Opens MainActivity with a host action (tangli_action / tangli_value), as the tile does. */
    static Intent hostAction(Context c, String action, String value) {
        return new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("tangli_action", action)
                .putExtra("tangli_value", value);
    }

    /** The alarm's end of a pause: start again, or mark the resume overdue and say so. */
    static void resume(Context c) {
        if (start(c)) return;
        sp(c).edit().remove(KEY_RESUME_AT).putBoolean(KEY_OVERDUE, true).apply();
        if (!canNotify(c)) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                    new NotificationChannel(CH_PAUSE, "拦截暂停", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(c, CH_PAUSE);
        } else {
            b = new Notification.Builder(c);
        }
        PendingIntent open = PendingIntent.getActivity(c, REQ_OPEN, hostAction(c, "dns", "start"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.drawable.ic_nav_shield)
                .setContentTitle("暂停结束了，拦截还没恢复")
                .setContentText("系统没让烫梨在后台自动恢复，点一下重新打开护盾")
                .setAutoCancel(true)
                .setContentIntent(open);
        try { nm.notify(NOTIF_OVERDUE, b.build()); } catch (SecurityException ignored) { }
    }

    private static void cancelResume(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(resumePending(c));
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIF_OVERDUE);
    }

    private static PendingIntent resumePending(Context c) {
        return PendingIntent.getBroadcast(c, REQ_RESUME, new Intent(c, ResumeReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** 暂停到点：试着重新开启拦截。 */
    public static final class ResumeReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            resume(c);
        }
    }
}
