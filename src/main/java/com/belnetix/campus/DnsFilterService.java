/*
 * The local DNS filter. It opens a VPN tunnel whose only route is a virtual DNS address, so the
 * system hands it the DNS queries of every app and nothing else. A reader thread takes each
 * IPv4/UDP packet to port 53 off the tunnel; handle() answers it: names the rules block get
 * 0.0.0.0 / :: from DnsPacket.buildBlockedResponse, the rest go to the DNS servers of the network
 * under the tunnel over a protected socket, and failures get a SERVFAIL. The reply is wrapped in
 * IP/UDP with the addresses and ports swapped and written back to the tunnel.
 */
package com.belnetix.campus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 本地 DNS 拦截：只把 DNS 路由进隧道，命中规则的域名就地回 0.0.0.0，其余转给当前网络的 DNS。
 */
public class DnsFilterService extends VpnService {
    static final String ACTION_START = "com.belnetix.campus.START_DNS";
    static final String ACTION_STOP = "com.belnetix.campus.STOP_DNS";
    private static final String TAG = "DnsFilter";
    /** Same id, name and importance as the dns_filter channel outline in Notify. */
    private static final String CH = "dns_filter";
    private static final int NOTIF_ID = 2201;
    /** The tunnel's own address and the virtual DNS server that is its only route. */
    private static final String TUN_ADDRESS = "10.111.222.1";
    private static final String TUN_DNS = "10.111.222.2";
    private static final int DNS_PORT = 53;
    /** How long one upstream server gets to answer before the next one is tried. */
    private static final int UPSTREAM_TIMEOUT_MS = 4000;

    /** True only while the tunnel is established; the UI, tile and App read it. */
    public static volatile boolean isRunning;

    private ParcelFileDescriptor tun;
    private Thread reader;
    private ExecutorService workers;
    /** Prefs.blockObserve as it was when the filter started; a restart picks up a change. */
    private boolean blockObserve;
    /** DNS servers of the network under the tunnel, read at start and again after a failure. */
    volatile List<InetSocketAddress> upstream = Collections.emptyList();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopFilter();
            return START_NOT_STICKY;
        }
        // Started with startForegroundService, so the notice goes up before anything else.
        startForeground(NOTIF_ID, notice());
        if (tun == null && !startTunnel()) {
            stopFilter();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // Consent withdrawn or another VPN took over.
        stopFilter();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        super.onDestroy();
    }

    private boolean startTunnel() {
        blockObserve = Prefs.blockObserve(this);
        // Read before establish(): afterwards the active network is the tunnel itself.
        upstream = networkDns();
        Builder b = new Builder()
                .setSession("烫梨拦截")
                .addAddress(TUN_ADDRESS, 32)
                .addDnsServer(TUN_DNS)
                .addRoute(TUN_DNS, 32);
        if (Build.VERSION.SDK_INT >= 29) b.setBlocking(true);
        ParcelFileDescriptor fd;
        try {
            fd = b.establish();
        } catch (RuntimeException e) {
            Log.w(TAG, "establish failed", e);
            return false;
        }
        // null means the app no longer holds VPN consent.
        if (fd == null) return false;
        tun = fd;
        workers = Executors.newFixedThreadPool(4);
        reader = new Thread(() -> readLoop(fd, workers), "dns-tun");
        reader.start();
        isRunning = true;
        return true;
    }

    /** Reads packets off the tunnel until it is closed; each one is answered on a worker. */
    private void readLoop(ParcelFileDescriptor fd, ExecutorService pool) {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
        byte[] buf = new byte[32767];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int n = in.read(buf);
                if (n < 0) break;
                // Below API 29 the descriptor is non-blocking and an empty read returns 0.
                if (n == 0) { Thread.sleep(20); continue; }
                final byte[] pkt = Arrays.copyOf(buf, n);
                pool.execute(() -> {
                    byte[] reply = handle(pkt, pkt.length);
                    if (reply == null) return;
                    synchronized (out) {
                        try { out.write(reply); } catch (IOException ignored) { }
                    }
                });
            }
        } catch (IOException | InterruptedException | RejectedExecutionException e) {
            // The tunnel was closed: the filter is stopping.
        }
    }

    /**
     * One packet from the tunnel in, the reply packet out. Only IPv4/UDP to port 53 is answered;
     * anything else, and a query too short to answer, returns null and is dropped.
     */
    byte[] handle(byte[] pkt, int len) {
        if (len < 20 || (pkt[0] & 0xF0) != 0x40 || pkt[9] != 17) return null;
        int ihl = (pkt[0] & 0x0F) * 4;
        if (len < ihl + 8 || u16(pkt, ihl + 2) != DNS_PORT) return null;
        int udpLen = Math.min(u16(pkt, ihl + 4), len - ihl);
        if (udpLen < 8 + 12) return null;
        byte[] query = Arrays.copyOfRange(pkt, ihl + 8, ihl + udpLen);
        return wrap(pkt, ihl, answer(query, query.length));
    }

    /** The DNS answer to one query: blocked locally, forwarded, or SERVFAIL. */
    private byte[] answer(byte[] q, int len) {
        String name = DnsPacket.parseQueryName(q, len);
        // A name that can't be read is not forwarded.
        if (name == null) return DnsPacket.buildServFail(q, len);
        byte[] r;
        if (DomainRules.get(this).shouldBlock(name, blockObserve)) {
            r = DnsPacket.buildBlockedResponse(q, len, DnsPacket.parseQueryType(q, len));
        } else {
            r = forward(q, len);
        }
        return r != null ? r : DnsPacket.buildServFail(q, len);
    }

    /** Asks each upstream server in turn over a socket kept out of the tunnel; null if none answers. */
    private byte[] forward(byte[] q, int len) {
        for (InetSocketAddress server : upstream) {
            try (DatagramSocket s = new DatagramSocket()) {
                protect(s);
                s.setSoTimeout(UPSTREAM_TIMEOUT_MS);
                s.send(new DatagramPacket(q, len, server));
                byte[] buf = new byte[4096];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                // Stray datagrams with another id are skipped.
                do {
                    s.receive(p);
                } while (p.getLength() < 12 || DnsPacket.id(buf) != DnsPacket.id(q));
                return Arrays.copyOf(buf, p.getLength());
            } catch (IOException e) {
                Log.d(TAG, "upstream " + server + " failed: " + e);
            }
        }
        // The network may have changed (Wi-Fi to mobile): the next query uses its servers.
        upstream = networkDns();
        return null;
    }

    /** The DNS servers of the active network, or of another one that is not a VPN. */
    private List<InetSocketAddress> networkDns() {
        List<InetSocketAddress> out = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return out;
        List<Network> nets = new ArrayList<>();
        Network active = cm.getActiveNetwork();
        if (active != null) nets.add(active);
        nets.addAll(Arrays.asList(cm.getAllNetworks()));
        for (Network n : nets) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            LinkProperties lp = cm.getLinkProperties(n);
            if (caps == null || lp == null
                    || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue;
            for (InetAddress a : lp.getDnsServers()) out.add(new InetSocketAddress(a, DNS_PORT));
            if (!out.isEmpty()) break;
        }
        return out;
    }

    /** IPv4/UDP around dns, from the query's destination back to its source. */
    private static byte[] wrap(byte[] pkt, int ihl, byte[] dns) {
        int total = 28 + dns.length;
        byte[] r = new byte[total];
        r[0] = 0x45;
        r[2] = (byte) (total >> 8);
        r[3] = (byte) total;
        r[6] = 0x40;          // don't fragment
        r[8] = 64;            // TTL
        r[9] = 17;            // UDP
        System.arraycopy(pkt, 16, r, 12, 4);
        System.arraycopy(pkt, 12, r, 16, 4);
        int ip = checksum(r, 0, 20, 0);
        r[10] = (byte) (ip >> 8);
        r[11] = (byte) ip;
        // Ports swapped: the reply comes from port 53.
        r[20] = pkt[ihl + 2];
        r[21] = pkt[ihl + 3];
        r[22] = pkt[ihl];
        r[23] = pkt[ihl + 1];
        int udpLen = 8 + dns.length;
        r[24] = (byte) (udpLen >> 8);
        r[25] = (byte) udpLen;
        System.arraycopy(dns, 0, r, 28, dns.length);
        // Pseudo-header: both addresses, protocol and UDP length.
        int pseudo = checksumSum(r, 12, 8) + 17 + udpLen;
        int udp = checksum(r, 20, udpLen, pseudo);
        if (udp == 0) udp = 0xFFFF;
        r[26] = (byte) (udp >> 8);
        r[27] = (byte) udp;
        return r;
    }

    private static int checksum(byte[] b, int off, int len, int initial) {
        int sum = initial + checksumSum(b, off, len);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return ~sum & 0xFFFF;
    }

    /** Sum of 16-bit big-endian words, the odd last byte padded with zero. */
    private static int checksumSum(byte[] b, int off, int len) {
        int sum = 0;
        for (int i = 0; i < len; i += 2) {
            int hi = b[off + i] & 0xFF;
            int lo = i + 1 < len ? b[off + i + 1] & 0xFF : 0;
            sum += (hi << 8) | lo;
        }
        return sum;
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    private Notification notice() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(
                    new NotificationChannel(CH, "广告拦截", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CH);
        } else {
            b = new Notification.Builder(this);
        }
        // Tapping opens the 拦截 tab; the action stops the filter.
        PendingIntent open = PendingIntent.getActivity(this, 21,
                DnsControl.hostAction(this, "open", "adblock"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 22,
                new Intent(this, DnsFilterService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return b.setSmallIcon(R.drawable.ic_nav_shield)
                .setContentTitle(getString(R.string.adblock_on))
                .setContentText("本地 DNS 拦截中，只处理域名查询")
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_nav_shield),
                        getString(R.string.adblock_stop), stop).build())
                .build();
    }

    private void stopFilter() {
        closeTunnel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void closeTunnel() {
        isRunning = false;
        if (reader != null) reader.interrupt();
        if (workers != null) workers.shutdownNow();
        if (tun != null) {
            try { tun.close(); } catch (IOException ignored) { }
        }
        reader = null;
        workers = null;
        tun = null;
    }
}
