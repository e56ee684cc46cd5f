/*
 * Turns a rank range code into display text: 1 is a single stream, 7 a week, 30 a month, and any
 * other value all time.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;

import com.dorvito.capturefree.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class RankLabels {

    /**
     * Any value other than 1, 7 or 30 falls through to the all-time label, for example 0, 14 or
     * -1.
     */
    public static String getRankRangeLabel(Context context, int rankRange) {
        if (rankRange == 1) {
            return context.getString(R.string.durec_live_tools_rank_range_by_single_stream);
        } else if (rankRange == 7) {
            return context.getString(R.string.durec_live_tools_rank_range_by_week);
        } else if (rankRange == 30) {
            return context.getString(R.string.durec_live_tools_rank_range_by_month);
        } else {
            return context.getString(R.string.durec_live_tools_rank_range_by_all_time);
        }
    }

    /**
     * The single-stream range has no list title and returns an empty string. Other ranges follow
     * the same mapping as getRankRangeLabel.
     */
    public static String getRankListTitle(Context context, int rankRange) {
        if (rankRange == 1) {
            return "";
        } else if (rankRange == 7) {
            return context.getString(R.string.durec_live_tools_rank_weekly_list);
        } else if (rankRange == 30) {
            return context.getString(R.string.durec_live_tools_rank_monehly_list);
        } else {
            return context.getString(R.string.durec_live_tools_rank_totally_list);
        }
    }

    /**
     * Builds a new list on each call, ordered single stream, week, month, all time, so indexes 0
     * to 3 line up with ranges 1, 7, 30 and any other value.
     */
    public static List<String> getRankRangeLabels(Context context) {
        List<String> rangeLabels = new ArrayList<>();
        rangeLabels.add(context.getString(R.string.durec_live_tools_rank_range_by_single_stream));
        rangeLabels.add(context.getString(R.string.durec_live_tools_rank_range_by_week));
        rangeLabels.add(context.getString(R.string.durec_live_tools_rank_range_by_month));
        rangeLabels.add(context.getString(R.string.durec_live_tools_rank_range_by_all_time));

        return rangeLabels;
    }
}
