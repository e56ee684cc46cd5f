/*
 * Opens the FAQ activity through openUrl and checks that its WebView loaded the help address with
 * a lang parameter taken from a string resource. It then reports a name-resolution failure to the
 * WebView's client, the way the WebView itself would. The client must then switch to the offline
 * page in the assets, and that asset must exist and have content. Last, it reads the "faq"
 * JavaScript bridge, which must return the no-internet text.
 */
package com.dorvito.screen.recorder.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dorvito.capturefree.recorder.R;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings -> FAQ: the help page in the user's language, the offline page from the assets, and the page's "faq" bridge. */
@RunWith(RobolectricTestRunner.class)
public class DUFAQActivityTest {

    @Test
    public void loadsTheHelpPageAndFallsBackToTheOfflinePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // openUrl only records a start intent here; the activity is built from that intent on the
        // next line.
        DUFAQActivity.openUrl(app, "http://faq.example/h5/QA/Question");
        DUFAQActivity faq = Robolectric.buildActivity(DUFAQActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The WebView is found as the first child of the layout, not by an id of its own.
        WebView webView = (WebView) ((LinearLayout) faq.findViewById(R.id.durec_faq_webview_layout)).getChildAt(0);
        String help = shadowOf(webView).getLastLoadedUrl();
        assertEquals("http://help.example/h5/QA/Question?lang="
                + app.getString(appstacks.message.R.string.Theme_AppCompat_Light_Dialog_Alert), help);

        // No network here: the page fails as the WebView reports it, and the offline page from the assets shows.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", help);
        assertEquals("file:///android_asset/faq/web_page_not_found.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("faq/web_page_not_found.html")) {
            // read returns -1 for an empty file, so a positive first byte proves the asset is
            // present and has content.
            assertTrue(in.read() > 0);
        }
        DUFAQActivity.FAQJsObject bridge = (DUFAQActivity.FAQJsObject) shadowOf(webView).getJavascriptInterface("faq");
        assertEquals(app.getString(R.string.durec_no_internet_connection), bridge.getNoNetText());
    }
}
