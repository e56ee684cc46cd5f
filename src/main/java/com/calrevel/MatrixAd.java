/*
 * Holds one ad slot that tries a list of ad channels in order until it finds one whose ad is
 * enabled. A subclass provides createAd() for the current channel. setChannel() creates that ad
 * and, when creation returns null, moves on to the next channel. load() checks the chain through
 * validateAd() and then loads the ad or reports failure to the listener. The nested Builder
 * collects the context, the per-channel options, the priority list, the starting channel, the
 * listener and the placement name, and a subclass's build() passes them to the protected
 * constructor.
 */
package com.calrevel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import android.support.annotation.NonNull;

import com.calrevel.options.GenericAdListener;
import com.calrevel.options.GenericOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the current channel, its ad and isAdLoaded, and every method that moves channels changes
 * all of them together.
 */
public abstract class MatrixAd<G extends GenericAd, L extends GenericAdListener> {

    protected Context context;
    protected boolean isEnabled;

    /**
     * Per-channel options, empty unless the builder's option setters were called.
     */
    protected Map<Channel, GenericOptions> options;
    protected List<Channel> adPriority;

    protected G ad;
    protected Channel initChannel;
    protected Channel channel;
    protected L listener;
    protected boolean isAdLoaded;

    protected String adPlacementName;

    protected final String SUCCESS = "success";
    protected final String IMPRESS = "impress";
    protected final String CLICK = "click";
    protected final String DISMISS = "dismiss";
    protected final String ERROR = "error";


    /**
     * Called from setChannel, which also runs inside this class's constructor, before a subclass's
     * own field initializers run. Returning null makes setChannel skip to the next channel.
     */
    protected abstract G createAd();

    /**
     * Advances one step down adPriority from the current channel. It returns false when the
     * current channel is not in the list or is the last one. With [GAD, FAN, YM, MVT] and channel
     * YM, it selects MVT and returns true; with channel MVT it returns false and changes nothing.
     */
    protected boolean dispatchChannel() {
        int currentChannel = adPriority.indexOf(channel);
        if (currentChannel == -1)
            return false;

        int nextChannel = currentChannel + 1;
        int size = adPriority.size();

        if (nextChannel >= size)
            return false;

        Channel channelNextPriority = adPriority.get(nextChannel);
        // setChannel may call back into this method when createAd returns null, so this recursion
        // keeps moving past channels whose ad cannot be created.
        setChannel(channelNextPriority);
        return true;
    }

    public G getAd() {
        return ad;
    }

    public String getAdPlacementName() {
        return adPlacementName;
    }

    public List<Channel> getAdPriority() {
        return adPriority;
    }

    public Channel getChannel() {
        return channel;
    }

    public Context getContext() {
        return context;
    }

    protected abstract String getEventPrefix();

    public Channel getInitChannel() {
        return initChannel;
    }

    public L getListener() {
        return listener;
    }

    protected abstract String getType();

    public boolean isAdLoaded() {
        return isAdLoaded;
    }

    @SuppressWarnings("unchecked")
    public void load() {
        if (!isEnabled)
            return;

        try {
            if (!validateAd()) {
                if (null != listener) {
                    listener.onAdFailedToLoad(ad, channel, "All ads are disabled/failed to load", 0);
                }
                log(ERROR, "errorMessage: " + "All ads are disabled/failed to load");
                return;
            }

            ad.load();

        } catch (Exception e) {
            CalreVelLogger.getInstance(context).log(e);
        }
    }

    protected MatrixAd() {
    }

    protected void log(String event) {
        log(event, "");
    }

    /**
     * Writes two log records: a flat event name made of prefix, placement and event (for example,
     * prefix "inter_", placement "home" and event "click" give "inter_home_click"), and a
     * structured record that includes the channel name and the ad unit id, or an empty string when
     * there is none. It requires channel to be set.
     */
    protected void log(String event, String data) {
        CalreVelLogger.getInstance(context).log(getEventPrefix() + adPlacementName + "_" + event, data);

        String callSign = ad == null || TextUtils.isEmpty(ad.getAdUnitId()) ? "" : ad.getAdUnitId();
        CalreVelLogger.getInstance(context).log(getType(), channel.getName(), adPlacementName, event, callSign, data);
    }

    @SuppressWarnings("unchecked")
    protected MatrixAd(@NonNull Builder builder) {
        try {
            this.context = builder.context;
            this.isEnabled = builder.isEnabled;
            this.options = builder.options;
            this.initChannel = builder.initChannel;

            this.adPriority = builder.adPriority;
            this.listener = (L) builder.listener;
            setChannel(initChannel);

            this.isAdLoaded = false;
            this.adPlacementName = builder.adPlacementName;

            if (TextUtils.isEmpty(adPlacementName)) {
                Log.e("CalreVel", "MatrixAd: AdPlacementName must be set");
                return;
            }
        } catch (Exception e) {

            CalreVelLogger.getInstance(context).log(e);

        }
    }

    /**
     * Clears the listener on both this object and the current ad, so neither one calls back into
     * it.
     */
    public void releaseListener() {
        this.listener = null;
        if (this.ad != null)
            this.ad.setListener(null);
    }

    public void reload() {
        reset();
        load();
    }

    /**
     * Returns to the starting channel, which makes setChannel create a new ad for it.
     */
    public void reset() {
        isAdLoaded = false;
        setChannel(initChannel);
    }

    public void setAdPlacementName(String adPlacementName) {
        this.adPlacementName = adPlacementName;
    }

    /**
     * Replaces the current ad with a new one from createAd. If that returns null, it moves to the
     * next channel in the priority list, which may repeat until an ad is created or the list runs
     * out.
     */
    public void setChannel(@NonNull Channel channel) {
        try {
            this.channel = channel;
            this.ad = createAd();
            if (this.ad != null)
                this.ad.setChannel(this.channel);
            else
                dispatchChannel();

        } catch (Exception e) {

            CalreVelLogger.getInstance(context).log(e);

        }
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    // Moves down the priority list until an enabled ad is found
    protected boolean validateAd() {
        do {
            if (ad != null && ad.isEnabled())
                return true;

        } while (dispatchChannel());

        return false;
    }

    public static abstract class Builder<M extends MatrixAd, B extends Builder<M, B, L>, L extends GenericAdListener> {

        protected Context context;
        protected boolean isEnabled;
        protected Map<Channel, GenericOptions> options;

        protected List<Channel> adPriority;
        protected Channel initChannel;
        protected L listener;
        protected String adPlacementName;

        /**
         * Blocks construction without a context.
         */
        public Builder() {
            throw new RuntimeException("Can not create Builder!");
        }

        /**
         * The defaults are enabled, no channel options, priority GAD, FAN, YM, MVT starting at
         * GAD, and an empty placement name, which the ad constructor reports as an error.
         */
        public Builder(@NonNull Context context) {
            this.context = context;

            // default config
            this.isEnabled = true;

            this.options = new HashMap<>();

            // Double-brace initialization, which creates an anonymous ArrayList subclass filled
            // with the default order.
            this.adPriority = new ArrayList<Channel>() {{
                add(Channel.GAD);
                add(Channel.FAN);
                add(Channel.YM);
                add(Channel.MVT);
            }};

            this.initChannel = adPriority.get(0);

            this.adPlacementName = "";

        }

        public abstract M build();

        /**
         * This and the other option setters store one options object per channel, and a second
         * call for the same channel replaces the first.
         */
        public B setAdMobOptions(@NonNull GenericOptions options) {
            this.options.put(Channel.GAD, options);
            return (B) this;
        }

        public B setAdPlacementName(@NonNull String adPlacementName) {
            this.adPlacementName = adPlacementName;
            return (B) this;
        }

        /**
         * Parses a comma-separated list of channel names, trimming each one. Names that
         * Channel.fromString rejects are logged and skipped. For example, "FAN, GAD" gives [FAN,
         * GAD] and a starting channel of FAN. An empty string, or a string with no valid names,
         * keeps the previous list.
         */
        public B setAdPriority(@NonNull String priority) {
            if (!priority.isEmpty()) {
                List<Channel> channels = new LinkedList<>();
                String[] strChannels = priority.split(",");
                for (String strChannel : strChannels) {
                    try {
                        channels.add(Channel.fromString(strChannel.trim()));
                    } catch (Exception e) {
                        CalreVelLogger.getInstance(context).log(e);
                    }
                }

                if (channels.size() > 0) {
                    this.adPriority = channels;
                    // Also resets the starting channel to the first entry, so a setChannel call
                    // made before this one is overwritten, while one made after it wins.
                    setChannel(adPriority.get(0));
                }
            }
            return (B) this;
        }

        public B setAdXOptions(@NonNull GenericOptions options) {
            this.options.put(Channel.ADX, options);
            return (B) this;
        }

        public B setAppLovinOptions(@NonNull GenericOptions options) {
            this.options.put(Channel.AL, options);
            return (B) this;
        }

        /**
         * Sets only the starting channel. If it is not in the priority list, dispatchChannel finds
         * no next channel, so only this channel is tried.
         */
        public B setChannel(@NonNull Channel channel) {
            this.initChannel = channel;
            return (B) this;
        }

        public B setDUOptions(@NonNull GenericOptions options) {
            this.options.put(Channel.DAP, options);
            return (B) this;
        }

        public B setEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
            return (B) this;
        }

        public B setFANOptions(@NonNull GenericOptions options) {
            this.options.put(Channel.FAN, options);
            return (B) this;
        }

        public B setListener(@NonNull L listener) {
            this.listener = listener;
            return (B) this;
        }

        public B setMoPubOptions(@NonNull GenericOptions options) {
            this.options.put(Channel.MP, options);
            return (B) this;
        }

        public B setMobVistaOptions(@NonNull GenericOptions options) {
            this.options.put(Channel.MVT, options);
            return (B) this;
        }

        public B setSMAXOptions(@NonNull GenericOptions options) {
            this.options.put(Channel.SMAX, options);
            return (B) this;
        }

        public B setYeahMobiOptions(@NonNull GenericOptions options) {
            this.options.put(Channel.YM, options);
            return (B) this;
        }
    }


}
