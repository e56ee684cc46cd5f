/*
 * Shows the end-of-stream summary for a YouTube live broadcast in a dialog that is hosted by this
 * activity. start puts the play URL, thumbnail URL, watch and comment counts and gift value into
 * intent extras, launches the activity and sends the finish analytics. onCreate reads the extras
 * and builds the dialog, whose dismissal finishes the activity. The dialog view has a play button,
 * an uncached thumbnail, the counts, an optional gift section with a withdraw link, and an
 * optional extra-info panel that is reported on show and on click.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.dialog.AppDownloadDialog;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.scene.subscribe.SubscribeGuide;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.ExtraInfoDispatcher;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoData;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoPrefs;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.view.BaseExtraInfoView;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;

public class YoutubeLiveResultActivity extends BaseActivity {

    /**
     * Created in onCreate and dismissed again in onDestroy. Any dismissal of it finishes the
     * activity.
     */
    private CustomDialog resultDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        // With no intent there is nothing to show, so the activity closes at once.
        if (data == null) {
            finish();
            return;
        }
        // Every value is read as a string extra. A missing extra comes back as null.
        final String playUrl = data.getStringExtra("playUrl");
        final String thumbUrl = data.getStringExtra("thumbUrl");
        final String watchCount = data.getStringExtra("watchCount");
        final String commentCount = data.getStringExtra("commentCount");
        final String giftValue = data.getStringExtra("giftValue");

        resultDialog = new CustomDialog(this);
        resultDialog.setTitle(getString(R.string.durec_live_ended));
        resultDialog.setContentViewHeight(-2);
        resultDialog.setView(buildDialogView(this, playUrl, thumbUrl, watchCount, commentCount, giftValue));
        resultDialog.setCloseButtonVisible(true);
        resultDialog.setCanceledOnTouchOutside(true);
        // Every dismissal path (close button, play button, outside tap) ends the activity along
        // with the dialog.
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // Cancelling the dialog also triggers a subscription prompt using the application context.
        resultDialog.setOnCancelListener(v -> SubscribeGuide.promptSubscribe(getApplicationContext()));
        resultDialog.setContentPadding(0);
        resultDialog.show();
    }

    private View buildDialogView(final Context context, final String playUrl, String thumbUrl, String watchCount, String commentCount, String giftValue) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.durec_live_result_dialog, null);
        // Opens the stream and then dismisses the dialog, which in turn finishes the activity.
        rootView.findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayUrl(context, playUrl);
                resultDialog.dismiss();
            }
        });

        ImageView thumb = (ImageView) rootView.findViewById(R.id.thumb);
        // Both memory and disk caching are skipped, so the thumbnail is fetched fresh each time.
        // The same drawable serves as the placeholder and as the error image.
        ImageLoader.with(context).load(thumbUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.durec_livetool_noti_pressed)
                .error(R.drawable.durec_livetool_noti_pressed)
                .into(thumb);

        ((TextView) rootView.findViewById(R.id.watch_count)).setText(watchCount);
        ((TextView) rootView.findViewById(R.id.comment_count)).setText(commentCount);

        // The gift count, icon and withdraw link are hidden together when the feature flag is off
        // or no gift value was passed. An empty string still counts as a value.
        if (!hasGiftValue(giftValue)) {
            ((TextView) rootView.findViewById(R.id.gift_count)).setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(R.id.gift_icon)).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.gift_withdraw)).setVisibility(View.GONE);
        } else {
            // Reports the gift section as shown, together with the stored channel id and the gift
            // value.
            LiveReport.reportLiveResultGiftShow(LiveToolsPrefs.getInstance(this).getChannelId(), giftValue);
            ((TextView) rootView.findViewById(R.id.gift_count)).setText(giftValue);
            ((TextView) rootView.findViewById(R.id.gift_count)).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.gift_icon)).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.gift_withdraw)).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.gift_withdraw)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            ((TextView) rootView.findViewById(R.id.gift_withdraw)).setOnClickListener(view -> {
                // A tap first reports the click. If the target package is installed, it is
                // launched and the activity finishes. Otherwise a download dialog opens, and its
                // dismissal finishes the activity.
                LiveReport.reportLiveResultWithdrawClick(LiveToolsPrefs.getInstance(this).getChannelId(), giftValue);
                if (PackageUtils.isAppInstalled(this, "tv.live.gaming.rush")) {
                    PackageUtils.launchApp(this, "tv.live.gaming.rush");
                    finish();
                } else {
                    String message = getString(R.string.durec_rush_gaming_download_to_withdraw,
                            getString(R.string.rush_gaming_app_name));
                    AppDownloadDialog downloadDialog = new AppDownloadDialog(this)
                            .setMessage(message).setDownloadTarget("tv.live.gaming.rush", "YouTubeLiveResult");
                    downloadDialog.setOnDismissListener(dialog -> finish());
                    downloadDialog.show();
                }
            });
        }
        // The panel is shown only when the dispatcher supplies a view. Otherwise it is hidden.
        FrameLayout extraInfoPanel = rootView.findViewById(R.id.extra_info_panel);
        addExtraInfoPanel(extraInfoPanel);

        return rootView;
    }

    private boolean hasGiftValue(String giftValue) {
        // Requires both the gift feature flag and a non-null value.
        return FeatureFlags.liveGiftEnabled && giftValue != null;
    }

    private void addExtraInfoPanel(FrameLayout container) {
        BaseExtraInfoView extraInfoView = createExtraInfoView();
        // A null view hides the container, so no empty space remains in the dialog.
        if (extraInfoView != null) {
            container.addView(extraInfoView);
            reportBannerShow(extraInfoView);
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    private BaseExtraInfoView createExtraInfoView() {
        // The dispatcher may return null when it has no content to offer.
        BaseExtraInfoView extraInfoView = ExtraInfoDispatcher.getExtraInfoView(this);
        if (extraInfoView != null) {
            extraInfoView.setOnHandledListener(new BaseExtraInfoView.OnHandledListener() {
                @Override
                public void onHandled(BaseExtraInfoView extraInfoView) {
                    reportBannerClick(extraInfoView);
                    ExtraInfoData extraInfoData = extraInfoView.getExtraInfoData();
                    if (extraInfoData != null) {
                        // Once handled, the item is marked as blocked by name in ExtraInfoPrefs.
                        ExtraInfoPrefs.getInstance(getApplicationContext()).setBlocked(extraInfoData.name, true);
                    }
                }
            });
        }
        return extraInfoView;
    }

    // Opens the stream in the YouTube app, falling back when it cannot be started.
    private void openPlayUrl(final Context context, String url) {
        // A null or empty URL is only logged, and nothing is opened.
        if (!TextUtils.isEmpty(url)) {
            Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricts the view intent to the YouTube app package. Any exception on start, such
            // as the app not being installed, falls back to PackageUtils.openUrl.
            playIntent.setPackage("com.google.android.youtube");
            try {
                context.startActivity(playIntent);
            } catch (Exception e) {
                PackageUtils.openUrl(context, url);
            }
        } else {
            Logger.d("YtblResult", " YouTube play url is null!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The result dialog is dismissed when the activity is destroyed.
        resultDialog.dismiss();
    }

    @Override
    public String getActivityAlias() {
        return "YoutubeLiveResultActivity";
    }

    /**
     * Static entry point that carries every summary value as an intent extra.
     */
    public static void start(Context context, String playUrl, String thumbUrl, String watchCount, String commentCount, String giftValue) {
        Intent intent = new Intent(context, YoutubeLiveResultActivity.class);
        intent.putExtra("playUrl", playUrl);
        intent.putExtra("thumbUrl", thumbUrl);
        intent.putExtra("watchCount", watchCount);
        intent.putExtra("commentCount", commentCount);
        intent.putExtra("giftValue", giftValue);
        // NEW_TASK lets callers start this activity from a context that is not an activity.
        // CLEAR_TOP reuses an existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // The finish, link, visitor and comment analytics are sent as soon as the activity is
        // launched, before the dialog is shown.
        LiveReport.reportSingleLiveFinish("YouTube");
        LiveReport.reportLiveLink("YouTube", playUrl);
        LiveReport.reportLiveVisitors("YouTube", watchCount);
        LiveReport.reportLiveComments("YouTube", commentCount);
    }

    /**
     * Maps the item type to a "show" event name. Types other than video, apprecommender, function
     * and banner log nothing.
     */
    private void reportBannerShow(BaseExtraInfoView contentView) {
        ExtraInfoData extraInfoData = contentView.getExtraInfoData();
        if (extraInfoData != null) {
            String eventName = null;
            if (TextUtils.equals(extraInfoData.type, "video")) {
                eventName = "ytb_banner_show_video";
            } else if (TextUtils.equals(extraInfoData.type, "apprecommender")) {
                eventName = "ytb_banner_show_app";
            } else if (TextUtils.equals(extraInfoData.type, "function")) {
                eventName = "ytb_banner_show_func";
            } else if (TextUtils.equals(extraInfoData.type, "banner")) {
                eventName = "ytb_banner_show_banner";
            }

            if (!TextUtils.isEmpty(eventName)) {
                Analytics.logValue("live_details", eventName, extraInfoData.name);
            }
        }
    }

    /**
     * Uses the same type mapping as reportBannerShow but with "click" event names. Unknown types
     * log nothing.
     */
    private void reportBannerClick(BaseExtraInfoView contentView) {
        ExtraInfoData extraInfoData = contentView.getExtraInfoData();
        if (extraInfoData != null) {
            String eventName = null;
            if (TextUtils.equals(extraInfoData.type, "video")) {
                eventName = "ytb_banner_click_video";
            } else if (TextUtils.equals(extraInfoData.type, "apprecommender")) {
                eventName = "ytb_banner_click_app";
            } else if (TextUtils.equals(extraInfoData.type, "banner")) {
                eventName = "ytb_banner_click_banner";
            } else if (TextUtils.equals(extraInfoData.type, "function")) {
                eventName = "ytb_banner_click_func";
            }

            if (!TextUtils.isEmpty(eventName)) {
                Analytics.logValue("live_details", eventName, extraInfoData.name);
            }
        }
    }

}
