/*
 * Shows the result page after a video edit or GIF export: a preview of the saved file, a row of
 * share targets, a native ad and a rating prompt. Callers build the Intent through one of the
 * start overloads; onCreate checks that the file exists, then fills the views. Metadata and the
 * list of share apps are gathered on a worker thread, and the results are applied back on the UI
 * thread. Tapping a share target hands the file to that app, records when it was used and closes
 * the page. The rate flags set by clicks and shares are read in onResume and onDestroy to decide
 * which rating path runs.
 */
package com.dorvito.screen.recorder.main.videos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.media.VideoInfoFactory;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.rate.RateGuard;
import com.dorvito.capturefree.recorder.module.share.LastUseTimeCache;
import com.dorvito.capturefree.recorder.module.share.ShareHelper;
import com.dorvito.capturefree.recorder.module.share.ShareTarget;
import com.dorvito.capturefree.recorder.module.share.target.ChannelUriResolver;
import com.dorvito.capturefree.recorder.module.share.target.ShareTargetResolver;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.screen.recorder.main.advertisement.AdMediator;
import com.dorvito.screen.recorder.main.advertisement.AdMediatorRegistry;
import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.advertisement.utils.ScreenAdUtils;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.picker.ImagePreview;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.scene.subscribe.SubscribeGuide;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;
import com.dorvito.screen.recorder.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuVideoEditResultActivity extends BaseActivity implements View.OnClickListener {
    private int type = 0;//0	代表视频编辑, 4.gif share
    /**
     * Absolute path of the result file. It is checked in readIntentExtras and is the one file this
     * page previews, plays and shares.
     */
    private String path;
    /**
     * Watermark state from the Intent, passed only to reportShare for analytics.
     */
    private boolean watermark;
    /**
     * Comes from the Intent's parcelable extra. Its flags choose the share variant in
     * ShareViewHolder.bind, and its ad ids feed sharePromotedToYoutube.
     */
    private VideoInfo videoInfo;

    private ImageView thumbView;
    private TextView durationView;
    private TextView titleView;
    private TextView sizeView;
    private CardView cardView;

    /**
     * Built lazily on the first "more" tap and reused on later taps, so its list stays bound to
     * the targets given the first time.
     */
    private CustomDialog shareDialog;
    /**
     * Set when the video is played from this page. The next onResume consumes it once.
     */
    private boolean rateOnResume = false;
    /**
     * Set when a video is shared. In onDestroy it selects the broadcast rating path instead of
     * calling RateGuard directly.
     */
    private boolean pendingShareRate = false;
    /**
     * Latches to true after either rate path runs, so at most one rate path fires per page
     * instance.
     */
    private boolean rateShown = false;

    /**
     * Closes this page when another screen broadcasts that the same file was deleted or removed.
     * Paths are compared exactly, so a different path string for the same file does not match.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.DELETE_VIDEO")) {
                String videoPath = intent.getStringExtra("key_video_path");

                if (TextUtils.equals(videoPath, path)) {
                    finish();
                    return;
                }
            } else if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.REMOVE_IMAGE")) {
                String imagePath = intent.getStringExtra("key_image_path");

                if (TextUtils.equals(imagePath, path)) {
                    finish();
                    return;
                }
            }

        }
    };

    /**
     * Convenience entry that takes the path and watermark flag from the VideoInfo itself and uses
     * type 0.
     */
    public static void start(Context context, VideoInfo videoInfo) {
        String path = videoInfo.getPath();
        boolean watermark = videoInfo.isWatermark();
        start(context, path, watermark, videoInfo, 0);
    }

    /**
     * Passes an empty VideoInfo so the parcelable extra is still present for readIntentExtras and
     * the share code.
     */
    public static void start(Context context, String path, boolean watermark) {
        start(context, path, watermark, new VideoInfo(), 0);
    }

    public static void start(Context context, String path, int type) {
        start(context, path, false, new VideoInfo(), type);
    }

    /**
     * Every other overload ends here. The extra keys written here must match the keys read back in
     * readIntentExtras.
     */
    public static void start(Context context, String path, boolean watermark, VideoInfo videoInfo, int type) {
        Intent intent = new Intent(context, DuVideoEditResultActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("extra_path", path);
        intent.putExtra("extra_watermark", watermark);
        intent.putExtra("extra_video_info", videoInfo);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the path is invalid, the page finishes before any view or receiver is set up. That
        // is why finish and onDestroy must cope with null views and an unregistered receiver.
        if (!readIntentExtras(this)) {
            finish();
            return;
        }

        setContentView(R.layout.durec_video_edit_result);
        initViews();

        // Both actions are delivered through LocalBroadcastManager, so only broadcasts from inside
        // this process reach deleteReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorvito.screen.recorder.action.DELETE_VIDEO");
        filter.addAction("com.dorvito.screen.recorder.action.REMOVE_IMAGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteReceiver, filter);

        ScreenAdUtils.showAdForCase(AdPlacement.SCREEN_VIDEO_EDIT_AD, null);
    }

    /**
     * Accepts the Intent only if the path is non-empty and names an existing regular file; a
     * directory fails the isFile check. It shows a toast and returns false otherwise. Fields are
     * assigned only after this check passes.
     */
    private boolean readIntentExtras(Context context) {
        Intent intent = getIntent();
        String path = intent.getStringExtra("extra_path");

        if (TextUtils.isEmpty(path) || !new File(path).exists() || !new File(path).isFile()) {
            ToastUtils.showLong(context, R.string.durec_video_not_found);
            return false;
        }

        this.path = path;
        this.type = intent.getIntExtra("type", 0);
        this.watermark = intent.getBooleanExtra("extra_watermark", false);
        this.videoInfo = intent.getParcelableExtra("extra_video_info");

        return true;
    }

    /**
     * Runs on a worker thread and returns a map with the keys durationMs, thumb, title and size. A
     * RuntimeException from any step ends the try block early. For example, a missing duration
     * makes parseInt throw, which leaves the map empty, because duration is read first.
     */
    private Map<String, Object> loadVideoMetadata(String path) {
        Map<String, Object> output = new HashMap<String, Object>(2);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);

            // The parsed duration is stored boxed as a Long, which the UI callback later unboxes.
            long duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            output.put("durationMs", duration);

            // Takes the frame nearest to time zero as the thumbnail. This can be null, and the
            // caller then falls back to a placeholder.
            Bitmap thumb = retriever.getFrameAtTime(0);
            output.put("thumb", thumb);

            // get size and title
            VideoInfo info = VideoInfoFactory.createFromPath(this, path);
            if (info != null) {
                output.put("title", info.getFileTitle());
                output.put("size", info.getFileSize());
            }
        } catch (RuntimeException e) {
            // ignore
        } finally {
            // The retriever is released even when extraction failed. Any error from release itself
            // is dropped so the partial map can still be returned.
            try {
                retriever.release();
            } catch (Exception e) {
                // ignore
            }
        }

        return output;
    }

    /**
     * The view fields are looked up before any loader starts, because the asynchronous callbacks
     * and loadAd write into them. Type 0 wires the play button and video metadata. Type 4 hides
     * the play button and duration and makes the thumbnail open a preview. Any other type runs
     * neither branch.
     */
    private void initViews() {
        initTitleBar();
        thumbView = (ImageView) findViewById(R.id.video_thumb_view);
        durationView = (TextView) findViewById(R.id.video_duration);
        titleView = (TextView) findViewById(R.id.video_title);
        sizeView = (TextView) findViewById(R.id.video_size);
        cardView = (CardView) findViewById(R.id.du_cardView);

        ImageView playButton = (ImageView) findViewById(R.id.play_btn);
        if (type == 0) {
            playButton.setOnClickListener(this);
            loadLocalVideoInfo();
        } else if (type == 4) {
            playButton.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);

            thumbView.setOnClickListener(this);
            loadGifPreview();
        }

        loadShareTargets();
        loadAd();
    }

    private void initTitleBar() {
        TextView titleView = (TextView) findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_video_edit_and_add_music);

        View backView = findViewById(R.id.durec_back);
        backView.setOnClickListener(this);
    }

    /**
     * Reads the metadata off the UI thread, then binds it on the UI thread. Every missing key has
     * a fallback: a placeholder image, a duration of zero, a null title and a size of zero. The
     * map is cleared once it has been read.
     */
    private void loadLocalVideoInfo() {
        ThreadUtils.execute(() -> {
            final Map<String, Object> metadata = loadVideoMetadata(path);
            runOnUiThread(() -> {
                Bitmap thumb = (Bitmap) metadata.get("thumb");
                // A cast straight to long works because durationMs is stored as a boxed Long.
                long duration = metadata.get("durationMs") != null ? (long) metadata.get("durationMs") : 0;
                if (thumb != null) {
                    thumbView.setImageBitmap(thumb);
                } else {
                    thumbView.setImageResource(R.drawable.durec_local_video_placeholder);
                }
                String durationText = TimeUtil.formatDuration(duration);
                durationView.setText(durationText);
                titleView.setText((String) metadata.get("title"));

                Long size = (Long) metadata.get("size");
                if (size == null) {
                    size = 0L;
                }

                sizeView.setText(getString(R.string.durec_video_size, FormatUtils.formatFileSize(size)));

                metadata.clear();
            });
        });
    }

    /**
     * Loads the file as an animated GIF into the thumbnail, keeping the fetched source data in the
     * disk cache. finish clears this request.
     */
    private void loadGifPreview() {
        ImageLoader.with(this)
                .asGif()
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(thumbView);
    }

    /**
     * Querying the package manager and loading icons happen on a worker thread. The UI step is
     * skipped if the page is already finishing or destroyed by the time the query returns.
     */
    private void loadShareTargets() {
        ThreadUtils.execute(() -> {
            final List<ShareTarget> targets = queryShareTargets();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                populateShareRow(targets);
            });
        });
    }

    /**
     * Fills the four inflated slots. Slots 0 to 2 show the highest-sorted targets, and slot 3 is
     * always "more". For example, with 2 targets, slots 0 and 1 are bound, slot 2 stays invisible
     * and slot 3 opens the sheet listing both. With 10 targets, the top 3 show here and the sheet
     * lists all 10.
     */
    private void populateShareRow(List<ShareTarget> targets) {
        final int count = targets.size();
        LinearLayout itemLayout = (LinearLayout) findViewById(R.id.share_content_line_1);
        addShareItemViews(itemLayout);

        final int numShare = Math.min(3, count);
        for (int i = 0; i < numShare; i++) {
            View child = itemLayout.getChildAt(i);
            child.setVisibility(View.VISIBLE);
            new ShareViewHolder(child).bind(targets.get(i));
        }

        // the fourth slot always holds the "more" entry
        View lastView = itemLayout.getChildAt(3);
        lastView.setVisibility(View.VISIBLE);
        new ShareViewHolder(lastView).bindMore(targets);
    }

    /**
     * Inflates with attachToRoot true, so each item is appended to the container and indices 0 to
     * 3 address these items. This assumes the container starts empty. INVISIBLE rather than GONE
     * keeps unused slots taking up their width.
     */
    private void addShareItemViews(LinearLayout targetLayout) {
        final int numShare = 4;

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < numShare; i++) {
            inflater.inflate(R.layout.durec_video_edit_result_share_item_layout, targetLayout, true);
        }

        for (int i = 0; i < numShare; i++) {
            targetLayout.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    private List<ShareTarget> queryShareTargets() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (type == 0) {
            shareIntent.setType("video/*");
        } else if (type == 4) {
            shareIntent.setType("image/gif");
        }

        Context context = this;
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> resolves = pm.queryIntentActivities(shareIntent, 0);
        List<ShareTarget> shareTargets = new ArrayList<>();

        for (ResolveInfo info : resolves) {
            ShareTarget shareTarget = new ShareTarget();
            shareTarget.packageName = info.activityInfo.packageName;
            shareTarget.activityName = info.activityInfo.name;
            shareTarget.label = info.loadLabel(pm).toString();
            shareTarget.appName = PackageUtils.getAppName(context, info.activityInfo.packageName);
            shareTarget.icon = info.loadIcon(pm);

            // The key here (activity name plus type) must match the key written in
            // ShareViewHolder.bind, or recent use would not affect ordering.
            LastUseTimeCache timeCache = LastUseTimeCache.getInstance(context);
            shareTarget.lastUseTime = timeCache.getLastUseTime(info.activityInfo.name, type);
            shareTarget.rank = resolveShareIndex(shareTarget.packageName, shareTarget.activityName);

            shareTargets.add(shareTarget);
        }

        Collections.sort(shareTargets);
        return shareTargets;
    }

    /**
     * The flavor check picks which resolver supplies the rank. Only the China-flavor path ranks by
     * package name alone.
     */
    private int resolveShareIndex(String packageName, String activityName) {
        return FlavorHelper.shouldUseChinaFlavor(this) ? ShareTargetResolver.indexOfVideoApp(packageName) : ChannelUriResolver.resolveChannel(packageName, activityName);
    }

    /**
     * The first call builds a bottom-anchored dialog of screen width holding a 4-column grid of
     * all targets. Every call shows it and logs a share_more event, including repeat openings.
     */
    private void showShareSheet(final List<ShareTarget> targets) {
        if (shareDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.durec_share_layout, null);
            RecyclerView recyclerView = contentView.findViewById(R.id.durec_share_list_recycle_view);
            recyclerView.addItemDecoration(new BottomMarginDecoration(getResources().getDimensionPixelOffset(R.dimen.durec_share_item_margin_bottom)));
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));

            ShareAdapter shareAdapter = new ShareAdapter(targets);
            recyclerView.setAdapter(shareAdapter);

            shareDialog = new CustomDialog(this);
            shareDialog.setWidth(DeviceRomUtils.getScreenWidth(this));
            shareDialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            shareDialog.setGravity(Gravity.BOTTOM);
            shareDialog.setAnimationStyle(R.style.durec_bottom_dialog_anim);
            shareDialog.setTitle((String) null);
            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.setContentView(contentView);
        }
        shareDialog.show();
        reportShareMore("result");
    }

    /**
     * Acts only for the one package checked. It broadcasts the path and the VideoInfo ad ids
     * locally so that a receiver elsewhere can handle the promoted upload. For any other target it
     * returns without doing anything.
     */
    private void sharePromotedToYoutube(ShareTarget shareTarget) {
        if (shareTarget == null || !"com.google.android.youtube".equals(shareTarget.packageName)) {
            return;
        }

        Intent in = new Intent("action_share_promoted_video_to_ytb");
        in.putExtra("path", path);
        in.putExtra("ad_set_id", videoInfo.getAdSetId());
        in.putExtra("ad_id", videoInfo.getAdId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    @Override
    protected void onResume() {
        super.onResume();
        maybeShowRate();
    }

    /**
     * Fires at most once, and only after a video play from this page set rateOnResume. The flag is
     * cleared before use so a later resume does not repeat it.
     */
    private void maybeShowRate() {
        if (rateShown) {
            return;
        }

        if (rateOnResume) {
            rateOnResume = false;
            RateGuard.isRateBlocked(getApplicationContext());
            rateShown = true;
        }
    }

    /**
     * Called from onDestroy. After a video share it broadcasts a rate trigger with reason
     * resultShare; otherwise it falls back to RateGuard. Both paths end with rateShown set, and an
     * earlier onResume prompt blocks both.
     */
    private void maybeRequestRate() {
        if (rateShown) {
            return;
        }

        if (pendingShareRate) {
            pendingShareRate = false;
            Intent intent = new Intent("com.dorvito.screen.recorder.action.trigger_rate");
            intent.putExtra("reason", "resultShare");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            RateGuard.isRateBlocked(getApplicationContext());
            rateShown = true;
        }
        rateShown = true;
    }

    @Override
    public void finish() {
        super.finish();
        // thumbView is still null when onCreate finished early, before initViews. The Glide clear
        // stops any pending GIF or image request tied to the view.
        if (thumbView != null) {
            Glide.with(this).clear(thumbView);
        }
    }

    @Override
    protected void onDestroy() {
        if (shareDialog != null) {
            shareDialog.dismiss();
        }

        // onCreate may have returned before registering the receiver, so any exception from
        // unregistering is ignored here.
        try {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(deleteReceiver);
        } catch (Exception e) {
            // ignore
        }

        // Runs before super.onDestroy, while the activity context used for the broadcast is still
        // valid.
        maybeRequestRate();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_back:
                finish();
                break;
            // The play button only has a listener for type 0, so rateOnResume arms the prompt
            // shown when playback returns here.
            case R.id.play_btn:
                MediaLauncher.playVideo(this, path, "editResult");
                reportTrimClick();
                if (type == 0) {
                    rateOnResume = true;
                }
                break;

            // The thumbnail is only clickable for type 4. It opens the image previewer with the
            // result file as its single item.
            case R.id.video_thumb_view:
                ArrayList<String> images = new ArrayList<String>();
                images.add(path);
                ImagePreview.builder().setPathList(images).setCurrentItem(0).setFrom("videoEdit").start(getApplicationContext());
                Analytics.logKeyValue("record_details", "gif_click", "edit");
                break;
            default:
                break;
        }

    }

    /**
     * Logs the target as an event value such as "edit_" followed by package#activity, an
     * underscore and ShareHelper's attachment info for the file. The watermark state is reported
     * separately.
     */
    private void reportShare(String target, String picture, boolean watermark) {
        Analytics.logKeyValue("trim_details", "share", "edit_" + target + "_" + ShareHelper.buildAttachmentInfo(picture));
        ShareHelper.reportWatermarkState(watermark);
    }

    private void reportShareMore(String source) {
        Analytics.logKeyValue("trim_details", "share_more", source);
    }

    private void reportTrimClick() {
        Analytics.logKeyValue("trim_details", "video_click", "trim");
    }

    /**
     * Attaches the native ad for this placement into cardView at full width and wrap-content
     * height. The callbacks only log, apart from onProviderFailed, which returns true to the
     * mediator. cardView must already be looked up, which initViews ensures.
     */
    private void loadAd() {
        AdMediator adMediator = AdMediatorRegistry.getAdMediator(this, AdPlacement.VIDEO_EDIT_RESULT_NATIVE_AD);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adMediator.setActivity(this);
        adMediator.init(cardView, params, new AdMediator.AdMediatorCallback() {
            @Override
            public void onAdFilled(AdMediator.AdResult adResult) {
                Logger.d("DuVideoEditResultActivity", "AdEventListener.onAdFilled()");
            }

            @Override
            public void onAdStarted() {
            }

            @Override
            public void onAdPlayed(AdMediator.AdFlags adFlags) {
            }

            @Override
            public boolean onProviderFailed(AdType adType, int i) {
                Logger.d("DuVideoEditResultActivity", "AdEventListener.onAdProviderFailed()" + adType + " : " + i);

                return true;
            }

            @Override
            public void onAdFailed(int i) {
                Logger.d("DuVideoEditResultActivity", "AdEventListener.onAdFailed()");
            }
        });
        adMediator.showAd(true);
    }

    @Override
    public String getActivityAlias() {
        return "视频编辑结果页";
    }

    /**
     * Shared by the fixed share row and the sheet's adapter. Both item layouts must therefore
     * contain the three ids looked up in the constructor.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        ImageView iconView;
        TextView labelView;

        public ShareViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.durec_share_item_layout);
            iconView = (ImageView) itemView.findViewById(R.id.durec_share_icon);
            labelView = (TextView) itemView.findViewById(R.id.durec_share_label);
        }

        /**
         * A tap shares through the path chosen by type and the VideoInfo flags, then records the
         * current time as this target's last use so later queries sort it higher. It then closes
         * the page. For video it also arms pendingShareRate, which onDestroy turns into the rate
         * broadcast.
         */
        public void bind(final ShareTarget target) {
            labelView.setText(target.label);
            iconView.setImageDrawable(target.icon);
            itemLayout.setOnClickListener(v -> {
                if (type == 0) { //video
                    // Only this branch sends the extra broadcast in sharePromotedToYoutube. The
                    // video-edit branch passes the same ad description without that broadcast.
                    if (videoInfo.isRecordMaster()) {
                        ShareHelper.shareVideo(DuVideoEditResultActivity.this, target, path, videoInfo.getAdDesc());
                        sharePromotedToYoutube(target);
                    } else if (videoInfo.isVideoEdit()) {
                        ShareHelper.shareVideo(DuVideoEditResultActivity.this, target, path, videoInfo.getAdDesc());
                    } else {
                        ShareHelper.shareVideo(DuVideoEditResultActivity.this, target, path);
                    }
                    reportShare(target.packageName + "#" + target.activityName, path, watermark);
                    SubscribeGuide.notifyShareToYoutube(DuVideoEditResultActivity.this, target.packageName);
                    pendingShareRate = true;
                    ReportEvents.clickVideoShare("video_edit_result");
                } else if (type == 4) { //gif
                    ShareHelper.shareImage(DuVideoEditResultActivity.this, target, path);
                    Analytics.logKeyValue("record_details", "share_gif_click", "edit");
                    Analytics.logKeyValue("record_details", "share_gif", "edit" + "_" + target.packageName + "#" + target.activityName);
                }

                LastUseTimeCache.getInstance(getApplicationContext()).setLastUseTime(target.activityName, type, System.currentTimeMillis());
                finish();
            });
        }

        /**
         * Opens the full list, including targets already shown in the row, rather than sharing
         * directly.
         */
        public void bindMore(final List<ShareTarget> targets) {
            labelView.setText(R.string.durec_scene_share_more_apps);
            iconView.setImageResource(R.drawable.durec_icon_share_more);
            itemLayout.setOnClickListener((view) -> showShareSheet(targets));
        }
    }


    /**
     * Holds one item per resolved target and reuses ShareViewHolder.bind, so a tap in the sheet
     * behaves exactly like a tap in the row.
     */
    private class ShareAdapter extends RecyclerView.Adapter<ShareViewHolder> {
        private List<ShareTarget> targets;

        public ShareAdapter(List<ShareTarget> targets) {
            this.targets = targets;
        }

        @Override
        public int getItemCount() {
            return targets.size();
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView attaches item views itself.
            return new ShareViewHolder(inflater.inflate(R.layout.durec_share_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(ShareViewHolder holder, int position) {
            holder.bind(targets.get(position));
        }
    }


    /**
     * Adds the given pixel gap below every grid item and no offset on any other side.
     */
    private class BottomMarginDecoration extends RecyclerView.ItemDecoration {
        private int bottomMargin;

        public BottomMarginDecoration(int bottomMargin) {
            this.bottomMargin = bottomMargin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, bottomMargin);
        }
    }
}
