/*
 * Shows a swipeable live-streaming guide of four prebuilt pages with a spring-dot indicator,
 * reports how the user moves through it, and starts the live flow on exit. onCreate builds the
 * pages and pager, then registers a receiver for the home key. The skip button, the last page's
 * button and the home key all go through the overridden finish, which stores a preference and
 * calls LiveStartHelper. userNavigated and settledPage are shared by onClick and the page listener
 * to tell button moves from swipes.
 */
package com.dorvito.screen.recorder.main.live.common.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.guide.indicator.SpringIndicator;
import com.dorvito.screen.recorder.main.live.common.ui.select.LiveStartHelper;
import com.dorvito.screen.recorder.ui.DuRecorderViewPager;

import java.util.ArrayList;
import java.util.List;

public class LiveGuideActivity extends BaseActivity implements View.OnClickListener {

    private TextView skipButton;

    private DuRecorderViewPager viewPager;

    private SpringIndicator indicator;

    /**
     * Set true when a page button moves the pager, so the scroll that follows is not reported as a
     * swipe.
     */
    private boolean userNavigated;
    /**
     * Page index at the last idle scroll state; scrolling past it counts as a swipe.
     */
    private int settledPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_live_guide_layout);
        // Finds the views and fills the pager before showSettings registers the home-key receiver.
        applyStoredLocale();
        showSettings();
    }

    private void applyStoredLocale() {
        skipButton = (TextView)findViewById(R.id.live_guide_skip);
        skipButton.setOnClickListener(this);

        viewPager = (DuRecorderViewPager)findViewById(R.id.live_guide_view_paper);
        indicator = (SpringIndicator)findViewById(R.id.live_guide_indicator);
        final List<View> viewList = resetView();
        viewPager.setAdapter(new GuidePagerAdapter(viewList));
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Four dots, one per page, starting at page 0 to match the pager's first item.
        indicator.setup(viewList.size(), 0);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Moves the indicator along and reports a swipe to a later page
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            indicator.onPageScrolled(position, positionOffset);
            // Example: settled on page 0, a swipe makes position 1 once page 1 is reached, so
            // "slide" is reported; a button move sets userNavigated first and skips this.
            if (!userNavigated && position > settledPage) {
                LiveReport.reportLiveGuideNext("slide");
                userNavigated = false;
            }
        }

        @Override
        public void onPageScrollStateChanged(int position) {
            // State 0 is ViewPager's idle state; the page it rests on becomes the new baseline and
            // the button flag is cleared.
            if (position == 0) {
                userNavigated = false;
                settledPage = viewPager.getCurrentItem();
            }
        }

        @Override
        public void onPageSelected(int state) {

        }
    };

    private List<View> resetView() {
        List<View> viewList = new ArrayList<>();
        // The same format argument goes into each of the three descriptions below.
        String dotString = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);

        // Pages are added in display order; their indexes 0 to 3 are what onClick switches on.
        GuideItemView introTwo = new GuideItemView(LiveGuideActivity.this);
        introTwo.bind(R.drawable.durec_live_watermark_tamago,
                getString(R.string.durec_live_guide_title_for_gameplay_live),
                getString(R.string.durec_live_guide_desc_gameplay, dotString));
        introTwo.setOnNextBtnClickListener(this);
        viewList.add(introTwo);

        GuideItemView introFour = new GuideItemView(LiveGuideActivity.this);
        introFour.bind(R.drawable.durec_livefloat_comment_close_pressed,
                getString(R.string.durec_live_guide_title_for_series_live),
                getString(R.string.durec_live_guide_desc_series, dotString));
        introFour.setOnNextBtnClickListener(this);
        viewList.add(introFour);

        GuideItemView introThree = new GuideItemView(LiveGuideActivity.this);
        introThree.bind(R.drawable.durec_livefloat_comment_normal,
                getString(R.string.durec_live_guide_title_for_tutorial),
                getString(R.string.durec_live_guide_desc_tutorial, dotString));
        introThree.setOnNextBtnClickListener(this);
        viewList.add(introThree);

        // The last page uses the step view, whose start button ends the guide through case 3 in
        // onClick.
        GuideStepView guideStepView = new GuideStepView(LiveGuideActivity.this);
        guideStepView.setContent(getString(R.string.durec_live_guide_title_for_more_fun),
                getString(R.string.durec_live_guide_desc_more_fun));
        guideStepView.setOnStartBtnClickListener(this);
        viewList.add(guideStepView);
        return viewList;
    }

    @Override
    public void onClick(View v) {
        // Skip reports the page the user left from, then goes through finish like the other exits.
        if (v == skipButton) {
            LiveReport.reportLiveGuideSkip(viewPager.getCurrentItem());
            finish();
        } else {
            // Set before setCurrentItem so the scroll callbacks it triggers are not counted as a
            // swipe.
            userNavigated = true;
            switch (viewPager.getCurrentItem()) {
                case 0: {
                    viewPager.setCurrentItem(1);
                    LiveReport.reportLiveGuideNext("button");
                }
                break;
                case 1: {
                    viewPager.setCurrentItem(2);
                    LiveReport.reportLiveGuideNext("button");
                }
                break;
                case 2: {
                    viewPager.setCurrentItem(3);
                    LiveReport.reportLiveGuideNext("button");
                }
                break;
                case 3: {
                    // Page 3 is the last one, so its button ends the guide instead of advancing.
                    LiveReport.reportLiveGuideEnd();
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void finish() {
        // After the close request, the login-guide flag is stored as false, enter and exit use the
        // same animation, and the live start gets the application context because this activity is
        // finishing.
        super.finish();
        AppPreferences.getInstance(this).setLoginGuideShown(false);
        overridePendingTransition(R.anim.durec_anim_quiet, R.anim.durec_anim_quiet);
        LiveStartHelper.startLiveWithChecks(getApplicationContext(), "live_guide");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; any exception from unregisterReceiver is
        // swallowed.
        unregisterQuitReceiver();
    }

    /**
     * Serves the prebuilt page views directly: the same View instance is added on instantiate and
     * removed on destroy, so each page keeps its state and listeners while off screen.
     */
    class GuidePagerAdapter extends PagerAdapter {

        private List<View> pages;

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check works because instantiateItem returns the page view itself as its
            // key.
            return view == object;
        }
    }

    private void showSettings() {
        // The system sends this broadcast when dialogs should close, with a "reason" extra that
        // the receiver checks.
        IntentFilter closeDialogsFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(this.homeKeyReceiver, closeDialogsFilter);
    }

    private void unregisterQuitReceiver() {
        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
        }
    }

    // Closes the guide when the home key is pressed
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                // Only the "homekey" reason closes the guide; other reasons are ignored.
                if (TextUtils.equals(intent.getStringExtra("reason"), "homekey")) {
                    finish();
                }
            }
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, LiveGuideActivity.class);
        // Needed when the caller passes a non-activity context; the show event is reported after
        // the start request.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        LiveReport.reportLiveGuideShow();
    }

    @Override
    public String getActivityAlias() {
        return "直播引导";
    }
}
