/*
 * Supplies YouTube analytics hooks for the shared live category search: each callback only files
 * YoutubeLiveReport events tagged "youtube". A search or a category selection also records a
 * successful game selection. No search or selection logic runs here.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.tools;

import android.content.Context;

import com.dorvito.screen.recorder.main.live.platforms.LiveCategorySearch;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveReport;

public class YouTubeActivityPlatform extends LiveCategorySearch {
    public YouTubeActivityPlatform(Context context) {
        super(context);
    }

    @Override
    public void performSearch() {
        YoutubeLiveReport.reportSearchResultClick("youtube");
        YoutubeLiveReport.reportGameSelectSuccess("youtube");
    }

    @Override
    public void onSelectCategory() {
        YoutubeLiveReport.reportHotResultClick("youtube");
        YoutubeLiveReport.reportGameSelectSuccess("youtube");
    }

    @Override
    public void onAutoSelect() {
        YoutubeLiveReport.reportNoResultShow("youtube");
    }

    @Override
    public void searchGames(String game) {
        YoutubeLiveReport.reportGameSearchClick("youtube");
    }
}
