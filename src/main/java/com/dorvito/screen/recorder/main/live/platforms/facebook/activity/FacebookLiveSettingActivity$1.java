package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

/**
 * Holds the activity passed to its constructor and has no other state.
 */
class FacebookLiveSettingActivity$1 {

    final com.dorvito.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveSettingActivity this$0;

    FacebookLiveSettingActivity$1(com.dorvito.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveSettingActivity activity) {
        this$0 = activity;
    }
}
