package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

import appstacks.message.R;

import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbErrorHandler;
import com.dorvito.screen.recorder.ui.ToastUtils;

    /**
     * Maps each failure path to one of two toasts. onDone and onErrorCode share the first, and
     * onException and onCancel share the second.
     */
    class FacebookLiveSettingActivity$4$1 extends FbErrorHandler.EmptyFbCallback {
        final FacebookLiveSettingActivity$4 this$1;

        FacebookLiveSettingActivity$4$1(FacebookLiveSettingActivity$4 this$1) {
            this.this$1 = this$1;
        }

        @Override
        public void onDone() {
            // The activity is reached through this$1.this$0 to load the string.
            ToastUtils.showLong(this$1.this$0.getString(R.string.Widget_AppCompat_Light_ActionBar));
        }

        @Override
        public void onException(Exception e) {
            ToastUtils.showLong(this$1.this$0.getString(R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
        }

        @Override
        public void onErrorCode(int errorCode) {
            ToastUtils.showLong(this$1.this$0.getString(R.string.Widget_AppCompat_Light_ActionBar));
        }

        @Override
        public void onCancel() {
            ToastUtils.showLong(this$1.this$0.getString(R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
        }
    }
