/*
 * Holds a static callback that fires when a started activity returns a result, then finishes and
 * clears the callback so that the same callback is not fired again.
 */
package com.dorvito.capturefree.recorder.base.permission.notify;

import android.content.Intent;
import android.os.Bundle;

import com.dorvito.capturefree.recorder.base.activity.BaseActivity;

/**
 * 通知权限引导界面：从设置页返回后回调结果并关闭
 */
public class NotificationPermissionActivity extends BaseActivity {

    /**
     * Static, so it outlives any single instance, and the value serves whichever instance next
     * receives a result; finish() resets it to null.
     */
    private static ResultCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback != null) {
            callback.onResult();
        }
        finish();
    }

    @Override
    public void finish() {
        callback = null;
        super.finish();
    }

    public interface ResultCallback {
        void onResult();
    }

    @Override
    public String getActivityAlias() {
        return "NotificationPermissionActivity";
    }
}
