/*
 * Builds and shows a dialog listing overlay toggles for a live stream, each row a map of title,
 * initial state, change listener and optional click interceptor fed to a RecyclerView adapter.
 * Toggling a row updates LiveOptions, sends a local broadcast with a view id and visibility, and
 * reports the change. Clicks pass a gate first: without overlay permission the permission guide
 * opens, and two rows also need a non-empty getPeaValue, otherwise a prompt leading to donation
 * settings appears. The dialog is built once and reused on later show calls.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionFunctionGuideActivity;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.DonationSettingActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptions;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwitchDialog {

    /**
     * Created on the first show and kept, so the rows reflect option states as of that first
     * build.
     */
    private CustomDialog dialog;
    private LiveOptions store;

    public SwitchDialog(LiveOptions store) {
        this.store = store;
    }

    private boolean hasOverlayPermission(Context context) {
        return PermissionGuideProvider.getCurrentGuide().isPermissionGranted(context);
    }

    /**
     * Rows, in order: news notification, new-message audio (only when not enabled by default),
     * donation leaderboard, subscription goal and donation goal, as named in their log lines.
     * Every row except audio shows as checked only when overlay permission is granted.
     */
    private View buildContent(Context context) {
        List<HashMap<String, Object>> data = new ArrayList<>();
        HashMap<String, Object> item = new HashMap<>();
        item.put("title", context.getString(R.string.new_info_notification));
        item.put("switch", hasOverlayPermission(context) && store.isFirstOptionSet());
        DuSwitchButton.OnCheckedChangeListener newsListener = new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
                Logger.log("LiveComponentSwitchDialog", "News notification checked:" + isChecked);
                store.setFirstOption(isChecked);
                LiveReport.reportNewsNotiToggle(isChecked);
                // Broadcasts view id 1 with the new state so listeners of the location action can
                // show or hide that component.
                sendVisibilityBroadcast(context, 1, isChecked);
                // The last argument is true when the options are not enabled by default, the same
                // condition that adds the audio row.
                LiveToolsReporter.reportNewMessageToggle("youtube_live_pos_adjust", isChecked, !store.isEnabledByDefault());
            }
        };
        item.put("checkedListener", newsListener);
        data.add(item);

        if (!store.isEnabledByDefault()) {
            item = new HashMap<>();
            item.put("title", context.getString(appstacks.message.R.string.Base_Widget_AppCompat_Light_ActionBar_TabView));
            // Unlike the other rows, this one's initial state does not depend on overlay
            // permission.
            item.put("switch", LiveToolsPrefs.getInstance(context).isNewMsgAudioEnabled());
            item.put("checkedListener", new DuSwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
                    // Writes straight to preferences and sends no broadcast, so no overlay
                    // visibility changes.
                    LiveToolsPrefs.getInstance(context).setNewMsgAudioEnabled(isChecked);
                    LiveToolsReporter.reportSoundNotificationToggle("youtube_live_pos_adjust", isChecked, !store.isEnabledByDefault(), store.isFirstOptionSet());
                }
            });
            data.add(item);
        }

        item = new HashMap<>();
        item.put("title", context.getString(appstacks.message.R.string.Theme_MaterialComponents_Light_Dialog_Alert));
        item.put("switch", hasOverlayPermission(context) && store.isThirdOptionSet());
        item.put("checkedListener", new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
                Logger.log("LiveComponentSwitchDialog", "donation leaderboard checked:" + isChecked);
                store.setSecondOption(isChecked);
                sendVisibilityBroadcast(context, 2, isChecked);
                LiveToolsReporter.reportRewardListToggle("youtube_live_pos_adjust", isChecked, !store.isEnabledByDefault());
            }
        });
        // Stored under the clickListener key but used as an interceptor: returning true stops the
        // toggle.
        item.put("clickListener", new ClickInterceptor() {
            @Override
            public boolean intercept(View v) {
                // With an empty getPeaValue the row stays unchanged and a prompt is shown instead.
                if (!hasLiveTitle(context)) {
                    showEmojiDialog(context, appstacks.message.R.string.Widget_AppCompat_ActionMode);
                    return true;
                }
                return false;
            }
        });
        data.add(item);

        item = new HashMap<>();
        item.put("title", context.getString(R.string.subscrption_goal));
        item.put("switch", hasOverlayPermission(context) && store.isFourthOptionSet());
        item.put("checkedListener", new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
                Logger.log("LiveComponentSwitchDialog", "subscription goal checked:" + isChecked);
                store.setThirdOption(isChecked);
                // Both goal rows broadcast view id 4, so the component stays visible while either
                // goal toggle remains on; turning this off while isAnyOptionSet is true still
                // sends visible.
                sendVisibilityBroadcast(context, 4, isChecked || store.isAnyOptionSet());
                LiveToolsReporter.reportLiveGoalSubscribeToggle("youtube_live_pos_adjust", isChecked, !store.isEnabledByDefault());
            }
        });
        data.add(item);

        item = new HashMap<>();
        item.put("title", context.getString(appstacks.message.R.string.Base_V23_Theme_AppCompat));
        item.put("switch", hasOverlayPermission(context) && store.isAnyOptionSet());
        item.put("checkedListener", new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
                Logger.log("LiveComponentSwitchDialog", "donation goal checked:" + isChecked);
                store.setFourthOption(isChecked);
                sendVisibilityBroadcast(context, 4, isChecked || store.isFourthOptionSet());
                LiveToolsReporter.reportLiveGoalDonationToggle("youtube_live_pos_adjust", isChecked, !store.isEnabledByDefault());
            }
        });
        item.put("clickListener", new ClickInterceptor() {
            @Override
            public boolean intercept(View v) {
                if (!hasLiveTitle(context)) {
                    showEmojiDialog(context, appstacks.message.R.string.Widget_AppCompat_ActionButton_Overflow);
                    return true;
                }
                return false;
            }
        });
        data.add(item);

        View view = LayoutInflater.from(context).inflate(R.layout.durec_live_component_switch_dialog_layout, null);

        RecyclerView switchList = view.findViewById(R.id.live_switch_recyclerview);
        switchList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        SwitchAdapter adapter = new SwitchAdapter(data);
        switchList.setAdapter(adapter);

        TextView text = view.findViewById(R.id.text);
        // The hint text depends on whether options are enabled by default.
        text.setText(store.isEnabledByDefault() ? appstacks.message.R.string.Base_Widget_MaterialComponents_TextInputLayout
                : appstacks.message.R.string.Base_Widget_MaterialComponents_TextInputEditText);
        return view;
    }

    /**
     * Shows a cancelable prompt with the given message; its positive button opens donation
     * settings and closes both the prompt and this dialog.
     */
    private void showEmojiDialog(Context context, int message) {
        View content = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) content.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        content.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) content.findViewById(R.id.emoji_message)).setText(message);
        new CustomDialog.DialogBuilder(context).setTitle(null)
                .setView(content)
                .setCancelable(true)
                .setPositiveButton(appstacks.message.R.string.Widget_MaterialComponents_TextInputEditText_FilledBox_Dense, (dialog, which) -> {
                    DonationSettingActivity.start(context);
                    dialog.dismiss();
                    // SwitchDialog.this.dismiss is the outer dismiss method; the dialog parameter
                    // here is the prompt, which shadows the field of the same name.
                    SwitchDialog.this.dismiss();
                    LiveToolsReporter.reportOpenDonationSettingClick("youtube_live_pos_adjust");
                }).create().show();
    }

    /**
     * Raw adapter over the row maps; each row's values are read with casts, so a missing switch
     * entry makes the Boolean unboxing throw at bind time.
     */
    private class SwitchAdapter extends RecyclerView.Adapter {

        private List<HashMap<String, Object>> items;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SwitchViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public SwitchAdapter(List<HashMap<String, Object>> items) {
            this.items = items;
        }

        public SwitchViewHolder createHolder(ViewGroup parent, int viewType) {
            return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_live_component_switch_layout, parent, false));
        }

        public void bindHolder(SwitchViewHolder holder, int position) {
            holder.title.setText((String) items.get(position).get("title"));
            holder.switchButton.setChecked((Boolean) items.get(position).get("switch"));
            holder.switchButton.setOnCheckedChangeListener((DuSwitchButton.OnCheckedChangeListener)
                    items.get(position).get("checkedListener"));
            // May be null for rows without an interceptor; handleClick then only checks
            // permission.
            ClickInterceptor interceptor = (ClickInterceptor) items.get(position).get("clickListener");

            // Tapping the row runs the gate and, when nothing intercepts, forwards to the switch
            // with performClick.
            holder.itemView.setOnClickListener(v -> {
                boolean ret = handleClick(v.getContext(), v, interceptor);
                Logger.log("LiveComponentSwitchDialog", "item view click intercept:" + ret);
                if (!ret) {
                    holder.switchButton.performClick();
                }
            });
            // Direct taps on the switch go through the same permission and interceptor check as
            // row taps.
            holder.switchButton.setClickInterceptor(checked -> {
                boolean ret = handleClick(holder.switchButton.getContext(), holder.switchButton, interceptor);
                Logger.log("LiveComponentSwitchDialog", "switch button click intercept:" + ret);
                return ret;
            });
        }

        /**
         * Returns true when the click is consumed: missing overlay permission opens the guide
         * before any interceptor is asked, and false lets the toggle proceed.
         */
        private boolean handleClick(Context context, View v, ClickInterceptor interceptor) {
            if (!hasOverlayPermission(context)) {
                openPermissionGuide(context);
                return true;
            }
            if (interceptor != null && interceptor.intercept(v)) {
                return true;
            }
            return false;
        }

        private void openPermissionGuide(Context context) {
            WindowPermissionFunctionGuideActivity.start(context);
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows.
            return items != null ? items.size() : 0;
        }
    }

    private class SwitchViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public DuSwitchButton switchButton;

        public SwitchViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.text);
            switchButton = view.findViewById(R.id.switchbtn);
        }
    }

    /**
     * The Context of the first call builds the content and dialog; later calls reuse them whatever
     * context is passed.
     */
    public void show(Context context) {
        if (dialog == null) {
            View content = buildContent(context);
            dialog = new CustomDialog.DialogBuilder(context)
                    .setTitle(context.getString(R.string.durec_live_tools))
                    .setCloseButtonVisible(true).setCancelable(true).setView(content)
                    .setOnDismissListener((DialogInterface.OnDismissListener) dialog -> {
                        Logger.log("LiveComponentSwitchDialog", "dialog dismiss");
                    })
                    .create();
        }
        dialog.show();
    }

    /**
     * Does nothing if show has never been called.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private boolean hasLiveTitle(Context context) {
        // True when the preference value is non-null and non-empty, per TextUtils.isEmpty.
        return !TextUtils.isEmpty(LiveToolsPrefs.getInstance(context).getPeaValue());
    }

    /**
     * Receivers registered for this action with LocalBroadcastManager get the id under view_id and
     * the visibility under view_visible; the broadcast stays within the app process.
     */
    private void sendVisibilityBroadcast(Context context, int component, boolean checked) {
        Intent intent = new Intent("action_update_live_component_location");
        intent.putExtra("view_id", component);
        intent.putExtra("view_visible", checked);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returning true means the click was handled and the switch must not toggle.
     */
    interface ClickInterceptor {
        boolean intercept(View v);
    }
}
