/*
 * Builds the About activity and checks the version text. It then taps the special-thanks row,
 * which must start ThanksActivity. For the privacy policy and the user agreement, it taps each row
 * and builds DuWebViewActivity from the started intent. That WebView must load the matching file
 * from the assets, which must exist and have content. Rows are found by their visible text through
 * the private tap helper.
 */
package com.dorvito.screen.recorder.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings -> About: the version, the thanks page, and the privacy policy and agreement from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class DuAboutActivityTest {

    /**
     * Clicks the first touchable TextView in the decor view whose text equals the label. If none
     * matches, the AssertionError names the label, so a changed string fails with its text rather
     * than a null pointer.
     */
    private static void tap(Activity activity, String text) {
        for (View v : activity.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void showsTheVersionAndOpensThanksAndTheAssetPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DuAboutActivity about = Robolectric.buildActivity(DuAboutActivity.class, new Intent(app, DuAboutActivity.class)).setup().get();
        // The version text is compared with a fixed string, so this check must change whenever the
        // app's version name does.
        assertEquals("1.7.7.3", ((TextView) about.findViewById(R.id.durecord_about_version)).getText().toString());

        tap(about, app.getString(R.string.durec_special_thanks));
        assertEquals(ThanksActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Each pair holds a row label and the asset file the web page must load; the agreement row
        // is matched by its English text.
        String[][] pages = {{app.getString(R.string.durec_privacy_policy), "privacy-policy.html"}, {"User agreement", "help.html"}};
        for (String[] page : pages) {
            tap(about, page[0]);
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // start its own tap caused.
            Intent intent = shadowOf(app).getNextStartedActivity();
            DuWebViewActivity web = Robolectric.buildActivity(DuWebViewActivity.class, intent).setup().get();
            WebView webView = web.findViewById(R.id.webview);
            assertEquals("file:///android_asset/" + page[1], shadowOf(webView).getLastLoadedUrl());
            try (InputStream in = app.getAssets().open(page[1])) {
                assertTrue(in.read() > 0);
            }
        }
    }
}
