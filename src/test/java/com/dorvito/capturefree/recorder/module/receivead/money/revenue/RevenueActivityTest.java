/*
 * Drives the revenue screen in Robolectric against a stub backend seeded with one settled earning
 * and one sale order, then reads the rendered rows back as text. The earning and the order are
 * added to the server that serve() returned, after sign-in and before the activity is built.
 * waitFor polls until the loaded total and the video list appear, and only then is the list
 * asserted. Setting the pager to page 1 switches to the orders list, which is waited for on its
 * own.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.revenue;

import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.texts;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RevenueActivityTest {
    private StubServer server;

    /**
     * Runs after each test and expects the test to have assigned server; stopping it frees the
     * stub for the next test.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /** The revenue page: the total, what each promoted video earned and the sale orders. */
    @Test
    public void showsTotalVideosAndOrders() throws Exception {
        server = ReceiveAdTests.serve();
        ReceiveAdTests.signIn(server);
        BackendEndpoints.add(server, "ad.revenue", "{recordId:1,title:'Holiday clip',amount:1250,settled:true,viewCount:40}");
        BackendEndpoints.add(server, "ad.orders", "{recordId:5,title:'Headphones',amount:300,createdAt:1500000000000}");

        Activity revenue = Robolectric.buildActivity(RevenueActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RevenueActivity.class)).setup().get();
        TextView total = revenue.findViewById(R.id.durec_ads_revenue_total_income);
        // The earning of 1250 is written as 12.50 in the per-row dollar string, which is a
        // different format from the total's USD string.
        String dollars = revenue.getString(R.string.durec_common_dollar_string, "12.50");
        // The total adds both seeded amounts: 1250 + 300 = 1550 cents, shown as 15.50. Waiting for
        // the video title as well makes sure the list is bound before it is read.
        waitFor(() -> total.getText().toString().equals(revenue.getString(R.string.durec_common_usd_string, "15.50"))
                && texts(revenue.findViewById(R.id.durec_ads_revenue_record_recycler_view)).contains("Holiday clip"));
        List<String> videos = texts(revenue.findViewById(R.id.durec_ads_revenue_record_recycler_view));
        assertTrue(videos.contains(dollars));
        // the views the backend counted for it
        assertTrue(videos.contains("40"));
        // a settled, shown video is no invalid one
        assertFalse(videos.contains(revenue.getString(R.string.durec_cheating_promotion_video_title)));

        ((ViewPager) revenue.findViewById(R.id.durec_revenue_view_pager)).setCurrentItem(1);
        // The orders page fills in separately, so its rows are awaited after the switch; the
        // order's 300 shows as 3.00.
        waitFor(() -> texts(revenue.findViewById(R.id.durec_order_record_recycler)).contains("Headphones"));
        assertTrue(texts(revenue.findViewById(R.id.durec_order_record_recycler))
                .contains(revenue.getString(R.string.durec_common_dollar_string, "3.00")));
    }
}
