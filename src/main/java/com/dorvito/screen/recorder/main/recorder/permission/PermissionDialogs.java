/*
 * Builds two preconfigured dialog builders for permission prompts and leaves creating and showing
 * the dialog to the caller. Both builders give the positive and negative buttons the same click
 * listener, so the caller tells them apart by the which argument. Both pass the cancel listener
 * through. The confirm variant uses a custom view with a warning icon and a microphone-permission
 * message; the warning variant uses plain title and message resources.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import appstacks.message.R;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class PermissionDialogs {

    /**
     * Returns the builder unbuilt, so callers can still adjust it before calling create.
     */
    public static CustomDialog.DialogBuilder createConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener,
                                                                 DialogInterface.OnCancelListener onCancelListener) {
        return new CustomDialog.DialogBuilder(context)
                .setCustomView(createPermissionView(context))
                .setTitleVisible(false)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(com.dorvito.capturefree.recorder.R.string.durec_turn_it_on, onClickListener)
                .setNegativeButton(R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, onClickListener)
                .setOnCancelListener(onCancelListener);
    }

    /**
     * The title view is hidden so that only the icon and the message show.
     */
    private static View createPermissionView(Context context) {
        View view = LayoutInflater.from(context)
                .inflate(com.dorvito.capturefree.recorder.R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_icon))
                .setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_system_lacked_dialog_warn);
        view.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_message))
                .setText(com.dorvito.capturefree.recorder.R.string.durec_no_microphone_permission_prompt);
        return view;
    }

    /**
     * Wires the buttons the same way as the confirm dialog, but uses resource-based title and
     * message text and no custom view.
     */
    public static CustomDialog.DialogBuilder createWarningDialog(Context context,
                                                                 DialogInterface.OnClickListener onClickListener,
                                                                 DialogInterface.OnCancelListener onCancelListener) {
        return new CustomDialog.DialogBuilder(context)
                .setTitleRes(R.string.Base_Widget_AppCompat_ListMenuView)
                .setMessageRes(R.string.Base_Widget_AppCompat_ListPopupWindow)
                .setPositiveButton(R.string.Base_Widget_AppCompat_Light_PopupMenu_Overflow, onClickListener)
                .setNegativeButton(R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, onClickListener)
                .setCanceledOnTouchOutside(true)
                .setOnCancelListener(onCancelListener);
    }

}
