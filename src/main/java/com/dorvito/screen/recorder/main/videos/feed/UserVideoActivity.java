/*
 * Shows a user header (a filtered avatar background, a round avatar, the name and the video count)
 * above a vertical list of feed videos. Every header value comes from the intent extras that start
 * writes. onCreate reads the extras, binds the views, works out the 16:9 item size and reads the
 * feed behavior, then requests the first video page. Each successful reply fills the shared videos
 * list and creates the adapter the first time. Tapping a row opens the video with an intent chosen
 * by that behavior, and the share icon sends the name plus the URL as text.
 */
package com.dorvito.screen.recorder.main.videos.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.misc.FilterTransformation;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.misc.RoundedBitmapTransform;
import com.dorvito.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.DuReTryView;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.ArrayList;

public class UserVideoActivity extends BaseActivity {
    private ImageView avatarBgView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView videoCountView;
    private RecyclerView recyclerView;
    private FeedEmptyView emptyView;
    private VideoAdapter adapter;

    private int videoCount;
    private int itemWidth, itemHeight;
    private int feedType;
    private ArrayList<VideoFeed> videos = new ArrayList<VideoFeed>();
    private String labelName;

    private int userId;
    private String userName, avatarUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_video_feed_user);
        // With no intent the activity finishes before any view is bound or any page is requested.
        if (!applyStoredLocale()) {
            finish();
            return;
        }
        resetView();
        // feedType is read before the page reply arrives, and openVideo later uses it to pick the
        // intent a tapped video launches.
        feedType = VideoFeedManager.getBehavior(this);
        unregisterQuitReceiver();
    }

    private boolean applyStoredLocale() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        // A missing int extra defaults to 0 and a missing string to null. These keys match the
        // ones start writes.
        userId = intent.getIntExtra("userId", 0);
        userName = intent.getStringExtra("userName");
        avatarUrl = intent.getStringExtra("avatarUrl");
        videoCount = intent.getIntExtra("videoCount", 0);
        labelName = intent.getStringExtra("labelName");
        return true;
    }

    private void resetView() {
        avatarBgView = (ImageView) findViewById(R.id.user_avatar_bg);
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        nameView = (TextView) findViewById(R.id.user_name);
        videoCountView = (TextView) findViewById(R.id.user_video_count);

        ImageLoader.with(this)
                .load(avatarUrl)
                .transform(new FilterTransformation(this, 2, 10))
                .into(avatarBgView);

        int avatarSize = getResources().getDimensionPixelSize(com.calrevel.R.dimen.right_icon);
        ImageLoader.with(this)
                .load(avatarUrl)
                .placeholder(R.drawable.durec_live_default_icon_big)
                .error(R.drawable.durec_live_default_icon_big)
                .transform(new RoundedBitmapTransform(this, avatarSize))
                .into(avatarView);

        nameView.setText(userName);
        // videoCount + "" passes the count as a string, so 12 becomes "12" in the format.
        videoCountView.setText(getString(R.string.durec_user_publish_total_video, videoCount + ""));

        recyclerView = (RecyclerView) findViewById(R.id.user_video_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView = (FeedEmptyView) findViewById(R.id.user_video_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_available_video);
        emptyView.setOnRetryClickListener(new DuReTryView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Retry empties the list before reloading, so the next reply rebuilds it from
                // scratch.
                videos.clear();
                unregisterQuitReceiver();
            }
        });
        // itemWidth and itemHeight must be set before the adapter creates any holder, because each
        // VideoViewHolder sizes its thumbnail from them. Calling this here, before onCreate
        // requests the page, keeps that order.
        showSettings();
    }

    private void showSettings() {
        itemWidth = DeviceRomUtils.getScreenWidth(this);
        // The height is 9/16 of the screen width with integer division, so a width of 1080 gives
        // 9720/16 = 607.
        itemHeight = itemWidth*9/16;
    }

    private void unregisterQuitReceiver() {
        // This same first-page request runs once from onCreate and again on each retry tap.
        VideoFeedManager.loadFirstVideoPage(new VideoFeedManager.VideoListCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ArrayList<VideoFeed> result, int page) {
                if (result != null) {
                    // Entries equal to any in result are removed before result is appended, so a
                    // page received twice is not listed twice. Equality here is whatever VideoFeed
                    // defines.
                    videos.removeAll(result);
                    videos.addAll(result);
                }
                // The adapter is created on the first successful reply, so until then the
                // RecyclerView has no adapter to query.
                if (adapter == null) {
                    adapter = new VideoAdapter();
                    recyclerView.setAdapter(adapter);
                }
                if (result != null && result.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
                // The empty state depends on the whole accumulated list, not on this reply alone.
                if (videos.size() == 0) {
                    emptyView.showEmpty();
                }else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                // An error only switches to the retry view. The videos list and the adapter keep
                // their contents.
                emptyView.showRetry();
            }
        });
    }

    /**
     * The extras written here are the ones applyStoredLocale reads. labelName is used only in the
     * click analytics label.
     */
    public static void start(Context context, int userId, String userName, String avatarUrl, int videoCount, String labelName) {
        Intent i = new Intent(context, UserVideoActivity.class);
        i.putExtra("userId", userId);
        i.putExtra("userName", userName);
        i.putExtra("avatarUrl", avatarUrl);
        i.putExtra("videoCount", videoCount);
        i.putExtra("labelName", labelName);
        context.startActivity(i);
    }

    class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(UserVideoActivity.this).inflate(R.layout.durec_video_feed_item_layout, parent, false);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            VideoViewHolder vh = (VideoViewHolder) holder;
            // Position indexes straight into the activity's videos list, the same list that
            // getItemCount sizes.
            vh.bind(videos.get(position));
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView titleView;
        private ImageView shareView;
        /**
         * item is the VideoFeed last bound to this holder. The click listeners read it at click
         * time, so a recycled holder acts on its current item.
         */
        private VideoFeed item;

        private VideoViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.video_feed_image);
            ViewGroup.LayoutParams params = thumbView.getLayoutParams();
            // Every thumbnail gets the full-width 16:9 size computed in showSettings.
            params.width = itemWidth;
            params.height = itemHeight;
            thumbView.setLayoutParams(params);
            titleView = (TextView) itemView.findViewById(R.id.video_feed_name);
            shareView = (ImageView) itemView.findViewById(R.id.video_feed_share);
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null check covers a click that arrives before the first bind.
                    if (item != null) {
                        // The shared text is the video name, a space, then the video URL.
                        String text = item.name + " " + item.videoUrl;
                        MediaLauncher.shareText(UserVideoActivity.this, text, null);
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        openVideo(item);
                    }
                }
            });
        }

        public void bind(VideoFeed item) {
            this.item = item;
            ImageLoader.with(UserVideoActivity.this)
                    .load(this.item.imageUrl)
                    .placeholder(R.drawable.durec_local_video_placeholder)
                    .error(R.drawable.durec_local_video_placeholder)
                    .into(thumbView);
            titleView.setText(this.item.name);
        }

        private void openVideo(VideoFeed item) {
            ActionIntentFactory.ActionData actionData = new ActionIntentFactory.ActionData();
            actionData.dataUri = item.videoUrl;
            // With behavior 1 the URL goes to the app's own VIEW_YOUTUBE_VIDEO action. Any other
            // value sends ACTION_VIEW limited to the package com.google.android.youtube.
            if (feedType == 1) {
                actionData.action = "com.dorvito.capturefree.recorder.VIEW_YOUTUBE_VIDEO";
            } else {
                actionData.action = Intent.ACTION_VIEW;
                actionData.packageName = "com.google.android.youtube";
            }
            Bundle bundle = new Bundle();
            bundle.putString("title", item.name);
            bundle.putString("description", item.description);
            // Title and description are always added. Only behavior 1 also adds the "userVideo"
            // source marker and the user's header fields.
            if (feedType == 1) {
                bundle.putString("from", "userVideo");
                bundle.putInt("userId", userId);
                bundle.putString("userName", userName);
                bundle.putString("avatarUrl", avatarUrl);
                bundle.putInt("videoCount", videoCount);
            }
            actionData.extras = bundle;
            actionData.start(UserVideoActivity.this);

            String mine = item.name;
            // The label joins the video name, labelName and "_user", so a video "Clip" under label
            // "Games" gives "Clip_Games_user". A null labelName appears as "null".
            Analytics.logKeyValue("feed_details", "feed_video_click", mine + "_" + labelName + "_user");
        }
    }

    @Override
    public String getActivityAlias() {
        return "用户视频界面";
    }
}
