/*
 * Tells the user there is not enough storage space, using a warning icon, a fixed no-space message
 * and one dismiss button. The dialog is built with CustomDialog.DialogBuilder and handed to
 * DialogActivity to show.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.prompt;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class NoSpaceDialog{

    private Context context;

    public NoSpaceDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // Inflated without a parent; the builder takes it through setView.
        View dialogContent = LayoutInflater.from(context)
            .inflate(R.layout.durec_emoji_dialog_layout, null);
        View title = dialogContent.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView emojiMessage = (TextView) dialogContent.findViewById(R.id.emoji_message);
        ImageView emojiIcon = (ImageView) dialogContent.findViewById(R.id.emoji_icon);
        emojiMessage.setText(R.string.durec_no_space);
        emojiIcon.setImageResource(R.drawable.durec_emoji_dialog_warn);

        // The title is null because the message view carries all the text. The dialog is
        // cancelable, and the positive button only dismisses it.
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context)
            .setTitle(null)
            .setCancelable(true)
            .setView(dialogContent)
            .setPositiveButton(R.string.durec_record_disable_btn_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        // A fixed string goes in the last launch argument, the same slot LowBatteryDialog fills
        // with its title field.
        DialogActivity.launch(context, builder, true, true, null, "录制存储空间不足提示对话框");
    }

}
