/*
 * Account source base class: subclasses accept a StringCallback, and onText does nothing unless
 * overridden.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.account;

public abstract class CallbackSource {
    public abstract void setCallback(StringCallback accountListener);
    public void onText(String text){

    }
}
