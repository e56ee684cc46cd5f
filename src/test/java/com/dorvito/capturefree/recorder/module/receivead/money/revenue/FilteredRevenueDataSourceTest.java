/*
 * Checks that the revenue list sets apart a promoted video whose record id is on the blocked list
 * kept in ReceiveAdConfig. Record 1 is served by the backend, and id 1 is written as the JSON
 * array "[1]" through setPncInfo before RevenueActivity is built. The first load therefore already
 * sees the blocked list. The test passes once the cheating-video title appears among the list's
 * visible texts.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue;

import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.texts;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;

import android.app.Activity;
import android.content.Intent;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The revenue page's list of promoted videos; a class of its own, as RevenueManager follows the first sign-in of a class. */
@RunWith(RobolectricTestRunner.class)
public class FilteredRevenueDataSourceTest {
    /**
     * Stopped after the test, so each test class starts its own server.
     */
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** A video whose record id is on the blocked list is set apart as a cheating one. */
    @Test
    public void blockedVideoIsMarkedAsCheating() throws Exception {
        server = ReceiveAdTests.serve();
        ReceiveAdTests.signIn(server);
        BackendEndpoints.add(server, "ad.revenue", "{recordId:1,title:'Holiday clip',amount:1250,settled:true,updatedAt:1500000000000}");
        // Written before the activity is built, so the list's first load is filtered against it.
        ReceiveAdConfig.getInstance(RuntimeEnvironment.getApplication()).setPncInfo("[1]");

        Activity revenue = Robolectric.buildActivity(RevenueActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RevenueActivity.class)).setup().get();
        // waitFor polls because the records arrive asynchronously. No other assertion follows, so
        // reaching the title is the whole check.
        waitFor(() -> texts(revenue.findViewById(R.id.durec_ads_revenue_record_recycler_view))
                .contains(revenue.getString(R.string.durec_cheating_promotion_video_title)));
    }
}
