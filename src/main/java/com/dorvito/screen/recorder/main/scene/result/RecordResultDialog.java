/*
 * Builds and drives the result dialog for a finished recording, which is either a video (type 0)
 * or a GIF (type 1). The type decides the thumbnail loader, the visible buttons, the MIME type
 * used to find share apps, the share and delete flows and the analytics event names. The
 * constructor inflates the view, sets up a CustomDialog that cannot be cancelled and, for videos,
 * may load a native ad into the extra info panel. Share targets are resolved off the UI thread,
 * ranked, trimmed to four and added as icons only if the dialog is showing by then. For the video
 * "share more" path, an AdVideoEditPresenter reports progress back through the AdView callbacks,
 * which drive a LoadingDialog created on first use.
 */
package com.dorvito.screen.recorder.main.scene.result;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.capturefree.recorder.module.share.LastUseTimeCache;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareHelper;
import com.dorvito.capturefree.recorder.module.share.ShareTarget;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.advertisement.AdMediator;
import com.dorvito.screen.recorder.main.advertisement.AdMediatorRegistry;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.AdVideoEditPresenter;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.advertisement.view.AdView;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.DeleteCallbacks;
import com.dorvito.screen.recorder.main.picture.picker.ImagePreview;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.scene.subscribe.SubscribeGuide;
import com.dorvito.screen.recorder.main.videos.VideoDeleter;
import com.dorvito.screen.recorder.main.videos.edit.ui.LoadingDialog;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.batch.ReportBatchHelper;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordResultDialog implements View.OnClickListener, AdView {
    private Context context;
    private String path;
    private CustomDialog dialog;
    private LinearLayout shareList;
    private View shareDivider;
    private ImageView thumbView;
    private FrameLayout extraInfoPanel;
    private LoadingDialog loadingDialog;

    /**
     * 0 means video and 1 means GIF; the constructor rejects every other value.
     */
    private int recordType = 0;
    /**
     * Created in the "share more" onProceed callback; any earlier instance is cancelled and
     * released first, so only one is live at a time.
     */
    private AdVideoEditPresenter adHelper;
    /**
     * Only video results open Home on its local videos tab on close. GIF results just log.
     */
    private void openMain() {
        if (recordType != 0) {
            Log.i("RecordResult", "Not record video.....");
        } else {
            HomeActivity.start(context, "localVideos");
        }
    }

    public RecordResultDialog(Context context, String path, int recordType) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("path is empty");
        }
        if (recordType != 0 && recordType != 1) {
            throw new IllegalArgumentException("error record type");
        }

        this.context = context;
        this.path = path;
        // This must be assigned before createView runs on the next lines, because createView
        // branches on recordType; with the field's default of 0, a GIF would otherwise be built as
        // a video.
        this.recordType = recordType;
        dialog = new CustomDialog(context);

        View view = createView(context);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCanceledOnTouchOutside(false);
        // Together with the touch-outside setting, this keeps the back key from closing the
        // dialog, so it closes only through its own buttons and their handlers.
        dialog.setCancelable(false);
        dialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setGravity(Gravity.NO_GRAVITY);

        // Reads the layout params of the container that setContentView placed the view in, and
        // removes its bottom margin when that container is a LinearLayout.
        ViewGroup.LayoutParams p = ((View)(view.getParent())).getLayoutParams();
        if (p instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) p).bottomMargin = 0;
        }

        // The native ad is requested only for video results, and only when AdNoop allows this
        // placement; it fills extraInfoPanel, which createView has already looked up.
        if (recordType == 0 && AdNoop.canShowAd(this.context, AdPlacement.RECORD_RESULT_NATIVE_AD)) {
            loadNativeAd();
        }
    }

    /**
     * Play, close, delete and the thumbnail get click listeners for both types; edit and share are
     * shown and wired only for videos and are hidden for GIFs.
     */
    private View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_record_result_dialog, null);
        view.findViewById(R.id.play_btn).setOnClickListener(this);
        view.findViewById(R.id.close_btn).setOnClickListener(this);
        view.findViewById(R.id.delete_btn).setOnClickListener(this);
        View editBtn = view.findViewById(R.id.edit_btn);
        View shareBtn = view.findViewById(R.id.share_btn);
        extraInfoPanel = view.findViewById(R.id.extra_info_panel);

        shareList = (LinearLayout) view.findViewById(R.id.share_list);
        shareDivider = view.findViewById(R.id.share_divide);

        thumbView = view.findViewById(R.id.video_thumb_view);
        thumbView.setOnClickListener(this);
        TextView titleView = view.findViewById(R.id.title_tv);
        if (recordType == 0) {
            // thumbView is looked up before this call, which the background loader relies on when
            // it posts the bitmap.
            loadThumbnail();
            editBtn.setVisibility(View.VISIBLE);
            editBtn.setOnClickListener(this);

            shareBtn.setVisibility(View.VISIBLE);
            shareBtn.setOnClickListener(this);
            titleView.setText(R.string.durec_recorder_rsl_noti_title);
        } else if (recordType == 1) {
            loadGifThumbnail();
            editBtn.setVisibility(View.GONE);
            shareBtn.setVisibility(View.GONE);
            titleView.setText(appstacks.message.R.string.Widget_MaterialComponents_Chip_Filter);
        }

        // This starts the background query now, but the result is applied only if the dialog is
        // showing when it arrives; show() is called later by the host.
        loadShareTargets();

        return view;
    }

    /**
     * Decodes the frame at time 0 of the video on a background thread, then sets it on the UI
     * thread, where view changes must happen.
     */
    private void loadThumbnail() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumb = FileHelper.getVideoFrame(path, 0L);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbView.setImageBitmap(thumb);
                    }
                });
            }
        });
    }

    /**
     * Loads the GIF as a still bitmap through the Glide-style loader; DATA caches the unmodified
     * source bytes on disk.
     */
    private void loadGifThumbnail() {
        ImageLoader.with(context).asBitmap().load(path)
        .diskCacheStrategy(DiskCacheStrategy.DATA).into(thumbView);
    }

    private void loadShareTargets() {
        ThreadUtils.runInBackground(() -> {
            List<ShareTarget> data = queryShareTargets();
            ThreadUtils.runOnUiThread(() -> {
                // If results arrive before show() or after dismissal, nothing is added and the
                // share row keeps its inflated visibility.
                if (dialog.isShowing()) {
                    showShareTargets(data);

                    onShareTargetsShown();

                    if (recordType == 0) {
                        setShareVisible(false);
                    } else if (recordType == 1) {
                        setShareVisible(data.size() > 0);
                    }
                }
            });
        });
    }

    /**
     * The flavor check decides how well-known apps are matched: by package name and label by
     * default, or by activity name in the China flavor.
     */
    private void showShareTargets(List<ShareTarget> data) {
        if (!FlavorHelper.shouldUseChinaFlavor(context)) {
            addYoutubeStyleTargets(data);
        } else {
            addChinaStyleTargets(data);
        }
    }

    private void addYoutubeStyleTargets(List<ShareTarget> data) {
        for (ShareTarget item : data) {
            ImageView icon = createShareIcon();

            String packageName = item.packageName;
            String label = item.label;

            // A bundled icon replaces the app icon only when the package name and the label both
            // match, so a YouTube activity with a different label falls through to its own icon.
            if ("com.google.android.youtube".equals(packageName)
                    && "YouTube".equals(label)) {
                icon.setImageResource(R.drawable.durec_icon_youtube_selector);
            } else if ("com.whatsapp".equals(packageName)
                    && "WhatsApp".equals(label)) {
                icon.setImageResource(R.drawable.durec_icon_whatsapp_selector);
            } else if ("com.facebook.katana".equals(packageName)
                    && "Facebook".equals(label)) {
                icon.setImageResource(R.drawable.durec_icon_facebook_selector);
            } else {
                // The synthetic "more" entry gets horizontal padding from resources and FIT_CENTER
                // scaling, which replaces CENTER_INSIDE set in createShareIcon.
                if (item.isMore) {
                    LinearLayout.LayoutParams param =
                            (LinearLayout.LayoutParams) icon.getLayoutParams();
                    int padding = context.getResources().
                            getDimensionPixelOffset(
                                    R.dimen.durec_rec_result_share_more_icon_padding);
                    icon.setLayoutParams(param);
                    icon.setPadding(padding, 0, padding, 0);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                icon.setImageDrawable(item.icon);

            }

            // The "more" entry opens the full share flow; any other icon shares straight to that
            // activity.
            icon.setOnClickListener(v -> {
                if (item.isMore) {
                    onShareMoreClick();
                } else {
                    onShareTargetClick(item);
                }
            });

            shareList.addView(icon);
        }
    }

    /**
     * This mirrors addYoutubeStyleTargets but picks bundled icons by exact activity name.
     */
    private void addChinaStyleTargets(List<ShareTarget> data) {
        for (ShareTarget item : data) {
            ImageView icon = createShareIcon();

            String activityName = item.activityName;

            if ("com.tencent.mm.ui.tools.ShareImgUI".equals(activityName)) {
                icon.setImageResource(R.drawable.durec_icon_wechat_selector);
            } else if ("com.tencent.mobileqq.activity.JumpActivity".equals(activityName)) {
                icon.setImageResource(R.drawable.durec_icon_qq_selector);
            } else if ("com.sina.weibo.composerinde.ComposerDispatchActivity".equals(activityName)) {
                icon.setImageResource(R.drawable.durec_icon_weibo_selector);
            } else {
                if (item.isMore) {
                    LinearLayout.LayoutParams param =
                            (LinearLayout.LayoutParams) icon.getLayoutParams();
                    int padding = context.getResources().
                            getDimensionPixelOffset(
                                    R.dimen.durec_rec_result_share_more_icon_padding);
                    icon.setLayoutParams(param);
                    icon.setPadding(padding, 0, padding, 0);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                icon.setImageDrawable(item.icon);
            }

            icon.setOnClickListener(v -> {
                if (item.isMore) {
                    onShareMoreClick();
                } else {
                    onShareTargetClick(item);
                }
            });

            shareList.addView(icon);
        }
    }

    private void setShareVisible(boolean visible) {
        shareDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        shareList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each icon gets zero width and weight 1, so the icons split the row equally; with four icons,
     * each gets a quarter of the width minus its left and right margins.
     */
    private ImageView createShareIcon() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, context.getResources().
                getDimensionPixelOffset(R.dimen.durec_rec_result_share_icon_size));
        params.weight = 1;
        params.leftMargin = params.rightMargin = context.getResources().
                getDimensionPixelOffset(
                        R.dimen.durec_rec_result_share_icon_margin);

        ImageView icon = new ImageView(context);
        icon.setLayoutParams(params);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return icon;
    }

    private List<ShareTarget> queryShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (recordType == 0) {
            intent.setType("video/*");
        } else if (recordType == 1) {
            intent.setType("image/*");
        }

        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolves = packageManager.queryIntentActivities(intent, 0);

        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo resolve : resolves) {
            ShareTarget target = new ShareTarget();
            target.packageName = resolve.activityInfo.packageName;
            target.activityName = resolve.activityInfo.name;
            target.label = resolve.loadLabel(packageManager).toString();

            target.appName = PackageUtils.getAppName(context, resolve.activityInfo.packageName);
            target.icon = resolve.loadIcon(packageManager);
            target.lastUseTime = LastUseTimeCache.getInstance(context).getLastUseTime(
                    resolve.activityInfo.name, 0);
            target.rank = getRank(target);
            targets.add(target);
        }
        // The list is sorted by ShareTarget's natural ordering; rank and lastUseTime are filled in
        // above so they are in place before sorting.
        Collections.sort(targets);

        // Keep the first three targets and append a "more" entry
        if (targets.size() > 4) {
            List<ShareTarget> sub = new ArrayList<>();
            for (int i = 0; i < 4 - 1; i++) {
                sub.add(targets.get(i));
            }
            sub.add(createMoreTarget());
            targets = sub;
        }

        return targets;
    }

    /**
     * The ranking key follows the same flavor split as the icon matching: package name by default,
     * activity name in the China flavor.
     */
    private int getRank(ShareTarget t) {
        return !FlavorHelper.shouldUseChinaFlavor(context)
                ? getYoutubeRank(t.packageName)
                : getChinaRank(t.activityName);
    }

    /**
     * Known apps rank 0 to 3 in the order listed, and every other package ranks 4, after all of
     * them.
     */
    private int getYoutubeRank(String packageName) {
        switch (packageName) {
            case "com.google.android.youtube":
                return 0;
            case "com.whatsapp":
                return 1;
            case "com.facebook.katana":
                return 2;
            case "com.twitter.android":
                return 3;
            default:
                return 4;
        }
    }

    /**
     * The three known activities rank 0 to 2, and every other activity ranks 3.
     */
    private int getChinaRank(String activityName) {
        switch (activityName) {
            case "com.tencent.mm.ui.tools.ShareImgUI":
                return 0;
            case "com.tencent.mobileqq.activity.JumpActivity":
                return 1;
            case "com.sina.weibo.composerinde.ComposerDispatchActivity":
                return 2;
            default:
                return 3;
        }
    }

    /**
     * isMore is what routes a click to onShareMoreClick. The label comes from a string resource in
     * another package, and appName is left empty.
     */
    private ShareTarget createMoreTarget() {
        ShareTarget item = new ShareTarget();
        item.isMore = true;
        item.label = context.getString(appstacks.message.R.string.Widget_MaterialComponents_BottomNavigationView_Colored);
        item.appName = "";
        item.icon = context.getDrawable(R.drawable.durec_share_dialog_item_more_selector);
        return item;
    }

    @Override
    public void onClick(View v) {
        // The play button and the thumbnail share one handler; the share button opens the same
        // flow as the "more" icon.
        switch (v.getId()) {
            case R.id.play_btn:
            case R.id.video_thumb_view:
                onPlayClick();
                break;
            case R.id.delete_btn:
                onDeleteClick();
                break;
            case R.id.close_btn:
                onCloseClick();
                break;
            case R.id.edit_btn:
                onEditClick();
                break;
            case R.id.share_btn:
                onShareMoreClick();
                break;
        }
    }

    private void onPlayClick() {
        // Pending batched reports are flushed before control leaves for the player or the preview.
        ReportBatchHelper.flush();
        if (recordType == 0) {
            MediaLauncher.playVideo(context, path, "dialog");
            ReportEvents.clickVideoPlay("record_result_dialog");

            reportEvent("video_click", "dialog");
        } else if (recordType == 1) {
            ArrayList<String> pathList = new ArrayList<>();
            pathList.add(path);
            // For a GIF, the preview opens on a one-item list at index 0 and is started with the
            // application context.
            ImagePreview.builder().
                    setPathList(pathList).
                    setCurrentItem(0).
                    setFrom("videoEdit").
                    start(DuRecorderApplication.getAppContext());
            reportEvent("gif_click", "dialog");
        }
        // Dismissing also finishes the host activity, through the dismiss listener it installed.
        dialog.dismiss();
    }

    private void onShareTargetClick(ShareTarget item) {
        if (recordType == 0) {
            // Video share: after sending, it stores the current time as this activity's last use
            // time, which ranks it on later queries, and logs the share.
            ShareHelper.shareVideo(context, item, path);

            LastUseTimeCache.getInstance(context).setLastUseTime(
                    item.activityName, 0, System.currentTimeMillis());

            String attachmentInfo = ShareHelper.buildAttachmentInfo(path);

            // Example: a target named "YouTube" with empty attachment info logs "dialog_YouTube";
            // with info present, the info is appended after an underscore.
            reportEvent("share",
                    "dialog_" + item.appName
                            + (TextUtils.isEmpty(attachmentInfo)
                            ? "" : "_" + attachmentInfo));

            SubscribeGuide.notifyShareToYoutube(context, item.packageName);
            ShareHelper.reportWatermarkState(VideoPersistence.hasWatermark(path));
            ReportEvents.reportSuccess("record_result_dialog");
        } else if (recordType == 1) {
            ShareHelper.shareImage(context, item, path);

            // GIF shares store the last use time with 4 as the second argument, while video shares
            // use 0.
            LastUseTimeCache.getInstance(context).setLastUseTime(item.activityName, 4, System.currentTimeMillis());
            reportEvent("share_gif_click","dialog_" + item.appName);
        }
    }

    private void onShareMoreClick() {
        if (recordType == 0) {
            reportEvent("share_more", "record");
            // For videos the full share flow reports each completed share with the same event
            // layout as direct shares. Its onProceed callback hands the video to a new
            // AdVideoEditPresenter, which calls back into the AdView methods below.
            MediaLauncher.shareVideoPath(context, path, new ShareDialog.ShareCallback() {
                @Override
                public void onShared(String appName, String downloader, String channel) {
                    String s = "dialog_" + appName +
                            (TextUtils.isEmpty(downloader) ? "" : "_" + downloader);

                    reportEvent("share", s);
                    SubscribeGuide.notifyShareToYoutube(context, channel);
                    ShareHelper.reportWatermarkState(VideoPersistence.hasWatermark(path));
                    ReportEvents.reportSuccess("record_result_dialog");
                }

                @Override
                public void onCancel() {

                }

                @Override
                public String transformPath(String oldPath, String newPath) {
                    // Path rewriting is delegated to ShareTextResolver, which receives this
                    // callback instance.
                    return ShareTextResolver.transformPath(this,oldPath,newPath);
                }
            }, new ShareDialog.ShareEmptyListener() {
                @Override
                public void onProceed() {
                    if (adHelper != null) {
                        adHelper.cancel();
                        adHelper.release();
                    }
                    adHelper = new AdVideoEditPresenter(RecordResultDialog.this, context);
                    adHelper.showEditor(path);
                }
            });
        } else if (recordType == 1) {
            // For GIFs it bails out silently on a missing context or an empty path. It shows a
            // toast when the file is gone and otherwise opens an expanded ShareDialog for that
            // single file.
            if (context == null) {
                return;
            }
            if (TextUtils.isEmpty(path)) {
                return;
            }
            if (!FileHelper.fileExists(path)) {
                ToastUtils.showLong(R.string.durec_picture_not_found);
                return;
            }
            ShareDialog shareDialog = new ShareDialog(context.getApplicationContext());
            shareDialog.setExpanded(true);
            shareDialog.setSingleShareData(4, path, new ShareDialog.ShareCallback() {
                @Override
                public void onShared(String appName, String downloader,  String channel) {
                    String s = "dialog_" + appName +
                            (TextUtils.isEmpty(downloader) ? "" : "_" + downloader);

                    reportEvent("share_gif_click", s);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public String transformPath(String oldPath, String newPath) {
                    return ShareTextResolver.transformPath(this,oldPath,newPath);
                }
            });
            shareDialog.show();
        }
    }

    private void onEditClick() {
        // The editor starts before the dismissal, so the host activity finishes only after the
        // launch has been requested.
        MediaLauncher.editVideo(context, path, "dialog");
        dialog.dismiss();

        Analytics.logKeyValue("local_details", "trim_enter",
                "dialog");
    }

    private void onCloseClick() {
        // The close button is the only handler that cancels rather than dismisses.
        dialog.cancel();
        // Home is opened after closing, and only for video results (see openMain).
        openMain();

        reportEvent("finish_dialog_close", recordType == 1? "GIF" : "video");
    }

    private void onDeleteClick() {
        // Deletion is asynchronous: "local_delete" or "gif_delete" is logged at once, and the
        // dialog is dismissed without waiting; success or failure is logged later by the listener.
        if (recordType == 0) {
            MediaLauncher.deleteVideo(context.getApplicationContext(), path,
                    new VideoDeleter.SingleDeleteListener() {
                        @Override
                        public void onDeleteSuccess() {
                            reportEvent("local_delete_success", "dialog");
                        }

                        @Override
                        public void onDeleteFailure() {
                            reportEvent("local_delete_fail", "dialog");
                        }
                    });

            reportEvent("local_delete", "dialog");
        } else if (recordType == 1) {
            ArrayList<String> delList = new ArrayList<>();
            delList.add(path);
            MediaLauncher.deleteFiles(context.getApplicationContext(), delList, new DeleteCallbacks.DeleteListener() {
                @Override
                public void onDeleteSuccess() {
                    reportEvent("gif_delete_success", "dialog");
                }

                @Override
                public void onDeleteFail() {
                    reportEvent("gif_delete_fail", "dialog");
                }
            });
            reportEvent("gif_delete", "dialog");
        }
        dialog.dismiss();
    }

    public void show() {
        // The show event is logged after the dialog is visible, and any share targets that arrive
        // from here on are added to it.
        dialog.show();

        reportEvent("finish_dialog_show", recordType == 1 ? "GIF" : "video");
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // The listener is set through a UI-thread post. When the host calls this right after
        // construction, adHelper is still null, so nothing is released.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setOnDismissListener(listener);
                if (adHelper != null) {
                    adHelper.release();
                }
            }
        });
    }

    private void reportEvent(String event, String from) {
        // Every event from this dialog is logged under the "record_details" key, with the source
        // passed as the value.
        Analytics.logKeyValue("record_details", event, from);
    }

    private void loadNativeAd() {
        AdMediator adMediator = AdMediatorRegistry.getAdMediator(context, AdPlacement.RECORD_RESULT_NATIVE_AD);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The context is cast to Activity, so ads require the dialog to be built with an activity
        // context, as RecordResultActivity does.
        adMediator.setActivity((Activity) context);
        adMediator.init(extraInfoPanel, lp, new AdMediator.AdMediatorCallback(){
            @Override
            public void onAdFilled(AdMediator.AdResult info) {
                Logger.log("RecordResultDialog", "AdEventListener.onAdFilled()");
            }

            @Override
            public boolean onProviderFailed(AdType type, int error) {
                Logger.log("RecordResultDialog", "AdEventListener.onAdProviderFailed()" + type + " : " + error);
                return true;
            }

            @Override
            public void onAdFailed(int error) {
                Logger.log("RecordResultDialog", "AdEventListener.onAdFailed()");
            }
            @Override
            public void onAdStarted() {

            }

            @Override
            public void onAdPlayed(AdMediator.AdFlags flags) {

            }
        });
        adMediator.showAd(true);
    }

    private void onShareTargetsShown() {
    }

    @Override
    public void onEditFail() {
        //do nothing
    }

    @Override
    public void onEditSuccess() {
        //do nothing
    }

    @Override
    public void showLoading() {
        // The loading dialog is created once and reused; its cancel action cancels the current
        // presenter's work without releasing it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context, view -> {
                if (adHelper != null) {
                    adHelper.cancel();
                }
            });
        }
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onEditStart() {
        // This has no effect until showLoading has created the loading dialog. The same holds for
        // the progress setters below.
        if (loadingDialog != null) {
            loadingDialog.setProgress(0);
            loadingDialog.setMessage(R.string.durec_share_saving);
        }
    }

    @Override
    public void onDownloadProgress(int progress) {
        if (loadingDialog != null) {
            loadingDialog.setProgress(progress);
        }
    }

    @Override
    public void onEditProgress(int percent) {
        if (loadingDialog != null) {
            loadingDialog.setProgress(percent);
        }
    }

    @Override
    public void onLoadStart() {
        // Like onEditStart, this resets progress to 0 but shows the download prompt message
        // instead of the saving message.
        if (loadingDialog != null) {
            loadingDialog.setProgress(0);
            loadingDialog.setMessage(R.string.durec_ytb_promotion_materials_download_prompt);
        }
    }
}
