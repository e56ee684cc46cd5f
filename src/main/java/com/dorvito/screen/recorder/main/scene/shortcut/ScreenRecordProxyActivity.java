/*
 * Has no UI: starting it only calls Analytics.startSession and then finishes at once.
 */
package com.dorvito.screen.recorder.main.scene.shortcut;

import android.app.Activity;
import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;

public class ScreenRecordProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.startSession();
        finish();
    }
}
