/*
 * Drives the ad-blocking tab. bind() looks up its views and wires the shield toggle, the
 * block-observe switch, the pause button, the self-test and the single-domain lookup.
 * refreshStatus() repaints the hero card, badge and pause label from DnsFilterService.isRunning
 * and DnsControl's pause state, and reposts uptimeTick every minute while the filter is running or
 * paused. Rule counts, the self-test and the lookup each run on their own thread and post results
 * back with runOnUiThread, skipping the views once the activity is finishing. Turning the shield
 * on goes through prepareAndStartVpn, and only onVpnGranted actually starts the service.
 */
package com.belnetix.campus;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.view.ShieldRingView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * The Adblock tab: hero card (status + uptime + toggle ring), the block/observe
 * switch, the self-test line and the domain lookup.
 *
 * Owns its own view references and all its click-listener wiring.
 */
final class AdblockTab {

    /** Owning activity — used as the UI-thread runner and context for posts and refreshes. */
    private final MainActivity activity;
    /** The tab's root view. */
    private final View adblockFragment;
    // ── adblock tab views ───

    private MaterialCardView adblockHeroCard;
    /**
     * bind() calls setOnClickListener on this without a null check, so the layout must contain
     * R.id.btn_toggle.
     */
    private ShieldRingView toggleBtn;     // ⛨ 开关
    /**
     * Also serves as the handler for every delayed refresh and for uptimeTick; it stays null until
     * bind() runs, and refreshStatus and onVpnGranted treat null as "not bound yet".
     */
    private TextView statusText;
    private TextView statusSubtext;
    private TextView shieldBadge;

    public AdblockTab(@NonNull MainActivity activity, @NonNull View adblockFragment) {
        this.activity = activity;
        this.adblockFragment = adblockFragment;
    }

    /** Periodic refresh of the uptime / pause countdown while this tab is shown. */
    private final Runnable uptimeTick = new Runnable() {
        @Override public void run() {
            // Only refreshStatus reposts this runnable, so returning here ends the once-a-minute
            // chain until something calls refreshStatus again, for example when tab 1 is shown.
            if (activity.currentTab != MainActivity.TAB_ADBLOCK || statusText == null || activity.isFinishing()) return;
            refreshStatus();
        }
    };


    /** Look up this tab's views and wire up its listeners. */
    public void bind() {
        adblockHeroCard = adblockFragment.findViewById(R.id.adblock_hero_card);
        statusText = adblockFragment.findViewById(R.id.status_text);
        statusSubtext = adblockFragment.findViewById(R.id.status_subtext);
        shieldBadge = adblockFragment.findViewById(R.id.tv_shield_badge);
        toggleBtn = adblockFragment.findViewById(R.id.btn_toggle);
        final MaterialSwitch blockSwitch = adblockFragment.findViewById(R.id.switch_block_observe);
        // 规则数：屏蔽 / 观测 / 放行
        TextView stBlock = adblockFragment.findViewById(R.id.stat_block_count);
        TextView stObs = adblockFragment.findViewById(R.id.stat_observe_count);
        TextView stAllow = adblockFragment.findViewById(R.id.stat_allow_count);
        TextView[] statSlots = {stBlock, stObs, stAllow};
        // The dashes stay visible until the background thread below has the counts.
        for (TextView t : statSlots) if (t != null) t.setText("—");
        // 后台线程读三类规则数，回到 UI 线程再填
        new Thread(() -> {
            DomainRules r = DomainRules.get(activity.getApplicationContext());
            // The counts are read into local ints off the UI thread so the UI lambda only captures
            // plain values.
            int b = r.blockCount(), o = r.observeCount(), a = r.allowCount();
            activity.runOnUiThread(() -> {
                // Loading can outlast the activity, so the views are not touched once it is
                // finishing.
                if (activity.isFinishing()) return;
                if (stBlock != null) stBlock.setText(String.valueOf(b));
                if (stObs != null) stObs.setText(String.valueOf(o));
                if (stAllow != null) stAllow.setText(String.valueOf(a));
            });
        }, "rules-count").start();
        // Also block observed domains; takes effect once the filter restarts.
        if (blockSwitch != null) {
            // The saved value is set before the listener is attached, so this initial setChecked
            // does not write the preference back.
            blockSwitch.setChecked(Prefs.blockObserve(activity));
            blockSwitch.setOnCheckedChangeListener((b, checked) -> {
                Prefs.setBlockObserve(activity, checked);
                // The preference is saved either way; the toast only appears when a running filter
                // would keep its old behaviour.
                if (DnsFilterService.isRunning) {
                    Toast.makeText(activity, "重启拦截后对统计域名生效", Toast.LENGTH_SHORT).show();
                }
            });
        }
        toggleBtn.setOnClickListener(v -> {
            DiagLog.log(activity, "dns", DnsFilterService.isRunning ? "用户关闭拦截" : "用户开启拦截");
            // The branch reads isRunning at click time: a running filter is stopped, a stopped one
            // goes through VPN consent.
            if (DnsFilterService.isRunning) {
                DnsControl.stop(activity);
                // The repaint waits 300 ms instead of running at once, so it reads isRunning after
                // the stop has had a moment to take effect.
                statusText.postDelayed(this::refreshStatus, 300);
            } else {
                prepareAndStartVpn();
            }
        });
        {
            // 暂停：拦截开着才能暂停；暂停中或恢复逾期且护盾没开时，这个按钮直接重新开启拦截
            View pause = adblockFragment.findViewById(R.id.btn_dns_pause);
            if (pause != null) pause.setOnClickListener(v -> {
                // The resume case is tested first and uses the same condition that relabels the
                // button in refreshStatus. For example, with 10 minutes of pause left and the
                // service stopped, a tap restarts the filter instead of pausing again.
                if ((DnsControl.pausedUntil(activity) > 0 || DnsControl.resumeOverdue(activity))
                        && !DnsFilterService.isRunning) {
                    prepareAndStartVpn();
                    return;
                }
                // With no pause pending and the filter off, there is nothing to pause.
                if (!DnsFilterService.isRunning) {
                    Toast.makeText(activity, "护盾没开，不用暂停", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shared by the direct path and the dialog's confirm button, so both log, pause
                // and refresh the same way.
                Runnable doPause = () -> {
                    DiagLog.log(activity, "dns", "用户暂停拦截 30 分钟");
                    DnsControl.pause(activity, 30);
                    statusText.postDelayed(this::refreshStatus, 300);
                };
                // 通知关着时先提醒，确认后再暂停
                if (DnsControl.canNotify(activity)) doPause.run();
                else new AlertDialog.Builder(activity)
                        .setTitle("通知被关了").setMessage("30 分钟后烫梨会试着自动恢复；如果系统不让，要靠一条通知提醒你点一下。"
                                + "现在通知是关的，到点没恢复的话需要你回来手动打开。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("照样暂停", (d, w) -> doPause.run())
                        .show();
            });
        }
        {
            // 自检：跑的时候按钮禁用，结果显示在下方一行
            TextView result = adblockFragment.findViewById(R.id.tv_dns_test_result);
            View btn = adblockFragment.findViewById(R.id.btn_dns_test);
            if (btn != null) btn.setOnClickListener(v -> startSelfTest(btn, result));
        }
        {
            // 单域名查询：后台查询，结果显示在标题和详情两行
            EditText input = adblockFragment.findViewById(R.id.et_dns_lookup);
            View go = adblockFragment.findViewById(R.id.btn_dns_lookup);
            TextView title = adblockFragment.findViewById(R.id.tv_dns_lookup_title);
            TextView detail = adblockFragment.findViewById(R.id.tv_dns_lookup_detail);
            // Shared by the button and the keyboard action, so both read the current text and hide
            // the keyboard the same way.
            Runnable doLookup = () -> {
                if (input == null) return;
                // The text is passed as typed, so any trimming or checking is up to
                // DnsControl.lookup.
                final String domain = input.getText().toString();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                new Thread(() -> {
                    DnsControl.Verdict v = DnsControl.lookup(activity.getApplicationContext(), domain);
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || title == null || detail == null) return;
                        title.setVisibility(View.VISIBLE);
                        detail.setVisibility(View.VISIBLE);
                        // A good verdict gets a filled dot and G.INK; any other gets a hollow dot
                        // and G.SUB.
                        title.setTextColor(v.good ? G.INK : G.SUB);
                        title.setText((v.good ? "● " : "○ ") + v.title);
                        detail.setText(v.detail);
                    });
                }, "dns-lookup").start();
            };
            if (go != null) go.setOnClickListener(v -> doLookup.run());
            // Every editor action runs the lookup, and returning true consumes it.
            if (input != null) input.setOnEditorActionListener((v, a, e) -> { doLookup.run(); return true; });
        }
    }

    /**
     * DNS 自检：后台解析一个广告域名，结果写回 result 行。
     */
    private void startSelfTest(final View btn, final TextView result) {
        // The button stays disabled until the result is posted, so self-tests cannot overlap. If
        // the activity finishes first, it is never re-enabled.
        btn.setEnabled(false);
        if (result != null) { result.setVisibility(View.VISIBLE); result.setTextColor(G.SUB);
            result.setText("正在解析一个广告域名…"); }
        new Thread(() -> {
            final DnsControl.Verdict v = DnsControl.selfTest(activity.getApplicationContext());
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return; // Activity 已结束就不再碰视图
                btn.setEnabled(true);
                // The button is re-enabled before the null check, so a layout without the result
                // line still gets its button back.
                if (result == null) return;
                result.setTextColor(v.good ? G.INK : G.alarm());
                // A good verdict with title T and detail D shows as "✓ T · D"; a bad one gets "✕"
                // and the alarm colour.
                result.setText((v.good ? "✓ " : "✕ ") + v.title + " · " + v.detail);
            });
        }, "dns-selftest").start();
    }


    /** Start the local DNS filter service and mark it as started. */
    public static void startService(Context ctx) {
        Intent intent = new Intent(ctx, DnsFilterService.class).setAction("com.belnetix.campus.START_DNS");
        // From Android 8.0 (API 26), starting the service this way requires it to call
        // startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
        else ctx.startService(intent);
        // This is recorded as soon as the start is requested, without waiting for the service to
        // report that it is running.
        DnsControl.markStarted(ctx);
    }


    /** Ask for VPN consent if needed; start the filter right away if it is already granted. */
    public void prepareAndStartVpn() {
        // VpnService.prepare returns null when consent is already held, and otherwise returns the
        // system consent intent.
        Intent consent = VpnService.prepare(activity);
        if (consent != null) {
            // The consent result goes to the activity's onActivityResult under REQ_VPN.
            activity.startActivityForResult(consent, MainActivity.REQ_VPN);
        } else {
            onVpnGranted();
        }
    }


    /**
     * Starts the filter, then repaints after 500 ms so the new state has time to show. It is safe
     * to call before bind() because of the null check.
     */
    public void onVpnGranted() {
        startService(activity);
        if (statusText != null) statusText.postDelayed(this::refreshStatus, 500);
    }


    public void onVpnDenied() {
        // Only the headline changes; the subtext and badge keep their old values until the next
        // refreshStatus.
        if (statusText != null) statusText.setText("VPN 授权被拒绝，无法开启拦截");
    }


    public void refreshStatus() {
        if (statusText == null) return; // 还没 bind 就什么都不做
        // Any pending tick is removed first, so repeated calls leave at most one tick queued.
        statusText.removeCallbacks(uptimeTick);
        boolean running = DnsFilterService.isRunning;
        long resumeAt = DnsControl.pausedUntil(activity);
        boolean stuck = DnsControl.resumeOverdue(activity);
        if (toggleBtn != null) toggleBtn.setOn(running);
        if (adblockHeroCard != null) {
            // The card background switches to G.CARD while running and to G.CHIP otherwise.
            adblockHeroCard.setCardBackgroundColor(running ? G.CARD : G.CHIP);
        }
        if (running) {
            statusText.setText(R.string.adblock_on);
            if (statusSubtext != null) statusSubtext.setText(DnsControl.uptimeLabel(DnsControl.uptimeMs(activity)));
            if (shieldBadge != null) {
                shieldBadge.setText("● ACTIVE");
                shieldBadge.setTextColor(G.GLASS ? G.INK : G.ACCENT);
            }
            // While running, the uptime label refreshes once a minute for as long as tab 1 stays
            // current.
            statusText.postDelayed(uptimeTick, 60_000);
        } else {
            // stuck takes priority over a pending pause, which takes priority over plain off. If
            // resumeOverdue is true, the overdue message wins even when pausedUntil is still
            // positive.
            statusText.setText(stuck ? "暂停已结束，护盾还没开" : resumeAt > 0 ? "护盾暂停中" : activity.getString(R.string.adblock_off));
            if (statusSubtext != null) statusSubtext.setText(stuck ? "系统没让后台自动恢复，点一下护盾或「现在恢复」"
                    : resumeAt > 0 ? DnsControl.pauseLabel(resumeAt, System.currentTimeMillis())
                    : "点一下护盾开启本地 DNS 拦截");
            if (shieldBadge != null) {
                shieldBadge.setText(stuck ? "! NOT RESUMED"
                        : resumeAt > 0 ? "Ⅱ PAUSED" : "○ STANDBY");
                shieldBadge.setTextColor(stuck ? G.alarm() : G.INK);
            }
            // Plain standby schedules no tick, since nothing on screen changes with time.
            if (resumeAt > 0) statusText.postDelayed(uptimeTick, 60_000); // 一分钟刷一次"还剩多久"
        }
        // 暂停中或恢复逾期且护盾没开：按钮改成「现在恢复」
        View tab = adblockFragment;
        if (tab != null) {
            TextView pauseBtn = tab.findViewById(R.id.btn_dns_pause);
            // The label uses the same condition as the pause button's resume branch, so the text
            // always matches what a tap will do.
            if (pauseBtn != null) pauseBtn.setText((resumeAt > 0 || stuck) && !running ? "现在恢复" : "暂停 30 分钟");
        }
    }
}
