/*
 * Builds an in-app developer screen: a vertical layout with an inflated toolbar above a
 * RecyclerView whose rows are SettingItem objects built once in buildSettingItems. The activity
 * passes itself as the ItemActionListener. Most row clicks therefore come back into onItemClick,
 * and switch changes come back into onItemToggled, each dispatching on the row id to flip logging
 * and preference flags, open other screens, show dialogs or delete cached ad files. Two
 * collections share the same item instances: items fixes the display order the adapter reads,
 * while itemsById lets setItemValue find a row by id, rewrite its summary and refresh only that
 * position.
 */
package com.dorvito.screen.recorder.main.settings.debug;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rtmp.client.core.log.RtmpLog;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.network.GsonProvider;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoEntity;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowDatabase;
import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.WhatIsNewActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LivePublisher;
import com.dorvito.screen.recorder.main.live.platforms.multicast.stream.MultiStreamLive;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.settings.list.ItemActionListener;
import com.dorvito.screen.recorder.main.settings.list.item.SettingItem;
import com.dorvito.screen.recorder.main.settings.list.item.SwitchSettingItem;
import com.dorvito.screen.recorder.main.settings.list.holder.CardViewHolder;
import com.dorvito.screen.recorder.main.settings.list.holder.IconViewHolder;
import com.dorvito.screen.recorder.main.settings.list.holder.ItemViewHolder;
import com.dorvito.screen.recorder.main.settings.list.holder.SwitchViewHolder;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;
import com.dorvito.screen.recorder.main.settings.whitebox.WhiteboxActivity;
import com.dorvito.screen.recorder.media.MediaProfiles;
import com.dorvito.screen.recorder.media.RecordHandler;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.FloatingPanel;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebugActivity extends Activity implements ItemActionListener {

    /**
     * Keyed by each item's itemType. SparseArray.put replaces on a duplicate key, so two rows
     * sharing an id would leave only the later one findable here while both still appear in items.
     */
    private final SparseArray<SettingItem> itemsById = new SparseArray<>();
    /**
     * Replaced wholesale in initItems. The adapter reads this field on every call, and it must
     * hold the same instances stored in itemsById for setItemValue's indexOf to find them.
     */
    private List<SettingItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Kept so setItemValue can issue a single-row notifyItemChanged instead of rebinding the whole
     * list.
     */
    private RecyclerView.Adapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout rl = new LinearLayout(this);
        rl.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The toolbar wraps its content height, and the list below it takes the remaining
        // match-parent space in the vertical layout.
        rl.addView(createToolbar(), lp);
        recyclerView = new RecyclerView(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.addView(recyclerView, lp);
        setContentView(rl);
        // Items must exist before the adapter is attached, because attaching leads to getItemCount
        // and binding, which read items.
        initItems();
        initRecyclerView();
    }

    private View createToolbar() {
        View view = LayoutInflater.from(this).inflate(R.layout.durec_toolbar_layout, null);
        TextView title = (TextView) view.findViewById(R.id.durec_title);
        title.setText("测试工具");
        // The back arrow only finishes this activity; no result is returned.
        view.findViewById(R.id.durec_back).setOnClickListener((v) -> finish());
        return view;
    }

    private void initItems() {
        items = buildSettingItems(this);
        // Indexes the same objects by id: the list keeps order and the map gives lookup.
        for (SettingItem item : items) {
            itemsById.put(item.itemType, item);
        }
    }

    private void initRecyclerView() {
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // setAnimation(null) clears any view animation on the RecyclerView itself; it does not
        // touch the item animator used when notifyItemChanged runs.
        recyclerView.setAnimation(null);
    }

    /**
     * Every row is created with createSwitch and configured fluently. Rows with a click listener
     * act as buttons. Rows with withToggleListener start checked from the value read here, so the
     * switch reflects state at build time only.
     */
    private List<SettingItem> buildSettingItems(ItemActionListener listener) {
        List<SettingItem> items = new ArrayList<>();
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_whitebox).
                withIcon(R.drawable.durec_live_createpage_tool_selector).
                withTitle("白盒测试")
                .withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_whitebox);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_clear_receive_ad_download).
                withIcon(R.drawable.durec_edit_player_delete_icon_selector).
                withTitle("删除领取广告资源文件")
                .withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_clear_receive_ad_download);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_tiemshow_database).
                withIcon(R.drawable.ex_splash_app_icon).
                withTitle("查看展示时机数据库数据")
                .withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_tiemshow_database);
                }));
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_whatsnew).
                withIcon(R.drawable.durec_settings_repair_system_ui_crash_selector).
                withTitle("WhatsNew界面")
                .withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_whatsnew);
                }));
        // The stored preference is read once here; a change made elsewhere shows up only when this
        // list is built again.
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_fps).
                withIcon(R.drawable.durec_settings_record_selector).
                withDotVisible(true).
                withChecked(AppPreferences.getInstance(this).isSfdwShown()).
                withTitle("实时帧率显示").
                withToggleListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_debug_fps, isChecked);
                    }
                }));
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_firebase_token).
                withIcon(R.drawable.durec_settings_repair_system_ui_crash_selector).
                withTitle("获取Firebase令牌并保存在剪贴板").
                withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_firebase_token);
                }));
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_show_toast).
                withIcon(R.drawable.durec_settings_repair_system_ui_crash_selector).
                withTitle("输入string_name展示对应Toast").
                withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_show_toast);
                }));
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_start_activity).
                withIcon(R.drawable.durec_settings_repair_system_ui_crash_selector).
                withTitle("打开Activity").
                withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_start_activity);
                }));
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_exit_platform).
                withIcon(R.drawable.durec_robot_message_icon).
                withTitle("强行退出当前平台").
                withClickListener((v) -> {
                    // Acts inline rather than through onItemClick: it shows the floating panel and
                    // adds a button labelled exit whose action calls LiveController.stop.
                    FloatingPanel.show(this);
                    FloatingPanel.addButton(this, "exit", () -> {
                        LiveController.stop(this);
                    });
                }));
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_max_live_time).
                withIcon(R.drawable.durec_live_settings_delay_time).
                withTitle("多端推流时间上限修改为1分钟").
                withClickListener((v) -> {
                    // Writes the static field directly, with 60 * 1000 = 60000. Nothing here
                    // persists it, and the row offers no way back to the earlier value.
                    MultiStreamLive.maxLiveDuration = 60 * 1000;
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_rtmp_log_switch).
                withIcon(R.drawable.durec_icon_multicast_selector).
                withTitle("开启推流数据输出").
                withDotVisible(true).
                withChecked(RtmpLog.isEnabled()).
                withToggleListener((view, isChecked) -> {
                    listener.onItemToggled(R.id.setting_item_debug_rtmp_log_switch, isChecked);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_h264_log_switch).
                withIcon(R.drawable.durec_icon_multicast_selector).
                withTitle("开启直播视频流数据记录").
                withDotVisible(true).
                withChecked(LivePublisher.LogControl.isEnabled()).
                withToggleListener((view, isChecked) -> {
                    listener.onItemToggled(R.id.setting_item_debug_h264_log_switch, isChecked);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_kill_my_pid).
                withIcon(R.drawable.durec_robot_message_icon).
                withTitle("强制杀死自己进程(当前Activity可能会重启，请关闭，不要进行操作，否则出现问题概不负责~)").
                withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_kill_my_pid);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_newmsg_alert).
                withIcon(R.drawable.durec_robot_message_icon).
                withTitle("直播新消息提示").
                withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_newmsg_alert);
                }));

        // A null stored value means no manual entry. The row is checked exactly when a value
        // exists, and that value is shown via withOperation.
        final String no = DebugPrefs.getInstance(this).getNo();
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_input_op_manually).
                withIcon(R.drawable.durec_repair_again_icon_selector).
                withTitle("手动输入网络运营商MCC+MNC").
                withDotVisible(true).
                withChecked(no != null).
                withOperation(no).
                withToggleListener((view, isChecked) -> {
                    listener.onItemToggled(R.id.setting_item_debug_input_op_manually, isChecked);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_show_live_encode_parmas).
                withIcon(R.drawable.durec_repair_again_icon_selector).
                withTitle("直播中展示实时码率帧率").
                withDotVisible(true).
                withChecked(AppPreferences.getInstance(this).isSlepdwEnabled()).
                withToggleListener((view, isChecked) -> {
                    listener.onItemToggled(R.id.setting_item_debug_show_live_encode_parmas, isChecked);
                }));
        items.add(SettingItem.createSwitch(R.id.setting_item_debug_flavor).
                withIcon(R.drawable.durec_setting_item_language_selector).
                withTitle("重置Flavor版本判断").
                withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_flavor);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_installreport).
                withIcon(R.drawable.durec_setting_item_language_selector).
                withTitle("测试安装上报").
                withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_installreport);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_ytb_web_login).
                withIcon(R.drawable.durec_setting_item_language_selector).
                withTitle("Youtube网页登录").
                withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_ytb_web_login);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_window_type).
                withIcon(R.drawable.durec_emoji_smile).
                withTitle("当前悬浮窗类型:" + windowTypeName()).
                withSummary("当前是否有权限:" + PermissionGuideProvider.getCurrentGuide().hasPermission(this))
                .withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_window_type);
                }));

        items.add(SettingItem.createSwitch(R.id.setting_item_debug_flavor_version).
                withIcon(R.drawable.durec_emoji_smile).
                withTitle("当前版本:" + flavorName())
                .withClickListener((v) -> {
                    listener.onItemClick(R.id.setting_item_debug_flavor_version);
                }));
        return items;
    }

    /**
     * Maps the window type reported by the current permission guide to a short label. Both overlay
     * types give ALERT and the toast type gives TOAST; any other value shows the prefix followed
     * by the raw int.
     */
    private String windowTypeName() {
        int type = PermissionGuideProvider.getCurrentGuide().getWindowType(this);
        switch (type) {
            case WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
            case WindowManager.LayoutParams.TYPE_SYSTEM_ALERT:
                return "ALERT";
            case WindowManager.LayoutParams.TYPE_TOAST:
                return "TOAST";
        }
        return "未知:" + type;
    }

    /**
     * The exclusive build flag wins before the stored state is read. Otherwise states 1 and 2 get
     * their own labels, and every other value, including the 0 written by the reset row, falls
     * through to the undetermined label.
     */
    private String flavorName() {
        if (FeatureFlags.gpExclusive) {
            return "GP专属版";
        }
        final int flavor = FlavorHelper.FlavorPrefs.getInstance(this).getFlavorState();
        switch (flavor) {
            case 1:
                return "全功能海外版";
            case 2:
                return "全功能国内版";
        }
        return "未判定";
    }

    /**
     * Returns false for every item, so no row's toggle is intercepted.
     */
    @Override
    public boolean shouldInterceptToggle(int itemType, boolean checked) {
        return false;
    }

    /**
     * Dispatches on the row id passed by the click lambdas. Ids with no case fall to default and
     * do nothing. The exit-platform and max-live-time rows never arrive here, since their lambdas
     * act directly.
     */
    @Override
    public void onItemClick(int itemType) {
        switch (itemType) {
            case R.id.setting_item_debug_encodelevel:
                showEncodeLevelDialog();
                break;
            case R.id.setting_item_debug_gifconfig:
                showGifConfigDialog();
                break;
            case R.id.setting_item_debug_ytb_login:
                loginYoutube();
                break;
            case R.id.setting_item_debug_whatsnew:
                openWhatsNew();
                break;
            case R.id.setting_item_debug_whitebox:
                openWhitebox();
                break;
            case R.id.setting_item_debug_firebase_token:
                onFirebaseTokenRequest();
                break;
            case R.id.setting_item_debug_show_toast:
                showRenameDialog();
                break;
            case R.id.setting_item_debug_start_activity:
                showActivityPicker();
                break;
            case R.id.setting_item_debug_tiemshow_database:
                showTimeShowData();
                break;
            case R.id.setting_item_debug_kill_my_pid:
                // Ends the app's own process immediately, with no saving of state first.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.id.setting_item_debug_newmsg_alert:
                Intent intent = new Intent(this, NewMessageRemindActivity.class);
                // NEW_TASK together with CLEAR_TOP: if the target already sits in the task, the
                // activities above it are cleared rather than a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.setting_item_debug_flavor:
                // Writing 0 puts the stored state back to the value flavorName reports as
                // undetermined, so detection has to happen again when the app is reopened.
                FlavorHelper.FlavorPrefs.getInstance(this).setFlavorState(0);
                ToastUtils.showLong("重置已经成功，请先更改op值-重新打开应用-测试版本功能");
                break;
            case R.id.setting_item_debug_installreport:
                Intent installReportIntent = new Intent(this, InstallReportTestActivity.class);
                installReportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(installReportIntent);
                break;

            case R.id.setting_item_debug_clear_receive_ad_download:
                clearAdDownloads();
                break;

            default:
                break;
        }
    }

    private void openWhitebox() {
        WhiteboxActivity.start(this);
    }

    private void onFirebaseTokenRequest() {
        // Intentionally does nothing.
    }

    /**
     * Lists one long label for each entry of RecordHandler.CHANNEL_LEVELS. The chosen row's title
     * is mapped back to an index by encodeProfileIndex and saved, then the row summary is set to
     * the short name. Example: choosing "Stable (support pause)" saves 1 and sets the summary to
     * Stable.
     */
    private void showEncodeLevelDialog() {
        ListDialogHelper dialog = new ListDialogHelper.Builder().
                setCallback((d, position, item) -> {
                    // The save must come before the summary update, because
                    // currentEncodeProfileLabel reads the level back from MediaProfiles.
                    setEncodeProfile(item.title);
                    setItemValue(R.id.setting_item_debug_encodelevel, currentEncodeProfileLabel());
                })
                .setItems(Arrays.asList(encodeProfileNames()))
                .setSummary(currentEncodeProfileIndexName())
                .setTitle(getString(R.string.durec_setting_resolution)).build(this);
        dialog.show();
    }

    /**
     * Builds one label per CHANNEL_LEVELS entry, in that array's order; values outside 0 to 2
     * become Unknown.
     */
    private String[] encodeProfileNames() {
        String[] names = new String[RecordHandler.CHANNEL_LEVELS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = encodeProfileLabel(RecordHandler.CHANNEL_LEVELS[i]);
        }
        return names;
    }

    private void showGifConfigDialog() {
        // Delegates entirely to GifSettingsDialog; no field of this activity changes.
        GifSettingsDialog dialog = new GifSettingsDialog();
        dialog.showGifDelayQualityDialog(this);
    }

    private void loginYoutube() {
        // Both outcomes are reported only by toast; on success the text appends the live chat
        // token read from YouTubeLiveSettings.
        YouTubeLoginManager.getInstance(this).login(new ResultListener() {
            @Override
            public void onComplete() {
                // DebugActivity.this is needed because inside the anonymous ResultListener, this
                // refers to the listener rather than the activity.
                ToastUtils.showLong("Login success." + YouTubeLiveSettings.getInstance(DebugActivity.this).getLiveChatToken());
            }

            @Override
            public void onFailure(int error, String msg) {
                ToastUtils.showLong("Login failed:" + error);
            }
        });
    }

    private void openWhatsNew() {
        Intent intent = new Intent(this, WhatIsNewActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a text box where a string resource name is typed. The positive button resolves that
     * name to a resource id in this package and toasts the string.
     */
    private void showRenameDialog() {
        View cv = LayoutInflater.from(this).inflate(R.layout.durec_rename_dialog_layout, null);
        EditText editText = (EditText) cv.findViewById(R.id.et_name_editor);
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this).setTitle(null).setCancelable(true).setView(cv);

        builder.setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, (d, which) -> {

            try {
                String name = editText.getText().toString();
                // getIdentifier returns 0 when no string of that name exists. The lookup and the
                // toast sit inside the try, so any exception from either shows the fallback toast
                // instead of crashing.
                int id = getResources().getIdentifier(name, "string", getPackageName());
                ToastUtils.showLong(id);
                // Selecting all the text lets the next name overwrite the previous one in one go;
                // this runs only if no exception was thrown.
                editText.setSelection(0, name.length());
            } catch (Exception e) {
                ToastUtils.showLong("好好写,傻啊!");
            }
        }).setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null);
        CustomDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Lists the class names of the activities declared for this package and launches the one
     * picked. If the package lookup throws, the exception is swallowed and the dialog opens with
     * an empty list.
     */
    private void showActivityPicker() {
        List<String> list = new ArrayList<>();
        PackageManager pm = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (info != null) {
            if (info.activities.length > 0) {
                for (final ActivityInfo activity : info.activities) {
                    list.add(activity.name);
                }
            }
        }
        ListDialogHelper dialog = new ListDialogHelper.Builder().
                setCallback((d, position, item) -> {
                    // item.title holds the fully qualified class name taken from
                    // ActivityInfo.name, which is what the launch call is given.
                    PackageUtils.launchActivity(this, this.getPackageName(), item.title);
                })
                .setItems(list)
                .setTitle("选择 Activity").build(this);
        // -1 matches no list index, so no entry is passed as the selected position.
        dialog.selectItem(-1);
        dialog.show();
    }

    /**
     * Most cases write the new switch value straight to its backing store. The operator row
     * instead opens an input dialog when turned on, and clears the stored value and its summary
     * when turned off.
     */
    @Override
    public void onItemToggled(int itemType, boolean newValue) {
        switch (itemType) {
            case R.id.setting_item_debug_fps:
                AppPreferences.getInstance(DebugActivity.this).setSfdwShown(newValue);
                break;
            case R.id.setting_item_debug_rtmp_log_switch:
                RtmpLog.setEnabled(newValue);
                break;
            case R.id.setting_item_debug_h264_log_switch:
                LivePublisher.LogControl.setEnabled(newValue);
                break;
            case R.id.setting_item_debug_input_op_manually:
                if (newValue) {
                    showOperatorInputDialog();
                } else {
                    // Storing null is what buildSettingItems reads as unchecked the next time the
                    // list is built.
                    DebugPrefs.getInstance(this).setNo(null);
                    setItemValue(R.id.setting_item_debug_input_op_manually, null);
                }
                break;
            case R.id.setting_item_debug_show_live_encode_parmas:
                AppPreferences.getInstance(DebugActivity.this).setSlepdwEnabled(newValue);
                break;
            default:
                break;
        }
    }

    private void setEncodeProfile(String s) {
        // A title that matches no known label maps to -1, which is passed on to setEncodeLevel
        // unchanged.
        MediaProfiles.getInstance(this).setEncodeLevel(encodeProfileIndex(s));
    }

    /**
     * Long labels shown in the list. encodeProfileIndex compares against these exact strings, so
     * editing one here without the other breaks the round trip to the saved index.
     */
    private String encodeProfileLabel(int i) {
        if (i == 0) {
            return "Standard (support pause and orientation-adaptable)";
        } else if (i == 1) {
            return "Stable (support pause)";
        } else if (i == 2) {
            return "Basic";
        } else {
            return "Unknown";
        }
    }

    /**
     * Short names, used only for the row summary after a choice.
     */
    private String encodeProfileName(int i) {
        if (i == 0) {
            return "Standard";
        } else if (i == 1) {
            return "Stable";
        } else if (i == 2) {
            return "Basic";
        } else {
            return "Unknown";
        }
    }

    /**
     * Returns the long label of the saved level; level 0 gives the full Standard text with its
     * parenthesised note.
     */
    private String currentEncodeProfileIndexName() {
        int index = MediaProfiles.getInstance(this).getEncodeLevel();
        return encodeProfileLabel(index);
    }

    /**
     * Returns the short name of the saved level; level 1 gives Stable.
     */
    private String currentEncodeProfileLabel() {
        int index = MediaProfiles.getInstance(this).getEncodeLevel();
        return encodeProfileName(index);
    }

    /**
     * Inverse of encodeProfileLabel for levels 0 to 2. equals is called on the literal, so a null
     * name also yields -1.
     */
    private int encodeProfileIndex(String name) {
        if ("Standard (support pause and orientation-adaptable)".equals(name)) {
            return 0;
        } else if ("Stable (support pause)".equals(name)) {
            return 1;
        } else if ("Basic".equals(name)) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
     * Prefills the stored value if there is one, otherwise shows a hint. The dialog cannot be
     * cancelled by back or an outside touch, so only its button handler can dismiss it.
     */
    private void showOperatorInputDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.durec_rename_dialog_layout, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        final EditText input = (EditText) view.findViewById(R.id.et_name_editor);
        final String no = DebugPrefs.getInstance(this).getNo();
        if (no != null) {
            input.setText(no);
        } else {
            input.setHint("input MCC+MNC");
        }
        CustomDialog dialog = new CustomDialog.DialogBuilder(this).
                setView(view).
                setCancelable(false).
                setCanceledOnTouchOutside(false).
                build();
        dialog.setButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, (dialog1, which) -> {
            Editable editable = input.getText();
            // Empty input returns before dismiss, leaving the dialog open and nothing saved.
            if (editable == null || TextUtils.isEmpty(editable.toString())) {
                ToastUtils.show("must input op!");
                return;
            }
            String s = editable.toString();
            // Saved through the application context; this is the same value getNo returns when the
            // list or this dialog is next built.
            DebugPrefs.getInstance(getApplicationContext()).setNo(s);
            dialog1.dismiss();
            // The summary is updated only after a successful save, so the row shows the value just
            // stored.
            setItemValue(R.id.setting_item_debug_input_op_manually, s);
        });
        dialog.show();
    }

    /**
     * Precondition: key must be present in itemsById and its item must be a SwitchSettingItem,
     * because the cast is unchecked. indexOf then finds that same instance in items, and only that
     * position is rebound.
     */
    private void setItemValue(int key, String title) {
        SettingItem item = itemsById.get(key);
        ((SwitchSettingItem) item).summary = title;
        final int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }

    public void clearAdDownloads() {
        // The directory list is gathered on the calling thread, while deletion of each non-empty
        // path runs inside the ThreadUtils task.
        final List<String> adDownloadDirs = RecordingPaths.GenericPaths.listGenericDirs("/.ReceiveAd");
        ThreadUtils.execute(() -> {
            if (adDownloadDirs == null) {
                return;
            }
            for (String dir : adDownloadDirs) {
                if (!TextUtils.isEmpty(dir)) {
                    FileHelper.deleteFile(new File(dir));
                }
            }
        });
        // Shown right after the task is handed off, so the toast can appear before deletion has
        // finished.
        ToastUtils.showLong("删除完成");
    }

    /**
     * Loads every row from the time-show DAO on the calling thread, serialises the list with Gson
     * and shows it in a scrollable dialog.
     */
    public void showTimeShowData() {
        TextView textView = new TextView(this);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        List<TimeShowAdInfoEntity> info = TimeShowDatabase.getInstance(this).getTimeShowDao().getAll();

        // Every comma gets a newline after it for easier reading, including commas inside string
        // values; for example, [{"a":1,"b":2}] is split after "a":1, so "b":2 starts a new line.
        textView.setText(GsonProvider.getGson().toJson(info).replace(",", ",\n"));

        ScrollView parent = new ScrollView(this);
        parent.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        CustomDialog dialog = new CustomDialog.DialogBuilder(this)
                .setView(parent)
                .setPositiveButton("确定", (d, which) -> d.cancel())
                .setCancelable(true).build();
        dialog.show();
    }

    /**
     * Reads the outer items list directly on each call, so any change to that list must be
     * followed by a notify call to keep positions in step.
     */
    private class ItemAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater = LayoutInflater.from(DebugActivity.this);

        /**
         * type is the item's spanSize as returned by getItemViewType. Values 1 to 4 each pick a
         * layout and a holder; any other value throws.
         */
        public ItemViewHolder createItemView(ViewGroup parent, int type) {
            if (type == 1) {
                //普通设置选项
                View itemView = inflater.inflate(R.layout.durec_setting_item_layout, parent, false);
                return new SwitchViewHolder(itemView);
            } else if (type == 2) {
                //设置选项带icon
                View itemView = inflater.inflate(R.layout.durec_setting_item_version_layout, parent, false);
                return new IconViewHolder(itemView);
            } else if (type == 3) {
                //卡片
                View itemView = inflater.inflate(R.layout.durec_setting_card_layout, parent, false);
                return new CardViewHolder(itemView);
            } else if (type == 4) {
                //标题
                View itemView = inflater.inflate(R.layout.durec_setting_title_layout, parent, false);
                return new ItemViewHolder(itemView);
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
        }

        public void bindItem(ItemViewHolder holder, int position) {
            // Each holder fills its own views from the SettingItem at the same position in items.
            holder.bind(items.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // spanSize doubles as the view type, so it must be one of 1 to 4 for createItemView to
            // accept it.
            return items.get(position).spanSize;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
