/*
 * Drives the settings school row end to end under Robolectric: it types a query into the picker's
 * search box, reads the confirm dialog a directory hit opens, and checks that only the positive
 * button switches the school and starts the web shell. It also serves a page and an icon from a
 * local HttpServer, reached through a replaced default ProxySelector, and checks that the badge is
 * fetched once, scaled, and then taken from the saved copy. The UI helpers come from SettingsTest,
 * and each of them idles the main looper before the next assertion. The proxy selector is
 * process-wide, so it is saved before each test and put back after.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnetix.campus.data.SchoolProfile;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** The settings school row: directory search and its confirm dialog, and the school badge. */
@RunWith(RobolectricTestRunner.class)
public class SchoolTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The default selector that was in place before the test; the badge test's own selector falls
     * back to it for non-http URIs.
     */
    private ProxySelector systemProxies;

    @Before
    public void offline() {
        systemProxies = ProxySelector.getDefault();
    }

    @After
    public void online() {
        // ProxySelector.setDefault is JVM-wide, so without this restore later tests in the same
        // JVM would still route http to a stopped local server.
        ProxySelector.setDefault(systemProxies);
    }

    /** Opens the picker from the school row and types the query into its search box. */
    private static ListView search(MainActivity main, String query) {
        SettingsTest.click(main, R.id.row_settings_school);
        // The picker is the latest shown dialog. Its first EditText is the search box and its
        // first ListView holds the results, so setting the text filters the list in place.
        View picker = SettingsTest.dialog().getWindow().getDecorView();
        SettingsTest.find(picker, EditText.class, 0).setText(query);
        return SettingsTest.find(picker, ListView.class, 0);
    }

    private static String message() {
        return shadowOf(SettingsTest.dialog()).getMessage().toString();
    }

    @Test
    public void directoryHitIsConfirmedThenLoggedInto() {
        MainActivity main = SettingsTest.openSettings(Robolectric.buildActivity(MainActivity.class));
        // A type the app cannot read is listed and explained, and cancelling keeps the school.
        ListView rows = search(main, "医科");
        // Each row item is a String[] of title and subtitle; the subtitle joins the vendor,
        // whether the timetable can be imported, and the host.
        assertEquals(3, rows.getCount());
        assertArrayEquals(new String[]{"示例医科大学", "青果 · 暂不能导入课表 · jw.sample-medical.example"},
                (String[]) rows.getItemAtPosition(0));
        SettingsTest.pickRow(SettingsTest.dialog(), "示例医科大学");
        assertEquals("示例医科大学", shadowOf(SettingsTest.dialog()).getTitle());
        assertTrue(message().startsWith("教务系统：青果（烫梨暂时读不了这类课表，可以先登录看看）\n入口：https://jw.sample-medical.example/\n"));
        SettingsTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ecut", Schools.current(ctx).id);

        // Letters in order are enough: 交大 finds 示例交通大学, whose 金智 hall gets the extra steps.
        search(main, "交大");
        SettingsTest.pickRow(SettingsTest.dialog(), "示例交通大学");
        assertTrue(message().startsWith("教务系统：金智（烫梨能导入课表）\n登录后选「学生」"));
        SettingsTest.press(DialogInterface.BUTTON_NEGATIVE);

        search(main, "石油");
        SettingsTest.pickRow(SettingsTest.dialog(), "示例石油大学");
        assertTrue(message().startsWith("教务系统：正方（烫梨能导入课表）\n入口：https://jwgl.sample-oil.example/jwglxt/"));
        // Only the positive button commits: the school becomes a custom profile built from the
        // directory entry, the subtitle is redrawn, and the portal target opens in
        // WebShellActivity.
        SettingsTest.press(DialogInterface.BUTTON_POSITIVE);
        SchoolProfile now = Schools.current(ctx);
        assertTrue(now.isCustom());
        assertEquals("示例石油大学", now.name);
        assertEquals(SchoolProfile.Vendor.ZHENGFANG, now.vendor);
        assertEquals("https://jwgl.sample-oil.example/jwglxt/", now.jwBase);
        TextView sub = main.findViewById(R.id.tv_settings_school_sub);
        assertTrue(sub.getText().toString().startsWith("示例石油大学 · 正方教务"));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebShellActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("portal", web.getStringExtra("target_key"));
    }

    /** A 192×128 PNG. */
    private static byte[] png() throws IOException {
        // ImageIO encodes the image in memory. The size matters because the badge test expects it
        // shown at exactly half.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(192, 128, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void schoolBadgeIsFetchedOnceThenTakenFromTheCache() throws Exception {
        // SchoolBadge drops IP hosts, so the badge is looked up for example.edu.cn: its plain-http
        // homepage goes through a proxy on 127.0.0.1 (this server); https still fails offline.
        byte[] icon = png();
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port; server.getAddress() below then supplies the
        // real one for the proxy.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Because requests arrive through an HTTP proxy, the request URI is the absolute URL,
            // which is why the expected list holds full URLs rather than paths.
            asked.add(ex.getRequestURI().toString());
            // Any path other than the icon gets a page whose shortcut icon link points at
            // badge.png, so the badge code has to fetch the page first and then follow the link.
            byte[] body = ex.getRequestURI().getPath().equals("/badge.png") ? icon
                    : "<html><head><link rel=\"shortcut icon\" href=\"badge.png\"></head></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
        Proxy local = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Only http goes to the local server; anything else, such as the https attempt,
                // goes to the saved selector and fails offline.
                return "http".equals(uri.getScheme()) ? Collections.singletonList(local) : systemProxies.select(uri);
            }

            // Left empty: a failed connection needs no reporting here.
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            Schools.select(ctx, SchoolProfile.custom("jw.example.edu.cn/jwglxt/", SchoolProfile.Vendor.ZHENGFANG));
            MainActivity main = SettingsTest.openSettings(Robolectric.buildActivity(MainActivity.class));
            ImageView badge = main.findViewById(R.id.iv_settings_school_badge);
            // The fetch completes asynchronously, so this polls for up to 10 seconds. Every 20 ms
            // it idles the main looper so whatever the fetch posted back can run, and it stops as
            // soon as a drawable is set.
            for (long end = System.currentTimeMillis() + 10_000; badge.getDrawable() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(List.of("http://www.example.edu.cn/", "http://www.example.edu.cn/badge.png"), asked);
            Bitmap shown = ((BitmapDrawable) badge.getDrawable()).getBitmap();
            // The 192×128 icon is shown at 96×64, half on each side, so the ratio is kept.
            assertEquals(96, shown.getWidth());
            assertEquals(64, shown.getHeight());
            // Once the badge is shown the index text is INVISIBLE, so it still keeps its place in
            // the layout.
            assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_settings_school_index).getVisibility());

            // The next refresh shows the saved file at once, without asking the server again.
            badge.setImageDrawable(null);
            main.refreshSettingsTab();
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals(96, ((BitmapDrawable) badge.getDrawable()).getBitmap().getWidth());
            // The looper is idled before counting so any work the refresh posted has run; the
            // count stays at the first two requests.
            ShadowLooper.idleMainLooper();
            assertEquals(2, asked.size());
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
