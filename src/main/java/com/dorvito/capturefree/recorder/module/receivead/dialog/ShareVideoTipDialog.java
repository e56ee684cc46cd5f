/*
 * Shows a tip dialog offering to share a video, using the share-by-commodity message. Share sends
 * the stored VideoInfo through MediaLauncher.shareVideo and then dismisses; Cancel passes no
 * listener.
 */
package com.dorvito.capturefree.recorder.module.receivead.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class ShareVideoTipDialog {
    private Context context;
    /**
     * The video handed to MediaLauncher.shareVideo; it is read only when Share is tapped.
     */
    private VideoInfo adConfig;


    public ShareVideoTipDialog(Context context, VideoInfo adConfig) {
        this.context = context;
        this.adConfig = adConfig;
    }

    public void show() {

        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView)view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_smile);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.emoji_message)).setText(R.string.durec_share_video_by_commodity_tips);

        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context)
                .setTitle(null)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_share, (dialog, which) -> {
                    shareVideo();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.durec_common_cancel, null);
        // Same routing as FirstSelectGuideDialog: an Activity context shows the dialog directly,
        // and any other context goes through DialogActivity.launch.
        if (context instanceof Activity) {
            builder.create(context).show();
        } else {
            DialogActivity.launch(context, builder, true, false, null, "删除本地视频对话框");
        }
    }

    /**
     * The last two shareVideo arguments are passed as null.
     */
    private void shareVideo() {
        MediaLauncher.shareVideo(
                context,
                adConfig,
                null,
                null);
    }

}
