/*
 * Shows how a call with a stale session recovers: the first revenue call is refused, the login is
 * refreshed once, and the call is repeated. Sign-in goes through LiveTests rather than
 * ReceiveAdTests, and only revenue data is seeded. The server's request log is filtered to the
 * revenue and refresh calls, stripped of query strings and compared in order. The stored session
 * and the device parameters on the first revenue call are checked last.
 */
package com.dorvito.capturefree.recorder.request.core;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.RevenueActivity;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A session the backend no longer knows: the call is answered "bad bduss", the login is
     * refreshed once, and the call goes again with the new session, through the API client's
     * device and version parameters.
     */
    @Test
    public void staleSessionIsRefreshedAndTheCallRetried() throws Exception {
        server = ReceiveAdTests.serve();
        LiveTests.signInYouTube();
        BackendEndpoints.add(server, "ad.revenue", "{recordId:1,title:'Clip',amount:1250,settled:true}");

        Activity revenue = Robolectric.buildActivity(RevenueActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RevenueActivity.class)).setup().get();
        TextView total = revenue.findViewById(R.id.durec_ads_revenue_total_income);
        // 12.50 is the single seeded amount of 1250, so reaching it means the repeated call
        // succeeded.
        waitFor(() -> total.getText().toString().equals(revenue.getString(R.string.durec_common_usd_string, "12.50")));

        List<String> calls = new ArrayList<>();
        for (String request : server.requests) {
            if (request.contains("/ad/getRevenue") || request.contains("/identity/google/refreshToken")) {
                // Each matched request must carry a query string, because indexOf returns -1
                // otherwise and substring throws.
                calls.add(request.substring(0, request.indexOf('?')));
            }
        }
        // Exactly one refresh between two revenue calls; a second refresh or a third call breaks
        // the equality.
        assertEquals(List.of("GET /ad/getRevenue", "GET /identity/google/refreshToken", "GET /ad/getRevenue"), calls);
        String session = LiveToolsPrefs.getInstance(revenue).getSsudb();
        // The saved session is the server's stored token with ssudb- in front.
        assertEquals("ssudb-" + server.state.get("google.token"), session);
        // The first revenue call, the one that was refused, must already carry every listed
        // parameter.
        String call = server.requests.stream().filter(r -> r.startsWith("GET /ad/getRevenue")).findFirst().get();
        for (String param : new String[]{"h=", "w=", "dpi=", "model=", "sdk=", "pkg=com.dorvito.capturefree.recorder",
                "vn=1.7.7.3", "tk=", "aid", "locale="}) {
            assertTrue(param + " in " + call, call.contains(param));
        }
    }
}
