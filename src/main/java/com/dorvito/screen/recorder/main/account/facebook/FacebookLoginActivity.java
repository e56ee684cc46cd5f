package com.dorvito.screen.recorder.main.account.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class FacebookLoginActivity extends QuitReceiverActivity {
    /**
     * Static so start() can hand the callback over before the activity exists. finishWithResult
     * clears it after one use.
     */
    static FacebookLoginFlow.LoginCallback pendingCallback;
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole content view is one centred progress bar, hidden until something makes it
        // visible.
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        int loadingSize = getResources().getDimensionPixelSize(R.dimen.durec_platform_login_loading_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(loadingSize, loadingSize);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        setContentView(progressBar);
    }

    public void onCancel() {
        Logger.info("fba", "onCancel");
        // Status 104 is the cancel case; FacebookLoginManager leaves it out of the fail-cause
        // report.
        finishWithResult(104, this.getString(R.string.durec_not_logged_facebook_prompt), "cancel");
    }

    /**
     * The pending callback is called at most once, since it is nulled right after. A null message
     * skips the toast.
     */
    final void finishWithResult(int loginStatus, String message, String error) {
        if (pendingCallback != null) {
            pendingCallback.onLoginError(loginStatus, error);
        }
        pendingCallback = null;
        if (message != null) {
            ToastUtils.showLong(message);
        }
        finish();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void start(Context context, FacebookLoginFlow.LoginCallback callback) {
        pendingCallback = callback;
        Intent intent = new Intent(context, FacebookLoginActivity.class);
        // NEW_TASK is needed because start() may be given the application context, which cannot
        // start an activity without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getActivityAlias2() {
        return "Facebook登陆页";
    }

    @Override
    protected String applyStoredLocale() {
        return "facebook";
    }

    public static void resetView() {
    }

    private void unregisterQuitReceiver() {
    }

    public void onSuccess(Object loginResult) {

    }
}
