/*
 * Runs an export of an edited project and routes the outcome to the UI, the saved-video record,
 * analytics and an optional EditCallback. startVideoEdit must run on the main thread: it shows the
 * progress view, builds a VideoCutter.CutListener and hands it with the project to
 * VideoExporter.start. handleStartResult then turns a nonzero start code into a toast and a
 * failure, restarting once when the storage mode allows. The listener's onSuccess stamps the start
 * time and handles ads, onFailure saves the output and opens a result page chosen by
 * adVideoInfo.type, and onFinished and onError report a cancel or a failure. All callback delivery
 * goes through the null-checking notify helpers.
 */
package com.dorvito.screen.recorder.main.videos.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.receivead.PromotionGuideDialog;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdReport;
import com.dorvito.capturefree.recorder.module.receivead.dialog.ShareVideoTipDialog;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.config.attach.AttachTracker;
import com.dorvito.screen.recorder.main.advertisement.AdMediatorRegistry;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.advertisement.utils.ScreenAdUtils;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.recorder.RecordReporter;
import com.dorvito.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.dorvito.screen.recorder.media.VideoCutter;
import com.dorvito.screen.recorder.media.metadata.MediaMetadataWriter;
import com.dorvito.screen.recorder.media.util.ExceptionUtil;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;

public class VideoEditFlow {
    public static void startVideoEdit(Context context, final String srcVideoPath, final EditProject editProject, final VideoExporter exporter,
            final VideoEditProgressView editProgressView, final EditCallback callback) {
        // The thread check runs before anything is shown, so a call from another thread leaves no
        // progress view on screen and starts no export.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalThreadStateException("Please call me in UI thread!");
        }
        // The progress view is optional. Every path that ends the run hides it again when it is
        // non-null.
        if (editProgressView != null) {
            editProgressView.show();
        }
        final VideoCutter.CutListener cutListener = new VideoCutter.CutListener() {
            // Holds the time onSuccess ran. It stays 0 until then, so any timing reported before
            // onSuccess is measured from zero.
            private long startTimeMills = 0;

            @Override
            public void onSuccess() {
                startTimeMills = System.currentTimeMillis();
                notifyStart(callback);
                // The result-page native ad prefetch and the full-screen edit ad are each gated
                // separately by AdNoop.canShowAd for their own placement.
                if (AdNoop.canShowAd(context, AdPlacement.VIDEO_EDIT_RESULT_NATIVE_AD)) {
                    AdMediatorRegistry.getAdMediator(context, AdPlacement.VIDEO_EDIT_RESULT_NATIVE_AD).preFetch();
                }
                if (AdNoop.canShowAd(context, AdPlacement.SCREEN_VIDEO_EDIT_AD)) {
                    ScreenAdUtils.showAd(AdPlacement.SCREEN_VIDEO_EDIT_AD);
                }
            }

            // This callback does the completion work: it copies metadata to the output, saves the
            // record, reports save success with "success" timing and opens a result page. It ends
            // with callback.onSuccess.
            @Override
            public void onFailure(String outputPath, long time) {
                if (editProgressView != null) {
                    editProgressView.hide();
                }
                // Copies metadata and attach info onto the output before the record is saved and
                // before any page opens.
                reportAttachEvents(context, srcVideoPath, outputPath);

                // The output counts as watermarked if the project's watermark is present and
                // enabled, or if VideoPersistence already flags the source path.
                boolean hasWatermark = (editProject.watermark != null && editProject.watermark.enabled)
                        || VideoPersistence.hasWatermark(srcVideoPath);
                // The record is saved and success is reported before the Activity check, so both
                // happen even when no result page can open.
                openResultPage(context, outputPath, editProject, hasWatermark);
                TrimDetailsReport.reportSaveVideoSuccess();
                TrimDetailsReport.reportTrimSaveTime(System.currentTimeMillis() - startTimeMills, "success");

                // When the context is not an Activity, or the Activity is destroyed, the method
                // stops here: the toast, the result page and the callback are all skipped, and the
                // callback receives nothing for this run.
                if (!(context instanceof Activity) || ((Activity) context).isDestroyed()) {
                    return;
                }
                ToastUtils.showLongWithContext(context, R.string.Theme_Design);

                // Both flags require adVideoInfo to be present and enabled. Type "IMPRESSION"
                // picks startEditResultActivity and "SALE" picks startEditResultWithAd; any other
                // type, or no ad info, opens the plain result page. For example, enabled ad info
                // with type "SALE" takes the second branch.
                boolean showSimpleResultPage = editProject.adVideoInfo != null
                        && editProject.adVideoInfo.enabled
                        && TextUtils.equals(editProject.adVideoInfo.type, "IMPRESSION");
                boolean showDetailResultPage = editProject.adVideoInfo != null
                        && editProject.adVideoInfo.enabled
                        && TextUtils.equals(editProject.adVideoInfo.type, "SALE");
                if (showSimpleResultPage) {
                    startEditResultActivity((Activity) context, outputPath, editProject, hasWatermark);
                } else if (showDetailResultPage) {
                    startEditResultWithAd((Activity) context, outputPath, editProject, hasWatermark);
                } else {
                    DuVideoEditResultActivity.start(context, outputPath, hasWatermark);
                }
                // notifyCancel delivers callback.onSuccess, so a completed save ends with
                // onSuccess.
                notifyCancel(callback);
            }

            // Reports a cancel with "cancel" timing, then notifies onFail, not onSuccess.
            @Override
            public void onFinished() {
                TrimDetailsReport.reportSaveVideoCancel();
                TrimDetailsReport.reportTrimSaveTime(System.currentTimeMillis() - startTimeMills, "cancel");
                if (editProgressView != null) {
                    editProgressView.hide();
                }

                notifyFail(callback);
            }

            @Override
            public void onError(Exception e) {
                TrimDetailsReport.reportSaveVideoFail();
                TrimDetailsReport.reportTrimSaveTime(System.currentTimeMillis() - startTimeMills, "fail");
                if (editProgressView != null) {
                    editProgressView.hide();
                }
                // An OutOfSpaceException shows the same resource that handleStartResult uses for
                // codes 3 and 5; any other exception shows the generic message.
                int errorResId;
                if (e instanceof ExceptionUtil.OutOfSpaceException) {
                    errorResId = R.string.Theme_Design_Light;
                } else {
                    errorResId = R.string.TextAppearance_MaterialComponents_Headline6;
                }
                ToastUtils.showLong(errorResId);

                // The ad-generation failure is reported only when the ad info is enabled, amount
                // and adId are both positive and adName is non-empty. e.getMessage() is passed as
                // is and can be null.
                boolean isReceiveAdSale = editProject.adVideoInfo != null && editProject.adVideoInfo.enabled && editProject.adVideoInfo.amount > 0 && editProject.adVideoInfo.adId > 0 && !TextUtils.isEmpty(editProject.adVideoInfo.adName);
                if (isReceiveAdSale) {
                    ReceiveAdReport.reportGenerateFail(e.getMessage(), ReceiveAdConfig.getInstance(context).getAdCategory());
                }

                notifyFail(callback);
            }

            @Override
            public void onProgress(int savedDurationMills) {
                // savedDurationMills goes unchanged to both the view and the callback.
                if (editProgressView != null) {
                    editProgressView.setProgress(savedDurationMills);
                }
                notifyProgress(callback, savedDurationMills);
            }
        };

        int startResult = exporter.start(editProject, cutListener);
        // Passing true allows handleStartResult exactly one restart of the exporter.
        handleStartResult(context, editProject, exporter, editProgressView, callback, cutListener, startResult, true);
    }

    /**
     * First copies media metadata from the source path to the trimmed path. Then, inside one
     * beginEdit/endEdit pair, it refreshes three attach keys on the source and copies the
     * first-app and last-app keys to the trimmed path.
     */
    private static void reportAttachEvents(Context mContext, String path, String trimPath) {
        MediaMetadataWriter.copyMetadata(path, trimPath);

        AttachTracker.getInstance(mContext).beginEdit();

        AttachTracker.getInstance(mContext).updateAttachInfo(path, "attach_classname_");
        AttachTracker.getInstance(mContext).updateAttachInfo(path, "attach_pkgname_");
        AttachTracker.getInstance(mContext).updateAttachInfo(path, "attach_appname_");
        AttachTracker.getInstance(mContext).copyAttachInfo(path, trimPath, "attach_app_first");
        AttachTracker.getInstance(mContext).copyAttachInfo(path, trimPath, "attach_app_last");

        AttachTracker.getInstance(mContext).endEdit();
    }

    /**
     * With enabled ad info, the detailed save gets the amount, the collected create times (which
     * can be null), the adId as a string, the name and the type. Otherwise only the path and
     * watermark are saved. Both calls pass false as the fourth argument.
     */
    private static void openResultPage(Context context, String trimPath, EditProject editProject, boolean hasWatermark) {
        if (editProject.adVideoInfo != null && editProject.adVideoInfo.enabled) {
            RecordingUtils.saveVideoDetailed(context, trimPath, hasWatermark, false, editProject.adVideoInfo.amount, collectTrimTimes(editProject.adVideoInfo),
                    String.valueOf(editProject.adVideoInfo.adId), editProject.adVideoInfo.adName, editProject.adVideoInfo.type);
        } else {
            RecordingUtils.saveVideo(context, trimPath, hasWatermark, false);
        }
    }

    /**
     * The listener drives these callbacks: onStart from its onSuccess, onProgress on each progress
     * tick, onSuccess after a result page opens, and onFail after a cancel, an error or a failed
     * start.
     */
    public interface EditCallback {
        void onStart();

        void onProgress(int progress);

        void onSuccess();

        void onFail();
    }
    /**
     * Reads editProject.adVideoInfo without a null check, which relies on the caller's IMPRESSION test.
     * The result activity opens, with result type 1, only from VideoEditActivity, but the guide
     * and report run for any Activity.
     */
    private static void startEditResultActivity(Activity activity, String trimPath, final EditProject editProject, boolean hasWatermark) {
        // Sets business attribute 1, against 2 in startEditResultWithAd. The ad id slot gets the
        // collected create-time array and the ad set id slot gets the amount.
        if (activity instanceof VideoEditActivity) {
            long[] trimTimes = collectTrimTimes(editProject.adVideoInfo);

            VideoInfo videoInfo = new VideoInfo();
            videoInfo.setPath(trimPath);
            videoInfo.setWatermark(hasWatermark);
            videoInfo.setBusinessAttribute(1);
            videoInfo.setAdSetId(editProject.adVideoInfo.amount);
            videoInfo.setAdId(trimTimes);
            videoInfo.setAdName(editProject.adVideoInfo.adName);

            DuVideoEditResultActivity.start(activity, videoInfo);
        }

        // After 300 ms the guide is shown with the application context whenever the config asks
        // for it. Its flag is cleared only inside the dialog's click handler.
        ThreadUtils.postDelayed(() -> {
            if (ReceiveAdConfig.getInstance(activity).shouldShowPromotionGuide()) {
                new PromotionGuideDialog(DuRecorderApplication.getInstance().getApplicationContext(),
                        2, (dialog, which) -> {
                    dialog.dismiss();
                    ReceiveAdConfig.getInstance(activity).setShowPromotionGuide(false);
                }).show();

            }
        }, 300);

        // These three flags check the same enabled items that collectTrimTimes gathers times from.
        boolean showTime = editProject.adVideoInfo.introOutro != null && editProject.adVideoInfo.introOutro.enabled;
        boolean showGift = editProject.adVideoInfo.logo != null && editProject.adVideoInfo.logo.enabled;
        boolean showBuy = editProject.adVideoInfo.videoOverlay != null && editProject.adVideoInfo.videoOverlay.enabled;
        ReceiveAdReport.reportGenerateComplete(String.valueOf(editProject.adVideoInfo.adId), ReceiveAdConfig.getInstance(activity).getAdCategory(),
                showTime, showGift, showBuy);
    }

    /**
     * The VideoInfo is built before the Activity check because the delayed share tip also uses it,
     * even when no result activity is started.
     */
    private static void startEditResultWithAd(Activity activity, String trimPath, final EditProject editProject, boolean hasWatermark) {
        long[] trimTimes = collectTrimTimes(editProject.adVideoInfo);
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setPath(trimPath);
        videoInfo.setWatermark(hasWatermark);
        videoInfo.setBusinessAttribute(2);
        videoInfo.setAdSetId(editProject.adVideoInfo.amount);
        videoInfo.setAdId(trimTimes);
        videoInfo.setAdName(editProject.adVideoInfo.adName);

        if (activity instanceof VideoEditActivity) {
            DuVideoEditResultActivity.start(activity, videoInfo);
        }

        // The share-tip flag is cleared right after show, so the tip appears once until something
        // sets the flag again.
        ThreadUtils.postDelayed(() -> {
            if (ReceiveAdConfig.getInstance(activity).shouldShowShareTip()) {
                new ShareVideoTipDialog(activity, videoInfo).show();
                ReceiveAdConfig.getInstance(activity).setShowShareTip(false);
            }
        }, 300);

        boolean showTime = editProject.adVideoInfo.introOutro != null && editProject.adVideoInfo.introOutro.enabled;
        boolean showGift = editProject.adVideoInfo.logo != null && editProject.adVideoInfo.logo.enabled;
        boolean showBuy = editProject.adVideoInfo.videoOverlay != null && editProject.adVideoInfo.videoOverlay.enabled;
        ReceiveAdReport.reportGenerateComplete(String.valueOf(editProject.adVideoInfo.adId), ReceiveAdConfig.getInstance(activity).getAdCategory(),
                showTime, showGift, showBuy);
    }

    /**
     * A code of 0 means the export started and the listener drives the rest. Code 3 with retry
     * allowed and storage mode 1 resets the ad refresh level, broadcasts SAVE_LOCATION_CHANGED,
     * reports the change, restarts the exporter and recurses with retry false, so there is at most
     * one restart. For example, 3 and then 3 again shows the Theme_Design_Light toast, hides the
     * view, reports failure and calls onFail. Code 5 shows the same toast, code 4 shows another
     * and any other code shows the generic message.
     */
    private static void handleStartResult(Context context, final EditProject editProject, final VideoExporter exporter,
            final VideoEditProgressView editProgressView, final EditCallback callback, final VideoCutter.CutListener cutListener,
            int startResult, boolean retry) {
        if (startResult == 0) {
            return;
        }
        if (startResult == 3) {
            // Retry once after the save location has been changed
            if (retry && RecordingPaths.getStorageMode() == 1) {
                AppPreferences.getInstance(context).setAdRefreshLevel(0);
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.dorvito.screen.recorder.action.SAVE_LOCATION_CHANGED"));
                RecordReporter.reportLocationChanged("edit");
                startResult = exporter.start(editProject, cutListener);
                handleStartResult(context, editProject, exporter,
                        editProgressView, callback, cutListener, startResult,
                        false);
                // Returning here skips the failure tail below; the recursive call handles success
                // or failure for the restart.
                return;
            }
            ToastUtils.showLong(R.string.Theme_Design_Light);
        } else if (startResult == 5) {
            ToastUtils.showLong(R.string.Theme_Design_Light);
        } else if (startResult == 4) {
            ToastUtils.showLong(R.string.Theme_Design_BottomSheetDialog);
        } else {
            ToastUtils.showLong(R.string.TextAppearance_MaterialComponents_Headline6);
        }

        // Every nonzero code that is not restarted ends here with a hidden view, a failure report
        // and onFail.
        if (editProgressView != null) {
            editProgressView.hide();
        }
        TrimDetailsReport.reportSaveVideoFail();
        notifyFail(callback);
    }

    /**
     * Gathers createTime from the enabled items in a fixed order: introOutro, then logo, then
     * videoOverlay. If only logo and videoOverlay are enabled, the result is a two-element array
     * of their times in that order. If none is enabled it returns null, not an empty array. bounds
     * itself must not be null.
     */
    private static long[] collectTrimTimes(EditProject.Bounds bounds) {
        long[] trimTimes;
        ArrayList<Long> list = new ArrayList<>();
        if (bounds.introOutro != null && bounds.introOutro.enabled) {
            list.add(bounds.introOutro.createTime);
        }
        if (bounds.logo != null && bounds.logo.enabled) {
            list.add(bounds.logo.createTime);
        }
        if (bounds.videoOverlay != null && bounds.videoOverlay.enabled) {
            list.add(bounds.videoOverlay.createTime);
        }
        if (!list.isEmpty()) {
            trimTimes = new long[list.size()];
            for (int i = 0; i < trimTimes.length; i++) {
                trimTimes[i] = list.get(i);
            }
        } else {
            trimTimes = null;
        }

        return trimTimes;
    }

    private static void notifyStart(EditCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * Forwards to callback.onSuccess, and it is the only route by which onSuccess is delivered.
     */
    private static void notifyCancel(EditCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private static void notifyFail(EditCallback callback) {
        if (callback != null) {
            callback.onFail();
        }
    }

    private static void notifyProgress(EditCallback callback, int progress) {
        if (callback != null) {
            callback.onProgress(progress);
        }
    }
}
