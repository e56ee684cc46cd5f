/*
 * Builds Android Bundle payloads for live-streaming tool screens and hands each one to
 * Analytics.logBundle under one of five event names: "click", "show", "success", "fail" or
 * "other". Click and show payloads name the screen with a "page" key and usually the control with
 * a "btn" key. Success, fail and other payloads instead carry an "event" key. Every method is
 * static and fills a new Bundle on each call; the class has no fields, so calls can come in any
 * order. Some methods also read the platform currently selected in LiveController at call time.
 */
package com.dorvito.screen.recorder.main.live.tools.analytics;

import android.os.Bundle;

import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.report.Analytics;

public class LiveToolsReporter {

    /**
     * The only method here that uses the create page value; all later live-tool clicks are logged
     * against setting, livetool or feature-specific pages.
     */
    public static void reportCreateLiveToolsClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_create");
        bundle.putString("btn","livetools");
        Analytics.logBundle("click",bundle);
    }
    /**
     * Fixed-label shortcut; reportSettingClick("delay") would produce an identical payload.
     */
    public static void reportDelayClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_setting");
        bundle.putString("btn","delay");
        Analytics.logBundle("click",bundle);
    }

    /**
     * The caller picks the btn label, so any button on the setting page can be logged without a
     * dedicated method. The string is stored unchanged.
     */
    public static void reportSettingClick(String btn) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_setting");
        bundle.putString("btn",btn);
        Analytics.logBundle("click",bundle);
    }
    /**
     * Produces a payload with page, btn, broadcast, an optional platform and state, where both
     * booleans become 1 or 0. YouTube is tested before multicast, so if both report as selected
     * only "youtube" is written. If neither is selected the platform key is left out. Example:
     * isStartEvent=true, state=false, multicast selected gives broadcast=1, platform=multicast,
     * state=0.
     */
    public static void reportOrientationClick(boolean isStartEvent,boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_pos_adjust");
        bundle.putString("btn","orientation");
        bundle.putInt("broadcast",isStartEvent ? 1 : 0);
        if(LiveController.isPlatformSelected(LiveController.PlatformType.YOUTUBE)){
            bundle.putString("platform","youtube");
        }else if(LiveController.isPlatformSelected(LiveController.PlatformType.MULTICAST)){
            bundle.putString("platform","multicast");
        }
        bundle.putInt("state",state?1:0);
        Analytics.logBundle("click",bundle);
    }
    /**
     * Same key set and platform rule as reportOrientationClick, differing only in the btn value.
     * Keeping the two aligned lets events from the position-adjust page be compared.
     */
    public static void reportPosAdjustLiveToolsClick(boolean isStartEvent,boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_pos_adjust");
        bundle.putString("btn","livetools");
        bundle.putInt("broadcast",isStartEvent ? 1 : 0);
        if(LiveController.isPlatformSelected(LiveController.PlatformType.YOUTUBE)){
            bundle.putString("platform","youtube");
        }else if(LiveController.isPlatformSelected(LiveController.PlatformType.MULTICAST)){
            bundle.putString("platform","multicast");
        }
        bundle.putInt("state",state?1:0);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Clicks on the livetool page: this and the next three methods differ only in btn and carry no
     * platform or broadcast data.
     */
    public static void reportDonationClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_livetool");
        bundle.putString("btn","donation");
        Analytics.logBundle("click",bundle);
    }

    public static void reportNewMessageClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_livetool");
        bundle.putString("btn","new_message");
        Analytics.logBundle("click",bundle);
    }

    public static void reportRewardListClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_livetool");
        bundle.putString("btn","reward_list");
        Analytics.logBundle("click",bundle);
    }

    public static void reportLiveGoalClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_livetool");
        bundle.putString("btn","live_goal");
        Analytics.logBundle("click",bundle);
    }

    /**
     * Toggle payload with a caller-supplied page. "enable" records the new switch position and
     * "broadcast" whether a live event is running, both as 1 or 0. Platform is resolved as in
     * reportOrientationClick, but there is no "state" key.
     */
    public static void reportNewMessageToggle(String page,boolean isOk,boolean isStartEvent) {
        Bundle bundle = new Bundle();
        bundle.putString("page",page);
        bundle.putString("btn","new_message");
        bundle.putInt("enable",isOk ? 1 : 0);
        bundle.putInt("broadcast",isStartEvent ? 1:0 );
        if(LiveController.isPlatformSelected(LiveController.PlatformType.YOUTUBE)){
            bundle.putString("platform","youtube");
        }else if(LiveController.isPlatformSelected(LiveController.PlatformType.MULTICAST)){
            bundle.putString("platform","multicast");
        }
        Analytics.logBundle("click",bundle);
    }

    /**
     * The int value is logged exactly as passed, with no range check or unit conversion, so the
     * caller decides its unit.
     */
    public static void reportSetTimeValue(int value) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_new_msg");
        bundle.putString("btn","set_time");
        bundle.putInt("value",value);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Same shape as reportNewMessageToggle, including the YouTube-first platform check; only btn
     * differs.
     */
    public static void reportRewardListToggle(String page,boolean isOk,boolean isStartEvent) {
        Bundle bundle = new Bundle();
        bundle.putString("page",page);
        bundle.putString("btn","reward_list");
        bundle.putInt("enable",isOk ? 1 : 0);
        bundle.putInt("broadcast",isStartEvent ? 1:0 );
        if(LiveController.isPlatformSelected(LiveController.PlatformType.YOUTUBE)){
            bundle.putString("platform","youtube");
        }else if(LiveController.isPlatformSelected(LiveController.PlatformType.MULTICAST)){
            bundle.putString("platform","multicast");
        }
        Analytics.logBundle("click",bundle);
    }

    /**
     * Fixed page and no broadcast or platform keys, unlike the toggles that take a page argument.
     */
    public static void reportTopRewardToggle(boolean isOk) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_reward_list");
        bundle.putString("btn","top_reward");
        bundle.putInt("enable",isOk ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }

    /**
     * One of two goal toggles (subscribe and donation) built like reportNewMessageToggle; the
     * caller supplies the page they were changed on.
     */
    public static void reportLiveGoalSubscribeToggle(String page,boolean isOk,boolean isStartEvent) {
        Bundle bundle = new Bundle();
        bundle.putString("page",page);
        bundle.putString("btn","live_goal_subscribe");
        bundle.putInt("enable",isOk ? 1 : 0);
        bundle.putInt("broadcast",isStartEvent ? 1:0 );
        if(LiveController.isPlatformSelected(LiveController.PlatformType.YOUTUBE)){
            bundle.putString("platform","youtube");
        }else if(LiveController.isPlatformSelected(LiveController.PlatformType.MULTICAST)){
            bundle.putString("platform","multicast");
        }
        Analytics.logBundle("click",bundle);
    }

    /**
     * Mirrors reportLiveGoalSubscribeToggle, differing only in btn.
     */
    public static void reportLiveGoalDonationToggle(String page,boolean isOk,boolean isStartEvent) {
        Bundle bundle = new Bundle();
        bundle.putString("page",page);
        bundle.putString("btn","live_goal_donation");
        bundle.putInt("enable",isOk ? 1 : 0);
        bundle.putInt("broadcast",isStartEvent ? 1:0 );
        if(LiveController.isPlatformSelected(LiveController.PlatformType.YOUTUBE)){
            bundle.putString("platform","youtube");
        }else if(LiveController.isPlatformSelected(LiveController.PlatformType.MULTICAST)){
            bundle.putString("platform","multicast");
        }
        Analytics.logBundle("click",bundle);
    }

    /**
     * Stored with putLong, whereas the donation goal uses putFloat and set_time uses putInt.
     * Anything reading "value" therefore has to check its type per btn.
     */
    public static void reportSubscribeGoalValue(long value) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_goals");
        bundle.putString("btn","subscribe_value");
        bundle.putLong("value",value);
        Analytics.logBundle("click",bundle);
    }

    /**
     * The float goes in unrounded, so a value such as 12.5 keeps its fraction in the payload.
     */
    public static void reportDonationGoalValue(float value) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_goals");
        bundle.putString("btn","donation_value");
        bundle.putFloat("value",value);
        Analytics.logBundle("click",bundle);
    }

    /**
     * btn is "vertical" when isLandscape is true and "horizontal" otherwise; the page comes from
     * the caller.
     */
    public static void reportOrientationChoice(String page,boolean isLandscape) {
        Bundle bundle = new Bundle();
        bundle.putString("page",page);
        bundle.putString("btn",isLandscape ? "vertical" :"horizontal" );
        Analytics.logBundle("click",bundle);
    }

    /**
     * Donation page clicks in this block all share the same page value and differ only in btn.
     */
    public static void reportEnableDonationClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_donation");
        bundle.putString("btn","enable_now");
        Analytics.logBundle("click",bundle);
    }


    /**
     * Records only the tap; the result of the submission is reported separately through
     * reportPaypalSubmitFail.
     */
    public static void reportSubmitPaypalClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_donation");
        bundle.putString("btn","submit_paypal");
        Analytics.logBundle("click",bundle);
    }

    /**
     * Logged under "fail" with an "event" key rather than page and btn. message and cause are
     * passed through as given; Bundle.putString accepts null values, so a missing cause still
     * logs.
     */
    public static void reportPaypalSubmitFail(String message,String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event","paypal_submit_fail");
        bundle.putString("message",message);
        bundle.putString("cause",cause);
        Analytics.logBundle("fail",bundle);
    }
    /**
     * Success event with no extra detail beyond its event name.
     */
    public static void reportPaypalUnbindSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event","paypal_unbind_success");
        Analytics.logBundle("success",bundle);
    }

    /**
     * Logged under "success" each time it is called; nothing here stops repeat reports for the
     * same setting.
     */
    public static void reportDonationMinSet() {
        Bundle bundle = new Bundle();
        bundle.putString("event","donation_min_set");
        Analytics.logBundle("success",bundle);
    }

    /**
     * Plain click with no extra values.
     */
    public static void reportCopyDonationUrlClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_donation");
        bundle.putString("btn","copy_donation_url");
        Analytics.logBundle("click",bundle);
    }

    /**
     * enable is 1 when the description switch is turned on and 0 when it is turned off.
     */
    public static void reportDonationDescToggle(boolean isOk) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_donation");
        bundle.putString("btn","donation_desc");
        bundle.putInt("enable",isOk ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }
    /**
     * Same 1/0 encoding as the other donation toggles.
     */
    public static void reportEnableDonationUrlToggle(boolean isOk) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_donation");
        bundle.putString("btn","enable_donation_url");
        bundle.putInt("enable",isOk ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }

    /**
     * The page comes from the caller, so one method serves every screen that links to donation
     * settings.
     */
    public static void reportOpenDonationSettingClick(String page) {
        Bundle bundle = new Bundle();
        bundle.putString("page",page);
        bundle.putString("btn","open_donation_setting");
        Analytics.logBundle("click",bundle);
    }

    /**
     * Unlike most toggles here, "state" is stored with putBoolean rather than as a 1/0 int.
     * Consumers must read this key as a boolean.
     */
    public static void reportCoverToggle(boolean isOpened) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_setting");
        bundle.putString("btn","cover");
        bundle.putBoolean("state",isOpened);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Show event carrying only the page, logged when the cover picker appears.
     */
    public static void reportCoverPickShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_coverpick");
        Analytics.logBundle("show",bundle);
    }

    /**
     * Click on the image option in the cover picker.
     */
    public static void reportCoverImageClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_coverpick");
        bundle.putString("btn","image");
        Analytics.logBundle("click",bundle);
    }


    /**
     * Preview show events put the variant in a "state" string ("ok" or "change"), while the
     * matching click methods below use "btn". Together they give paired impression and click
     * counts for each button.
     */
    public static void reportCoverPreviewOkShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_coverpreview");
        bundle.putString("state","ok");
        Analytics.logBundle("show",bundle);
    }
    /**
     * Counterpart of reportCoverPreviewOkShow for the change variant.
     */
    public static void reportCoverPreviewChangeShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_coverpreview");
        bundle.putString("state","change");
        Analytics.logBundle("show",bundle);
    }
    /**
     * Click matching the "ok" show event above.
     */
    public static void reportCoverPreviewOkClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_coverpreview");
        bundle.putString("btn","ok");
        Analytics.logBundle("click",bundle);
    }

    /**
     * Click matching the "change" show event above.
     */
    public static void reportCoverPreviewChangeClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_coverpreview");
        bundle.putString("btn","change");
        Analytics.logBundle("click",bundle);
    }

    /**
     * Reports the outcome of setting the cover; pairs with reportSetCoverFail.
     */
    public static void reportSetCoverSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event","youtube_set_cover_success");
        Analytics.logBundle("success",bundle);
    }

    /**
     * cause is stored unchanged, so its wording is set by the caller.
     */
    public static void reportSetCoverFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event","youtube_set_cover_fail");
        bundle.putString("cause",cause);
        Analytics.logBundle("fail",bundle);
    }

    /**
     * Shown-dialog event; reportCreateFailRepairClick logs the repair tap on the same page.
     */
    public static void reportCreateFailDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_create_fail_dialog");
        Analytics.logBundle("show",bundle);
    }

    /**
     * Click on the repair button of the create-fail dialog.
     */
    public static void reportCreateFailRepairClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_create_fail_dialog");
        bundle.putString("btn","repair");
        Analytics.logBundle("click",bundle);
    }

    /**
     * Repair outcome events carry no cause or other detail.
     */
    public static void reportRepairStartLiveFail() {
        Bundle bundle = new Bundle();
        bundle.putString("event","youtube_repair_startlive_fail");
        Analytics.logBundle("fail",bundle);
    }

    /**
     * Success counterpart of reportRepairStartLiveFail.
     */
    public static void reportRepairStartLiveSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event","youtube_repair_startlive_success");
        Analytics.logBundle("success",bundle);
    }

    /**
     * Uses a page name without the youtube prefix, unlike most pages here.
     */
    public static void reportStopDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page","live_stop_dialog");
        Analytics.logBundle("show",bundle);
    }

    /**
     * The platform here is a caller-supplied string rather than one read from LiveController, so
     * its values depend on the caller.
     */
    public static void reportStopDialogOkClick(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("page","live_stop_dialog");
        bundle.putString("btn","ok");
        bundle.putString("platform",type);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Livetool page click that opens the message robot screen.
     */
    public static void reportMessageRobotClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_livetool");
        bundle.putString("btn","message_robot");
        Analytics.logBundle("click",bundle);
    }

    /**
     * enable records the new switch position as 1 or 0.
     */
    public static void reportEnableRobotToggle(boolean isOk) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_message_robot");
        bundle.putString("btn","enable_robot");
        bundle.putInt("enable",isOk ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }
    /**
     * Show and ok-click events for the robot permission page share its page value.
     */
    public static void reportRobotPermissionShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_robot_manager_permission");
        Analytics.logBundle("show",bundle);
    }
    /**
     * Click counterpart of reportRobotPermissionShow.
     */
    public static void reportRobotPermissionOkClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_robot_manager_permission");
        bundle.putString("btn","ok");
        Analytics.logBundle("click",bundle);
    }

    /**
     * The result of enabling the robot is reported separately from the toggle click.
     */
    public static void reportEnableRobotSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event","youtube_enable_message_robot_success");
        Analytics.logBundle("success",bundle);
    }

    /**
     * Same structure as reportSetCoverFail: the event key plus a caller-supplied cause.
     */
    public static void reportEnableRobotFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event","youtube_enable_message_robot_fail");
        bundle.putString("cause",cause);
        Analytics.logBundle("fail",bundle);
    }

    /**
     * This and the next two methods are message-robot toggles with the same 1/0 enable encoding,
     * differing only in btn.
     */
    public static void reportSubscribeMessageToggle(boolean isOk) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_message_robot");
        bundle.putString("btn","subscribe_message");
        bundle.putInt("enable",isOk ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Same as reportSubscribeMessageToggle, with btn donation_message.
     */
    public static void reportDonationMessageToggle(boolean isOk) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_message_robot");
        bundle.putString("btn","donation_message");
        bundle.putInt("enable",isOk ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }
    /**
     * Same as reportSubscribeMessageToggle, with btn welcome_message.
     */
    public static void reportWelcomeMessageToggle(boolean isOk) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_message_robot");
        bundle.putString("btn","welcome_message");
        bundle.putInt("enable",isOk ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }
    /**
     * Success event without details about the message itself.
     */
    public static void reportCustomMessageSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event","youtube_robot_custom_message_success");
        Analytics.logBundle("success",bundle);
    }

    /**
     * Adds "newMessageEnable" from isStartMsg as 1 or 0 next to enable and broadcast. It does not
     * consult LiveController, so no platform key is ever written.
     */
    public static void reportSoundNotificationToggle(String page,boolean isOk,boolean isStartEvent,boolean isStartMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("page",page);
        bundle.putString("btn","sound_notification");
        bundle.putInt("enable",isOk ? 1 : 0);
        bundle.putInt("broadcast",isStartEvent ? 1 : 0);
        bundle.putInt("newMessageEnable",isStartMsg ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Clicks that open the subscribe sound choice on the new-message page.
     */
    public static void reportSubscribeSoundClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_new_msg");
        bundle.putString("btn","subscribe_sound");
        Analytics.logBundle("click",bundle);
    }

    /**
     * Clicks that open the donation sound choice on the new-message page.
     */
    public static void reportDonationSoundClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_new_msg");
        bundle.putString("btn","donation_sound");
        Analytics.logBundle("click",bundle);
    }

    /**
     * The chosen sound name goes into "btn", and the page value marks it as a subscription sound.
     */
    public static void reportSubscriptionSoundSelected(String sound) {
        Bundle bundle = new Bundle();
        bundle.putString("page","subscription_sound_selected");
        bundle.putString("btn",sound);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Same as reportSubscriptionSoundSelected, but the page marks a donation sound.
     */
    public static void reportDonationSoundSelected(String sound){
        Bundle bundle = new Bundle();
        bundle.putString("page","donation_sound_selected");
        bundle.putString("btn",sound);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Click that adds a custom reply on the message robot page.
     */
    public static void reportCustomReplyAddClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_message_robot");
        bundle.putString("btn","custom_reply_add");
        Analytics.logBundle("click",bundle);
    }

    /**
     * Show event where "value" tells whether the editor was opened to add a new reply or edit an
     * existing one.
     */
    public static void reportCustomReplyEditShow(boolean isAdd) {
        Bundle bundle = new Bundle();
        bundle.putString("page","custom_reply_edit");
        bundle.putString("value",isAdd ? "add" : "edit");
        Analytics.logBundle("show",bundle);
    }

    /**
     * Success event with no details about which message was deleted.
     */
    public static void reportDeleteCustomMessageSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event","delete_custom_message_success");
        Analytics.logBundle("success",bundle);
    }

    /**
     * enable is 1 when the reply's open-state switch is on.
     */
    public static void reportCustomReplyOpenStateToggle(boolean isOk) {
        Bundle bundle = new Bundle();
        bundle.putString("page","custom_reply_edit");
        bundle.putString("btn","open_state");
        bundle.putInt("enable",isOk ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Builds the same bundle as reportGoalStyleClick; only the event name ("show" versus "click")
     * tells impressions from selections. The style int is logged as given.
     */
    public static void reportGoalStyleShow(int style) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_goals");
        bundle.putString("btn","goal_style");
        bundle.putInt("value",style);
        Analytics.logBundle("show",bundle);
    }

    /**
     * Click counterpart of reportGoalStyleShow, with the same page, btn and value.
     */
    public static void reportGoalStyleClick(int style) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_goals");
        bundle.putString("btn","goal_style");
        bundle.putInt("value",style);
        Analytics.logBundle("click",bundle);
    }


    /**
     * Livetool page click for the broadcaster location feature.
     */
    public static void reportBroadcasterLocationClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_livetool");
        bundle.putString("btn","broadcaster_location");
        Analytics.logBundle("click",bundle);
    }

    /**
     * Livetool page click for the viewers location feature.
     */
    public static void reportViewersLocationClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_livetool");
        bundle.putString("btn","viewers_location");
        Analytics.logBundle("click",bundle);
    }

    /**
     * The time is logged as an int exactly as passed, with no check on its range.
     */
    public static void reportRankTimeValue(int time){
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_reward_list");
        bundle.putString("btn","rank_time");
        bundle.putInt("value",time);
        Analytics.logBundle("click",bundle);
    }

    /**
     * state is 1 when the account section is opened and 0 when it is closed, stored as an int.
     */
    public static void reportPaypalAccountToggle(boolean open) {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_donation");
        bundle.putString("btn","paypal_account");
        bundle.putInt("state",open?1:0);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Tap that starts an account check; its outcome is reported by one of the next three methods.
     */
    public static void reportPaypalCheckClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_donation");
        bundle.putString("btn","paypal_check");
        Analytics.logBundle("click",bundle);
    }

    /**
     * This and the next two methods are the only ones logged under "other", with one event name
     * for each check result: normal, limited or no result.
     */
    public static void reportPaypalAccountNormal() {
        Bundle bundle = new Bundle();
        bundle.putString("event","check_paypal_account_normal");
        Analytics.logBundle("other",bundle);
    }

    /**
     * Check result reported when the account is limited.
     */
    public static void reportPaypalAccountLimited() {
        Bundle bundle = new Bundle();
        bundle.putString("event","check_paypal_account_limited");
        Analytics.logBundle("other",bundle);
    }


    /**
     * Check result reported when the check returns no result.
     */
    public static void reportPaypalAccountNoResult() {
        Bundle bundle = new Bundle();
        bundle.putString("event","check_paypal_account_no_result");
        Analytics.logBundle("other",bundle);
    }



    /**
     * Plain click on the donation page, the last of the donation-page buttons.
     */
    public static void reportPaypalUrlClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_live_donation");
        bundle.putString("btn","paypal_url");
        Analytics.logBundle("click",bundle);
    }


}
