package com.dorvito.screen.recorder.main.settings.debug;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.clickable;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.ofType;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.base.router.RouteManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The debug screen, reached by its app route, resets the stored flavor. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void global() {
        // The flavor lives in stored preferences that outlive the test, so it is put back to
        // STATE_GLOBAL after each run.
        FlavorHelper.FlavorPrefs.getInstance(app).setFlavorState(FlavorHelper.FlavorPrefs.STATE_GLOBAL);
    }

    @Test
    public void routeOpensTheDebugScreenWhichResetsTheFlavor() {
        FlavorHelper.FlavorPrefs.getInstance(app).setFlavorState(FlavorHelper.FlavorPrefs.STATE_GLOBAL);
        RouteManager.getInstance().route(app, "app://activity/DebugActivity");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());

        Activity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        RecyclerView list = ofType(debug.getWindow().getDecorView(), RecyclerView.class);
        // Scrolling to the final position and idling lays out the entries near the end, so
        // clickable can find the reset entry by its label.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        clickable(list, "重置Flavor版本判断").performClick();
        // The reset writes its state right away, so the value is read straight after the click
        // without idling.
        assertEquals(0, FlavorHelper.FlavorPrefs.getInstance(app).getFlavorState());
    }
}
