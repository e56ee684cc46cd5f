/*
 * Shows the durec_shake_automatic_close_prompt message in the same emoji dialog layout the other
 * prompt dialogs use, with its own warning drawable and one dismiss button. The dialog is built
 * with CustomDialog.DialogBuilder and launched through DialogActivity.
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

public class ShakeDialog {
    private Context context;

    public ShakeDialog(Context context) {
        this.context = context;
    }

    public void show() {
        View dialogContent = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        View title = dialogContent.findViewById(R.id.emoji_title);
        // The title view is hidden, so the message view holds the whole prompt.
        title.setVisibility(View.GONE);
        TextView emojiMessage = (TextView) dialogContent.findViewById(R.id.emoji_message);
        ImageView emojiIcon = (ImageView) dialogContent.findViewById(R.id.emoji_icon);
        emojiMessage.setText(R.string.durec_shake_automatic_close_prompt);
        // Uses the system-lacked warning drawable, not the emoji warning icon used by
        // LowBatteryDialog and NoSpaceDialog.
        emojiIcon.setImageResource(R.drawable.durec_system_lacked_dialog_warn);

        // The positive button label is a string resource from another package's R class; clicking
        // it only dismisses the dialog.
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context).setTitle(null).setCancelable(true).setView(dialogContent).setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // As in NoSpaceDialog, the last launch argument is a fixed string.
        DialogActivity.launch(context, builder, true, true, null, "录制异常关闭摇一摇功能");
    }
}
