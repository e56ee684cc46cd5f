/*
 * Binds one live stream or recorded video into a feed card and turns taps on the thumbnail or
 * avatar into navigation. bindVideo fills the views, times the thumbnail load for a report, and
 * stores the adapter position as a tag on the thumbnail. onClick reads that tag back and reports
 * the click. It then opens the detail screen, or first asks for confirmation on a mobile network.
 * clickMode, set through setClickMode, chooses the report suffix, the detail request code and
 * whether binding reports an exposure.
 */
package com.dorvito.screen.recorder.main.videos.live.holder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.videos.live.LiveExposureTracker;
import com.dorvito.screen.recorder.main.videos.live.channel.ChannelVideosActivity;
import com.dorvito.screen.recorder.main.videos.live.detail.LiveDetailActivity;
import com.dorvito.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public class LiveVideoFeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Static, so once the mobile-network prompt is accepted in any card, no card shows it again
     * for the life of the process.
     */
    private static boolean showPrompt = true;
    private Context context;
    private ImageView thumbnail, avatar, broadcasterIcon;
    private ViewGroup livingIcon;
    private TextView title, userName, gameName;
    private LiveVideoInfo videoInfo;
    /**
     * Time of the latest bind; the load listener reads this field when the load ends, so a rebind
     * before then restarts the measurement.
     */
    private long startTime;
    /**
     * Built on first use and then kept for this holder, tied to the context of that first build.
     */
    private CustomDialog dialog;
    /**
     * 0 gives the streamer suffix and request code 10, and 1 adds an exposure report on each bind;
     * every other value, including this -1, takes neither branch.
     */
    private int clickMode = -1;

    public static LiveVideoFeedViewHolder create(ViewGroup parent) {
        // Inflates without attaching, since RecyclerView adds the item view itself.
        return new LiveVideoFeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_promotion_submit_dialog, parent, false));
    }

    public LiveVideoFeedViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        thumbnail = (ImageView) itemView.findViewById(R.id.live_video_feed_thumbnail);
        thumbnail.setOnClickListener(this);
        int width = DeviceRomUtils.getRealScreenWidth(context) - context.getResources()
                .getDimensionPixelOffset(R.dimen.durec_local_video_item_margin);
        // The thumbnail spans the screen minus the item margin at a 16:9 ratio; for example, 1080
        // - 40 = 1040 wide gives 1040 * 9 / 16 = 585 high, with integer division dropping any
        // remainder.
        int height = width * 9 / 16;
        RelativeLayout.LayoutParams thumbnailLayoutParams = new RelativeLayout.LayoutParams(width, height);
        thumbnail.setLayoutParams(thumbnailLayoutParams);
        livingIcon = (ViewGroup) itemView.findViewById(R.id.live_video_feed_living_icon);
        userName = (TextView) itemView.findViewById(R.id.live_video_feed_user_name);
        avatar = (ImageView) itemView.findViewById(R.id.live_video_feed_avatar);
        avatar.setOnClickListener(this);
        title = (TextView) itemView.findViewById(R.id.live_video_feed_title);
        gameName = (TextView) itemView.findViewById(R.id.live_video_feed_game_name);
        broadcasterIcon = (ImageView) itemView.findViewById(R.id.live_video_feed_live_broadcaster_icon);
    }

    public void bindVideo(LiveVideoInfo videoInfo, int position) {
        this.videoInfo = videoInfo;
        livingIcon.setVisibility(videoInfo.isLiving ? View.VISIBLE : View.GONE);
        // videoInfo.channel must be non-null here; INVISIBLE rather than GONE keeps the icon's
        // space in the layout for unverified channels.
        broadcasterIcon.setVisibility(isVerifiedIdentity(videoInfo.channel.userIdentity) ? View.VISIBLE : View.INVISIBLE);

        startTime = System.currentTimeMillis();
        ImageLoader.with(context).asBitmap()
                .load(videoInfo.videoThumbnails)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        LiveReport.reportFeedPicDuration(System.currentTimeMillis() - startTime);
                        // Returning false lets Glide go on to show the error drawable or the
                        // loaded bitmap itself; success and failure report the elapsed time the
                        // same way.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        LiveReport.reportFeedPicDuration(System.currentTimeMillis() - startTime);
                        return false;
                    }
                })
                .placeholder(R.drawable.durec_livetool_noti_pressed)
                .error(R.drawable.durec_livetool_noti_pressed)
                .into(thumbnail);

        ImageLoader.with(context).asBitmap()
                .load(videoInfo.channel.avatarUrl)
                .placeholder(R.drawable.durec_live_default_icon_big)
                .error(R.drawable.durec_live_default_icon_big)
                .into(avatar);

        title.setText(videoInfo.videoTitle);
        userName.setText(videoInfo.channel.name);
        gameName.setText(videoInfo.channel.gameName);

        // onClick reads this back with an unboxing int cast, so a click needs a prior bind.
        thumbnail.setTag(R.id.live_video_feed_click_position, position);

        // Exposure is reported on every bind in mode 1, so rebinding the same item reports it
        // again.
        if (clickMode == 1) {
            LiveExposureTracker.reportExposure(this.videoInfo);
        }

    }

    private boolean isVerifiedIdentity(int userIdentity) {
        // Integer division keeps the hundreds digit: 250 / 100 = 2 counts as verified, while 199 /
        // 100 = 1 and 300 / 100 = 3 do not.
        return (userIdentity / 100) == 2;
    }

    /**
     * Both setters return this so they can be chained after create.
     */
    public LiveVideoFeedViewHolder setAvatarEnabled(boolean bool) {
        avatar.setEnabled(bool);
        return this;
    }

    public LiveVideoFeedViewHolder setClickMode(int mode) {
        clickMode = mode;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == thumbnail) {
            // Guards a click before the first bind, when neither the data nor the position tag is
            // set.
            if (videoInfo == null) {
                return;
            }

            int position = (int) thumbnail.getTag(R.id.live_video_feed_click_position);
            reportClick(videoInfo, position, clickMode);

            // Opens directly unless on a mobile network with the prompt still enabled; only that
            // case shows the dialog.
            if (!isMobileNetwork(context) || !showPrompt) {
                openDetail();
            } else {
                showMobileNetworkDialog(context);
            }

        } else if (v == avatar) {
            // Avatar taps skip click reporting; setAvatarEnabled(false) stops them from arriving
            // at all.
            openChannel();
        }
    }

    /**
     * Builds one underscore-joined label from the string read as countryCode, game id, live or
     * video, channel name, position and a streamer or feed suffix. For example, code xx, game 12,
     * living, name abc, position 3 and mode 1 give xx_12_live_abc_3_feed. The same values also go
     * separately to ReportEvents.
     */
    private void reportClick(LiveVideoInfo feedInfo, int position, int clickMode) {
        String countryCode = DuRecorderApplication.getAppContext().getResources()
                .getString(appstacks.message.R.string.Theme_AppCompat_Light_Dialog_Alert);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(countryCode).append("_");
        stringBuilder.append(feedInfo.channel.gameId).append("_");
        if (feedInfo.isLiving) {
            stringBuilder.append("live");
        } else {
            stringBuilder.append("video");
        }
        stringBuilder.append("_").append(feedInfo.channel.name).append("_");
        stringBuilder.append(position);
        if (clickMode == 0) {
            stringBuilder.append("_").append("streamer");
        } else {
            stringBuilder.append("_").append("feed");
        }
        LiveReport.reportVideoClick(stringBuilder.toString());
        ReportEvents.clickLiveItem(feedInfo.videoId, countryCode, feedInfo.channel.gameId, feedInfo.isLiving,
                feedInfo.channel.name);
    }

    private void openDetail() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("liveInfo", videoInfo);
        int requestCode = -1;
        // Only mode 0 passes request code 10; every other mode passes -1.
        if (clickMode == 0) {
            requestCode = 10;
        }
        LiveDetailActivity.start(context, bundle, requestCode);
    }

    private void openChannel() {
        ChannelVideosActivity.start(context, videoInfo.channel, videoInfo.videoId);
    }

    private boolean isMobileNetwork(Context context) {
        // Requires both an active connection and network type 4 as NetworkUtils reports it.
        return NetworkUtils.isNetworkConnected(context, true) && NetworkUtils.getNetworkType(context) == 4;
    }

    private void showMobileNetworkDialog(Context context) {
        // Later calls reuse the built dialog and only show it again.
        if (dialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
            ImageView dialogIcon = (ImageView) view.findViewById(R.id.emoji_icon);
            TextView dialogTitle = (TextView) view.findViewById(R.id.emoji_title);
            TextView dialogMessage = (TextView) view.findViewById(R.id.emoji_message);

            dialogTitle.setVisibility(View.GONE);
            dialogIcon.setImageResource(R.drawable.durec_emoji_dialog_warn);
            dialogMessage.setText(R.string.durec_mobile_network_watch_video_prompt);

            dialog = new CustomDialog.DialogBuilder(context)
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {//点击返键
                            Logger.d("lvvdhldr", "cancel......");
                        }
                    })
                    .setPositiveButton(appstacks.message.R.string.TextAppearance_MaterialComponents_Tab, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.d("lvvdhldr", "positive click......");
                            // Cleared before opening, so every holder skips the prompt from then
                            // on.
                            showPrompt = false;
                            openDetail();
                            LiveVideoFeedViewHolder.this.dialog.dismiss();
                        }
                    })
                    .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.d("lvvdhldr", "Negative click......");
                            // Declining leaves showPrompt set, so the next thumbnail tap on a
                            // mobile network asks again.
                            LiveVideoFeedViewHolder.this.dialog.dismiss();
                        }
                    })
                    .create();
        }
        dialog.show();
    }



}
