/*
 * Maps each ad network to the fully qualified names of its adapter and options classes, and to the
 * event prefixes used for each ad kind. fromString turns a configured name into a constant, and
 * the getters build class names from the shared package, the channel's subpackage and its class
 * prefix.
 */
package com.calrevel;

/**
 * The ad networks of the waterfall. Each names its adapter and options classes, which MatrixAd
 * loads by name, so a network whose adapter is not in the app is skipped.
 */
public enum Channel {
    GAD("admob", "AdMob"),
    FAN("fan", "FAN"),
    YM("ym", "YM"),
    MVT("mvt", "MVT"),
    AL("al", "AL"),
    MP("mp", "MP"),
    DAP("dap", "DAP"),
    ADX("adx", "ADX"),
    SMAX("smax", "SMAX");

    /**
     * Every adapter and options class lives under this package, in its channel's subpackage.
     */
    private static final String PACKAGE = "com.calrevel.channel.";

    /**
     * Subpackage segment, which can differ in case from the constant name (GAD uses "admob").
     */
    private final String packageName;
    /**
     * Leading part of every class name for this channel, placed before the kind suffix.
     */
    private final String classPrefix;

    Channel(String packageName, String classPrefix) {
        this.packageName = packageName;
        this.classPrefix = classPrefix;
    }

    /**
     * Accepts a channel name in any case, such as "fan" or "GAD".
     */
    public static Channel fromString(String name) {
        // Matches the constant name, not the package name: "admob" throws, while "gad" returns
        // GAD; a null name also throws, because equalsIgnoreCase(null) is false.
        for (Channel channel : values()) {
            if (channel.name().equalsIgnoreCase(name)) {
                return channel;
            }
        }
        throw new IllegalArgumentException("Unknown channel: " + name);
    }

    /**
     * Returns the constant name, such as "GAD", not the subpackage name "admob".
     */
    public String getName() {
        return name();
    }

    /**
     * For GAD with kind "InterstitialCalreVel" this gives
     * "com.calrevel.channel.admob.AdMobInterstitialCalreVel".
     */
    private String className(String kind) {
        return PACKAGE + packageName + "." + classPrefix + kind;
    }

    public String getInterstitialClassName() {
        return className("InterstitialCalreVel");
    }

    public String getInterstitialOptionsClassName() {
        return className("InterstitialOptions");
    }

    public String getNativeClassName() {
        return className("NativeCalreVel");
    }

    public String getNativeOptionsClassName() {
        return className("NativeOptions");
    }

    public String getNativeManagerClassName() {
        return className("NativeManagerCalreVel");
    }

    public String getNativeManagerOptionsClassName() {
        return className("NativeManagerOptions");
    }

    public String getAppwallClassName() {
        return className("AppwallCalreVel");
    }

    public String getAppwallOptionClassName() {
        return className("AppwallOptions");
    }

    /**
     * Event names start with the constant name and a kind tag: FAN gives "FAN_it_", and "_nt_" and
     * "_nm_" are used for native and native manager ads.
     */
    public String getInterstitialEventPrefix() {
        return name() + "_it_";
    }

    public String getNativeEventPrefix() {
        return name() + "_nt_";
    }

    public String getNativeManagerEventPrefix() {
        return name() + "_nm_";
    }
}
