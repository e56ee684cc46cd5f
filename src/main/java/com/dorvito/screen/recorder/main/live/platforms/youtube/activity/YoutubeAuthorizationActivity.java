/*
 * Runs an authorization Intent for a result and passes the outcome on as a local "LIVE_AUTH"
 * broadcast carrying "from" and "auth_result"; request code 1003 asks for GET_ACCOUNTS instead.
 * The static requestCode marks an authorization in progress, so start() ignores calls while it
 * equals 1001, and onDestroy clears it. The activity finishes after any activity result, after a
 * permission result with non-empty arrays, or when the home key is pressed.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;

import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.utils.BackKeyMonitor;
import com.dorvito.screen.recorder.utils.Logger;

public class YoutubeAuthorizationActivity extends QuitReceiverActivity {
    /**
     * Static, so it persists across instances: onCreate sets it and onDestroy clears it.
     * onNewIntent reads the code into a local variable, leaving the static value unchanged.
     */
    private static int requestCode = 0;
    private String from;

    public static void start(Context context, Intent targetIntent, String from) {
        // A repeated start while an authorization is running is dropped without notice.
        if (isAuthorizing()) return;

        Intent intent = new Intent(context, YoutubeAuthorizationActivity.class);
        intent.putExtra("target_intent", targetIntent);
        intent.putExtra("from", from);
        intent.putExtra("request_code", 1001);
        // NEW_TASK lets start be called with a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Code 1001 forwards the target Intent under the same code so that onActivityResult can match
     * it, and a missing target finishes the activity. Any other code, including the default 0,
     * does nothing.
     */
    private void handleIntent(Intent intent, int requestCode) {
        switch (requestCode) {
            case 1001: {
                Intent targetIntent = intent.getParcelableExtra("target_intent");
                if (targetIntent != null) {
                    startActivityForResult(targetIntent, requestCode);
                } else {
                    finish();
                }
                break;
            }
            case 1003: {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 1003);
                LiveReport.reportYoutubeAuthDialog(true);
                break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("YoutubeAuthorizationActivity", "onCreate");
        if (getIntent() != null) {
            requestCode = getIntent().getIntExtra("request_code", 0);
            from = getIntent().getStringExtra("from");
            handleIntent(getIntent(), requestCode);
            // The listener finishes the activity on the home key; onDestroy stops the monitor.
            BackKeyMonitor.start(this, "YoutubeAuthorizationActivity", new BackKeyMonitor.HomeKeyListener() {
                @Override
                public boolean onHomeKeyClicked() {
                    Logger.debug("YoutubeAuthorizationActivity", "home key clicked");
                    finish();
                    return true;
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Logger.debug("YoutubeAuthorizationActivity", "onNewIntent:");
        if (getIntent() != null) {
            int requestCode = getIntent().getIntExtra("request_code", 0);
            Logger.debug("YoutubeAuthorizationActivity", "requestCode:" + requestCode);
            from = getIntent().getStringExtra("from");
            handleIntent(getIntent(), requestCode);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        BackKeyMonitor.stop(this, "YoutubeAuthorizationActivity");
        // Clearing it lets the next start() call go through.
        requestCode = 0;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001: {
                Logger.debug("YoutubeAuthorizationActivity", "REQUEST_AUTHORIZATION:::" + resultCode);
                Intent intent = new Intent("LIVE_AUTH");
                intent.putExtra("from", from);
                if (resultCode == RESULT_OK) {
                    intent.putExtra("auth_result", true);
                } else {
                    intent.putExtra("auth_result", false);
                }
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

        // Finishes after every result, including codes this activity did not send.
        finish();
    }

    public void onConnected(Bundle bundle) {
        Logger.debug("YoutubeAuthorizationActivity", "connected.");
    }

    public void onConnectionSuspended(int i) {
        Logger.debug("YoutubeAuthorizationActivity", "onConnectionSuspended.");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1003: {
                // Empty arrays leave the activity open; otherwise success is decided by checking
                // the permission again rather than by grantResults.
                if (permissions != null && permissions.length > 0
                        && grantResults != null && grantResults.length > 0) {
                    Logger.debug("YoutubeAuthorizationActivity", "grantResults:" + grantResults[0]);
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                        Logger.debug("YoutubeAuthorizationActivity", "GET_ACCOUNTS permission is granted.");
                        LiveReport.reportYoutubeAuthSuccess(true);
                    } else {
                        Logger.debug("YoutubeAuthorizationActivity", "GET_ACCOUNTS permission is denied.");
                        LiveReport.reportYoutubeAuthFail(false, "get_accounts");
                    }

                    finish();
                } else {
                    Logger.debug("YoutubeAuthorizationActivity", "onRequestPermissionsResult exception");
                }

                break;
            }
        }
    }

    /**
     * True only for 1001, so a launch with 1003 does not block start().
     */
    private static boolean isAuthorizing() {
        return requestCode == 1001;
    }
    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "GoogleLoginActivity";
    }
}
