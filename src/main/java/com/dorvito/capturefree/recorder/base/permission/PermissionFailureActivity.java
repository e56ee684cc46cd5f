/*
 * Shows a one-button dialog explaining how to grant a permission that was refused, and closes
 * itself when the dialog goes away. The intent extra key_permission picks the text: 1 uses the
 * current ROM guide's text, and 2 uses a notification-permission message naming the app. The
 * dialog view reuses the emoji dialog layout with a smile icon and no title.
 */
package com.dorvito.capturefree.recorder.base.permission;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.ui.CustomDialog;

/**
 * 请求权限失败时被调起的Activity
 */
public class PermissionFailureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra reads as 0, so it and any value other than 1 or 2 reach the default
        // branch and throw; whoever starts this activity must put 1 or 2 under key_permission.
        switch (intent.getIntExtra("key_permission", 0)) {
            case 1: {
                String message = PermissionGuideProvider.getCurrentGuide().getGuideText(this);
                showDialog(message);
                break;
            }
            case 2: {
                String message =  getString(R.string.durec_allow_notification_permission_guide,
                        getString(R.string.app_name));
                showDialog(message);
                break;
            }
            default: {
                throw new AssertionError("This should not be the case.");
            }
        }
    }

    /**
     * The dismiss listener finishes the activity, so closing the dialog, by the confirm button or
     * otherwise, also closes this screen.
     */
    private void showDialog(String message) {
        new CustomDialog.DialogBuilder(this)
                .setView(createDialogView(message))
                .setTitle(null)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(R.string.durec_common_confirm, (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    private View createDialogView(String message) {
        // No parent is given to the inflater; the returned view is handed to the dialog builder
        // through setView.
        View v = LayoutInflater.from(PermissionFailureActivity.this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = (ImageView) v.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_emoji_smile);
        v.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = (TextView) v.findViewById(R.id.emoji_message);
        messageView.setText(message);
        return v;
    }

    @Override
    public String getActivityAlias() {
        return "PermissionFailureActivity";
    }
}
