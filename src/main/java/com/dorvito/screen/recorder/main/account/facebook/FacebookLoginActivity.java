/*
 * Hosts the Facebook SDK sign-in on a screen that shows only a centered spinner, then hands the
 * new session to FacebookBdussRequest. The static pendingCallback, set by start before the
 * activity launches, carries the caller's LoginCallback. SDK errors (status 103) and cancel (104)
 * end through finishWithResult, which reports the status, clears the callback, shows an optional
 * toast and finishes. After sign-in, FacebookBdussCallback reports success or status 106.
 */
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
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Arrays;

public class FacebookLoginActivity extends QuitReceiverActivity {
    /**
     * Static so that start can hand it over before the activity exists; it holds one caller at a
     * time, so a second start replaces the first callback.
     */
    static FacebookLoginFlow.LoginCallback pendingCallback;
    ProgressBar progressBar;
    private FacebookProfileTracker profileTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        int loadingSize = getResources().getDimensionPixelSize(R.dimen.durec_platform_login_loading_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(loadingSize, loadingSize);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        setContentView(progressBar);
        profileTracker = new FacebookProfileTracker(this);
        progressBar.setVisibility(View.VISIBLE);
        // The spinner stays visible through the SDK sign-in and the bduss request that follows; it
        // is hidden in the error path here and by FacebookBdussCallback.
        LoginManager.getInstance().logIn(this, Arrays.asList("public_profile", "publish_video"), new LoginManager.Callback() {
            @Override
            public void onSuccess(AccessToken accessToken) {
                FacebookLoginActivity.this.onSuccess(accessToken);
            }

            @Override
            public void onCancel() {
                FacebookLoginActivity.this.onCancel();
            }

            @Override
            public void onError(String message) {
                // Status 103 is the one PlatformChooseDialog tells the user about.
                progressBar.setVisibility(View.GONE);
                finishWithResult(103, null, message);
            }
        });
    }

    public void onCancel() {
        Logger.info("fba", "onCancel");
        finishWithResult(104, this.getString(R.string.durec_not_logged_facebook_prompt), "cancel");
    }

    /**
     * message is optional toast text and may be null, while error goes to the callback. The
     * callback is cleared before finish, so a later ending cannot report a second time.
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
        // FLAG_ACTIVITY_NEW_TASK is needed because LoginFlowImpl calls start with the application
        // context rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        profileTracker.stopTracking();
        super.onDestroy();
    }

    @Override
    public String getActivityAlias() {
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

    /**
     * Signed in to Facebook: the backend session (bduss) is asked for with the new token, and
     * FacebookBdussCallback ends the login.
     */
    public void onSuccess(Object loginResult) {
        FacebookBdussRequest.addCallback(new FacebookBdussCallback(this));
    }
}
