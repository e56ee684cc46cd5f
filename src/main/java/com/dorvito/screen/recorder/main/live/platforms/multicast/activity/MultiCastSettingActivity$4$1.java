package com.dorvito.screen.recorder.main.live.platforms.multicast.activity;

import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbErrorHandler;
import com.dorvito.screen.recorder.ui.ToastUtils;

/**
 * Every outcome only shows a long toast. onDone and onErrorCode share one message, while
 * onException and onCancel share the other.
 */
class MultiCastSettingActivity$4$1 extends FbErrorHandler.EmptyFbCallback
{
    final MultiCastSettingActivity$4 owner;
    
    MultiCastSettingActivity$4$1(final MultiCastSettingActivity$4 owner) {
        super();
        this.owner = owner;
    }
    
    /**
     * Reaches the activity through owner, so owner must be set before any callback runs.
     */
    @Override
    public void onDone() {
        ToastUtils.showLong(this.owner.activity.getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
    }
    
    @Override
    public void onException(final Exception ex) {
        ToastUtils.showLong(this.owner.activity.getString(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
    }
    
    @Override
    public void onErrorCode(final int n) {
        ToastUtils.showLong(this.owner.activity.getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
    }
    
    @Override
    public void onCancel() {
        ToastUtils.showLong(this.owner.activity.getString(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
    }
}
