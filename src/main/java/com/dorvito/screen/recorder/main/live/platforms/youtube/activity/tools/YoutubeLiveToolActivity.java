/*
 * Hosts the live tools list. onCreate fills items and itemsById through LiveToolBuilder, shows
 * them in a vertical RecyclerView, and registers a local broadcast receiver. Row clicks come back
 * through onItemClick, which starts the matching settings screen and then reports the click to
 * LiveToolsReporter. The adapter is refreshed on every onResume and whenever the message robot
 * settings fail, so rows can redraw after changes made on other screens. The receiver is
 * registered in showSettings and removed in onDestroy.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.donation.ui.activity.GoalSettingActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ComponentBuilder;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder.IconViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder.SettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder.SwitchViewHolder;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 集成所有的Live小工具的界面
 */
public class YoutubeLiveToolActivity extends QuitReceiverActivity implements LiveToolBuilder.ItemClickListener {
    /**
     * Created in setupRecyclerView during onCreate. Both onResume and the receiver call it, so
     * both rely on onCreate having run first.
     */
    private ToolAdapter adapter;
    private BroadcastReceiver receiver;

    /**
     * Filled once in onCreate. The adapter reads items by position, and itemsById indexes the same
     * builder objects by type.
     */
    private SparseArray<ComponentBuilder> itemsById = new SparseArray<>();
    private List<ComponentBuilder> items = new ArrayList<>();

    public static void start(Context context) {
        Intent intent = new Intent(context, YoutubeLiveToolActivity.class);
        context.startActivity(intent);
    }

    public YoutubeLiveToolActivity() {
        // The receiver is built in the constructor so the field is set before onCreate registers
        // it, and the same instance can be unregistered in onDestroy.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("action_message_robot_settings_failed".equals(intent.getAction())) {
                    // LocalBroadcastManager delivers on the main thread, so runOnUiThread runs
                    // this block at once. The guard below still skips the refresh once the
                    // activity is finishing or destroyed.
                    runOnUiThread(() -> {
                        Logger.log("ytblvtlctvty", "ACTION_MESSAGE_ROBOT_SETTINGS_FAILED");
                        if (YoutubeLiveToolActivity.this.isFinishing() || YoutubeLiveToolActivity.this.isDestroyed()) {
                            return;
                        }

                        adapter.notifyDataSetChanged();
                    });
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.durec_youtube_live_tool_activity_layout);

        // Order matters: items must be filled before the adapter reads its count, and the adapter
        // must exist before showSettings registers the receiver that calls notifyDataSetChanged.
        LiveToolBuilder.buildToolItems(this,items, itemsById, this);
        resetView();
        setupRecyclerView();
        showSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver added in showSettings. Without this, the LocalBroadcastManager
        // singleton would keep holding the receiver and, through it, this activity.
        unregisterQuitReceiver();
    }

    private void resetView() {
        TextView tvTitle = findViewById(R.id.durec_title);
        tvTitle.setText(R.string.durec_live_tools);
        findViewById(R.id.durec_back).setOnClickListener((v) -> finish());
    }

    private void showSettings() {
        // Only this action is matched, and onReceive checks the same action again.
        IntentFilter intentFilter = new IntentFilter("action_message_robot_settings_failed");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    private void unregisterQuitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row when the user returns from a tool screen, so switch rows can pick up
        // settings changed there.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int id) {
        switch (id) {
            case R.id.live_tool_item_msg_robot:
                MessageRobotActivity.start(this);
                LiveToolsReporter.reportMessageRobotClick();
                break;
            case R.id.live_tool_item_goal:
                GoalSettingActivity.start(this);
                LiveToolsReporter.reportLiveGoalClick();
                break;
            case R.id.live_tool_item_news_noti:
                NewsNotificationActivity.start(this);
                LiveToolsReporter.reportNewMessageClick();
                break;
            case R.id.live_tool_item_donate_info:
                openDonationPage();
                LiveToolsReporter.reportDonationClick();
                break;
            case R.id.live_tool_item_donate_rank:
                DonationListActivity.start(this);
                LiveToolsReporter.reportRewardListClick();
                break;
            // The braces give this case its own scope, so the viewers case below can declare
            // viewId again. Both cases pass the same ids and differ only in setBroadcasterFlag.
            case R.id.live_tool_item_location_broadcaster: {
                ArrayList<Integer> viewId = new ArrayList<>();
                viewId.add(4);
                viewId.add(2);
                viewId.add(1);

                new LiveComponentLocationActivity.Builder().setViewIds(viewId)
                        .setScreenRotate(false)
                        .setLand(false)
                        .setShowToUser(true)
                        .setTransparentBg(false)
                        .setBroadcasterFlag(true)
                        .setLiveFlag(false)
                        .start(this);
                LiveToolsReporter.reportBroadcasterLocationClick();
            }
            break;
            case R.id.live_tool_item_location_viewers:
                ArrayList<Integer> viewId = new ArrayList<>();
                viewId.add(4);
                viewId.add(2);
                viewId.add(1);

                new LiveComponentLocationActivity.Builder().setViewIds(viewId)
                        .setScreenRotate(false)
                        .setLand(false)
                        .setShowToUser(true)
                        .setTransparentBg(false)
                        .setBroadcasterFlag(false)
                        .setLiveFlag(false)
                        .start(this);
                LiveToolsReporter.reportViewersLocationClick();
                break;
        }
    }

    private void openDonationPage() {
        // Same empty check as LiveToolBuilder.isDonationConfigured. With no stored value the settings
        // page opens too: it sets the PayPal account up.
        if(TextUtils.isEmpty(LiveToolsPrefs.getInstance(this).getPeaValue())){
            DonationSettingActivity.start(this);
        } else {
            DonationSettingActivity.start(this);
        }
    }

    /**
     * The adapter reads the activity's items list directly, so items must be filled before this
     * runs.
     */
    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycleview);
        adapter = new ToolAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAnimation(null);
    }

    @Override
    public String getActivityAlias() {
        return "YoutubeLiveToolActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    /**
     * View types come from each builder's span: 1 inflates a switch row and 2 the location row.
     * Any other span makes createHolder throw IllegalArgumentException.
     */
    private class ToolAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        ToolAdapter() {
            inflater = LayoutInflater.from(YoutubeLiveToolActivity.this);
        }

        public SettingViewHolder createHolder(ViewGroup parent, int type) {
            View view;
            switch (type) {
                case 1:
                    view = inflater.inflate(R.layout.durec_live_tool_item_layout, parent, false);
                    return new SwitchViewHolder(view);
                case 2:
                    view = inflater.inflate(R.layout.durec_live_tool_item_location_display_layout, parent, false);
                    return new IconViewHolder(view);
            }

            throw new IllegalArgumentException("Unknown type: " + type);
        }

        @Override
        public int getItemViewType(int position) {
            ComponentBuilder item = items.get(position);
            return item.span;
        }

        /**
         * The cast in onBindViewHolder holds because every holder comes from createHolder, which
         * returns only SwitchViewHolder or IconViewHolder, both SettingViewHolder types.
         */
        public void bindHolder(SettingViewHolder holder, int position) {
            ComponentBuilder item = items.get(position);
            holder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            bindHolder((SettingViewHolder) holder, position);
        }
    }

}
