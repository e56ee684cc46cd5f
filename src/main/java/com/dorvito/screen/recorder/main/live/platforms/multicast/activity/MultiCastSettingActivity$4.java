package com.dorvito.screen.recorder.main.live.platforms.multicast.activity;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

class MultiCastSettingActivity$4 implements FacebookUtils.TripleResultCallback
{
    final MultiCastSettingActivity activity;
    
    MultiCastSettingActivity$4(final MultiCastSettingActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onTripleResult(final String liveVideoId, final String sLiveHostUrl, final String sLiveSecretKey) {
        // The log line includes the id and host url but never the secret key.
        Logger.log("mcsa", "liveVideoId: " + liveVideoId + "  sLiveHostUrl = " + sLiveHostUrl);
        // Writes to the static liveConfig, which is null once the activity is destroyed, so this
        // must run before onDestroy.
        MultiCastSettingActivity.liveConfig.facebookLive.setLiveId(liveVideoId);
        MultiCastSettingActivity.liveConfig.facebookLive.setName(sLiveHostUrl);
        MultiCastSettingActivity.liveConfig.facebookLive.setUrl(sLiveSecretKey);
        // Fetches the share url only after all three values are stored.
        this.activity.fetchFacebookShareUrl();
    }
    
    @Override
    public void onFinish() {
        // Unchecks the share item so it does not stay in the loading state.
        this.activity.adapter.setItemChecked(R.id.multicast_live_setting_share_live_address, false);
        ToastUtils.showLong(this.activity.getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
    }
}
