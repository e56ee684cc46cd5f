/*
 * Hosts the tabbed video feed. It requests the label list, builds one VideoFeedFragment per label
 * inside a ViewPager with sliding tabs, and shows loading, empty or retry states over the pager.
 * The entry source, retry taps and the time from onCreate to onDestroy go to Analytics. A back
 * press can show an exit dialog once, and a static helper creates a home-screen shortcut. A
 * shortcut launch is recognised through the same "form" extra that start writes.
 */
package com.dorvito.screen.recorder.main.videos.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.ShortcutReceiver;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuReTryView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ShortcutCreator;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoFeedActivity extends BaseActivity {
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private FeedEmptyView emptyView;
    private VideoPagerAdapter pagerAdapter;

    private long useStartTime;
    private String source = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_video_feed_layout);
        // applyStoredLocale binds emptyView, which showSettings uses, so it must run first.
        // useStartTime is set last and is the start of the reported use duration.
        applyStoredLocale();
        resetView();
        showSettings();
        readSource();
        useStartTime = System.currentTimeMillis();
    }

    private void applyStoredLocale() {
        // Binds the pager, the tab strip and the empty view, and wires retry to reload the labels
        // and log a retry event.
        viewPager = (ViewPager) findViewById(R.id.feed_view_pager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.feed_tab_layout);
        emptyView = (FeedEmptyView) findViewById(R.id.feed_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_available_video);
        emptyView.setOnRetryClickListener(new DuReTryView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Retry reruns the full label load, which puts the loading view back before the
                // request goes out.
                showSettings();
                reportRetry();
            }
        });
    }

    private void resetView() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_screen_vids);
        ((RelativeLayout.LayoutParams) title.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.durec_video_feed_toolbar_title_margin);
        findViewById(R.id.durec_back).setVisibility(View.GONE);
    }

    /**
     * Shows loading, then requests the labels. A null or empty result shows the empty state.
     */
    private void showSettings() {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showLoading();
        VideoFeedManager.loadLabels(new VideoFeedManager.LabelListCallback() {
            @Override
            public void onSuccess(ArrayList<VideoFeedItem> result) {
                // Pages are built only here, using the behavior value read at the moment the
                // labels arrive.
                if (result != null && !result.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    setupPages(result, unregisterQuitReceiver());
                } else {
                    emptyView.showEmpty();
                }
            }

            @Override
            public void onError(String error) {
                // An error replaces the loading view with retry, and tapping retry calls
                // showSettings again.
                emptyView.showRetry();
            }
        });
    }

    private int unregisterQuitReceiver() {
        return VideoFeedManager.getBehavior(this);
    }

    /**
     * Each label becomes one fragment whose arguments carry the behavior and the label's id and
     * name. Titles line up with fragments by index, so tab i shows the name of label i.
     */
    private void setupPages(ArrayList<VideoFeedItem> items, int behavior) {
        List<Fragment> fragments = new ArrayList<Fragment>(items.size());
        List<String> titles = new ArrayList<String>(items.size());
        for (VideoFeedItem item : items) {
            VideoFeedFragment f = new VideoFeedFragment();
            final Bundle bundle = new Bundle();
            bundle.putInt("behavior", behavior);
            bundle.putInt("id", item.id);
            bundle.putString("name", item.name);
            f.setArguments(bundle);
            fragments.add(f);
            titles.add(item.name);
        }
        pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        // ViewPager does not call onPageSelected for the page it starts on, so the first
        // fragment's onFeedShow is triggered by hand here.
        pagerAdapter.onPageSelected(0);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setViewPager(viewPager);
    }

    private void showExitDialog() {
        CustomDialog dialog =  new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setMessageVisible(false);

        View customView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView emoji = (ImageView) customView.findViewById(R.id.emoji_icon);
        emoji.setImageResource(R.drawable.durec_video_feed_exit_icon);
        TextView message = (TextView) customView.findViewById(R.id.emoji_message);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        message.setText(getString(appstacks.message.R.string.Widget_AppCompat_DrawerArrowToggle));

        dialog.setView(customView);
        // Only the positive button finishes the activity. The negative button and a touch outside
        // just close the dialog.
        dialog.setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_Button_Borderless_Colored, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        if (AppPreferences.getInstance(this).isFeedExitDialogEnabled()) {
            // The flag is cleared before the dialog shows, so this back press only opens the
            // dialog. Later presses go straight to super.onBackPressed while the flag stays false.
            AppPreferences.getInstance(this).setFeedExitDialogEnabled(false);
            showExitDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter as a page listener. pagerAdapter is still null if no labels ever
        // arrived.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerAdapter);
        }
        // useStartTime is zero only if onCreate never reached its last line. The duration is in
        // milliseconds, so entering at 10000 and leaving at 70000 reports 60000.
        if (useStartTime != 0) {
            reportUseDuration(System.currentTimeMillis() - useStartTime);
        }
        // Glide's memory cache is cleared only for sessions opened from the shortcut.
        if (TextUtils.equals(source, "shortcut")) {
            com.bumptech.glide.Glide.get(this).clearMemory();
        }
    }

    private void readSource() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The source comes from the "form" extra, which both start and createShortcut
                // write.
                source = extras.getString("form");
            }
        }

        String data = null;
        // "homePage" is logged as "homepage" and "shortcut" as itself. Any other source, or none,
        // is logged with a null value.
        if (TextUtils.equals(source, "homePage")) {
            data = "homepage";
        } else if (TextUtils.equals(source, "shortcut")) {
            data = "shortcut";
        }
        Analytics.logKeyValue("feed_details", "feed_enter", data);
    }

    private void reportUseDuration(long duration) {
        // Logged as a timed event with no value and the millisecond duration.
        Analytics.logTimed("feed_details", "feed_use_duration", null, duration);
    }

    private void reportRetry() {
        Analytics.logKeyValue("feed_details", "feed_load_retry", null);
    }

    /**
     * Serves the prebuilt fragments and titles by position, and also listens for page changes so
     * it can tell each newly selected fragment it is being shown.
     */
    private class VideoPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private List<Fragment> fragments;
        private List<String> titles;

        public VideoPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public void onPageSelected(int position) {
            // The cast holds because setupPages adds only VideoFeedFragment instances.
            VideoFeedFragment f = (VideoFeedFragment) fragments.get(position);
            f.onFeedShow();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }
    }

    /**
     * The source is stored under the "form" key that readSource reads back.
     */
    public static void start(Context context, String source) {
        Intent i = new Intent(context, VideoFeedActivity.class);
        i.putExtra("form", source);
        context.startActivity(i);
    }

    public static void createShortcut(Context context) {
        final String title = context.getResources().getString(R.string.durec_screen_vids);
        // Shortcut creation runs on ThreadUtils' executor with the application context. The title
        // is read first, on the calling thread.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle = new Bundle();
                // Marks the launch so that readSource logs "shortcut" and onDestroy clears Glide's
                // memory cache.
                bundle.putString("form", "shortcut");
                ShortcutCreator.create(context.getApplicationContext(), title, com.calrevel.R.drawable.Animation_AppCompat_Dialog, VideoFeedActivity.class.getName(),
                        ShortcutReceiver.class.getName(), bundle);
            }
        });
        // The toast shows at once on the calling thread, without waiting for the background task
        // to finish.
        ToastUtils.showLong(context.getResources().getString(appstacks.message.R.string.Theme_AppCompat_Light_Dialog, title));
    }

    @Override
    public String getActivityAlias() {
        return "Featured Videos页";
    }
}
