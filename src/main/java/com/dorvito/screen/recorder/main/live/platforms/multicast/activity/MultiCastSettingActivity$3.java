package com.dorvito.screen.recorder.main.live.platforms.multicast.activity;

/**
 * Holds only a reference to the activity and adds no behaviour.
 */
class MultiCastSettingActivity$3 {
    final MultiCastSettingActivity activity;

    MultiCastSettingActivity$3(MultiCastSettingActivity multicastSettingActivity) {
	activity = multicastSettingActivity;
    }
}
