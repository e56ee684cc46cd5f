/*
 * Hands the route in an encrypted message payload's action to RouteManager, which opens it from
 * the given context.
 */
package com.a.b;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.router.RouteManager;

import io.reactivex.android.messaging.MessagePayload;
import io.reactivex.android.messaging.MessageTask;

/**
 * Runs an activity message: its action is a route (app://activity/..., a web or market link)
 * that RouteManager opens.
 */
public class AdxExecuteTask extends MessageTask {

    @Override
    public boolean execute(Context context, MessagePayload payload) {
        MessagePayload.CipherPayload content = payload.getCipherPayload();
        // A missing cipher payload or an empty action returns false; any other action returns true
        // once handed to the router, whatever the route then does.
        if (content == null || TextUtils.isEmpty(content.getAction())) {
            return false;
        }
        RouteManager.getInstance().route(context, content.getAction());
        return true;
    }
}
