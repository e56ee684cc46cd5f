/*
 * Two-page welcome guide built on a ViewPager with a spring indicator. Paging by swipe is switched
 * off once the user first drags, and back or resetView on page 0 moves to page 1, otherwise
 * finishing. finish logs "guide_end" and then either goes straight to the app when notifications
 * are enabled, or starts the notification permission flow. Every callback of that flow ends in
 * launchApp.
 */
package com.dorvito.screen.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.live.common.guide.indicator.SpringIndicator;
import com.dorvito.screen.recorder.main.recorder.permission.RequestNotificationPermissionActivity;
import com.dorvito.screen.recorder.main.recorder.permission.RequestPermissionFailureActivity;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.DuRecorderViewPager;

public class WelcomeActivity extends QuitReceiverActivity implements ViewPager.OnPageChangeListener {
    private DuRecorderViewPager viewPager;
    private SpringIndicator indicator;
    private GuidePagerAdapter pagerAdapter;

    public static void start(Context context) {
        Intent i = new Intent(context, WelcomeActivity.class);
        // NEW_TASK lets callers start this from a non-activity context such as the application.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.durec_layout_welcome);
        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        viewPager = (DuRecorderViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        indicator = (SpringIndicator) findViewById(R.id.welcome_guide_indicator);
        // Two dots matching getCount below, starting at page 0.
        indicator.setup(2, 0);

        // "guide_show" is logged with "1" on open and "2" when a drag starts.
        Analytics.logKeyValue("record_details", "guide_show", "1");
    }

    @Override
    public void finish() {
        // The activity is finished first; the steps below then choose the next screen.
        super.finish();
        showSettings();
        // Sets the exit animation to zoom out with no enter animation.
        overridePendingTransition(0, R.anim.durec_welcome_zoom_out);

        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            HomeActivity.requestRecButtonGuidance(getApplicationContext());
            // The heads-up guide broadcast is sent at most once, because the flag is cleared right
            // after.
            if (AppPreferences.getInstance(this).isNshgEnabled()) {
                Intent intent = new Intent("com.dorvito.rec.notification.guide.heads.up");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                AppPreferences.getInstance(this).setNshgEnabled(false);
            }
            DuRecorderModules.launchApp(this, true);
        } else {
            RequestNotificationPermissionActivity.start(this,
                    new RequestNotificationPermissionActivity.NotificationPermissionCallback() {
                        @Override
                        public void onGranted() {
                            Context context = getApplicationContext();
                            HomeActivity.requestRecButtonGuidance(context);
                            if (AppPreferences.getInstance(context).isNshgEnabled()) {
                                Intent intent = new Intent("com.dorvito.rec.notification.guide.heads.up");
                                LocalBroadcastManager.getInstance(WelcomeActivity.this).sendBroadcast(intent);

                                AppPreferences.getInstance(context).setNshgEnabled(false);
                            }
                            DuRecorderModules.launchApp(context, true);
                        }

                        @Override
                        public void onDenied() {
                            Context context = getApplicationContext();
                            HomeActivity.requestRecButtonGuidance(context);
                            DuRecorderModules.launchApp(context, true);
                        }

                        @Override
                        public void onQuickReturn() {
                            Context context = getApplicationContext();
                            DuRecorderModules.launchApp(context, true);
                        }

                        @Override
                        public void onCannotStart() {
                            Context context = getApplicationContext();
                            DuRecorderModules.launchApp(context, true);
                            RequestPermissionFailureActivity.startWithType(WelcomeActivity.this, 1);
                        }
                    });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keeps the indicator in step with the pager scroll offset.
        indicator.onPageScrolled(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // Stop further paging by swipe once the user starts dragging.
            viewPager.setScrollable(false);
            Analytics.logKeyValue("record_details", "guide_show", "2");
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the first page moves to the second instead of leaving; on the second page it
        // finishes.
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        } else {
            finish();
        }
    }

    /**
     * Same page-or-finish rule as onBackPressed.
     */
    public void resetView() {
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        } else {
            finish();
        }
    }

    private void showSettings() {
        Analytics.logKeyValue("record_details", "guide_end", null);
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }

    @Override
    public String getActivityAlias() {
        return "\u5f15\u5bfc\u9875";
    }

    /**
     * Plain placeholder page holding an empty TextView, returned for any position other than 0 or
     * 1.
     */
    public static class GuideFragment extends Fragment {
        public static GuideFragment newInstance() {
            return new GuideFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(getContext());
        }
    }

    @Override
    protected String applyStoredLocale() {
        return "welcome";
    }

    public class GuidePagerAdapter extends FragmentPagerAdapter {
        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 and page 1 get the two guide fragments; since getCount is 2, the pager only
            // asks for these two.
            if (position == 0) {
                return WelcomeGuideFragment.newInstance();
            } else if (position == 1) {
                return WelcomeGuideSecondFragment.newInstance();
            }
            return GuideFragment.newInstance();
        }

        @Override
        public int getCount() {
            // Must match the page count given to indicator.setup in onCreate.
            return 2;
        }
    }
}
