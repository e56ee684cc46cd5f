/*
 * Holds the start-up choices for a set of ad networks plus a logger switch, filled through the
 * nested Builder. The Builder starts with every network off, every id string empty, the extra
 * config object null and logging on. Each with* call switches one network on and records its ids,
 * and build copies the whole state into a new options object. The result exposes public, non-final
 * fields, so code that receives it reads them directly and can still change them afterwards.
 */
package com.calrevel.options;

import android.support.annotation.NonNull;

public final class CalreVelOptions {
    /**
     * Copied from the builder's enableLogger, which defaults to true, so logging stays on unless
     * enableLogger(false) is called.
     */
    public boolean isEnableLogger;
    public boolean isInitAdX;
    public boolean isInitAl;
    public boolean isInitDu;
    public boolean isInitFAN;
    public boolean isInitGad;
    public boolean isInitMp;
    public boolean isInitMvt;
    public boolean isInitSMAX;
    public boolean isInitYm;

    public String adxDevKey;
    public String duJsonString;
    public String gadAppId;
    public String mpUnitId;
    public String mvtAppId;
    public String mvtAppKey;
    public String ymUnitId;

    /**
     * Filled only by withSMAX; it stays null unless that method was called, and is also null if
     * the caller passed null to it.
     */
    public Object thirdPartyAdConfigs;

    /**
     * Private, so instances come only from Builder.build; each network's flag is copied together
     * with its matching ids.
     */
    private CalreVelOptions(Builder builder) {
        isInitGad = builder.initGad;
        gadAppId = builder.gadAppId;

        isInitFAN = builder.initFan;

        isInitMvt = builder.initMvt;
        mvtAppId = builder.mvtAppId;
        mvtAppKey = builder.mvtAppKey;

        isInitYm = builder.initYm;
        ymUnitId = builder.ymUnitId;

        isInitAl = builder.initAl;

        isInitMp = builder.initMp;
        mpUnitId = builder.mpUnitId;

        isInitDu = builder.initDu;
        duJsonString = builder.duJsonString;

        isInitAdX = builder.initAdX;
        adxDevKey = builder.adxDevKey;

        isInitSMAX = builder.initSmax;

        thirdPartyAdConfigs = builder.thirdPartyAdConfigs;

        isEnableLogger = builder.enableLogger;
    }

    public static class Builder {
        private boolean initGad;
        private String gadAppId;

        private boolean initFan;

        private boolean initMvt;
        private String mvtAppId;
        private String mvtAppKey;

        private boolean initYm;
        private String ymUnitId;

        private boolean initAl;

        private boolean initMp;
        private String mpUnitId;

        private boolean initDu;
        private String duJsonString;

        private boolean initAdX;
        private String adxDevKey;

        private boolean initSmax;

        private Object thirdPartyAdConfigs;

        private boolean enableLogger;

        /**
         * With these defaults, an options object built with no calls enables no network and leaves
         * each id as an empty string rather than null.
         */
        public Builder() {
            initGad = false;
            gadAppId = "";

            initFan = false;

            initMvt = false;
            mvtAppId = "";
            mvtAppKey = "";

            initYm = false;
            ymUnitId = "";

            initAl = false;

            initMp = false;
            mpUnitId = "";

            initDu = false;
            duJsonString = "";

            initAdX = false;
            adxDevKey = "";

            initSmax = false;
            thirdPartyAdConfigs = null;

            enableLogger = true;
        }

        /**
         * Each call makes a new options object from the current builder state, so the builder can
         * be changed and built again without altering earlier results.
         */
        public CalreVelOptions build() {
            return new CalreVelOptions(this);
        }

        public Builder enableLogger(@NonNull boolean enableLogger) {
            this.enableLogger = enableLogger;
            return this;
        }

        /**
         * Calling this or any other with* method twice keeps only the last id, and no builder
         * method switches a network back off once it is on.
         */
        public Builder withAdMob(@NonNull String appId) {
            this.initGad = true;
            this.gadAppId = appId;
            return this;
        }

        public Builder withAdX(@NonNull String devKey) {
            this.initAdX = true;
            this.adxDevKey = devKey;
            return this;
        }

        public Builder withAppLovin() {
            this.initAl = true;
            return this;
        }

        public Builder withDU(@NonNull String jsonStr) {
            this.initDu = true;
            this.duJsonString = jsonStr;
            return this;
        }

        public Builder withFAN() {
            this.initFan = true;
            return this;
        }

        public Builder withMoPub(@NonNull String unitId) {
            this.initMp = true;
            this.mpUnitId = unitId;
            return this;
        }

        public Builder withMobVista(@NonNull String mvtAppId, @NonNull String mvtAppKey) {
            this.initMvt = true;
            this.mvtAppId = mvtAppId;
            this.mvtAppKey = mvtAppKey;
            return this;
        }

        /**
         * Unlike the other with* methods this parameter has no annotation, and any object,
         * including null, is stored as given.
         */
        public Builder withSMAX(Object model) {
            this.initSmax = true;
            this.thirdPartyAdConfigs = model;
            return this;
        }

        /**
         * The value passed as apiKey is stored in ymUnitId.
         */
        public Builder withYeahMobi(@NonNull String apiKey) {
            this.initYm = true;
            this.ymUnitId = apiKey;
            return this;
        }
    }
}
