/*
 * Tests the DNS filter in three ways: handle on raw IPv4/UDP packets built by dns and packet,
 * DnsControl.lookup on typed domain text, and DnsControl.pause with its alarm-driven resume.
 * Replies are read at fixed offsets: a 20-byte IP header, an 8-byte UDP header, then the DNS
 * message from byte 28. fold checks the IP and UDP checksums. Forwarding is exercised by pointing
 * svc.upstream at a one-shot resolver thread on a loopback socket. The pause test steps the shadow
 * alarm manager and the main looper by hand, so each resume has run before its checks.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The DNS filter: packets in and out of the tunnel, domain lookup, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class DnsFilterTest {

    /** The host's part of protect(): the JVM's sockets have no Android descriptor to exempt. */
    @Implements(VpnService.class)
    public static class ShadowProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowProtectingVpnService.class)
    public void blockedNameIsAnsweredLocallyAndOthersAreForwarded() throws Exception {
        // setupService creates the service. handle is then called directly with a packet and its
        // length, and it returns a reply packet or null.
        DnsFilterService svc = Robolectric.setupService(DnsFilterService.class);

        // Query id 0x1234 for a name on the block list, which must be answered from the packet
        // alone.
        byte[] q = packet(dns(0x1234, "ads.doubleclick.net"));
        byte[] r = svc.handle(q, q.length);
        // Addresses and ports swapped, IP checksum valid.
        assertArrayEquals(new byte[]{10, 111, (byte) 222, 2, 10, 111, (byte) 222, 1}, Arrays.copyOfRange(r, 12, 20));
        // UDP ports swapped: source 53 and destination 0x9c40, which is 40000, the query's source
        // port.
        assertArrayEquals(new byte[]{0, 53, (byte) 0x9c, 0x40}, Arrays.copyOfRange(r, 20, 24));
        // Folding a header that carries a correct checksum gives 0xFFFF. Here that header is bytes
        // 0-19.
        assertEquals(0xFFFF, fold(r, 0, 20, 0));
        // The UDP check seeds fold with the pseudo-header: both addresses (bytes 12-19), protocol
        // 17 and the UDP length r.length - 20. It then folds in the UDP header and payload from
        // byte 20.
        assertEquals(0xFFFF, fold(r, 20, r.length - 20, fold(r, 12, 8, 0) + 17 + r.length - 20));
        // Same id, NOERROR, one answer: 0.0.0.0.
        assertEquals(0x1234, DnsPacket.id(Arrays.copyOfRange(r, 28, r.length)));
        // r[31] is DNS header byte 3, whose low four bits are the response code.
        assertEquals(0, r[31] & 0x0F);
        // r[35] is the low byte of the answer count.
        assertEquals(1, r[35]);
        // The last six bytes are the answer's data length, 4, followed by its address.
        assertArrayEquals(new byte[]{0, 4, 0, 0, 0, 0}, Arrays.copyOfRange(r, r.length - 6, r.length));

        // Not listed: the query goes to a resolver on this machine and its answer comes back.
        AtomicReference<byte[]> sent = new AtomicReference<>();
        // Port 0 lets the system pick a free loopback port. The five-second timeout keeps the
        // thread from waiting forever if no query arrives.
        DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        // The resolver echoes the received query, appends one 16-byte answer record, sets the
        // header flags and an answer count of 1, and keeps the bytes it sent for comparison.
        Thread resolver = new Thread(() -> {
            // try-with-resources closes the socket after one reply. An exception is swallowed,
            // which leaves sent null and makes the comparison below fail.
            try (DatagramSocket s = server) {
                DatagramPacket p = new DatagramPacket(new byte[512], 512);
                s.receive(p);
                ByteArrayOutputStream a = new ByteArrayOutputStream();
                a.write(p.getData(), 0, p.getLength());
                a.write(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 1, 2, 3}, 0, 16);
                byte[] ans = a.toByteArray();
                ans[2] = (byte) 0x81;
                ans[3] = (byte) 0x80;
                ans[7] = 1;
                sent.set(ans);
                s.send(new DatagramPacket(ans, ans.length, p.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        resolver.start();
        // This points the service at the loopback resolver for the rest of this test.
        svc.upstream = Collections.singletonList(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        q = packet(dns(0x4321, "campus.example.edu"));
        // handle returns the reply itself, so the upstream answer arrives within the call. join
        // only makes sure the thread has finished before sent is read.
        r = svc.handle(q, q.length);
        resolver.join(5000);
        // The upstream answer must come through byte for byte after the 28 bytes of rebuilt IP and
        // UDP headers.
        assertArrayEquals(sent.get(), Arrays.copyOfRange(r, 28, r.length));
        assertEquals(0xFFFF, fold(r, 0, 20, 0));

        // A name that is a compression pointer gets SERVFAIL; a header cut short is dropped.
        byte[] bad = dns(0x0101, "x");
        // Byte 12 is the first label's length byte. Setting its top two bits makes the name a
        // compression pointer.
        bad[12] = (byte) 0xC0;
        q = packet(bad);
        r = svc.handle(q, q.length);
        assertEquals(0x0101, DnsPacket.id(Arrays.copyOfRange(r, 28, r.length)));
        // Response code 2 is SERVFAIL, and the id is still echoed.
        assertEquals(2, r[31] & 0x0F);
        // Eight DNS bytes are shorter than the 12-byte header. The length passed, 36, is 28 + 8,
        // and handle returns null rather than a reply.
        assertNull(svc.handle(packet(Arrays.copyOf(bad, 8)), 36));

        // A listed name in capitals is blocked in any device language, Turkish's dotless ı too.
        Locale language = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            q = packet(dns(0x1235, "MOBADS.BAIDU.COM"));
            r = svc.handle(q, q.length);
            assertEquals(1, r[35]);
        } finally {
            // This restores the JVM-wide default even if the assertion throws, so it can't leak
            // into later tests.
            Locale.setDefault(language);
        }
    }

    @Test
    public void lookupSaysHowTheRulesTreatADomain() {
        Application app = RuntimeEnvironment.getApplication();
        // The input has spaces, a scheme, mixed case, a port, a path and a query. The detail still
        // names the bare lower-case domain and the parent-domain rule it matched.
        DnsControl.Verdict v = DnsControl.lookup(app, "  HTTPS://Ads.DoubleClick.net:443/x?y=1 ");
        assertTrue(v.good);
        assertEquals("会被拦截", v.title);
        assertTrue(v.detail.startsWith("ads.doubleclick.net 命中拦截规则 doubleclick.net"));
        // A trailing dot is accepted, and this name gets the allow title.
        assertEquals("放行", DnsControl.lookup(app, "www.googleadservices.com.").title);
        assertEquals("不在规则里", DnsControl.lookup(app, "campus.example.edu").title);
        // An analytics name is only observed until setBlockObserve is switched on. After that,
        // lookup marks it good.
        assertEquals("统计域名 · 只观察", DnsControl.lookup(app, "hm.baidu.com").title);
        Prefs.setBlockObserve(app, true);
        assertTrue(DnsControl.lookup(app, "hm.baidu.com").good);
        // Empty and junk entries are refused.
        assertEquals("先输入一个域名", DnsControl.lookup(app, "   ").title);
        assertEquals("这不是域名", DnsControl.lookup(app, "not a domain!").title);
        // A single-label name such as localhost is not good.
        assertFalse(DnsControl.lookup(app, "localhost").good);
    }

    @Test
    public void pauseResumesByAlarmOrLeavesAnOverdueNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // before and the clock after pause bound the stored end time, since the exact moment
        // inside pause isn't known.
        long before = System.currentTimeMillis();
        // A 30-minute pause sends ACTION_STOP to the service and stores the end time read back
        // below.
        DnsControl.pause(app, 30);
        assertEquals(DnsFilterService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        long at = DnsControl.pausedUntil(app);
        assertTrue(at >= before + 30 * 60_000L && at <= System.currentTimeMillis() + 30 * 60_000L);
        // With 29 minutes and 1 ms left, the label still reads 30 minutes, so the remaining time
        // is rounded up.
        assertEquals("30 分钟后自动恢复", DnsControl.pauseLabel(at, at - 29 * 60_000L - 1).toString());

        // The alarm fires with consent held: the filter starts and the pause is over.
        ShadowVpnService.setPrepareResult(null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper lets any work the alarm posted finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DnsFilterService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        // A completed resume clears the end time to 0 and leaves no overdue flag.
        assertEquals(0, DnsControl.pausedUntil(app));
        assertFalse(DnsControl.resumeOverdue(app));

        // Without consent the resume is overdue and a notice leads back to the app.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A non-null prepare result means consent is needed, and an alarm can't ask for it.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        DnsControl.pause(app, 30);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The pause still ends, but resumeOverdue now reports true and a notice is posted on
        // CH_PAUSE.
        assertTrue(DnsControl.resumeOverdue(app));
        assertEquals(0, DnsControl.pausedUntil(app));
        Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(DnsControl.CH_PAUSE, n.getChannelId());
        // The notice opens the app with extras asking it to start the DNS filter.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("dns", open.getStringExtra("tangli_action"));
        assertEquals("start", open.getStringExtra("tangli_value"));
    }

    /** A DNS query for one A record. */
    private static byte[] dns(int id, String name) {
        // Writes the id, the rest of the 12-byte header, the name as length-prefixed ASCII labels,
        // then the terminating zero byte followed by the question type and class.
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so id >> 8 and then id give the two id bytes
        // big-endian. For example, 0x1234 becomes 0x12, 0x34.
        d.write(id >> 8);
        d.write(id);
        d.write(new byte[]{1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 10);
        for (String label : name.split("\\.")) {
            d.write(label.length());
            d.write(label.getBytes(StandardCharsets.US_ASCII), 0, label.length());
        }
        d.write(new byte[]{0, 0, 1, 0, 1}, 0, 5);
        return d.toByteArray();
    }

    /** dns in IPv4/UDP from 10.111.222.1:40000 to the tunnel's DNS address, port 53. */
    private static byte[] packet(byte[] dns) {
        // The first 28 bytes hold a 20-byte IPv4 header without options and an 8-byte UDP header.
        byte[] p = new byte[28 + dns.length];
        // 0x45 means IP version 4 with a header length of 5 words. The total length follows,
        // big-endian.
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        // TTL 64 and protocol 17, which is UDP. Both checksum fields are left zero.
        p[8] = 64;
        p[9] = 17;
        // Bytes 12-25 hold the source and destination addresses, ports 40000 and 53, and the UDP
        // length. The length's high byte is 0 and its low byte is cast, so it stays right only
        // while 8 + dns.length is under 256.
        System.arraycopy(new byte[]{10, 111, (byte) 222, 1, 10, 111, (byte) 222, 2,
                (byte) 0x9c, 0x40, 0, 53, 0, (byte) (8 + dns.length)}, 0, p, 12, 14);
        System.arraycopy(dns, 0, p, 28, dns.length);
        return p;
    }

    /** Ones'-complement sum; 0xFFFF over data that includes a right checksum. */
    private static int fold(byte[] b, int off, int len, int sum) {
        // Sums big-endian 16-bit words, padding an odd last byte with a zero low byte. The sum
        // parameter lets a pseudo-header sum be chained in.
        for (int i = 0; i < len; i += 2) {
            sum += ((b[off + i] & 0xFF) << 8) | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return sum;
    }
}
