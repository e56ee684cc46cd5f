/*
 * Chooses between a China and a global build behaviour and remembers the choice in its own
 * SharedPreferences file. shouldUseChinaFlavor reads the stored state; only while it is still
 * unknown does it run detection, where a forced flag or CountryUtil's region check decides, and
 * then it writes the result so later calls skip detection. isLiveSupported is the inverse of that
 * decision.
 */
package com.dorvito.capturefree.recorder.base.appops;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.prefs.BasePrefs;

public class FlavorHelper {

    // Uses the stored flavor state; detects and stores it when none is set yet.
    public static boolean shouldUseChinaFlavor(Context context) {
        boolean cn;
        // default is written first but still only handles values other than the two cases, so the
        // stored global state lands here.
        switch (FlavorPrefs.getInstance(context).getFlavorState()) {
            default: {
                cn = false;
                break;
            }

            case FlavorPrefs.STATE_CHINA: {
                cn = true;
                break;
            }

            // Last case, so leaving the switch needs no break. Once the state is written, later
            // calls never re-detect, even if the SIM or locale changes, until the stored value is
            // cleared.
            case FlavorPrefs.STATE_UNKNOWN: {
                boolean flavorCN = detectChinaRegion(context);
                FlavorPrefs.getInstance(context).setFlavorState(
                        flavorCN ? FlavorPrefs.STATE_CHINA : FlavorPrefs.STATE_GLOBAL
                );
                cn = flavorCN;
            }
        }

        return cn;
    }

    /**
     * Live streaming to the global platforms is offered only in the global flavor.
     */
    public static boolean isLiveSupported(Context context) {
        // The first call may run region detection and persist its result, exactly as
        // shouldUseChinaFlavor does.
        return !shouldUseChinaFlavor(context);
    }

    private static boolean detectChinaRegion(Context context) {
        if (FeatureFlags.flavorForced) {
            return true;
        }
        return CountryUtil.isChineseRegion(context);
    }

    public static class FlavorPrefs extends BasePrefs {

        /**
         * Also the value returned when the key is absent, which is what triggers detection.
         */
        private static final int STATE_UNKNOWN = 0; // default, pending detection.
        public static final int STATE_CHINA = 1;
        public static final int STATE_GLOBAL = 2;

        private static final String KEY_FLAVOR_STATE = "k_fse";
        private static final String KEY_FLAVOR_REPORTED = "k_frt";

        private Context appContext;

        private static FlavorPrefs instance;

        /**
         * Only the first caller's context is used to build the instance; later arguments are
         * ignored.
         */
        public static FlavorPrefs getInstance(Context context) {
            if (instance == null) {
                synchronized (FlavorPrefs.class) {
                    if (instance == null) {
                        instance = new FlavorPrefs(context);
                    }
                }
            }
            return instance;
        }

        private FlavorPrefs(Context context) {
            Context appCtx = context.getApplicationContext();
            // Keeps the application context when there is one, so the singleton does not hold on
            // to a shorter-lived context; the given context is the fallback if
            // getApplicationContext returns null.
            appContext = appCtx != null ? appCtx : context;
        }

        @Override
        protected SharedPreferences getPreferences() {
            return appContext.getSharedPreferences("sp_flavor", Context.MODE_PRIVATE);
        }

        public void setFlavorState(int flavorState) {
            putInt(KEY_FLAVOR_STATE, flavorState);
        }

        public int getFlavorState() {
            return getInt(KEY_FLAVOR_STATE, STATE_UNKNOWN);
        }

        public void setFlavorReported() {
            putBoolean(KEY_FLAVOR_REPORTED, true);
        }

        public boolean isFlavorReported() {
            return getBoolean(KEY_FLAVOR_REPORTED, false);
        }
    }

}
