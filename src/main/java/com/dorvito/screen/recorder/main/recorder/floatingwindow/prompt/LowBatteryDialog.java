/*
 * Shows a low-battery warning as a dialog with a warning icon, the given message text and a single
 * button that dismisses it. The dialog is built with CustomDialog.DialogBuilder and launched
 * through DialogActivity. Each constructor sets only the message; title keeps its default unless
 * setTitle replaces it.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.prompt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class LowBatteryDialog {
    private Context context;
    private String message;
    /**
     * Not displayed in the dialog, which has a null title; it is passed as the last argument of
     * DialogActivity.launch.
     */
    private String title ="低电量提示";

    /**
     * The int is a string resource id, and its text becomes the message, not the title.
     */
    public LowBatteryDialog(Context context, int title) {
        this.context = context;
        this.message = context.getString(title);
    }

    public LowBatteryDialog(Context context, String title) {
        this.context = context;
        this.message = title;
    }

    public LowBatteryDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public void show() {
        View dialogContent = LayoutInflater.from(context)
            .inflate(R.layout.durec_emoji_dialog_layout, null);
        View title = dialogContent.findViewById(R.id.emoji_title);
        // The layout's own title view is hidden, so only the icon, the message and the button
        // appear.
        title.setVisibility(View.GONE);
        TextView emojiMessage = (TextView) dialogContent.findViewById(R.id.emoji_message);
        ImageView emojiIcon = (ImageView) dialogContent.findViewById(R.id.emoji_icon);
        emojiMessage.setText(message);
        emojiIcon.setImageResource(R.drawable.durec_emoji_dialog_warn);

        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context)
            .setTitle(null)
            .setCancelable(true)
            .setView(dialogContent)
            .setPositiveButton(R.string.durec_record_disable_btn_text, (d, w) -> d.dismiss());
        DialogActivity.launch(context, builder, true, true, null, this.title);
    }

}
