/*
 * Follows a signed-in user from ReceiveADDetailActivity to PromotionContentActivity, where ad set
 * 3 is listed. Its placements are edited on TimeShowActivity, and then the set is selected. The
 * backend holds one set, running from an hour ago to a day ahead, and two placement infos for it.
 * Placement choices are read back from TimeShowDatabase and the selection from ReceiveAdConfig.
 * The detail screen shows the new state only after it receives the content screen's result and
 * resumes.
 */
package com.dorvito.capturefree.recorder.module.receivead.content;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.next;
import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.row;
import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoEntity;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowDatabase;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.ui.TimeShowActivity;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class PromotionContentActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** An ad set is picked: its placements are set on the time-show page, then it becomes the promoted content. */
    @Test
    public void picksAnAdSetAndItsPlacements() throws Exception {
        server = ReceiveAdTests.serve();
        ReceiveAdTests.signIn(server);
        // The window spans now minus 3600000 ms to now plus 86400000 ms, one hour back to one day
        // ahead, so now falls inside it.
        long now = System.currentTimeMillis();
        BackendEndpoints.add(server, "ad.sets", "{id:3,type:'IMPRESSION',title:'Game ad',rewardText:'$2 per 1K views',"
                + "startTime:" + (now - 3600_000) + ",endTime:" + (now + 86400_000) + "}");
        // Two placement infos for set 3, with sources FBE and LOGO, are stored as parsed JSON
        // under ad.info:3.
        server.state.put("ad.info:3", new com.google.gson.JsonParser().parse("[{createTime:31,source:'FBE',amount:200},"
                + "{createTime:32,source:'LOGO',amount:100,remark:'Game'}]"));
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ReceiveADDetailActivity> screen = Robolectric.buildActivity(ReceiveADDetailActivity.class,
                new Intent(app, ReceiveADDetailActivity.class)).setup();
        Activity detail = screen.get();
        detail.findViewById(R.id.promotion_content_click_view).performClick();
        // Paused here so that the later resume plays the return from the content screen.
        screen.pause();

        // The content screen was started for a result. The saved request lets that result be
        // delivered back to detail.
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        Activity content = Robolectric.buildActivity(PromotionContentActivity.class, pick.intent).setup().get();
        RecyclerView sets = content.findViewById(R.id.ad_receive_content_recyclerview);
        // The sets load from the backend asynchronously, so the test polls for the set's title.
        waitFor(() -> texts(sets).contains("Game ad"));

        // the time-show page: the logo placement switched off, kept when leaving
        row(sets, "Game ad").findViewById(R.id.ad_promotion_content_item_container).performClick();
        Activity timeShow = Robolectric.buildActivity(TimeShowActivity.class, next(TimeShowActivity.class)).setup().get();
        RecyclerView placements = timeShow.findViewById(R.id.durec_receive_ad_showtime_recyclerview);
        String logo = timeShow.getString(R.string.durec_promotion_content_display_time_logo);
        waitFor(() -> texts(placements).contains(logo));
        // Only the logo row's switch is toggled, so the other placement keeps its default.
        row(placements, logo).findViewById(R.id.durec_ad_receive_showtime_item_switch).performClick();
        timeShow.onBackPressed();
        // Leaving the page writes both placements for set 3, so the count reaches 2.
        waitFor(() -> TimeShowDatabase.getInstance(app).getTimeShowDao().getBySetId(3).size() == 2);
        for (TimeShowAdInfoEntity placement : TimeShowDatabase.getInstance(app).getTimeShowDao().getBySetId(3)) {
            // Every placement but logo must stay enabled, and the type is the failure message. For
            // example, type logo expects false and FBE's type expects true.
            assertEquals(placement.getAdInfoType(), !"logo".equals(placement.getAdInfoType()), placement.isAdInfoEnable());
        }

        TextView select = row(sets, "Game ad").findViewById(R.id.ad_promotion_content_item_select_btn);
        select.performClick();
        // The select click must both store 3 in ReceiveAdConfig and relabel the row as selected.
        waitFor(() -> ReceiveAdConfig.getInstance(app).getAdCheckInterval() == 3
                && texts(sets).contains(content.getString(R.string.durec_common_selected)));
        content.onBackPressed();
        // The content screen's result code is delivered to detail by hand through its shadow.
        shadowOf(detail).receiveResult(pick.intent, shadowOf(content).getResultCode(), null);
        // Resume follows the result, so the state label shows the selection when read.
        screen.resume();
        assertEquals(content.getString(R.string.durec_common_selected),
                ((TextView) detail.findViewById(R.id.promotion_content_state)).getText().toString());
        assertTrue(ReceiveAdConfig.getInstance(app).isPromotionActive());
    }
}
