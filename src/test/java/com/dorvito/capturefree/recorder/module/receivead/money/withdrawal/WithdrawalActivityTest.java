/*
 * Robolectric tests of the withdrawal flow against a stub backend. One test goes from the ad
 * revenue detail screen into WithdrawalActivity, submits an address and then opens
 * WithdrawalHistoryActivity. The other test loads the history and makes its next page fail. Each
 * test starts its own server and signs in before it builds any activity.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal;

import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.next;
import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.texts;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WithdrawalActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        // Both tests assign server before doing anything else, so each one's server is stopped
        // after it.
        server.stop();
    }

    /** The balance goes to a PayPal account; the history lists the withdrawal as pending. */
    @Test
    public void withdrawsTheBalanceAndListsIt() throws Exception {
        server = ReceiveAdTests.serve();
        ReceiveAdTests.signIn(server);
        // One settled record of 1250, which the screen shows as 12.50, so amounts are kept in
        // cents.
        BackendEndpoints.add(server, "ad.revenue", "{recordId:1,title:'Clip',amount:1250,settled:true}");
        Activity detail = Robolectric.buildActivity(ReceiveADDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReceiveADDetailActivity.class)).setup().get();
        detail.findViewById(R.id.user_withdrawal_click_view).performClick();

        Activity withdrawal = Robolectric.buildActivity(WithdrawalActivity.class, next(WithdrawalActivity.class)).setup().get();
        TextView amount = withdrawal.findViewById(R.id.durec_withdrawal_amount);
        // The balance loads asynchronously, so the test waits for the formatted text before
        // typing.
        waitFor(() -> amount.getText().toString().equals(withdrawal.getString(R.string.durec_common_usd_string, "12.50")));
        ((EditText) withdrawal.findViewById(R.id.durec_withdrawal_input)).setText(" me@example.com ");
        withdrawal.findViewById(R.id.durec_withdrawal_btn).performClick();
        // The submit asks for confirmation, and the test accepts it before waiting for the success
        // toast and the zeroed balance.
        VideoTestFiles.clickPositive();
        waitFor(() -> withdrawal.getString(R.string.durec_common_submit_success).equals(ReceiveAdTests.toast())
                && amount.getText().toString().equals(withdrawal.getString(R.string.durec_common_usd_string, "0.00")));
        assertEquals("me@example.com", BackendEndpoints.list(server, "ad.withdrawals").get(0).getAsJsonObject().get("id").getAsString());

        withdrawal.findViewById(R.id.durec_fun).performClick();
        Activity history = Robolectric.buildActivity(WithdrawalHistoryActivity.class, next(WithdrawalHistoryActivity.class)).setup().get();
        waitFor(() -> texts(history.findViewById(R.id.durec_recycler_view)).contains("me@example.com"));
        assertTrue(texts(history.findViewById(R.id.durec_recycler_view)).contains(history.getString(R.string.durec_common_pending)));
        // The history header shows the total withdrawn, 12.50 from the 1250 sent.
        assertEquals(history.getString(R.string.durec_common_usd_string, "12.50"),
                ((TextView) history.findViewById(R.id.durec_withdraw_amount)).getText().toString());
    }

    /** A later page of the history that fails to load is told as an error, not shown as the list's end. */
    @Test
    public void failedLaterHistoryPageShowsTheError() throws Exception {
        server = ReceiveAdTests.serve();
        ReceiveAdTests.signIn(server);
        for (int i = 0; i < 25; i++) {
            // There are 25 records while the first page holds 20, as the wait below checks, so a
            // second page is needed.
            BackendEndpoints.add(server, "ad.withdrawals", "{id:'me" + i + "@example.com',status:1,amount:1000}");
        }
        Activity history = Robolectric.buildActivity(WithdrawalHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WithdrawalHistoryActivity.class)).setup().get();
        RecyclerView list = history.findViewById(R.id.durec_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // Installed after the first page has loaded, so only the later page request gets the 500.
        server.on("GET /ad/withdrawHistory", ex -> StubServer.reply(ex, 500, ""));
        // Row 19 is the last of the 20 loaded rows; reaching it is what leads to the next page
        // being asked for.
        list.scrollToPosition(19);
        texts(list);
        // The failure must show up as the network error toast, not as a quiet end of the list.
        waitFor(() -> history.getString(R.string.durec_network_error).equals(ReceiveAdTests.toast()));
    }
}
