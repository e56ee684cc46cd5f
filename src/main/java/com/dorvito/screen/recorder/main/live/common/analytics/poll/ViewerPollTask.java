/*
 * PollTask for a ViewerCountListener whose poll and onPoll do nothing by default, so subclasses
 * must supply only a platform name.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.poll;

public abstract class ViewerPollTask extends PollTask<ViewerCountListener>{
    protected void poll(){

    }
    protected void onPoll(){

    }
    public abstract String getPlatformName();
}
