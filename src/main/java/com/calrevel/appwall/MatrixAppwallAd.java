/*
 * Builds an app-wall ad for the current channel by reflection. It loads the channel's ad class and
 * option class by name through the context's class loader, then calls that class's (Context,
 * options) constructor with the options stored for the channel. Instances come only from the
 * nested Builder, because the constructor is private. The load callbacks do nothing, the event
 * prefix is empty, and the type tag is "aw".
 */
package com.calrevel.appwall;

import android.content.Context;

import android.support.annotation.NonNull;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.MatrixAd;
import com.calrevel.options.GenericAdListener;
import com.calrevel.options.GenericOptions;

import java.lang.reflect.Constructor;

public class MatrixAppwallAd extends MatrixAd<GenericAppwallAd, GenericAdListener> implements GenericAdListener<GenericAppwallAd> {

    public static class Builder extends MatrixAd.Builder<MatrixAppwallAd, Builder, GenericAdListener> {
        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public MatrixAppwallAd build() {
            return new MatrixAppwallAd(this);
        }
    }

    private MatrixAppwallAd(@NonNull Builder builder) {
        super(builder);
    }

    @Override
    protected GenericAppwallAd createAd() {
        try {

            // Both classes are looked up by name from the channel, so an unknown name throws here
            // and ends in the catch, which returns null.
            Class<?> adClass = context.getClassLoader().loadClass(channel.getAppwallClassName());
            Class<?> optionClass = context.getClassLoader().loadClass(channel.getAppwallOptionClassName());
            // getDeclaredConstructor also finds non-public constructors, and setAccessible below
            // lets newInstance call them.
            Constructor<?> constructor = adClass.getDeclaredConstructor(Context.class, optionClass);

            // The class lookups run before this check, so a bad class name is logged even for a
            // channel that has no options.
            if (!options.containsKey(channel)) {
                return null;
            }

            GenericOptions requestOption = options.get(channel);

            if (requestOption == null) {
                return null;
            }

            Object[] arguments = new Object[] {context, requestOption};
            if (!constructor.isAccessible())
                constructor.setAccessible(true);
            // If the loaded class is not a GenericAppwallAd, the cast throws ClassCastException,
            // which is logged and gives null.
            GenericAppwallAd genericAd = (GenericAppwallAd) constructor.newInstance(arguments);

            return genericAd;

        } catch (Exception e) {
            // Every reflective failure ends here and leads to the null return below.
            CalreVelLogger.getInstance(context).log(e);
        }

        return null;
    }

    @Override
    public void onAdFailedToLoad(GenericAppwallAd ad, Channel channel, String trackingId, int errcode) {

    }

    @Override
    public void onAdLoaded(GenericAppwallAd ad) {

    }

    @Override
    protected String getEventPrefix() {
        return "";
    }

    @Override
    protected String getType() {
        return "aw";
    }
}
