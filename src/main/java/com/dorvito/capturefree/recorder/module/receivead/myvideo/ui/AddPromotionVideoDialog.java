/*
 * Shows a dialog where the user types a YouTube link for a local recording, then hands the parsed
 * video id, file size and ranges to MyPromotionManager. show stores the path, size and ranges in
 * fields that the submit path reads later, so show must run before the submit button can fire.
 * With an Activity context the dialog is built and shown directly; with any other context
 * DialogActivity hosts it and passes the dialog back through a callback. After a successful add,
 * the dialog closes, the listener is told, and a background task marks the recording as submitted
 * and broadcasts the change.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.MyPromotionManager;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.PromotionReporter;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.youtube.YoutubeUrlParser;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class AddPromotionVideoDialog {

    private Context context;
    private CustomDialog dialog;
    private ResultListener resultListener;
    private String videoPath;
    private long[] ranges;
    private long fileSize;

    public AddPromotionVideoDialog(Context context) {
        this.context = context;
    }

    public void show(String videoPath, long fileSize, long[] ranges) {
        this.videoPath = videoPath;
        this.fileSize = fileSize;
        this.ranges = ranges;
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_add_promotion_video_dialog_layout, null);
        final EditText etVideoUrl = contentView.findViewById(R.id.et_video_url);
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context)
                .setCancelable(true)
                .setTitle(R.string.durec_add_youtube_video_title)
                .setView(contentView)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(R.string.durec_common_submit, (dialog1, which) -> {
                    // Surrounding spaces from a pasted link are trimmed before the text reaches
                    // the parser.
                    String url = etVideoUrl.getText().toString().trim();
                    submitUrl(url);
                })
                .setDialogStyle(-1);
        // Only an Activity context builds and shows the dialog here. Any other context hands the
        // builder to DialogActivity, and the dialog field stays null until that host's callback
        // supplies it.
        if (context instanceof Activity) {
            dialog = builder.build(context);
            dialog.show();
        } else {
            DialogActivity.launch(context, builder, true, false, hostedDialog -> {
                dialog = hostedDialog;
            }, null);
        }
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    private void submitUrl(String url) {
        // The network check runs first, so an offline submit reports nothing and only shows a
        // toast.
        if (!NetworkUtils.isNetworkConnected(context, false)) {
            ToastUtils.showLong(R.string.durec_no_internet_connection);
            return;
        }

        // This success report is sent for every online submit before the link is checked, so an
        // invalid link produces both this report and the fail report below.
        PromotionReporter.reportFillUrlOk();
        String videoId = YoutubeUrlParser.parse(url);
        if (TextUtils.isEmpty(videoId)) {
            PromotionReporter.reportFillUrlFail("invalid_url");
            ToastUtils.show(R.string.durec_failed_add_by_not_from_youtube);
            return;
        }
        // Uses dialog without a null check, so in the hosted case it depends on DialogActivity
        // having already delivered its dialog.
        dialog.setOnDismissListener((CustomDialog.OnDialogDismissListener) null);

        // The dialog is refreshed on both outcomes but dismissed only on success, so a failed add
        // leaves it open for another attempt. The listener hears both outcomes, while the stored
        // path is updated only on success.
        MyPromotionManager.addVideo(videoId, fileSize, ranges, success -> {
            if (dialog != null) {
                dialog.refresh();
                if (success) {
                    dialog.dismiss();
                }
            }
            if (resultListener != null) {
                resultListener.onResult(success);
            }
            if (success) {
                notifyVideoUpdated();
            }
        });
    }

    /**
     * Runs off the calling thread. The submitted flag is persisted before the broadcast, so
     * receivers that read the store see the new value. LocalBroadcastManager keeps the intent
     * inside this process.
     */
    private void notifyVideoUpdated() {
        ThreadUtils.execute(() -> {
            String vidPath = videoPath;
            Context appContext = context.getApplicationContext();
            VideoPersistence.updateSubmitted(vidPath, true);
            Intent intent = new Intent("com.dorvito.screen.recorder.action.ACTION_UPDATE_VIDEO");
            intent.putExtra("key_video_path", vidPath);
            intent.putExtra("key_video_submitted_promote_url", true);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        });
    }

    /**
     * Called only for adds that reach MyPromotionManager, never for the offline or invalid-link
     * early returns.
     */
    public interface ResultListener {
        void onResult(boolean success);
    }
}
