/*
 * Base for every ad kind in the waterfall: it stores the construction values and leaves load to
 * each network's subclass. The channel is not a constructor argument, so it stays null until
 * setChannel is called.
 */
package com.calrevel;

import android.content.Context;

import com.calrevel.options.GenericAdListener;

/**
 * One network's ad as the waterfall sees it: its unit id, whether it is enabled, the channel it
 * belongs to and the listener that the network's callbacks are relayed to.
 */
public abstract class GenericAd<L extends GenericAdListener> {
    private Context context;
    private String adUnitId;
    private boolean isEnabled;
    private L listener;
    /**
     * Protected so that subclasses can read it directly; it is null until setChannel runs.
     */
    protected Channel channel;

    /**
     * The listener may be null, as GenericAppwallAd passes it, and setListener can replace it
     * later.
     */
    protected GenericAd(Context context, String adUnitId, boolean isEnabled, L listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.isEnabled = isEnabled;
        this.listener = listener;
    }

    /**
     * Each network's subclass starts its own request here and reports the outcome through the
     * listener.
     */
    public abstract void load();

    public Context getContext() {
        return context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public L getListener() {
        return listener;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
