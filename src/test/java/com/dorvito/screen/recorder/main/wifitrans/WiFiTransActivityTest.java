/*
 * Checks the Wi-Fi transfer feature over real HTTP on loopback. The test fakes a connected Wi-Fi
 * network whose DHCP address is this machine, opens the tools tab, clicks Wi-Fi transfer and waits
 * for WiFiTransActivity to be started. That activity is then built from the captured intent and
 * shows the server's address. get() fetches the index page, whose link to the test recording is
 * then requested with a Range header, and the four bytes returned must read "ftyp". The controller
 * is torn down in finally, so the activity's lifecycle ends even when an assertion fails.
 */
package com.dorvito.screen.recorder.main.wifitrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Tools tab -> Wi-Fi transfer: the page served on the Wi-Fi address lists a recording, which downloads by range. */
@RunWith(RobolectricTestRunner.class)
public class WiFiTransActivityTest {

    @Test
    public void servesTheRecordingsPageAndTheFileByRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The recording has to exist before the server lists the folder, so it is written first.
        VideoTestFiles.writeMp4(VideoTestFiles.mountRecordings(), "wifi_test_recording.mp4");
        // Wi-Fi is up and its DHCP address is this machine (127.0.0.1, little-endian as DhcpInfo holds it).
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("key_tab", "tools")).setup().get();
        home.findViewById(R.id.durec_wifi_transfer).performClick();
        Intent started = null;
        // Up to 200 rounds of 10 ms, about 2 s: the sleep lets background work move on, idle runs
        // the main looper's posts, and the loop ends as soon as the application records a start.
        // If nothing starts, started stays null and the next line throws.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(WiFiTransActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<WiFiTransActivity> controller = Robolectric.buildActivity(WiFiTransActivity.class, started).setup();
        String address = ((TextView) controller.get().findViewById(R.id.wifi_trans_ipadress)).getText().toString();
        assertTrue(address, address.startsWith("http://127.0.0.1:"));
        try {
            String page = new String(get(address + "/", null), StandardCharsets.UTF_8);
            // Group 1 captures an absolute link on the same host and any port that ends in the
            // recording's file name.
            Matcher link = Pattern.compile("href=\"(http://127\\.0\\.0\\.1:\\d+[^\"]*wifi_test_recording\\.mp4)\"").matcher(page);
            assertTrue(page, link.find());
            // Bytes 4 to 7 are inclusive, so four bytes come back; in a file that opens with an
            // ftyp box they are its type, after the four size bytes.
            assertEquals("ftyp", new String(get(link.group(1), "bytes=4-7"), StandardCharsets.US_ASCII));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Fails unless the status is 200 for a plain request or 206 for a ranged one, then reads the
     * whole body into an array.
     */
    private static byte[] get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            // The header must be set here, because getResponseCode sends the request.
            c.setRequestProperty("Range", range);
        }
        assertEquals(range == null ? 200 : 206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; with a non-empty
            // buffer it never returns 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
