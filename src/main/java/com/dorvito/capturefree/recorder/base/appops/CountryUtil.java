/*
 * Decides whether the device is in given mobile-network regions by reading the network operator
 * string from TelephonyManager and matching its leading digits against the codes of several MCC
 * enums. getNetworkMcc is the single source for every region check; when debug features are on, a
 * stored debug value can replace the real operator, cut to its first three characters. Each check
 * treats a missing or empty value as outside the region, except isChineseRegion, which then falls
 * back to the country of the system locale.
 */
package com.dorvito.capturefree.recorder.base.appops;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.main.settings.debug.DebugPrefs;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.Locale;
import java.util.regex.Pattern;

public class CountryUtil {

    /**
     * Returns the raw operator string, which for a registered network normally holds the MCC
     * followed by the MNC, so callers match by prefix rather than by equality. Any exception, such
     * as a missing service or a telephony failure, yields null.
     */
    public static String getNetworkMcc(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;

            if (FeatureFlags.debugEnabled) {
                String debugNetworkOperator = DebugPrefs.getInstance(context).getNo();
                Logger.debug("CountryUtil", "debug input network operator:" + debugNetworkOperator);
                if (!TextUtils.isEmpty(debugNetworkOperator)) {
                    try {
                        // A debug value shorter than three characters makes substring throw; the
                        // inner catch then keeps the real operator instead of failing the whole
                        // lookup.
                        networkOperator = debugNetworkOperator.substring(0, 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Logger.debug("CountryUtil", "current mcc:" + networkOperator);
            return networkOperator;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isSupportedRegion(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.debug("CountryUtil", "mcc = " + mcc);
        if (TextUtils.isEmpty(mcc)) {
            return false;
        }

        com.dorvito.capturefree.recorder.base.appops.mcc.NorthAmericanTerritoryMccCode[] aMccCodes =
                com.dorvito.capturefree.recorder.base.appops.mcc.NorthAmericanTerritoryMccCode.values();
        // An operator string matches when it begins with any code of the enum; the loop stops at
        // the first match, and no match returns false.
        for (com.dorvito.capturefree.recorder.base.appops.mcc.NorthAmericanTerritoryMccCode mccCode : aMccCodes) {
            if (mcc.startsWith(mccCode.getCode())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isInMccGroupB(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.debug("CountryUtil", "mcc = " + mcc);
        if (TextUtils.isEmpty(mcc)) {
            return false;
        }

        com.dorvito.capturefree.recorder.base.appops.mcc.SoutheastAsiaMccCode[] bMccCodes = com.dorvito.capturefree.recorder.base.appops.mcc.SoutheastAsiaMccCode.values();
        for (com.dorvito.capturefree.recorder.base.appops.mcc.SoutheastAsiaMccCode mccCode : bMccCodes) {
            if (mcc.startsWith(mccCode.getCode())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks a single code instead of a whole group; a null code or no operator reading both give
     * false.
     */
    public static boolean isInMccRegion(Context context, com.dorvito.capturefree.recorder.base.appops.mcc.SoutheastAsiaMccCode mccCode) {
        if (mccCode == null) {
            return false;
        }

        String mcc = getNetworkMcc(context.getApplicationContext());
        if (TextUtils.isEmpty(mcc)) {
            return false;
        }

        return mcc.startsWith(mccCode.getCode());
    }

    public static boolean isChineseRegion(Context context) {
        String mcc = getNetworkMcc(context.getApplicationContext());
        Logger.debug("CountryUtil", "mcc = " + mcc);
        // Only an all-digit operator takes the MCC path; an empty or non-numeric value drops to
        // the locale check instead of returning false straight away.
        if (!TextUtils.isEmpty(mcc) && isNumeric(mcc)) {
            com.dorvito.capturefree.recorder.base.appops.mcc.ChinaMccCode[] allMccCodes = com.dorvito.capturefree.recorder.base.appops.mcc.ChinaMccCode.values();
            for (com.dorvito.capturefree.recorder.base.appops.mcc.ChinaMccCode mccCode : allMccCodes) {
                if (mcc.startsWith(mccCode.getCode())) {
                    return true;
                }
            }
            return false;
        } else {
            Locale systemLocale = LanguageUtil.getSystemLocale();
            if (systemLocale != null) {
                Logger.debug("CountryUtil", "systemLocale = " + systemLocale);
                // Compares only the country part, so any language paired with that country counts,
                // e.g. both zh_CN and en_CN; Locale.SIMPLIFIED_CHINESE supplies the country "CN".
                return TextUtils.equals(systemLocale.getCountry(), Locale.SIMPLIFIED_CHINESE.getCountry());
            }
        }
        return false;
    }

    /**
     * Pattern.matches already requires the whole string to match, so "12345" passes while "" or
     * "1234a" fail; by default \d covers ASCII digits only.
     */
    private static boolean isNumeric(String text) {
        return Pattern.matches("^\\d+$", text);
    }

}
