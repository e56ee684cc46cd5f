/*
 * Builds a Context whose resources use the locale of a chosen in-app language, resolving the name
 * through LanguageUtil; below API level 24 the given context is returned unchanged.
 */
package com.dorvito.capturefree.recorder.base.appops;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleContexts {

    public static Context wrapLocale(Context context, String languageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocaleContext(context, languageName);
        } else {
            return context;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocaleContext(Context context, String languageName) {
        Locale locale;
        // An empty name follows the JVM default locale rather than falling back to English.
        if (TextUtils.isEmpty(languageName)) {
            locale = Locale.getDefault();
        } else {
            String languageCode = LanguageUtil.getLanguageCode(languageName);
            String countryCode = LanguageUtil.getCountryCode(languageName);
            locale = new Locale(languageCode, countryCode);
        }
        // A fresh Configuration carries only the locale, so the derived context overrides just
        // that field of the base context's configuration.
        Configuration config = new Configuration();
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

}
