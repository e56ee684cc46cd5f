/*
 * Robolectric test of the feedback dialog's offline queue, run against a local stub server that
 * the app is pointed at. The first send happens while the server has no feedback endpoint. The
 * test checks that a toast appears and that one record sits in FeedBackStore. It then registers
 * the endpoints and reopens the dialog, which must empty the store and deliver the typed text. The
 * server is shared state for the whole test and is stopped in the finally block so later tests
 * never reach it.
 */
package com.dorvito.screen.recorder.main.settings.feedback;

import static com.dorvito.screen.recorder.main.settings.SettingsTab.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests;
import com.dorvito.screen.recorder.config.ServerConfig;
import com.dorvito.screen.recorder.main.settings.SettingsTab;
import com.dorvito.stubserver.FeedbackEndpoints;
import com.dorvito.stubserver.StubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings -> Feedback: a send the server refuses is queued in SQLite and goes out when the dialog opens again. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackDialogTest {

    @Test
    @SuppressWarnings("unchecked")
    public void refusedFeedbackIsQueuedAndSentOnTheNextOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // pointApp has to run before ServerConfig.init, so that the re-read configuration names
        // the stub's address.
        StubServer server = StubServer.start().pointApp();
        // The app hands the feedback SDK its servers at start; hand them again now that they name the stub.
        ServerConfig.init(app);
        try {
            SettingsTab tab = SettingsTab.open();
            tab.click("Feedback");
            FeedBackDialog dialog = (FeedBackDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.input_editor)).setText("it crashed");
            // FeedbackEndpoints are not registered yet, so this send is refused, and that refusal
            // is the path that queues the record.
            dialog.findViewById(R.id.send_btn).performClick();
            // The refusal is answered asynchronously, so the test polls until any toast exists
            // before it compares its text.
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(appstacks.message.R.string.Widget_MaterialComponents_Button_TextButton), ReceiveAdTests.toast());
            // Exactly one record proves the refused send was queued once and not dropped or
            // duplicated.
            assertEquals(1, FeedBackUtils.FeedBackStore.getInstance(app).loadRecords().size());

            // From here on the stub accepts feedback, so only the dialog's reopen can drain the
            // queue.
            FeedbackEndpoints.register(server);
            tab.click("Feedback");
            // An empty store is the signal that the queued record was sent and then removed.
            await(() -> FeedBackUtils.FeedBackStore.getInstance(app).loadRecords().isEmpty());
            // The stub collects delivered bodies under the "feedback" key; the unchecked cast on
            // the test method covers this read.
            List<String> sent = (List<String>) server.state.get("feedback");
            // The body itself is passed as the assertion message, so a failure shows what was
            // actually sent.
            assertTrue(sent.get(0), sent.get(0).contains("it crashed"));
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop();
        }
    }
}
