/*
 * Entry screen that hosts an AppLaunchFlow through the FlowHost interface. It calls next() once on
 * create and again when request code 2346 returns a result. A guide result that was not confirmed
 * disables the screenshot and GIF floating windows. On destroy it stops the back-key monitor, sets
 * up the data pipe and clears the scene-guide notification set earlier.
 */
package com.dorvito.screen.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.gif.GifFloatWindowManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.dorvito.screen.recorder.ui.notification.NotificationHelper;
import com.dorvito.screen.recorder.utils.BackKeyMonitor;

public class SplashActivity extends BaseActivity implements AppLaunchFlow.FlowHost {

    private AppLaunchFlow guideHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        guideHelper = new AppLaunchFlow(this);
        // Starts the flow right away; the next step comes only from onActivityResult.
        guideHelper.next();
        NotificationHelper.cancelByType(getApplicationContext(), "SCENE_GUIDE");
    }

    /**
     * Package-private, so it is reachable only from classes in this package; only a false result
     * changes anything.
     */
    final void onGuideResult(boolean hasConfirmed) {
        if (!hasConfirmed) {
            resetView();
        }
    }

    private void resetView() {
        ScreenshotWindowManager.disableScreenshot(getApplicationContext());
        GifFloatWindowManager.disable(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 2346 moves the flow on; any other request code is ignored.
            case 2346:
                guideHelper.next();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BackKeyMonitor.stop(this, "say");
        // Runs on every destroy, whether or not the flow finished.
        DataPipeProvider.setup(getApplicationContext());
        applyStoredLocale();
    }

    private void applyStoredLocale() {
    }

    /**
     * Gives the FlowHost the activity instance to launch from.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }

    @Override
    public String getActivityAlias() {
        return "\u95ea\u5c4f\u9875";
    }
}
