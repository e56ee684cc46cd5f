/*
 * Starts a stub backend, points the app at it and seeds a promotion named spring. An action JSON
 * naming PromotionActivity with a promotion_name extra is parsed by ActionIntentFactory and
 * started. The recorded intent is then used to build the activity. The test waits until the
 * recycler view's texts contain the seeded title, then checks that the submit bar is shown. The
 * stub server is stopped after each test.
 */
package com.dorvito.screen.recorder.main.scene.promotion;

import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.texts;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** A configured link opens the contest page by name; it shows the backend's contest and its submit bar. */
    @Test
    public void showsTheNamedContest() throws Exception {
        server = StubServer.start().pointApp();
        BackendEndpoints.register(server);
        // The state key ends in the same name the activity receives through its promotion_name
        // extra below.
        server.state.put("promotion:spring", new JsonParser().parse("{promotion_name:'spring',imgsrc:'',"
                + "title:'Spring clip contest',rules_text:'Record a spring clip',rules_expand:true}"));
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric, start only records the intent, so the activity is built from that
        // recorded intent in the next step.
        ActionIntentFactory.parseAction(new JSONObject("{package:'" + app.getPackageName() + "',className:'"
                + PromotionActivity.class.getName() + "',extras:[{key:'promotion_name',type:'string',value:'spring'}]}")).start(app);

        PromotionActivity page = Robolectric.buildActivity(PromotionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The contest arrives asynchronously, so waitFor polls until its title appears among the
        // recycler view's texts.
        waitFor(() -> texts(page.findViewById(R.id.durec_promotion_recycleview)).contains("Spring clip contest"));
        assertTrue(page.findViewById(R.id.durec_promotion_submit_video_layout).isShown());
    }
}
