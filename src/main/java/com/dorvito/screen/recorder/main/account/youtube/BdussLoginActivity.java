/*
 * Runs one token request in a bare activity whose only view is a centred spinner while BdussHelper
 * works, then reports the outcome to a caller-supplied AuthCallback and closes. startWithCode
 * passes an auth code and web client id for exchange; startRefresh asks for a token refresh
 * instead. The callback waits in a static field between the static starter and the new instance,
 * and finish clears it. Each of the three outcomes hides the spinner, forwards to the callback if
 * one is set, and finishes.
 */
package com.dorvito.screen.recorder.main.account.youtube;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.tools.BdussHelper;
import com.dorvito.screen.recorder.main.live.tools.BdussHelper.AuthCallback;

public class BdussLoginActivity extends QuitReceiverActivity {
    /**
     * Static because it cannot travel in the Intent; a second start before the first finishes
     * replaces it, and the earlier caller then gets no result.
     */
    private static AuthCallback callback;
    private ProgressBar progressBar;

    @Override
    public String getActivityAlias() {
        return "bla";
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    public static void startWithCode(Context context, String authCode, String webClientId, AuthCallback authCallback) {
        callback = authCallback;
        Intent intent = new Intent(context, BdussLoginActivity.class);
        intent.putExtra("oauth_code", authCode);
        intent.putExtra("web_client_id", webClientId);
        // Written explicitly because onCreate treats a missing flag as true, the refresh path.
        intent.putExtra("need_refresh", false);
        // NEW_TASK lets a non-activity Context start this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startRefresh(Context context, AuthCallback authCallback) {
        callback = authCallback;
        Intent intent = new Intent(context, BdussLoginActivity.class);
        intent.putExtra("need_refresh", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            onLoginError("BDUSS_IntentIsNull");
            return;
        }
        // Defaults to true, so an Intent without the extra takes the refresh path.
        boolean refresh = getIntent().getBooleanExtra("need_refresh", true);
        final String authCode = getIntent().getStringExtra("oauth_code");
        final String webClientId = getIntent().getStringExtra("web_client_id");

        // A code is required only on the exchange path. For example, startWithCode with an empty
        // code ends here with BDUSS_CodeIsNull before any view exists, so progressBar is still
        // null and the error path skips hiding it.
        if (!refresh && TextUtils.isEmpty(authCode)) {
            onLoginError("BDUSS_CodeIsNull");
            return;
        }

        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.VISIBLE);

        // The spinner is the whole content view: square, sized from a dimension resource and
        // centred.
        int size = getResources().getDimensionPixelSize(R.dimen.durec_platform_login_loading_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = android.view.Gravity.CENTER;
        progressBar.setLayoutParams(params);
        setContentView(progressBar);

        if (!refresh) {
            loginWithCode(authCode, webClientId);
        } else {
            refreshLogin();
        }
    }

    private void loginWithCode(String code, String webClientId) {
        // The inner callback maps each BdussHelper outcome to the matching private method, so the
        // static callback receives the same event and the activity closes.
        BdussHelper.requestBduss(code, webClientId, new AuthCallback() {
            @Override
            public void onAuthRequired() {
                showSettings();
            }

            @Override
            public void onSuccess() {
                unregisterQuitReceiver();
            }

            @Override
            public void onFailure(String error) {
                onLoginError(error);
            }
        });
    }

    private void refreshLogin() {
        BdussHelper.refreshAccessToken(new AuthCallback() {
            @Override
            public void onAuthRequired() {
                showSettings();
            }

            @Override
            public void onSuccess() {
                unregisterQuitReceiver();
            }

            @Override
            public void onFailure(String error) {
                onLoginError(error);
            }
        });
    }

    /**
     * Handles the auth-required outcome: hide the spinner, tell the caller, and close.
     */
    private void showSettings() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (callback != null) {
            callback.onAuthRequired();
        }
        finish();
    }

    /**
     * Handles the success outcome: hide the spinner, report success, and close.
     */
    private void unregisterQuitReceiver() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (callback != null) {
            callback.onSuccess();
        }
        finish();
    }

    private void onLoginError(String error) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (callback != null) {
            callback.onFailure(error);
        }
        finish();
    }

    @Override
    public void finish() {
        // Every outcome ends here, so clearing the static reference after super.finish drops it,
        // and a later start cannot deliver to a stale caller.
        super.finish();
        callback = null;
    }
}
