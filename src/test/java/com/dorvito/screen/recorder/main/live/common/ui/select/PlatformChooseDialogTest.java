/*
 * Drives the live-platform chooser dialog under Robolectric. Each test prepares a live start,
 * opens the chooser through the choose helper, taps one platform's item and waits for that
 * platform's create activity. The helper finds an item by comparing each child view's tag to the
 * PlatformType constant, so it depends on the adapter tagging item views with that constant. The
 * Tamago test shares one StubServer across two taps and stops it in finally, so a failed assertion
 * still stops the server.
 */
package com.dorvito.screen.recorder.main.live.common.ui.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.tamago.activity.TamagoCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.LiveEnabledParser;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.TamagoEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformChooseDialogTest {

    /** Opens the chooser from the home feed's live button and returns the holder of the platform's item. */
    private static RecyclerView.ViewHolder choose(LiveController.PlatformType platform) {
        LiveTests.clickLiveButton();
        LiveTests.await(() -> LiveTests.window(PlatformChooseDialog.class) != null);
        RecyclerView grid = LiveTests.window(PlatformChooseDialog.class).findViewById(R.id.recycler_view);
        // Only attached children are scanned below. Waiting until every adapter item has a child
        // view keeps a partly laid-out grid from hiding the wanted item and making choose return
        // null.
        LiveTests.await(() -> grid.getChildCount() == grid.getAdapter().getItemCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Identity comparison is sound for enum constants. A tag holding anything other than
            // the constant itself never matches.
            if (grid.getChildAt(i).getTag() == platform) {
                return grid.getChildViewHolder(grid.getChildAt(i));
            }
        }
        // Returned when no child carries the tag. Callers use itemView at once, so a missing
        // platform shows up as a NullPointerException rather than as an assertion failure.
        return null;
    }

    @Test
    public void chinaFlavorOffersThePlatformsAndOpensTheChosenOne() {
        Application app = LiveTests.prepareLiveStart(true);
        RecyclerView.ViewHolder multicast = choose(LiveController.PlatformType.MULTICAST);
        // The parent grid's child count equals the adapter's item count, because choose waited for
        // that. Five is the number expected with true passed to prepareLiveStart.
        assertEquals(5, ((RecyclerView) multicast.itemView.getParent()).getChildCount());
        assertEquals(app.getString(R.string.durec_multiple_platform), ((TextView) multicast.itemView.findViewById(R.id.durec_live_platform_name)).getText().toString());
        multicast.itemView.performClick();

        LiveTests.awaitActivity(MultiCastCreateLiveActivity.class);
        // Picking a platform is expected to dismiss the chooser window as well as opening the
        // create screen.
        assertNull(LiveTests.window(PlatformChooseDialog.class));
    }

    /** Signed in to Tamago: a token still valid opens the create screen as it is; a stale one is refreshed first. */
    @Test
    public void tamagoUsesAFreshTokenAndRefreshesAStaleOne() throws Exception {
        StubServer server = StubServer.start().pointApp();
        TamagoEndpoints.register(server);
        Application app = LiveTests.prepareLiveStart(true);
        // The Tamago item is expected in the chooser only after this flag is applied, so it has to
        // come before the first choose call.
        LiveEnabledParser.applyTamagoEnabled("{\"TamagoLiveEnabled\":true}");
        // The value is in seconds since the epoch, the unit given as StreamInfo's last argument
        // here. The 3600 passed with it is read against the same clock.
        long now = System.currentTimeMillis() / 1000;
        try {
            TamagoPrefs.getInstance(app).setStreamInfo(new StreamInfo("tm-access", 3600, "tm-refresh", now));
            choose(LiveController.PlatformType.TAMAGO).itemView.performClick();
            LiveTests.awaitActivity(TamagoCreateLiveActivity.class);
            // The token was issued now with a lifetime of 3600, so no token request is expected.
            assertFalse(server.requests.contains("POST /tamago/oauth2/token"));

            // Issued 7200 s ago with a 3600 s lifetime, the token is an hour past expiry, so the
            // tap is expected to POST to the token endpoint first. server.requests accumulates
            // across both taps, which is why the assertFalse above has to run before this step.
            TamagoPrefs.getInstance(app).setStreamInfo(new StreamInfo("tm-access", 3600, "tm-refresh", now - 7200));
            choose(LiveController.PlatformType.TAMAGO).itemView.performClick();
            LiveTests.awaitActivity(TamagoCreateLiveActivity.class);
            assertTrue(server.requests.contains("POST /tamago/oauth2/token"));
        } finally {
            server.stop();
        }
    }
}
