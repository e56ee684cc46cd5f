/*
 * Sends the network requests that delete or add a promotion video and turns each outcome into a
 * boolean callback, a user toast and, for add failures, an analytics cause. Each method builds its
 * request with an anonymous BaseRequest.Callback and starts it at once, deleteVideo through retry
 * and addVideo through execute. The caller's ResultCallback may be null, and when present it is
 * invoked before the toast is shown. The class keeps no state, so calls are independent of each
 * other.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.recording.RecordingByIdRequest;
import com.dorvito.capturefree.recorder.recording.VideoRecordingCreateRequest;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class MyPromotionManager {
    private static final String TAG = "MyPromotionManager";

    /**
     * Receives true when the request succeeds and false when it fails; MyPromotionVideoActivity
     * implements it to reload its list.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * id is passed unchanged to RecordingByIdRequest; a toast reports the outcome whether or not a
     * callback was given.
     */
    public static void deleteVideo(int id, final ResultCallback callback) {
        RecordingByIdRequest req = new RecordingByIdRequest(id, new BaseRequest.Callback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (callback != null) {
                    callback.onResult(true);
                }
                ToastUtils.show(R.string.durec_ytb_delete_promoted_video_success);
            }
            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onResult(false);
                }
                Logger.logError(TAG,"DeletePromotionVideoRequest onFailed, message = " + error);
                ToastUtils.show(R.string.durec_ytb_delete_promoted_video_failed);
            }
        });
        req.retry();
    }

    /**
     * link, startTime and endTime go unchanged into VideoRecordingCreateRequest; on success the
     * callback gets true and the add-success toast is shown.
     */
    public static void addVideo(String link, long startTime, long[] endTime, final ResultCallback callback ) {
        VideoRecordingCreateRequest req = new VideoRecordingCreateRequest(link, startTime, endTime, new BaseRequest.Callback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (callback != null) {
                    callback.onResult(true);
                }
                ToastUtils.show(R.string.durec_ytb_add_promoted_video_success);
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onResult(false);
                }
                Logger.logError(TAG,"ModifyPromotionVideoRequest onFailed, message = " + error);
                // error must be non-null here because contains is called on it. Substrings are
                // tested in order, and the first match picks both the reported cause and the
                // toast. For example, an error containing "video exist" reports
                // CAUSE_DUPLICATE_UPLOAD and shows the repeat toast, while text matching no branch
                // falls through to CAUSE_OTHER and the generic failure toast.
                if (error.contains("mismatch between video and user")) {
                    PromotionReporter.reportFillUrlFail(PromotionReporter.CAUSE_CHANNEL_NOT_BELONG_TO_USER);
                    ToastUtils.show(R.string.durec_failed_add_by_not_the_current_channel);
                } else if (error.contains("video exist")) {
                    PromotionReporter.reportFillUrlFail(PromotionReporter.CAUSE_DUPLICATE_UPLOAD);
                    ToastUtils.show(R.string.durec_failed_add_by_repeat);
                } else if (error.contains("this ad is offline")) {
                    PromotionReporter.reportFillUrlFail(PromotionReporter.CAUSE_AD_OFFLINE);
                    ToastUtils.show(R.string.durec_failed_add_by_ad_offline);
                } else if (error.contains("can't get video info from ytb")) {
                    PromotionReporter.reportFillUrlFail(PromotionReporter.CAUSE_VIDEO_NOTFOUND);
                    ToastUtils.show(R.string.durec_failed_add_by_video_notfound);
                } else if (error.contains("video desc invalid")) {
                    PromotionReporter.reportFillUrlFail(PromotionReporter.CAUSE_NO_PROMOTION_LINK);
                    ToastUtils.show(R.string.durec_failed_add_by_no_promotion_link);
                } else if (error.contains("video invalid")) {
                    PromotionReporter.reportFillUrlFail(PromotionReporter.CAUSE_VIDEO_INVALID);
                    ToastUtils.show(R.string.durec_failed_add_by_no_promotion_content);
                } else {
                    PromotionReporter.reportFillUrlFail(PromotionReporter.CAUSE_OTHER);
                    ToastUtils.show(R.string.durec_ytb_add_promoted_video_failed);
                }
            }
        });
        req.execute();
    }
}
