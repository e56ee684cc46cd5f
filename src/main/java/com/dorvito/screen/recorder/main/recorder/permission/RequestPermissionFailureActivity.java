/*
 * Shows a one-button dialog explaining a permission failure, then runs an optional action when the
 * activity finishes. start stores the action in a static field and launches the activity with an
 * integer type. onCreate resolves the message from that type and finishes at once if the type is
 * unknown. Dismissing the dialog finishes the activity.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import appstacks.message.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class RequestPermissionFailureActivity extends BaseActivity {
    /**
     * Filled by applyStoredLocale before showFailureDialog reads it.
     */
    private String message = "";
    /**
     * Never cleared after running, so it stays set until the next start, or until startWithType
     * replaces it with null.
     */
    private static Runnable onFinishAction;

    public static void startWithType(Context context, int type) {
        start(context, type, null);
    }

    public static void start(Context context, int type, Runnable runnable) {
        onFinishAction = runnable;
        Intent intent = new Intent(context, RequestPermissionFailureActivity.class);
        intent.putExtra("type", type);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!applyStoredLocale()) {
            finish();
            return;
        }
        showFailureDialog(this);
    }

    /**
     * Resolves the message from the type extra. Type 2 asks the current permission guide for its
     * text, and type 1 formats a string resource. Any other value returns false so that onCreate
     * finishes, including the default -1 when the extra is missing.
     */
    private boolean applyStoredLocale() {
        Intent intent = getIntent();
        if (intent != null) {
            int type = intent.getIntExtra("type", -1);
            if (type == 2) {
                message = PermissionGuideProvider.getCurrentGuide().getPermissionFailureMessage(this);
                return true;
            } else if (type == 1) {
                message = getString(R.string.Base_Widget_AppCompat_ImageButton,
                        getString(R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
                return true;
            }
        }
        return false;
    }

    private void showFailureDialog(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText((String) null);
        View view = LayoutInflater.from(context).inflate(com.dorvito.capturefree.recorder.R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_icon)).setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_emoji_smile);
        view.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_message)).setText(message);
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // The button and an outside tap both end in dismissal, so finishing here covers both ways
        // out.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        if (onFinishAction != null) {
            onFinishAction.run();
        }
    }

    @Override
    public String getActivityAlias() {
        return "requestPermissionFailureActivity";
    }
}
