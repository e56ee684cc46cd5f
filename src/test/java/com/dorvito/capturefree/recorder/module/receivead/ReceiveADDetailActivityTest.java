/*
 * Covers two ways into the receive-ad program: the Settings card and a local video's menu. Both
 * need the ReceiveAdEntranceVisible remote flag applied before screens are built, plus a
 * StubServer the app points at, stopped after each test. The first test signs in through the web
 * sign-in page, then waits for the detail screen to fill in its name, video count, revenue and
 * balance from the backend records. The second only checks that the menu path reaches
 * RulesActivity. Each screen is built from the Intent the previous one started, read through next.
 */
package com.dorvito.capturefree.recorder.module.receivead;

import static com.dorvito.screen.recorder.main.settings.SettingsTab.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.rules.RulesActivity;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.account.SignInPages;
import com.dorvito.screen.recorder.main.account.youtube.BdussLoginActivity;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeWebLoginActivity;
import com.dorvito.screen.recorder.main.misc.RemoteConfigParser;
import com.dorvito.screen.recorder.main.settings.SettingsTab;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.stubserver.AccountEndpoints;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiveADDetailActivityTest {
    /**
     * Started inside each test, so tearDown stops whichever server that test made.
     */
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Settings' promotion card: the rules first, then the program's page, whose sign-in brings the account's money. */
    @Test
    public void settingsCardOpensTheProgramAndSignInShowsTheAccount() throws Exception {
        server = StubServer.start().pointApp();
        AccountEndpoints.register(server);
        BackendEndpoints.register(server);
        // One settled and one unsettled record, so the revenue and balance shown later differ.
        BackendEndpoints.add(server, "ad.revenue", "{recordId:1,title:'Clip',amount:1250,settled:true}");
        BackendEndpoints.add(server, "ad.revenue", "{recordId:2,title:'Live',amount:300,settled:false}");
        // A single video record, so the promotion video count later reads 1.
        BackendEndpoints.add(server, "ad.videos", "{id:7,name:'dQw4w9WgXcQ',level:'VIDEO'}");
        Application app = RuntimeEnvironment.getApplication();
        // Applied before any screen is built, so Settings and the video menu read the flag when
        // they lay out.
        RemoteConfigParser.applyConfig("{\"ReceiveAdEntranceVisible\":true}");

        SettingsTab tab = SettingsTab.open();
        tab.click(tab.home.getString(appstacks.message.R.string.Widget_AppCompat_ActionBar));
        Activity rules = Robolectric.buildActivity(RulesActivity.class, next(app, RulesActivity.class)).setup().get();
        rules.findViewById(R.id.start).performClick();
        Activity detail = Robolectric.buildActivity(ReceiveADDetailActivity.class, next(app, ReceiveADDetailActivity.class)).setup().get();
        View login = detail.findViewById(R.id.receive_add_detail_login_button);
        // Before sign-in the login button shows. After sign-in, the same view must be GONE.
        assertEquals(View.VISIBLE, login.getVisibility());

        login.performClick();
        // The click starts the sign-in page asynchronously, so the test waits until a start is
        // queued.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity page = Robolectric.buildActivity(YouTubeWebLoginActivity.class, next(app, YouTubeWebLoginActivity.class)).setup().get();
        WebView webView = SignInPages.webView(page);
        // Passing the page's redirect url to onPageStarted plays out the end of the web sign-in,
        // after which BdussLoginActivity is started.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, SignInPages.redirectOf(webView), null);
        Robolectric.buildActivity(BdussLoginActivity.class, next(app, BdussLoginActivity.class)).setup();

        TextView revenue = detail.findViewById(R.id.user_revenue_value);
        TextView balance = detail.findViewById(R.id.user_withdrawal_value);
        TextView videos = detail.findViewById(R.id.my_promotion_video_count);
        // Revenue sums both records: (1250 + 300) / 100 = 15.50. The balance checked below counts
        // only the settled 1250, giving 12.50.
        await(() -> text(detail, R.id.user_name).equals("Stub Channel") && videos.getText().toString().equals("1")
                && revenue.getText().toString().equals(detail.getString(R.string.durec_common_usd_string, "15.50")));
        assertEquals(detail.getString(R.string.durec_common_usd_string, "12.50"), balance.getText().toString());
        assertEquals(View.GONE, login.getVisibility());
    }

    /** A local video card's menu leads to the program too: its guide, then the rules. */
    @Test
    public void videoCardMenuLeadsToTheProgram() throws Exception {
        server = StubServer.start().pointApp();
        // One mp4 in the recordings directory gives the local list a single clip row.
        VideoTestFiles.writeMp4(VideoTestFiles.mountRecordings(), "clip.mp4");
        RemoteConfigParser.applyConfig("{\"ReceiveAdEntranceVisible\":true}");
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("key_tab", "localVideos")).setup().get();
        // Drops Home's own start-up starts, so the final next sees RulesActivity.
        shadowOf(app).clearNextStartedActivities();
        RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        await(() -> ReceiveAdTests.texts(list).contains("clip"));
        ReceiveAdTests.row(list, "clip").findViewById(R.id.durec_video_menu).performClick();
        // The video menu is added to the window manager as a separate view, so the newest
        // registered view is taken.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
        windows.get(windows.size() - 1).findViewById(R.id.durec_menu_add_ads_layout).performClick();
        // Confirms the guide dialog. next then asserts that RulesActivity was the next start.
        VideoTestFiles.clickPositive();
        next(app, RulesActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next start from the application's queue and fails unless it targets screen.
     */
    static Intent next(Application app, Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
