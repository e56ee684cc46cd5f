/*
 * Activity for a YouTube offline-access request, started by startAuth or startRefresh, which
 * differ only in the auth_to_refresh extra. Results go to a SignInCallback that the starter stores
 * statically. onAuthSuccess records analytics, turns on auto-enable in live settings when
 * refreshing is set, and passes the code on. finishWithError reports status 1005. A dialog can
 * explain either an expired login or missing offline permission; onDestroy clears the static
 * callback.
 */
package com.dorvito.screen.recorder.main.account.youtube;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.ui.CustomDialog;

public class YouTubeOfflineAccessActivity extends QuitReceiverActivity {
    /**
     * Static so the starters can hand it to the instance the Intent creates; a newer start
     * replaces it.
     */
    private static YouTubeAccountApi.SignInCallback callback;
    private String webClientId;
    private boolean refreshing;

    @Override
    public String getActivityAlias() {
        return "Ytoaa";
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }


    public static void startAuth(Context context, String webClientId, YouTubeAccountApi.SignInCallback callback) {
        YouTubeOfflineAccessActivity.callback = callback;
        Intent intent = new Intent(context, YouTubeOfflineAccessActivity.class);
        // Only the refresh flag and web client id travel in the Intent; the callback stays in the
        // static field.
        intent.putExtra("auth_to_refresh", false);
        intent.putExtra("web_client_id", webClientId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startRefresh(Context context, String webClientId, YouTubeAccountApi.SignInCallback callback) {
        YouTubeOfflineAccessActivity.callback = callback;
        Intent intent = new Intent(context, YouTubeOfflineAccessActivity.class);
        intent.putExtra("auth_to_refresh", true);
        intent.putExtra("web_client_id", webClientId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Show dialog to alert user
     */
    private void showOfflineWarning(final boolean needSignIn) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Reuses a generic dialog layout, hiding its title and filling only the message.
        final View view = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        View title = view.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);

        TextView message = (TextView) view.findViewById(R.id.emoji_message);
        // needSignIn picks the expired-login text; otherwise the missing-offline-access warning is
        // shown.
        message.setText(needSignIn ? R.string.durec_ytb_login_expired : R.string.durec_ytb_lack_of_offline_warn);

        // Touching outside does not close the dialog, but it stays cancelable, so back still
        // reaches onDialogDismissed through the cancel listener.
        final CustomDialog dialog = new CustomDialog.DialogBuilder(this)
                .setTitle(null)
                .setView(view)
                .setCanceledOnTouchOutside(false)
                .setCancelable(true)
                .create();
        dialog.setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        onDialogDismissed(needSignIn);
                        dialog.dismiss();
                    }
                });

        // The positive button and cancel both call onDialogDismissed with the same flag, so every
        // way out of the dialog is handled alike.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onDialogDismissed(needSignIn);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void onDialogDismissed(boolean needSignIn) {
    }

    private void onAuthSuccess(String code) {
        // When refreshing is set, live auto-enable is switched on before the result is reported.
        if (refreshing) {
            YouTubeLiveSettings.getInstance(this).setAutoEnableInLive(true);
        }
        // The report flag is the inverse of refreshing, true when this is not a refresh.
        LiveReport.reportYoutubeAuthSuccess(!refreshing);
        if (callback != null) {
            callback.onSuccess(code);
        }
        finish();
    }

    private void finishWithError(String error) {
        LiveReport.reportYoutubeAuthFail(!refreshing, error);
        if (callback != null) {
            // Every failure from this activity carries status 1005; the message holds the detail.
            callback.onError(1005, error);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared on destroy rather than on finish, so the reference lives until teardown.
        callback = null;
    }

}
