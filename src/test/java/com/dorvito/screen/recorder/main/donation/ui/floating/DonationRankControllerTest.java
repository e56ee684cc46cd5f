/*
 * Seeds three donations on the StubServer and sets up a signed-in YouTube live with a linked
 * PayPal account and the second live option on. It then starts DonationRankManager and shows the
 * rank window. The window is found among the shadow window manager's views, and its text is read
 * by drawing it onto a recording canvas, so the check is on what the view paints. The server's
 * request log confirms the rank was fetched for the stored range.
 */
package com.dorvito.screen.recorder.main.donation.ui.floating;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.api.model.donate.PaypalInfoResponse;
import com.dorvito.screen.recorder.main.donation.overlay.DonationRankManager;
import com.dorvito.screen.recorder.main.donation.ui.view.DonationRankView;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.stubserver.LiveEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DonationRankControllerTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** The rank list that a YouTube live shows (YoutubeLiveController.publishStream) ranks the donors of the chosen range. */
    @Test
    public void rankListShowsTheDonorsOfTheWeek() throws Exception {
        server = StubServer.start().pointApp();
        LiveEndpoints.register(server);
        // Bob gives twice, 12.5 and 5, for a total of 17.50; Ann's single 30 puts her first.
        LiveEndpoints.donate(server, "Bob", 12.5f);
        LiveEndpoints.donate(server, "Ann", 30f);
        LiveEndpoints.donate(server, "Bob", 5f);
        Application app = LiveTests.prepareLiveStart(false);
        LiveTests.signInYouTube();
        // a linked PayPal account, as the donation settings save it, and the rank shown to the streamer
        PaypalInfoResponse.PaypalInfo paypal = new PaypalInfoResponse.PaypalInfo();
        paypal.email = "streamer@example.com";
        paypal.userId = "UC1";
        LiveToolsPrefs.getInstance(app).saveAccount(paypal);
        LiveOptionsNone.getOptions(app).setSecondOption(true);
        // the rank's range as the donation list screen stores it: a week
        YouTubeLiveSettings.getInstance(app).setDefaultRecordBitrate(7);

        DonationRankManager.getInstance().start();
        DonationRankController.show();
        DonationRankView rank = rankView(app);
        // The rank arrives over the network, so the test polls until the painted text shows Ann in
        // first place.
        LiveTests.await(() -> painted(rank).contains("1. Ann"));
        // The painted text is passed as the assertion message, so a failure shows exactly what was
        // drawn.
        assertTrue(painted(rank), painted(rank).contains("2. Bob") && painted(rank).contains("17.50"));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /payment/getDonateRank?leftInterval=7&")));
    }

    /**
     * Window roots are the views added to the window manager, and the rank view is expected as the
     * first child of one of them. If none matches, an AssertionError is thrown.
     */
    private static DonationRankView rankView(Context context) {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View child = window instanceof ViewGroup ? ((ViewGroup) window).getChildAt(0) : null;
            if (child instanceof DonationRankView) {
                return (DonationRankView) child;
            }
        }
        throw new AssertionError("no rank window");
    }

    /** The texts that the view paints (Robolectric's canvas records them), one a line. */
    private static String painted(View view) {
        // Both sizes are clamped to at least 1 because createBitmap rejects zero, which is what a
        // view that was never laid out reports.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder texts = new StringBuilder();
        // Each recorded text event is one drawText call, in drawing order; they are joined one per
        // line.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        }
        return texts.toString();
    }
}
