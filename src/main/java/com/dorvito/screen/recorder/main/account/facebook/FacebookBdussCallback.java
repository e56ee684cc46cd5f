/*
 * Ends FacebookLoginActivity once the backend session (bduss) request returns. On success it
 * stores the bduss, tells the activity's pending callback and broadcasts the login. On failure it
 * reports status 106 through finishWithResult, which shows a toast and informs the pending
 * callback.
 */
package com.dorvito.screen.recorder.main.account.facebook;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import appstacks.message.R;

import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;

class FacebookBdussCallback implements FacebookBdussRequest.Callback {
    final FacebookLoginActivity activity;

    FacebookBdussCallback(FacebookLoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Order: store the bduss, notify the pending callback, close the activity, then broadcast
     * action_facebook_login so AccountLoginManager reloads the Facebook account.
     */
    @Override
    public void onSuccess(String bduss) {
        FbLivePrefs.getInstance(activity).setFacebookDataSource(bduss);
        // pendingCallback is not cleared on this path, unlike in finishWithResult, so it stays set
        // until the next start replaces it.
        if (FacebookLoginActivity.pendingCallback != null) {
            FacebookLoginActivity.pendingCallback.onLoginSucceeded();
        }
        activity.progressBar.setVisibility(View.GONE);
        activity.finish();
        Intent intent = new Intent("action_facebook_login");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    public void onFailure(Exception e) {
        activity.progressBar.setVisibility(View.GONE);
        // finishWithResult also clears pendingCallback and finishes the activity; the exception's
        // message becomes the error text handed to the callback.
        activity.finishWithResult(106, activity.getString(R.string.Widget_AppCompat_Spinner_DropDown_ActionBar), e.getMessage());
    }
}
