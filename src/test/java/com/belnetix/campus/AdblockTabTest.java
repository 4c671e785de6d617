/*
 * Drives the 拦截 tab of MainActivity and the quick-settings tile under Robolectric. It checks that
 * the shield asks for VPN consent, starts and stops DnsFilterService, pauses with a countdown and
 * resumes, and that the self-test and domain lookup report the right results. ShadowTunBuilder
 * records each tunnel setting the service makes, and ShadowCollapsingTile sends the tile's
 * PendingIntent at once. Robolectric does not run started services by itself, so every step that
 * makes the app start a service is followed by deliver(), which feeds the queued intents into the
 * one shared service controller. setUp resets consent to "still needed" and clears the recorded
 * settings, and tearDown ends any service still alive.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 拦截 tab from the app's start: rule counts, status, the shield, pause and resume, the tile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdblockTabTest.ShadowTunBuilder.class, AdblockTabTest.ShadowCollapsingTile.class}, instrumentedPackages = "com.belnetix.campus")
public class AdblockTabTest {

    /**
     * The system's part of the tunnel: it takes the addresses (the JVM has no Android
     * InetAddress.parseNumericAddress for the framework's own code) and establish() gives a
     * descriptor, here of an empty file.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        /**
         * Static, so the builder calls of every service instance land in one list. Each call
         * appends one line ("address a/p", "dns a" or "route a/p") in call order, so a test can
         * compare the whole tunnel setup at once. setUp clears it before each test.
         */
        static final List<String> config = new ArrayList<>();
        /**
         * The builder being shadowed; each method returns it so the app's chained builder calls
         * keep working.
         */
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            config.add("address " + address + "/" + prefix);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            config.add("dns " + address);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            config.add("route " + address + "/" + prefix);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // A temp file opened read-write gives the service a real file descriptor to read and
            // write, and deleteOnExit removes the file when the JVM ends.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** The system's part of collapsing the panel and starting what the tile hands it. */
    @Implements(TileService.class)
    public static class ShadowCollapsingTile extends ShadowTileService {
        @Implementation
        protected void startActivityAndCollapse(PendingIntent open) throws PendingIntent.CanceledException {
            // Sending the intent at once puts the activity the tile asked for into the app's
            // started-activity queue, where tileStartsAndStopsTheFilter reads it back.
            open.send();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Null while no filter service is alive; deliver() creates it on the first start intent and
    // sets it back to null when the service stops itself.
    private ServiceController<DnsFilterService> service;

    @Before
    public void setUp() {
        // A non-null prepare result makes VpnService.prepare report that consent is still needed,
        // so each test starts without consent; setting null later means consent was already given.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        ShadowTunBuilder.config.clear();
    }

    @After
    public void tearDown() {
        // Ends the lifecycle of a service left running by a test that finished with the filter on.
        if (service != null) service.destroy();
    }

    /** The system's part of startService: each intent the app sent reaches the filter service. */
    private void deliver() {
        // Drains the application's started-service queue; each getNextStartedService call removes
        // one intent, and the loop ends when none are left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // The controller is built only from the first intent. Later intents reach the same
            // instance through withIntent, as the system reuses a running service.
            if (service == null) service = Robolectric.buildService(DnsFilterService.class, i).create();
            // Passes flags 0 and start id 1 to onStartCommand.
            service.withIntent(i).startCommand(0, 1);
            // Once the service has called stopSelf, it is destroyed and the field cleared, so the
            // next start intent builds a fresh service as the system would.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    // Assumes the view under id is a TextView; any other view type fails the cast.
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the tab's delayed repaint (300–500 ms after a change) run. */
    private static void later() {
        // 600 ms is past the longest of those delays, so one call runs whichever repaint is
        // pending.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void shieldAsksForConsentThenPausesAndResumes() throws Exception {
        // setup() takes the activity through create, start and resume; tapDock then switches to
        // the 拦截 tab, whose hero card must be on screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsTest.tapDock(main, 1);
        assertTrue(main.findViewById(R.id.adblock_hero_card).isShown());
        assertEquals(main.getString(R.string.adblock_off), text(main, R.id.status_text));
        assertEquals("○ STANDBY", text(main, R.id.tv_shield_badge));
        DomainRules rules = DomainRules.get(app);
        // The rule counts arrive from a background load and show "—" until then. This polls up to
        // 100 times, 50 ms apart (about 5 s), running the main looper each round so the posted
        // counts land.
        for (int i = 0; i < 100 && text(main, R.id.stat_block_count).equals("—"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The counts are compared with DomainRules itself rather than fixed numbers, so they
        // follow whatever rule set is loaded.
        assertEquals(String.valueOf(rules.blockCount()), text(main, R.id.stat_block_count));
        assertEquals(String.valueOf(rules.observeCount()), text(main, R.id.stat_observe_count));
        assertEquals(String.valueOf(rules.allowCount()), text(main, R.id.stat_allow_count));

        // The shield asks for VPN consent first.
        SettingsTest.click(main, R.id.btn_toggle);
        // Because prepare still returns an intent, the tap must start the consent screen with
        // request code 1001 and must not start the filter yet.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        assertEquals("android.net.vpn.CONSENT", consent.intent.getAction());
        assertFalse(DnsFilterService.isRunning);

        // Granted: the filter starts and the tab says so.
        ShadowVpnService.setPrepareResult(null);
        // Prepare is set to null first, so when the app checks again it sees consent granted;
        // onActivityResult is then called directly, as the system would after the consent screen.
        main.onActivityResult(1001, Activity.RESULT_OK, null);
        deliver();
        assertTrue(DnsFilterService.isRunning);
        // Only the virtual DNS address is routed into the tunnel.
        assertEquals(Arrays.asList("address 10.111.222.1/32", "dns 10.111.222.2", "route 10.111.222.2/32"),
                ShadowTunBuilder.config);
        // The status views repaint after a delay, so they are read only after later().
        later();
        assertEquals(main.getString(R.string.adblock_on), text(main, R.id.status_text));
        assertEquals("● ACTIVE", text(main, R.id.tv_shield_badge));
        // The subtext for a filter that has just started.
        assertEquals("刚刚开启", text(main, R.id.status_subtext));

        // Pause with notifications off: a warning first, then 30 minutes off with a countdown.
        SettingsTest.click(main, R.id.btn_dns_pause);
        // Notifications are off, so the pause shows a warning dialog first; its positive button
        // confirms the pause.
        SettingsTest.press(DialogInterface.BUTTON_POSITIVE);
        deliver();
        assertFalse(DnsFilterService.isRunning);
        later();
        assertEquals("护盾暂停中", text(main, R.id.status_text));
        assertEquals("Ⅱ PAUSED", text(main, R.id.tv_shield_badge));
        assertEquals("30 分钟后自动恢复", text(main, R.id.status_subtext));
        // Advancing the main looper's clock by 10 minutes turns the 30-minute countdown into 20,
        // which shows the subtext is recomputed and repainted while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals("20 分钟后自动恢复", text(main, R.id.status_subtext));

        // 现在恢复 starts it again at once and ends the pause.
        assertEquals("现在恢复", text(main, R.id.btn_dns_pause));
        SettingsTest.click(main, R.id.btn_dns_pause);
        deliver();
        assertTrue(DnsFilterService.isRunning);
        // A pausedUntil of 0 means no pause is pending, so nothing will resume the filter later.
        assertEquals(0, DnsControl.pausedUntil(app));
        later();
        assertEquals("● ACTIVE", text(main, R.id.tv_shield_badge));
        assertEquals("暂停 30 分钟", text(main, R.id.btn_dns_pause));

        // The shield turns it off.
        SettingsTest.click(main, R.id.btn_toggle);
        // Tapping the shield again sends a stop intent; deliver() runs it and drops the stopped
        // service.
        deliver();
        assertFalse(DnsFilterService.isRunning);
        later();
        assertEquals("○ STANDBY", text(main, R.id.tv_shield_badge));
    }

    @Test
    public void tileStartsAndStopsTheFilter() {
        // The tile service is built directly; onStartListening makes it refresh its tile from the
        // current filter state.
        ServiceController<DnsTileService> tile = Robolectric.buildService(DnsTileService.class).create();
        tile.get().onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.get().getQsTile().getState());

        ShadowVpnService.setPrepareResult(null);
        // With consent already given, a click starts the filter service without opening any
        // activity.
        tile.get().onClick();
        deliver();
        assertTrue(DnsFilterService.isRunning);
        tile.get().onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.get().getQsTile().getState());
        assertEquals("已开启", tile.get().getQsTile().getSubtitle());

        tile.get().onClick();
        deliver();
        assertFalse(DnsFilterService.isRunning);
        // Runs the main-looper tasks due within 500 ms, so the tile's refresh after the stop has
        // happened before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Tile.STATE_INACTIVE, tile.get().getQsTile().getState());

        // Without consent the tile opens the app, which asks for it on the 拦截 tab.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        // Without consent the click goes through startActivityAndCollapse; the shadow sends the
        // PendingIntent at once, so the opening intent is waiting in the app's queue.
        tile.get().onClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // Built with the tile's intent, the activity must open on the 拦截 tab and start the consent
        // request 1001 by itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.adblock_hero_card).isShown());
        assertEquals(1001, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    /** Waits for the tab's background thread to post text into view id. */
    private static String posted(Activity a, int id, String busy) throws InterruptedException {
        // Keeps waiting while the view is empty or still shows the busy text, up to 100 rounds of
        // 50 ms. After that it returns whatever is shown, so a stuck result fails the assertion
        // with the actual text.
        for (int i = 0; i < 100 && (text(a, id).isEmpty() || text(a, id).equals(busy)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return text(a, id);
    }

    @Test
    public void selfTestAndLookupFromTheTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsTest.tapDock(main, 1);
        SettingsTest.click(main, R.id.btn_dns_test);
        // With the filter not running, the self-test must report that the shield is off.
        assertTrue(posted(main, R.id.tv_dns_test_result, "正在解析一个广告域名…").startsWith("✕ 护盾没开"));

        ShadowVpnService.setPrepareResult(null);
        main.onActivityResult(1001, Activity.RESULT_OK, null);
        deliver();
        SettingsTest.click(main, R.id.btn_dns_test);
        assertTrue(posted(main, R.id.tv_dns_test_result, "正在解析一个广告域名…").startsWith("✓ 拦截生效"));

        ((android.widget.EditText) main.findViewById(R.id.et_dns_lookup)).setText(" HTTPS://Ads.Adjust.com:443/x ");
        // The input has spaces, a scheme, mixed case, a port and a path. The blocked verdict shows
        // the lookup reduces it to its host before matching the rules.
        SettingsTest.click(main, R.id.btn_dns_lookup);
        // An empty busy text means wait only until the title is filled in.
        assertEquals("● 会被拦截", posted(main, R.id.tv_dns_lookup_title, ""));
    }
}
