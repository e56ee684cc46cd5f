/*
 * Plugs into the shared live category search for YouTube with one active hook: searchGames reports
 * the typed game string through LiveReport, and the other three callbacks do nothing.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.tools;

import android.content.Context;

import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.LiveCategorySearch;

public class YouTubeLivePlatform extends LiveCategorySearch {
    public YouTubeLivePlatform(Context context) {
        super(context);
    }

    @Override
    public void performSearch() {

    }

    @Override
    public void onSelectCategory() {

    }

    @Override
    public void searchGames(String game) {
        LiveReport.reportVeriEditGameSearch(game);
    }

    @Override
    public void onAutoSelect() {

    }
}
