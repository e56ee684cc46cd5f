/*
 * Activity that runs a YouTube sign-in for a given web client id and reports either an id token or
 * an error code and message to a SignInCallback that start stores in a static field. Both outcome
 * methods notify the callback if one is present and then finish. finish calls resetView, which
 * drops the callback, so each instance reports at most once.
 */
package com.dorvito.screen.recorder.main.account.youtube;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.dorvito.screen.recorder.QuitReceiverActivity;

public class YouTubeSignInActivity extends QuitReceiverActivity {
    private static YouTubeAccountApi.SignInCallback callback;

    private String webClientId;

    private ProgressBar progressBar;
    private boolean hasLoaded = false;

    @Override
    public String getActivityAlias() {
        return "ytsia";
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    public static void start(Context context, String webClientId, YouTubeAccountApi.SignInCallback cb) {
       // Stored before startActivity so the new instance can reach it; a second start replaces the
       // pending caller.
       callback = cb;
        Intent intent = new Intent(context, YouTubeSignInActivity.class);
        intent.putExtra("web_client_id", webClientId);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void stopSignIn(Context context) {

    }

    /**
     * Clears the shared callback; as a public static method it can also be called from outside to
     * silence a pending sign-in.
     */
    public static void resetView() {
        callback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void onSignInSuccess(String idToken) {
        if (callback != null) {
            callback.onSuccess(idToken);
        }
        finish();
    }

    private void onSignInError(int error, String message) {
        if (callback != null) {
            callback.onError(error, message);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        resetView();
    }

}
