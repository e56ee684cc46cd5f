/*
 * Builds the rows of the live tools screen. buildToolItems appends one ComponentBuilder per tool
 * to the caller's list, then indexes the same objects by type in a SparseArray. Four switch rows
 * are always added, a message-robot switch only when LiveToolsPrefs.isSre() is true, and a
 * location button last, so the list holds five or six entries in a fixed order. Each row reports
 * clicks to the ItemClickListener as a resource id, and the activity decides what to open. A
 * switch's description is null when its feature is on and the durec_watermark_disabled string when
 * it is off.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dorvito.capturefree.recorder.R;

import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ComponentBuilder;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsAll;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

import java.util.List;

public class LiveToolBuilder {
    public enum ToolKind {
    }

    /**
     * Appends to items without clearing it, so a second call on the same list adds every row
     * again. The final loop puts every entry of items into itemsById, including entries that were
     * already there.
     */
    static void buildToolItems(Context context,
                               List<ComponentBuilder> items,
                               SparseArray<ComponentBuilder> itemsById,
                               ItemClickListener listener) {
        // The lambdas below capture only appContext, not the passed context, so the builders hold
        // no reference to the caller, which here is an activity.
        Context appContext = context.getApplicationContext();

        // setDescription fixes the text at build time. The callback given to setListener works it
        // out again from the current prefs, so the row can reflect a donation value stored after
        // the list was built.
        items.add(ComponentBuilder.createSwitch(R.id.live_tool_item_donate_info)
                .setTextRes(R.drawable.durec_livetool_donation_selector)
                .setLabel(appContext.getString(appstacks.message.R.string.Base_V26_Widget_AppCompat_Toolbar))
                .setText(appContext.getString(appstacks.message.R.string.Theme_MaterialComponents_Light_Dialog))
                .setDescription(isDonationConfigured(appContext) ? null : appContext.getString(R.string.durec_watermark_disabled))
                .setEnabled(true)
                .setClickListener((v) -> listener.onItemClick(R.id.live_tool_item_donate_info))
                .setListener(builder -> builder.setDescription(isDonationConfigured(appContext) ? null : appContext.getString(R.string.durec_watermark_disabled))));

        items.add(ComponentBuilder.createSwitch(R.id.live_tool_item_news_noti)
                .setTextRes(R.drawable.durec_livetool_noti_selector)
                .setLabel(appContext.getString(R.string.new_info_notification))
                .setText(appContext.getString(R.string.new_info_notification_hint))
                .setDescription(LiveOptionsAll.getOptions(appContext).isFirstOptionSet() ? null : appContext.getString(R.string.durec_watermark_disabled))
                .setEnabled(true)
                .setClickListener((v) -> listener.onItemClick(R.id.live_tool_item_news_noti))
                .setListener(builder -> builder.setDescription(LiveOptionsAll.getOptions(appContext).isFirstOptionSet() ? null : appContext.getString(R.string.durec_watermark_disabled))));

        items.add(ComponentBuilder.createSwitch(R.id.live_tool_item_donate_rank)
                .setTextRes(R.drawable.durec_livetool_rank_selector)
                .setLabel(appContext.getString(appstacks.message.R.string.Theme_MaterialComponents_Light_Dialog_Alert))
                .setText(appContext.getString(appstacks.message.R.string.Theme_MaterialComponents_Light_Dialog_MinWidth))
                .setDescription(LiveOptionsAll.getOptions(appContext).isThirdOptionSet() ? null : appContext.getString(R.string.durec_watermark_disabled))
                .setEnabled(true)
                .setClickListener((v) -> listener.onItemClick(R.id.live_tool_item_donate_rank))
                .setListener((builder) -> builder.setDescription(LiveOptionsAll.getOptions(appContext).isThirdOptionSet() ? null : appContext.getString(R.string.durec_watermark_disabled))));

        // This row's description comes only from the listener callback, which checks
        // isFourthOptionSet.
        items.add(ComponentBuilder.createSwitch(R.id.live_tool_item_goal)
                .setTextRes(R.drawable.durec_livetool_goal_selector)
                .setLabel(appContext.getString(R.string.durec_live_goals))
                .setText(appContext.getString(R.string.durec_live_goals_hint))
                .setEnabled(true)
                .setClickListener((v) -> listener.onItemClick(R.id.live_tool_item_goal))
                .setListener((builder) -> builder.setDescription(LiveOptionsAll.getOptions(appContext).isFourthOptionSet() ? null : appContext.getString(R.string.durec_watermark_disabled))));

        // The robot row exists only when isSre() is true. Otherwise the list has five rows and
        // itemsById has no entry for live_tool_item_msg_robot.
        if (LiveToolsPrefs.getInstance(appContext).isSre()) {
            items.add(ComponentBuilder.createSwitch(R.id.live_tool_item_msg_robot)
                    .setTextRes(R.drawable.durec_livetool_robot_selector)
                    .setLabel(appContext.getString(R.string.durec_message_robot))
                    .setText(appContext.getString(R.string.durec_message_robot_hint))
                    .setDescription(!LiveToolsPrefs.getInstance(appContext).isMessageRobotEnabled() ? appContext.getString(R.string.durec_watermark_disabled) : null)
                    .setEnabled(true)
                    .setClickListener((v) -> listener.onItemClick(R.id.live_tool_item_msg_robot))
                    .setListener((builder) -> builder.setDescription(LiveToolsPrefs.getInstance(appContext).isMessageRobotEnabled() ? null : appContext.getString(R.string.durec_watermark_disabled))));
        }

        // This is a button, not a switch, and its own id is never passed to onItemClick. A normal
        // click reports live_tool_item_location_broadcaster and an alternate click reports
        // live_tool_item_location_viewers.
        items.add(ComponentBuilder.createButton(R.id.live_tool_item_location)
                .setStyle(R.drawable.durec_livetool_layout_selector)
                .setClickListener((v) -> listener.onItemClick(R.id.live_tool_item_location_broadcaster))
                .setAltClickListener((v) -> listener.onItemClick(R.id.live_tool_item_location_viewers)));

        // SparseArray.put replaces an existing key, so if two builders share a type, only the
        // later one stays reachable by id.
        for (ComponentBuilder item : items) {
            itemsById.put(item.type, item);
        }
    }

    /**
     * True when the value from getPeaValue is neither null nor empty, since TextUtils.isEmpty
     * treats both alike.
     */
    private static boolean isDonationConfigured(Context context){
        String paypalId = LiveToolsPrefs.getInstance(context).getPeaValue();
        return !TextUtils.isEmpty(paypalId);
    }

    /**
     * Receives the resource id of the row, or of the location variant, that was clicked.
     */
    interface ItemClickListener {
        void onItemClick(int item);
    }
}
