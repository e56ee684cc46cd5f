/*
 * Builds the rows of the settings list and holds static helpers that turn recording preferences
 * into labels and back. buildSettingItems appends an optional promotion card, then four sections,
 * each under a plain header row, and finally indexes every row by its item type in the caller's
 * SparseArray. Each row reads its checked state, dot or operation text from a preference singleton
 * once, when it is built. Its click or toggle lambda only forwards the row's id to the shared
 * ItemActionListener, which carries out the change. The index-based setters for resolution,
 * bitrate and frame rate read the same MediaProfiles lists that the matching label arrays are
 * built from, so a picked position maps straight to a stored value, while separate creators build
 * permission cards and the YouTube logout row for callers to insert on their own.
 */
package com.dorvito.screen.recorder.main.settings;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.LanguageUtil;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.brush.BrushSettings;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.gif.GifPreferences;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.FloatingWindowPrefs;
import com.dorvito.screen.recorder.main.recorder.permission.SystemUICrashChecker;
import com.dorvito.screen.recorder.main.settings.list.ItemActionListener;
import com.dorvito.screen.recorder.main.settings.list.item.SettingItem;
import com.dorvito.screen.recorder.main.settings.prefs.SettingsPrefs;
import com.dorvito.screen.recorder.media.MediaProfiles;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingItemFactory {

    /**
     * Writes the show-touches flag straight to the MediaProfiles singleton, taken from the
     * application context so no caller Context is needed; the switch row for this flag is only
     * built below Android M.
     */
    public static void setShowTouchEnabled(boolean enabled) {
        MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).setShowTouches(enabled);
    }


    /**
     * Reads back the flag stored by setShowTouchEnabled and is used to seed the show-touch
     * switch's checked state when the record tools are built.
     */
    public static boolean isShowTouchEnabled() {
        return MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).isShowTouches();
    }

    /**
     * Appends rows to items rather than replacing them, so a caller that rebuilds the list must
     * clear both items and itemMaps first, because the map is filled from the whole list,
     * including any rows already in it. Each section builder gets the application context and the
     * same listener, and a header row is added only when its section returns at least one row, so
     * an empty section never leaves a header with nothing under it.
     */
    public static void buildSettingItems(Context context, List<SettingItem> items, SparseArray<SettingItem> itemMaps, ItemActionListener actionListener) {
        // The row lambdas capture this application context instead of the caller's Context, so
        // rows kept by the list do not hold on to the screen that called in.
        Context applicationContext = context.getApplicationContext();

        List<SettingItem> tmpItems = null;
        // The promotion card goes in as the first row and only while ReceiveAdConfig reports the
        // received-ad video as shown; otherwise the list starts with the video header.
        if (ReceiveAdConfig.getInstance(applicationContext).isRecvAdVideoShown()) {
            SettingItem recom = SettingItem.createCard(R.id.setting_item_promotion)
                    .withOperation(applicationContext.getString(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2))
                    .withIcon(R.drawable.durec_settings_promotion_icon)
                    .withDotVisible(ReceiveAdConfig.getInstance(applicationContext).isNotifyPncChecked())
                    .withClickListener((v) -> {
                        // The dot flag is cleared before the click is forwarded, so the next
                        // build, or the callback below, shows the dot hidden once the card was
                        // tapped; SettingChangeNotifier is disabled in the same step.
                        ReceiveAdConfig.getInstance(applicationContext).setNotifyPncChecked(false);
                        SettingChangeNotifier.getInstance().setEnabled(false);
                        actionListener.onItemClick(R.id.setting_item_promotion);
                    })
                    .withTitle(applicationContext.getString(appstacks.message.R.string.Widget_AppCompat_ActionBar))
                    .withSummary(applicationContext.getString(appstacks.message.R.string.TextAppearance_MaterialComponents_Headline3, "0.00"))
                    .withCallback((item) -> {
                        item.withDotVisible(ReceiveAdConfig.getInstance(applicationContext).isNotifyPncChecked());
                    });
            items.add(recom);
        }

        // tmpItems is reused for every section; assigning inside the condition builds the section
        // once and tests its size in the same expression, and the header is added before the
        // section's rows so it sits above them.
        if ((tmpItems = buildVideoSettingItems(applicationContext, actionListener)).size() > 0) {
            items.add(SettingItem.createPlain(R.id.setting_item_videosettings)
                    .setTitle(applicationContext.getString(R.string.durec_video_settings)));

            items.addAll(tmpItems);
        }

        if ((tmpItems = buildControlSettingItems(applicationContext, actionListener)).size() > 0) {
            items.add(SettingItem.createPlain(R.id.setting_item_controlsettings)
                    .setTitle(applicationContext.getString(appstacks.message.R.string.Theme_AppCompat_DayNight_Dialog_Alert)));
            items.addAll(tmpItems);
        }

        if ((tmpItems = buildRecordToolItems(applicationContext, actionListener)).size() > 0) {
            items.add(SettingItem.createPlain(R.id.setting_item_recordtools)
                    .setTitle(applicationContext.getString(R.string.durec_record_tools)));
            items.addAll(tmpItems);
        }

        if ((tmpItems = buildOtherSettingItems(applicationContext, actionListener)).size() > 0) {
            items.add(SettingItem.createPlain(R.id.setting_item_others)
                    .setTitle(applicationContext.getString(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse)));
            items.addAll(tmpItems);
        }


        // SparseArray.put replaces an earlier entry with the same key, so if two rows ever shared
        // an itemType, only the later one in list order would be found by lookup.
        for (SettingItem settingItem : items) {
            itemMaps.put(settingItem.itemType, settingItem);
        }
    }

    /**
     * Builds the video section in display order: resolution, bitrate, frame rate, orientation,
     * microphone, save location and the invert-color switch. Operation texts come from the label
     * helpers further down, so they show MediaProfiles as stored at build time and are not
     * refreshed by this factory afterwards.
     */
    private static List<SettingItem> buildVideoSettingItems(Context context, ItemActionListener actionListener) {
        List<SettingItem> items = new ArrayList<>();

        // The operation text comes from getCurrentResolutionLabel, which falls back to the
        // profile's video resolution when none is saved and gives empty text if neither pair is
        // complete.
        items.add(SettingItem.createSwitch(R.id.setting_item_resolution)
                .withIcon(R.drawable.durec_settings_resolution_selector)
                .withTitle(context.getString(R.string.durec_setting_resolution))
                .withOperation(SettingItemFactory.getCurrentResolutionLabel())
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_resolution);
                })
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_bitrate)
                .withIcon(R.drawable.durec_settings_bitrate_selector)
                .withTitle(context.getString(R.string.durec_setting_bitrate))
                .withSummary(context.getString(R.string.durec_setting_item_bitrate_subtitle))
                .withOperation(SettingItemFactory.getCurrentBitrateLabel(context))
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_bitrate);
                })
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_framerate)
                .withIcon(R.drawable.durec_settings_framerate_selector)
                .withTitle(context.getString(R.string.durec_setting_framerate))
                .withSummary(context.getString(R.string.durec_setting_item_framerate_subtitle))
                .withOperation(SettingItemFactory.getCurrentFramerateLabel(context))
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_framerate);
                })
        );
        items.add(SettingItem.createSwitch(R.id.setting_item_record_orientation)
                .withIcon(R.drawable.durec_settings_record_video_orientation_selector)
                .withTitle(context.getString(R.string.durec_video_orientation))
                .withOperation(SettingItemFactory.getOrientationLabel(context))
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_record_orientation);
                })
        );

        // The microphone switch is seeded from isMicrophoneEnabled; its toggle only reports the
        // new state, so storing it through setMicrophoneEnabled is left to the listener.
        items.add(SettingItem.createSwitch(R.id.setting_item_audioon)
                .withIcon(R.drawable.durec_settings_mic_selector)
                .withDotVisible(true)
                .withChecked(SettingItemFactory.isMicrophoneEnabled())
                .withTitle(context.getString(R.string.durec_setting_record_audio))
                .withSummary(context.getString(R.string.durec_internal_audio_recording_not_allow))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_audioon, checked);
                })
        );

        // The location row shows a fixed resource string as its operation text rather than a value
        // read from preferences.
        items.add(SettingItem.createSwitch(R.id.setting_item_videolocation)
                .withIcon(R.drawable.durec_settings_location_selector)
                .withTitle(context.getString(R.string.durec_setting_video_location))
                .withSummary(context.getString(R.string.settings_video_path))
                .withOperation(context.getString(R.string.durec_video_resolution_standard))
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_videolocation);
                })
        );

        // The result only decides the width of the invert-color row below; no row for this case is
        // added in this section.
        boolean shouldShowSysCrashPromotion = SystemUICrashChecker.hasScreenPermission(context);

        // Checked from MediaProfiles.isSrbEnabled; the row spans the full width only when
        // hasScreenPermission returned false.
        items.add(SettingItem.createSwitch(R.id.setting_item_invertcolor)
                .withIcon(R.drawable.durec_settings_invert_color_selector)
                .withDotVisible(true)
                .withChecked(MediaProfiles.getInstance(context).isSrbEnabled())
                .withTitle(context.getString(R.string.durec_settings_invert_color))
                .withSummary(context.getString(R.string.durec_settings_invert_color_subtitle))
                .withSpanFull(!shouldShowSysCrashPromotion)
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_invertcolor, checked);
                })
        );
        return items;
    }

    /**
     * Forwards a click for the setting_item_sysuicrash id; the View argument matches a
     * click-listener shape and is not read.
     */
    static final void onSysUiCrashClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_sysuicrash);
    }


    /**
     * Builds the control section in order: record mode, floating-window switch, shake-to-stop,
     * close behavior, screenshot notification, countdown, home-page button, screen-off and
     * incoming-call switches.
     */
    private static List<SettingItem> buildControlSettingItems(Context context, ItemActionListener actionListener) {
        List<SettingItem> items = new ArrayList<>();


        items.add(SettingItem.createSwitch(R.id.setting_item_recordmode)
                .withIcon(R.drawable.durec_settings_record_mode_selector)
                .withTitle(context.getString(R.string.durec_setting_record_mode))
                .withOperation(SettingItemFactory.getRecordModeLabel(context))
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_recordmode);
                })
        );


        // Checked when AppPreferences reports the system-window warning as not yet shown, so the
        // switch shows the inverse of that stored flag.
        items.add(SettingItem.createSwitch(R.id.setting_item_hidefloatwhenrec)
                .withIcon(R.drawable.durec_settings_record_selector)
                .withDotVisible(true)
                .withChecked(!AppPreferences.getInstance(context).isSystemWindowWarningShown())
                .withTitle(context.getString(R.string.durec_setting_record_float_switch))
                .withSummary(context.getString(R.string.durec_setting_item_record_float_subtitle))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_hidefloatwhenrec, checked);
                })
        );

        // The operation text comes from getWatermarkRecordStatusLabel, which reads
        // isOverlayStatusShown, so this row shows one of the two watermark enabled or disabled
        // strings.
        items.add(SettingItem.createSwitch(R.id.setting_item_shakestop)
                .withIcon(R.drawable.durec_settings_shake_selector)
                .withTitle(context.getString(R.string.durec_setting_shake_to_stop))
                .withOperation(SettingItemFactory.getWatermarkRecordStatusLabel(context))
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_shakestop);
                })
        );
        // The checked state is read from AppPreferences.isOnlineConfigFetched as it stands,
        // without inversion.
        items.add(SettingItem.createSwitch(R.id.setting_item_onlyclosefloat)
                .withIcon(R.drawable.durec_settings_only_close_floating_window_selector)
                .withDotVisible(true)
                .withChecked(AppPreferences.getInstance(context).isOnlineConfigFetched())
                .withTitle(context.getString(R.string.durec_setting_item_no_close_app_title))
                .withSummary(context.getString(R.string.durec_setting_item_no_close_app_subtitle))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_onlyclosefloat, checked);
                })
        );

        // Shows checked when isPermissionNotAsked is false; the title comes from the
        // appstacks.message resource set and the row has no summary.
        items.add(SettingItem.createSwitch(R.id.setting_item_screenshotnotnoti)
                .withIcon(R.drawable.durec_settings_screenshot_notify_selector)
                .withDotVisible(true)
                .withChecked(!AppPreferences.getInstance(context).isPermissionNotAsked())
                .withTitle(context.getString(appstacks.message.R.string.Theme_MaterialComponents_Dialog_Alert))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_screenshotnotnoti, checked);
                })
        );

        // Shows getCountdownLabel, e.g. "3s" for a stored 3 seconds, or the first entry of the
        // countdown string array for 0.
        items.add(SettingItem.createSwitch(R.id.setting_item_countdown)
                .withIcon(R.drawable.durec_settings_countdown_selector)
                .withTitle(context.getString(R.string.durec_setting_countdown))
                .withSummary(context.getString(R.string.durec_setting_item_countdown_subtitle))
                .withOperation(SettingItemFactory.getCountdownLabel(context))
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_countdown);
                })
        );

        // Checked when isAsrbhEnabled is false, the inverse of the stored flag.
        items.add(SettingItem.createSwitch(R.id.setting_item_homerec)
                .withIcon(R.drawable.durec_settings_hide_homerec_selector)
                .withDotVisible(true)
                .withChecked(!AppPreferences.getInstance(context).isAsrbhEnabled())
                .withTitle(context.getString(R.string.durec_setting_hide_homepage_recording_button))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_homerec, checked);
                })
        );

        // This switch and the next read the MediaProfiles flags isPrwsoEnabled and isCprgEnabled
        // directly, without inversion.
        items.add(SettingItem.createSwitch(R.id.setting_item_srceenoffcontinue)
                .withIcon(R.drawable.durec_settings_screenoff_continue_selector)
                .withDotVisible(true)
                .withChecked(MediaProfiles.getInstance(context).isPrwsoEnabled())
                .withTitle(context.getString(R.string.durec_not_stop_record_when_screen_off))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_srceenoffcontinue, checked);
                })
        );

        // The last row of the section is set to span the full width.
        items.add(SettingItem.createSwitch(R.id.setting_item_callerPauseRecording)
                .withIcon(R.drawable.durec_settings_caller_pause_selector)
                .withDotVisible(true)
                .withChecked(MediaProfiles.getInstance(context).isCprgEnabled())
                .withTitle(context.getString(R.string.durec_pause_record_when_incoming_call))
                .withSpanFull(true)
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_callerPauseRecording, checked);
                })
        );


        return items;
    }

    /**
     * Builds the recording tools: screenshot, camera, brush and GIF switches, a show-touch row
     * whose kind depends on the Android version, and three watermark rows. The four tool switches
     * carry a toggle interceptor as well as a toggle listener, each reading its own preference
     * singleton's isEnabled for the initial state.
     */
    private static List<SettingItem> buildRecordToolItems(Context context, ItemActionListener actionListener) {
        List<SettingItem> items = new ArrayList<>();
        items.add(SettingItem.createSwitch(R.id.setting_item_screenshot)
                .withIcon(R.drawable.durec_settings_screenshot_selector)
                .withDotVisible(true)
                .withChecked(FloatingWindowPrefs.getInstance(context).isEnabled())
                .withTitle(context.getString(appstacks.message.R.string.TextAppearance_Compat_Notification_Line2_Media))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_screenshot, checked);
                })
                .withToggleInterceptor((checked) -> {
                    return actionListener.shouldInterceptToggle(R.id.setting_item_screenshot, checked);
                })

        );

        items.add(SettingItem.createSwitch(R.id.setting_item_camera)
                .withIcon(appstacks.message.R.drawable.textSpacerNoTitle)
                .withDotVisible(true)
                .withChecked(CameraPreferences.getInstance(context).isEnabled())
                .withTitle(context.getString(appstacks.message.R.string.Widget_MaterialComponents_TextInputLayout_FilledBox_Dense))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_camera, checked);
                })
                .withToggleInterceptor((checked) -> {
                    return actionListener.shouldInterceptToggle(R.id.setting_item_camera, checked);
                })
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_brush)
                .withIcon(R.drawable.durec_settings_brush_selector)
                .withDotVisible(true)
                .withChecked(BrushSettings.getInstance(context).isEnabled())
                .withTitle(context.getString(R.string.durec_settings_brush))
                .withSummary(context.getString(R.string.durec_settings_brush_subtitle))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_brush, checked);
                })
                .withToggleInterceptor((checked) -> {
                    return actionListener.shouldInterceptToggle(R.id.setting_item_brush, checked);
                })
        );


        items.add(SettingItem.createSwitch(R.id.setting_item_gifrec)
                .withIcon(R.drawable.durec_settings_gifrecord_selector)
                .withDotVisible(true)
                .withChecked(GifPreferences.getInstance(context).isEnabled())
                .withTitle(context.getString(appstacks.message.R.string.Widget_MaterialComponents_Snackbar_FullWidth))
                .withToggleListener((v, checked) -> {
                    actionListener.onItemToggled(R.id.setting_item_gifrec, checked);
                })
                .withToggleInterceptor((checked) -> {
                    return actionListener.shouldInterceptToggle(R.id.setting_item_gifrec, checked);
                })
        );

        // Below API 23 the row is a real switch bound to isShowTouchEnabled; from Marshmallow on
        // it becomes a prompt row that only reports a click under another id, so code looking rows
        // up must expect either setting_item_showtouch or setting_item_show_touch_prompt depending
        // on the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            items.add(SettingItem.createSwitch(R.id.setting_item_showtouch)
                    .withIcon(R.drawable.durec_settings_showtouch_selector)
                    .withDotVisible(true)
                    .withChecked(isShowTouchEnabled())
                    .withTitle(context.getString(R.string.durec_setting_show_touches))
                    .withToggleListener((v, checked) -> {
                        actionListener.onItemToggled(R.id.setting_item_showtouch, checked);
                    })
            );
        } else {
            items.add(SettingItem.createSwitch(R.id.setting_item_show_touch_prompt)
                    .withIcon(R.drawable.durec_settings_showtouch_selector)
                    .withTitle(context.getString(R.string.durec_setting_show_touches))
                    .withPromptEnabled(true)
                    .withClickListener((v) -> {
                        actionListener.onItemClick(R.id.setting_item_show_touch_prompt);
                    })
            );
        }

        // The watermark rows route clicks through the named static helpers below instead of inline
        // bodies, with the same effect of forwarding one id; only this first row shows an
        // operation text, from getWatermarkStatusLabel.
        items.add(SettingItem.createSwitch(R.id.setting_item_watermark)
                .withIcon(R.drawable.durec_settings_watermark_selector)
                .withTitle(context.getString(R.string.durec_watermark))
                .withOperation(getWatermarkStatusLabel(context))
                .withClickListener((v) -> onWatermarkClicked(actionListener, v))
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_watermark_record)
                .withIcon(R.drawable.durec_settings_watermark_selector)
                .withTitle(context.getString(R.string.durec_personalized_record_watermark))
                .withClickListener((v) -> onWatermarkRecordClicked(actionListener, v))
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_watermark_live)
                .withIcon(R.drawable.durec_settings_watermark_selector)
                .withTitle(context.getString(R.string.durec_personalized_live_watermark))
                .withClickListener((v) -> onWatermarkLiveClicked(actionListener, v))
        );
        return items;
    }

    static final void onWatermarkClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_watermark);
    }

    static final void onWatermarkRecordClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_watermark_record);
    }

    static final void onWatermarkLiveClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_watermark_live);
    }

    /**
     * Builds the last section: language, rate, share, edit shortcut, YouTube, Facebook, feedback,
     * FAQ, user experience, version and about rows. All but the version row are switch-type items
     * that carry only a click listener.
     */
    private static List<SettingItem> buildOtherSettingItems(Context context, ItemActionListener actionListener) {
        List<SettingItem> items = new ArrayList<>();

        // The operation text is the current language's name as returned by LanguageUtil.
        items.add(SettingItem.createSwitch(R.id.setting_item_language)
                .withIcon(R.drawable.durec_setting_item_language_selector)
                .withTitle(context.getString(R.string.durec_languages))
                .withOperation(LanguageUtil.getCurrentLanguageName())
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_language);
                })
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_rateus)
                .withIcon(R.drawable.durec_settings_rate_us_selector)
                .withTitle(context.getString(R.string.durec_setting_item_rate_us))
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_rateus);
                })
        );

        // The title is a format string filled with another string resource; the notify-permission
        // card below passes the same argument.
        items.add(SettingItem.createSwitch(R.id.setting_item_share)
                .withIcon(R.drawable.durec_settings_share_app_selector)
                .withTitle(context.getString(R.string.durec_setting_item_share_app_subtitle, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)))
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_share);
                })
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_editshortcut)
                .withIcon(R.drawable.durec_settings_edit_shortcut_selector)
                .withTitle(context.getString(R.string.durec_video_edit_shortcut))
                .withClickListener((v) -> onEditShortcutClicked(actionListener, v))
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_youtubetunnel)
                .withIcon(R.drawable.durec_settings_youtube_selector)
                .withTitle(context.getString(R.string.durec_record_result_ad_inner_title))
                .withClickListener((v) -> onYoutubeTunnelClicked(actionListener, v))
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_praisefacebook)
                .withIcon(R.drawable.durec_settings_facebook_selector)
                .withTitle(context.getString(R.string.durec_setting_item_facebook))
                .withClickListener((v) -> onPraiseFacebookClicked(actionListener, v))
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_feedback)
                .withIcon(R.drawable.durec_settings_feedback_selector)
                .withTitle(context.getString(R.string.durec_setting_item_feedback))
                .withClickListener((v) -> onFeedbackClicked(actionListener, v))
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_faq)
                .withIcon(R.drawable.durec_settings_faq_selector)
                .withTitle(context.getString(R.string.durec_f1_faq))
                .withClickListener((v) -> onFaqClicked(actionListener, v))
        );

        items.add(SettingItem.createSwitch(R.id.setting_item_user_experience)
                .withIcon(R.drawable.durec_settings_user_experience_selector)
                .withTitle(context.getString(R.string.durec_user_experience_plan))
                .withClickListener((v) -> onUserExperienceClicked(actionListener, v))
        );

        // The version row shows the installed version and a mark while a newer one is known.
        items.add(SettingItem.createIcon(R.id.setting_item_update)
                .withIcon(R.drawable.durec_settings_update_selector)
                .withTitle(context.getString(R.string.durec_update))
                .withVersion(PackageUtils.getVersionName(context))
                .withUpdateMark(AppPreferences.getInstance(context).isNewUser())
                .withClickListener((v) -> onUpdateClicked(actionListener, v))
        );

        // About closes the section; the version row just before it is the only row here built with
        // createIcon.
        items.add(SettingItem.createSwitch(R.id.setting_item_about)
                .withIcon(R.drawable.durec_settings_about_selector)
                .withTitle(context.getString(R.string.durec_menu_about))
                .withClickListener((v) -> onAboutClicked(actionListener, v))
        );

        return items;
    }


    /**
     * Each of these click helpers forwards one fixed id to the listener and ignores the View it
     * receives.
     */
    static final void onEditShortcutClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_editshortcut);
    }

    static final void onUpdateClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_update);
    }

    static final void onFaqClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_faq);
    }

    static final void onFeedbackClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_feedback);
    }

    static final void onYoutubeTunnelClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_youtubetunnel);
    }

    static final void onPraiseFacebookClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_praisefacebook);
    }

    static final void onUserExperienceClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_user_experience);
    }

    static final void onAboutClicked(ItemActionListener actionListener, View view) {
        actionListener.onItemClick(R.id.setting_item_about);
    }

    /**
     * Builds the window-permission card; the dot reflects SettingsPrefs.isWatermarkPromptEnabled
     * at build time.
     */
    static SettingItem createWindowPermissionItem(Context context, ItemActionListener actionListener) {
        return SettingItem.createCard(R.id.setting_item_window_permission)
                .withTitle(context.getString(R.string.durec_setting_card_window_permission_title))
                .withIcon(R.drawable.durec_settings_window_permission_icon)
                .withDotVisible(SettingsPrefs.getInstance(context).isWatermarkPromptEnabled())
                .withClickListener((v) -> {
                    // The pref is turned off before forwarding, so once the card has been tapped,
                    // later builds show it without the dot.
                    SettingsPrefs.getInstance(context).setWatermarkPromptEnabled(false);
                    actionListener.onItemClick(R.id.setting_item_window_permission);
                });

    }

    /**
     * Same pattern as the window card, using the notification prompt flag in SettingsPrefs, which
     * the click clears before forwarding.
     */
    static SettingItem createNotifyPermissionItem(Context context, ItemActionListener actionListener) {
        return SettingItem.createCard(R.id.setting_item_notify_permission)
                .withTitle(context.getString(R.string.durec_setting_card_notify_permission_title, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)))
                .withIcon(R.drawable.durec_settings_notify_permission_icon)
                .withDotVisible(SettingsPrefs.getInstance(context).isNotificationPromptEnabled())
                .withClickListener((v) -> {
                    SettingsPrefs.getInstance(context).setNotificationPromptEnabled(false);
                    actionListener.onItemClick(R.id.setting_item_notify_permission);
                });

    }

    /**
     * The dot shows while AppPreferences reports the notification prompt as not shown; unlike the
     * two cards above, the click leaves that flag unchanged.
     */
    static SettingItem createNotificationReadPermissionItem(Context context, ItemActionListener actionListener) {
        return SettingItem.createCard(R.id.setting_item_notification_read_permission)
                .withTitle(context.getString(R.string.durec_setting_item_notification_access_title))
                .withIcon(R.drawable.durec_settings_usage_permission_icon)
                .withDotVisible(!AppPreferences.getInstance(context).isNotificationPromptShown())
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_notification_read_permission);
                });
    }

    /**
     * The dot follows the inverse of isUpgradeAppPrompted, and the click does not change it
     * either.
     */
    static SettingItem createUsagePermissionItem(Context context, ItemActionListener actionListener) {
        return SettingItem.createCard(R.id.setting_item_usage)
                .withTitle(context.getString(R.string.durec_setting_guide_open_permissions))
                .withIcon(R.drawable.durec_settings_usage_permission_icon)
                .withDotVisible(!AppPreferences.getInstance(context).isUpgradeAppPrompted())
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_usage);
                });
    }

    /**
     * Switch-type row whose operation text is the stored Google account name from AppPreferences;
     * a click forwards the logout id.
     */
    public static SettingItem createYoutubeLogoutItem(Context context, ItemActionListener actionListener) {
        return SettingItem.createSwitch(R.id.setting_item_ytb_logout)
                .withIcon(R.drawable.durec_setting_item_ytb_logout_selector)
                .withTitle(context.getString(R.string.durec_log_out_youtube_account))
                .withOperation(AppPreferences.getInstance(context).getGoogleAccountName())
                .withClickListener((v) -> {
                    actionListener.onItemClick(R.id.setting_item_ytb_logout);
                });
    }

    /**
     * Labels follow the order of MediaProfiles.getResolutions, so position i in the returned array
     * matches the index later passed to setResolutionByIndex.
     */
    static String[] getResolutionLabels() {
        List<Pair<Integer, Integer>> presets = MediaProfiles.getResolutions();
        // The list is copied into an array of the same size; an empty list yields an empty label
        // array.
        Pair<Integer, Integer> presetArray[] = new Pair[presets.size()];
        presets.toArray(presetArray);

        String[] allResolutions = new String[presetArray.length];
        for (int i = 0; i < presetArray.length; i++) {
            // Only the second value of each pair is shown, e.g. a pair (1280, 720) becomes "720p".
            allResolutions[i] = presetArray[i].second + "p";
        }

        return allResolutions;
    }

    /**
     * Prefers the saved resolution and falls back to the profile's current video resolution when
     * nothing is saved.
     */
    static String getCurrentResolutionLabel() {
        Pair<Integer, Integer> currentResolution = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getSavedResolution();
        if (currentResolution == null) {
            currentResolution = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getVideoResolution();
        }

        // Returns empty text rather than throwing when no pair is available or either side of it
        // is null.
        if (currentResolution == null || currentResolution.first == null || currentResolution.second == null) {
            return "";
        } else {
            // Uses the smaller side so orientation does not change the label: (1920, 1080) and
            // (1080, 1920) both give "1080p".
            return Math.min(currentResolution.first, currentResolution.second) + "p";
        }
    }

    /**
     * index must lie within getResolutions, or List.get throws IndexOutOfBoundsException before
     * anything is stored.
     */
    static void setResolutionByIndex(int index) {
        List<Pair<Integer, Integer>> presetList = MediaProfiles.getResolutions();
        MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).setVideoResolution(presetList.get(index));
        // autoUpdateQuality receives the same preset right after it is stored as the video
        // resolution.
        MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).autoUpdateQuality(presetList.get(index));
    }

    /**
     * Builds bitrate labels in getBitrates order, matching the index used by setBitrateByIndex.
     */
    static String[] getBitrateLabels(Context context) {
        List<Integer> bitrates = MediaProfiles.getBitrates();
        String[] result = new String[bitrates.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = formatBitrate(context, bitrates.get(i));
        }

        return result;
    }

    /**
     * Stores the bitrate at index in the same list; an index out of range throws from List.get and
     * stores nothing.
     */
    static void setBitrateByIndex(int index) {
        List<Integer> bitrates = MediaProfiles.getBitrates();
        MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).setVideoBitrate(bitrates.get(index));
    }

    /**
     * Formats the saved bitrate; a stored 0 shows the resource label from formatBitrate instead of
     * a number.
     */
    static String getCurrentBitrateLabel(Context context) {
        int bitrate = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getSavedBitrate();
        return formatBitrate(context, bitrate);
    }

    /**
     * The value is in bits per second and shown in megabits.
     */
    private static String formatBitrate(Context context, int bitrate) {
        if (bitrate == 0) {
            return context.getString(appstacks.message.R.string.Base_Widget_AppCompat_ListView_Menu);
        }

        // Whole megabits use integer division, so 8000000 gives "8 Mbps".
        if (bitrate % 1000000 == 0) {
            return bitrate / 1000000 + " Mbps";
        }

        // Otherwise float division keeps the fraction: 2500000 gives 2.5f and "2.5 Mbps".
        return bitrate / 1000000f + " Mbps";
    }

    /**
     * Labels follow getFrameRates order, matching the index used by setFramerateByIndex.
     */
    static String[] getFramerateLabels(Context context) {
        List<Integer> framerateList = MediaProfiles.getFrameRates();
        String[] frameRateLabels = new String[framerateList.size()];
        for (int i = 0; i < frameRateLabels.length; i++) {
            frameRateLabels[i] = formatFramerate(context, framerateList.get(i));
        }

        return frameRateLabels;
    }

    /**
     * A saved frame rate of 0 becomes the same resource label that a 0 bitrate gets.
     */
    static String getCurrentFramerateLabel(Context context) {
        int framerate = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getSavedFrameRate();
        return formatFramerate(context, framerate);
    }

    /**
     * The index is looked up in getFrameRates; an index out of range throws before anything is
     * stored.
     */
    static void setFramerateByIndex(int index) {
        MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).setVideoFrameRate(MediaProfiles.getFrameRates().get(index));
    }

    /**
     * Non-zero values are shown as they are, e.g. 30 becomes "30 FPS".
     */
    private static String formatFramerate(Context context, int framerate) {
        if (framerate == 0) {
            return context.getString(appstacks.message.R.string.Base_Widget_AppCompat_ListView_Menu);
        }

        return framerate + " FPS";
    }

    /**
     * Takes the first column of each LANGUAGES row, one name per row, keeping the table's order.
     */
    static String[] getLanguageNames() {
        String[] names = new String[LanguageUtil.LANGUAGES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = LanguageUtil.LANGUAGES[i][0];
        }

        return names;
    }

    // The first countdown entry means "no countdown" and maps to 0 seconds.
    private static int parseCountdownSeconds(Context context, String label) {
        // Starts from 0 so a null label, a label containing the first countdown array entry, or
        // text that fails to parse all give no countdown.
        int countdown = 0;
        if (label != null && !label.contains(context.getResources().getStringArray(com.calrevel.R.array.abc_allow_stacked_button_bar)[0])) {
            try {
                // Removes every "s" before parsing, so "5s" becomes 5; a parse failure is
                // swallowed and leaves 0.
                countdown = Integer.parseInt(label.replace("s", ""));
            } catch (NumberFormatException ignored) {
            }
        }

        // Logs the parsed value under the "settingdh" tag before returning it.
        Logger.log("settingdh", " countdown:" + countdown);

        return countdown;
    }


    /**
     * Reads the stored duration and formats it with formatCountdown, which parseCountdownSeconds
     * reverses.
     */
    static String getCountdownLabel(Context context) {
        int countdownDuration = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getCountdownDuration();
        return formatCountdown(context, countdownDuration);
    }

    /**
     * The label is expected in formatCountdown's form; it is parsed to seconds and stored in
     * MediaProfiles, with anything unreadable stored as 0.
     */
    static void setCountdownFromLabel(Context context, String label) {
        MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).setCountdownDuration(parseCountdownSeconds(context, label));

    }

    /**
     * 0 maps to the first entry of the countdown array and any other value gets an "s" suffix,
     * e.g. 10 becomes "10s", which parseCountdownSeconds turns back into 10.
     */
    private static String formatCountdown(Context context, int countdown) {
        if (countdown == 0) {
            return context.getResources().getStringArray(com.calrevel.R.array.abc_allow_stacked_button_bar)[0];
        }

        return countdown + "s";
    }

    /**
     * Writes the audio flag to MediaProfiles; isMicrophoneEnabled reads it back to seed the
     * microphone switch.
     */
    static void setMicrophoneEnabled(boolean checked) {
        MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).setAudioRecordEnabled(checked);
    }

    static boolean isMicrophoneEnabled() {
        return MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).isAudioRecordEnabled();
    }


    /**
     * Chooses the enabled or disabled watermark string by AdNoop.isAdEnabled.
     */
    static String getWatermarkStatusLabel(Context context) {
        if (AdNoop.isAdEnabled()) {
            return context.getString(R.string.durec_watermark_enabled);
        } else {
            return context.getString(R.string.durec_watermark_disabled);
        }
    }

    /**
     * Picks between the same two strings by AppPreferences.isOverlayStatusShown.
     */
    static String getWatermarkRecordStatusLabel(Context context) {
        if (AppPreferences.getInstance(context).isOverlayStatusShown()) {
            return context.getString(R.string.durec_watermark_enabled);
        } else {
            return context.getString(R.string.durec_watermark_disabled);
        }
    }

    /**
     * Reads the data-pipe entry with id 9 and expects JSON with a "channel" field holding the
     * channel address.
     */
    public static String getYoutubeChannelUrl(Context context) {
        String pipeId = DataPipeProvider.getInstance(context).getPipeId(9);
        // A null or empty entry returns the default channel address without any parsing.
        if (TextUtils.isEmpty(pipeId)) {
            return "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
        }

        String url = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
        try {
            // Malformed JSON or a missing "channel" key makes these calls throw JSONException,
            // which leaves url at the default assigned just above.
            JSONObject json = new JSONObject(pipeId);
            url = json.getString("channel");
        } catch (JSONException e) {

        }

        return url;
    }

    // Mode 2 is the basic mode; every other value is shown as standard.
    private static String getRecordModeLabel(Context context) {
        String stLabel = context.getString(R.string.durec_setting_record_mode_standard);
        String ptLabel = context.getString(R.string.durec_setting_record_mode_basic);

        int encodeLevel = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getEncodeLevel();

        // Level 0 returns the standard label explicitly, the same text the fallback gives.
        if (encodeLevel == 0) {
            return stLabel;
        } else if (2 == encodeLevel) {
            return ptLabel;
        }

        return stLabel;
    }

    // 102 is landscape, 103 is portrait, anything else follows the screen.
    static String getOrientationLabel(Context context) {
        // Any value other than 102 or 103 falls through to the third string resource.
        int orientationMode = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getOrientationMode();
        if (102 == orientationMode) {
            return context.getString(R.string.landscape);
        } else if (103 == orientationMode) {
            return context.getString(R.string.portrait);
        } else {
            return context.getString(appstacks.message.R.string.Base_Widget_AppCompat_ListView);
        }
    }

}
