/*
 * Shows a one-button guide dialog with a smiling emoji icon and a prompt message, built from the
 * shared emoji layout with its title hidden.
 */
package com.dorvito.capturefree.recorder.module.receivead.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class FirstSelectGuideDialog {
    private Context context;


    public FirstSelectGuideDialog(Context context) {
        this.context = context;
    }

    public void show() {

        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView)view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_smile);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.emoji_message)).setText(R.string.durec_product_ad_first_selected_prompt);

        // The dialog has no title and is cancelable; tapping OK only dismisses it.
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context)
                .setTitle(null)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_ok, (dialog, which) -> dialog.dismiss())
                ;
        // An Activity context shows the dialog directly. Any other context, such as a service or
        // the application, hands the builder to DialogActivity.launch, since a dialog window needs
        // an activity to attach to.
        if (context instanceof Activity) {
            builder.create(context).show();
        } else {
            DialogActivity.launch(context, builder, true, false, null, "首次选择电商广告返回详情页引导");
        }
    }

}
