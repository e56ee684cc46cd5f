/*
 * Maps between the display names of the in-app languages, their language and country codes, and
 * Locale objects. LANGUAGES is the single table every lookup scans in order; a name picks the
 * codes for setLanguage and LocaleContexts, while a joined code string read from resources maps
 * back to a name. Unknown inputs fall back to English.
 */
package com.dorvito.capturefree.recorder.base.appops;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.os.ConfigurationCompat;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;

import java.util.Locale;

public class LanguageUtil {

    // language name, language code, country code
    public static final String[][] LANGUAGES = new String[][]{
            {"Bahasa Indonesia", "in", ""},
            {"Bahasa Melayu", "ms", ""},
            {"čeština", "cs", ""},
            {"Deutsch", "de", ""},
            {"English", "en", ""},
            {"Español", "es", ""},
            {"Filipino", "fil", ""},
            {"Français", "fr", ""},
            {"Italiano", "it", ""},
            {"Magyar", "hu", ""},
            {"Nederlands", "nl", ""},
            {"Polski", "pl", ""},
            {"Português", "pt", ""},
            {"Română", "ro", ""},
            {"Tiếng Việt", "vi", ""},
            {"Türkçe", "tr", ""},
            {"Ελληνικά", "el", ""},
            {"ру́сский", "ru", ""},
            {"українська", "uk", ""},
            {"فارسی", "fa", ""},
            {"हिन्दी", "hi", ""},
            {"ภาษาไทย", "th", ""},
            {"বাংলা", "bn", ""},
            {"العربية", "ar", ""},
            {"한국어", "ko", ""},
            {"日本語", "ja", ""},
            {"简体中文", "zh", "cn"},
            {"繁體中文", "zh", "tw"}
    };

    public static String getCurrentLanguageName() {
        // The resource holds language code plus country code for the resource set Android picked,
        // e.g. "zhtw" for the row with "zh" and "tw", or just "de" for German.
        String curLanguageName = DuRecorderApplication.getAppContext()
                .getResources().getString(R.string.durec_current_language);
        return getLanguageNameByLocale(curLanguageName);
    }

    public static void setLanguage(String languageName) {
        String languageCode = getLanguageCode(languageName);
        String countryCode = getCountryCode(languageName);

        // Change config locale
        Resources resources = DuRecorderApplication.getAppContext().getResources();
        Configuration config = resources.getConfiguration();
        // An unknown name yields "en" with no country. This changes the shared application
        // Resources in place, so the new locale applies to strings loaded afterwards through them.
        config.locale = new Locale(languageCode, countryCode);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    protected static String getLanguageCode(String languageName) {
        for (String[] item : LANGUAGES) {
            if (TextUtils.equals(item[0], languageName)) {
                return item[1];
            }
        }
        return "en";
    }

    protected static String getCountryCode(String languageName) {
        for (String[] item : LANGUAGES) {
            if (TextUtils.equals(item[0], languageName)) {
                return item[2];
            }
        }
        return "";
    }

    // parameter: language code + country code
    private static String getLanguageNameByLocale(String locale) {
        for (String[] item : LANGUAGES) {
            // Rows are compared on the joined codes, e.g. "zh" + "cn" gives "zhcn"; there is no
            // separator, so the resource value must be written the same way.
            if (TextUtils.equals(item[1] + item[2], locale)) {
                return item[0];
            }
        }
        return "English";
    }

    public static Locale getSystemLocale() {
        // Resources.getSystem() reflects the device settings, not the locale set by setLanguage;
        // get(0) is the user's first preferred locale.
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }

}
