/*
 * Builds the tag list for a live video. It takes a string resource as resolved under English,
 * preceded by its Chinese form when the app language matches one of two fixed language names. It
 * then adds the saved game category title when the viewer filter lets it through.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast;

import android.content.Context;
import android.content.res.Configuration;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.api.playlist.Playlist.PlaylistItem;
import com.dorvito.capturefree.recorder.base.appops.LanguageUtil;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.ViewerFilter;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagBuilder {
    /**
     * Changes the locale of the passed config in place; buildTags hands it a copy, so the
     * activity's own configuration is untouched.
     */
    private static String getEnglishName(Context activity, Configuration config) {
        config.setLocale(new Locale("en"));
        // A configuration context resolves resources for that locale without changing the app's
        // current locale.
        Context enContext = activity.createConfigurationContext(config);
        CharSequence languageName = enContext.getText(R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        return languageName.toString();
    }

    private static String getChineseName(Context activity, Configuration config) {
        config.setLocale(new Locale("zh", "cn"));
        Context zhContext = activity.createConfigurationContext(config);
        CharSequence languageName = zhContext.getText(R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        return languageName.toString();
    }

    public static List<String> buildTags(Context activity) {
        List<String> tags = new ArrayList<>();

        // Copied because both helpers call setLocale on it; the same copy is reused, so the
        // Chinese lookup simply overrides the English locale.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        String englishLanguage = getEnglishName(activity, config);


        String language = LanguageUtil.getCurrentLanguageName();
        // On a match, the list starts with the Chinese string and then the English one; otherwise
        // it holds English alone.
        if ("\u7e41\u9ad4\u4e2d\u6587".equals(language) || "\u7b80\u4f53\u4e2d\u6587".equals(language)) {
            String chineseLanguage = getChineseName(activity, config);
            Logger.log("tu", "tags in video,zh:" + chineseLanguage);
            tags.add(chineseLanguage);
            tags.add(englishLanguage);
        } else {
            tags.add(englishLanguage);
        }

        //category
        YouTubeLiveSettings settings = YouTubeLiveSettings.getInstance(activity);
        PlaylistItem item = settings.getLiveCredentials();
        if (item != null) {
            // The title is added only when ViewerFilter does not flag its description; a null
            // title would still be added as is.
            if (!ViewerFilter.isOtherViewers(item.description)){
                tags.add(item.title);
                Logger.log("tu", "tags in video,gameCategory:" + item.title);
            }
        }

        Logger.log("tu", "tags in video,en:" + englishLanguage);
        // The list holds one to three entries, in the order they were added.
        return tags;
    }
}
