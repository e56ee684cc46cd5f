/*
 * Category search hooks for the multi-platform flow that only send analytics events tagged with a
 * fixed source string; none of the overrides call the superclass.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.ui;

import android.content.Context;

import com.dorvito.screen.recorder.main.live.platforms.LiveCategorySearch;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveReport;

public class MulticastPlatformController extends LiveCategorySearch {
    public MulticastPlatformController(Context context) {
        super(context);
    }

    @Override
    public void searchGames(String queryText) {
        YoutubeLiveReport.reportGameSearchClick("multicase");
    }

    /**
     * A manual search and picking a suggested category both also count as a successful game
     * selection; onAutoSelect reports only that.
     */
    @Override
    public void performSearch() {
        YoutubeLiveReport.reportSearchResultClick("multicase");
        YoutubeLiveReport.reportGameSelectSuccess("multicase");
    }

    @Override
    public void onSelectCategory() {
        YoutubeLiveReport.reportHotResultClick("multicase");
        YoutubeLiveReport.reportGameSelectSuccess("multicase");
    }

    @Override
    public void onAutoSelect() {
        YoutubeLiveReport.reportGameSelectSuccess("multicase");
    }
}
