/*
 * Starts a GIF conversion of a video span and routes the converter's callbacks to the UI. convert
 * checks the input file, shows the progress view, builds a timestamped output path, configures the
 * given GifConverter and calls prepare. The converter then calls onReady, which calls start.
 * Progress, cancel, success and error callbacks are posted to the UI thread, where they drive the
 * progress view, three progress-gated ad steps and the caller's ResultCallback. The ad flags are
 * static, so all conversions share them, and each convert call resets them.
 */
package com.dorvito.screen.recorder.main.videos.gifconvert;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.advertisement.AdMediatorRegistry;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.advertisement.utils.ScreenAdUtils;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GifConvertTask {

    /**
     * Each flag lets its ad step fire at most once per conversion, since every step checks its
     * flag before acting and sets it when it fires.
     */
    private static boolean nativeAdShown;
    private static boolean midAdShown;
    private static boolean lateAdShown;

    static boolean setNativeAdShown(boolean show) {
        return nativeAdShown = show;
    }

    static boolean setLateAdShown(boolean show) {
        return lateAdShown = show;
    }

    /**
     * On the paths shown, one of these ends each convert call. The early onFailure calls run on
     * the caller's thread, and the rest are posted to the UI thread.
     */
    public interface ResultCallback {

        void onSuccess();

        void onCancel();

        void onFailure();
    }

    /**
     * range.first and range.second go to setRange as the start and end of the span.
     */
    public static void convert(final Context context, String inputPath, Pair<Long, Long> range,
                               final GifConverter gifConverter,
                               final VideoEditProgressView progressView,
                               final ResultCallback callback) {
        nativeAdShown = false;
        midAdShown = false;
        lateAdShown = false;
        // A missing input fails before the progress view is shown, so there is nothing to hide.
        if (!FileHelper.fileExists(inputPath)) {
            ToastUtils.showLong(R.string.durec_video_not_found);
            callback.onFailure();
            return;
        }
        progressView.show();
        final String outputPath = createOutputPath();
        // Null comes back when the GIF directory is unavailable. The progress view shown above is
        // hidden again before failure is reported.
        if (TextUtils.isEmpty(outputPath)) {
            progressView.hide();
            callback.onFailure();
            return;
        }
        gifConverter.setInputPath(inputPath);
        gifConverter.setOutputPath(outputPath);
        gifConverter.setRange(range.first, range.second);
        // The listener must be set before prepare, because prepare starts the worker thread that
        // fires onReady.
        gifConverter.setListener(new GifConverter.ConvertListener() {
            @Override
            public void onReady() {
                gifConverter.start();
            }

            @Override
            public void onProgress(final int progress) {
                // Progress arrives on the converter's thread, so view and ad work is posted to the
                // UI thread. Example: at 55 the native ad is prefetched, at 75 the first screen ad
                // is shown, and from 80 the second check can fire too. A step that canShowAd
                // refuses is retried on later updates.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(progress);
                        if (progress >= 50 && !nativeAdShown && AdNoop.canShowAd(context, AdPlacement.VIDEO_EDIT_RESULT_NATIVE_AD)) {
                            setNativeAdShown(true);
                            AdMediatorRegistry.getAdMediator(context, AdPlacement.VIDEO_EDIT_RESULT_NATIVE_AD).preFetch();
                        }
                        if (progress >= 70 && !midAdShown && AdNoop.canShowAd(context, AdPlacement.SCREEN_VIDEO_EDIT_AD)) {
                            midAdShown = true;
                            ScreenAdUtils.showAd(AdPlacement.SCREEN_VIDEO_EDIT_AD);
                        }
                        if (progress >= 80 && !lateAdShown && AdNoop.canShowAd(context, AdPlacement.SCREEN_VIDEO_EDIT_AD)) {
                            setLateAdShown(true);
                            ScreenAdUtils.showAd(AdPlacement.SCREEN_VIDEO_EDIT_AD);
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(0);
                        progressView.hide();
                        callback.onCancel();
                    }
                });
                // The report runs on the converter's thread, outside the posted runnable.
                TrimDetailsReport.reportSaveGifCancel();
            }

            @Override
            public void onSuccess() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The GIF is registered through saveImage before the caller hears of
                        // success and before the result screen is opened with the output path.
                        RecordingUtils.saveImage(context, outputPath, false);
                        progressView.setProgress(0);
                        progressView.hide();
                        callback.onSuccess();
                        DuVideoEditResultActivity.start(context, outputPath, 4);
                    }
                });
                TrimDetailsReport.reportSaveGifSuccess();
            }

            @Override
            public void onError() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(0);
                        progressView.hide();
                        ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Spinner);
                        callback.onFailure();
                    }
                });
            }
        });
        gifConverter.prepare();
    }

    private static String createOutputPath() {
        String path = RecordingPaths.RecordMasterPaths.getGifDir();
        if (path == null) {
            return null;
        }
        // Names have one-second resolution, in the form yyyyMMdd_HHmmss.gif, so two conversions
        // started in the same second get the same path.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String name = format.format(new Date(System.currentTimeMillis())) + ".gif";
        path += File.separator + name;
        return path;
    }
}
