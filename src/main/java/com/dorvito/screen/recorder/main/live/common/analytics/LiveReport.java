/*
 * Turns live-streaming user actions and outcomes into analytics events through static methods that
 * build a payload and pass it to Analytics, and for some events also to ReportEvents or
 * EventLogger. Most methods log under the "live_details" category with an action key and an
 * optional detail string, often joining several arguments with underscores. Others fill an Android
 * Bundle and log it under a short event name. No fields are kept, so one call never affects the
 * next. reportLiveFinish also runs reportSingleLiveFinish, and reportPaypalSubmitSuccess reads
 * stored YouTube settings when it is called.
 */
package com.dorvito.screen.recorder.main.live.common.analytics;

import android.os.Bundle;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

/**
 * Every member is static and there are no fields, so each method is used directly as
 * LiveReport.reportX(...). The literal key strings are what gets reported, so changing one here
 * changes the event name that is sent.
 */
public final class LiveReport {

    // ==================== 窗口入口 ====================

    public static void reportRecordWindowClick() {
        // The window entry and the notification entry share the live_window_click key and differ
        // only in the value, "window" or "noti". ReportEvents then gets its own source label.
        Analytics.logKeyValue("live_details", "live_window_click", "window");
        ReportEvents.clickLive("record_window");
    }

    /**
     * Mirrors reportRecordWindowClick, but with "noti" for Analytics and "notification" for
     * ReportEvents. The two label sets differ, so update both when adding a new entry source.
     */
    public static void reportNotificationClick() {
        Analytics.logKeyValue("live_details", "live_window_click", "noti");
        ReportEvents.clickLive("notification");
    }

    // ==================== 登录 / 绑定 ====================

    public static void reportLogin(String platform) {
        Analytics.logKeyValue("live_details", "live_login", platform);
    }

    public static void reportLoginSuccess(String platform) {
        // Uses the flagged variant with true, as the connect and verification results in this
        // class do, and also passes the platform to ReportEvents.
        Analytics.logKeyValueFlag("live_details", "live_login_suc", platform, true);
        ReportEvents.accountLoginSuccess(platform);
    }

    public static void reportLoginFail(String platform, String cause) {
        // The detail is platform + "_" + cause, so platform "youtube" with cause "timeout" logs
        // "youtube_timeout". A null cause becomes "youtube_null" through string concatenation,
        // while ReportEvents receives the two values separately.
        Analytics.logKeyValueFlag("live_details", "live_login_fail", platform + "_" + cause, true);
        ReportEvents.accountLoginFail(platform, cause);
    }

    public static void reportYoutubeRefresh() {
        // The ytb_rp, ytb_rp_fail and ytb_rp_suc events all pass null as the value, so only the
        // key tells them apart.
        Analytics.logKeyValue("live_details", "ytb_rp", null);
    }

    public static void reportYoutubeRefreshFail() {
        Analytics.logKeyValue("live_details", "ytb_rp_fail", null);
    }

    public static void reportYoutubeRefreshSuccess() {
        Analytics.logKeyValue("live_details", "ytb_rp_suc", null);
    }

    public static void reportLiveNoVerification() {
        Analytics.logKeyValue("live_details", "live_no_veri", null);
    }

    public static void reportNoVerificationConfirm() {
        Analytics.logKeyValue("live_details", "no_veri_confirm", null);
    }

    public static void reportLiveVerificationSuccess() {
        // Verification result keys are platform-specific. This generic key, the Facebook pair
        // below and the Twitch pair further down are counted separately.
        Analytics.logKeyValueFlag("live_details", "live_veri_suc", null, true);
    }

    public static void reportFacebookVerificationSuccess() {
        Analytics.logKeyValueFlag("live_details", "facebook_veri_suc", null, true);
    }

    public static void reportFacebookVerificationFail() {
        Analytics.logKeyValueFlag("live_details", "facebook_veri_fail", null, true);
    }

    // ==================== 设置 / 标题 ====================

    public static void reportLiveSettings(String platform) {
        Analytics.logKeyValue("live_details", "live_settings", platform);
    }

    public static void reportLiveTitleClose(String platform, boolean fromCancel) {
        // fromCancel picks the suffix: true with platform "twitch" logs "twitch_cancel", and false
        // logs "twitch_close". Both share the live_title_close key.
        String action = fromCancel ? "cancel" : "close";
        Analytics.logKeyValue("live_details", "live_title_close", platform + "_" + action);
    }

    public static void reportLiveTitle(String title) {
        // The user's title text is sent unchanged as the value. No trimming or length limit is
        // applied here, and reportLiveDescription does the same with the description.
        Analytics.logKeyValue("live_details", "live_title", title);
    }

    public static void reportLiveDescription(String description) {
        Analytics.logKeyValue("live_details", "live_description", description);
    }

    public static void reportLiveStartClick(String platform) {
        Analytics.logKeyValue("live_details", "live_start_click", platform);
    }

    // ==================== YouTube / Facebook ====================

    public static void reportYoutubeConnectSuccess() {
        Analytics.logKeyValueFlag("live_details", "connect_youtube_suc", null, true);
    }

    public static void reportYoutubeConnectFail(String cause) {
        // cause is passed through unchanged as the value. A null is not replaced with a default.
        Analytics.logKeyValueFlag("live_details", "connect_youtube_fail", cause, true);
    }

    public static void reportFacebookConnectSuccess() {
        Analytics.logKeyValueFlag("live_details", "connect_facebook_suc", null, true);
    }

    public static void reportFacebookConnectFail(String cause) {
        Analytics.logKeyValueFlag("live_details", "connect_facebook_fail", cause, true);
    }

    // ==================== 连接配置 ====================

    public static void reportLiveResolution(String platform, int targetW, int targetH,
                                             int actualW, int actualH) {
        // Joins the requested and actual sizes, so platform "youtube", target 1280x720 and actual
        // 854x480 give "youtube_1280x720_854x480". The ints are concatenated without padding, and
        // only "x" and "_" separate them.
        String detail = platform + "_" + targetW + "x" + targetH + "_" + actualW + "x" + actualH;
        Analytics.logKeyValueFlag("live_details", "live_resolution", detail, true);
    }

    public static void reportLivePrivacy(String platform, String privacy) {
        // The privacy string is appended after the platform, for example "youtube_public" when the
        // caller passes "public".
        Analytics.logKeyValueFlag("live_details", "live_privacy", platform + "_" + privacy, true);
    }

    public static void reportShareLive(String platform, String channel) {
        Analytics.logKeyValue("live_details", "share_live", platform + "_" + channel);
    }

    public static void reportLiveLogout(String platform) {
        Analytics.logKeyValue("live_details", "live_logout", platform);
    }

    public static void reportLiveLogoutConfirm(String platform) {
        Analytics.logKeyValue("live_details", "live_logout_confirm", platform);
    }

    /**
     * These keys are separate from live_logout and carry no platform value. The method a caller
     * uses decides which key the logout is counted under.
     */
    public static void reportYoutubeLogout() {
        Analytics.logKeyValue("live_details", "logout_youtube", null);
    }

    public static void reportYoutubeLogoutConfirm() {
        Analytics.logKeyValue("live_details", "logout_youtube_confirm", null);
    }

    public static void reportLiveRetry(String platform) {
        Analytics.logKeyValue("live_details", "live_retry", platform);
    }

    /**
     * live_nowifi and its _ok and _cancel follow-ups all carry the same platform value, so the
     * prompt and each answer can be matched per platform.
     */
    public static void reportLiveNoWifi(String platform) {
        Analytics.logKeyValue("live_details", "live_nowifi", platform);
    }

    public static void reportLiveNoWifiOk(String platform) {
        Analytics.logKeyValue("live_details", "live_nowifi_ok", platform);
    }

    public static void reportLiveNoWifiCancel(String platform) {
        Analytics.logKeyValue("live_details", "live_nowifi_cancel", platform);
    }

    // ==================== 直播状态 ====================

    public static void reportLiveStartTrue(String platform) {
        // The same "live_start_true" text also appears in reportLiveStartResult. There it is a
        // Bundle field of a "success" event, not a live_details key.
        Analytics.logKeyValueFlag("live_details", "live_start_true", platform, true);
    }

    public static void reportLiveState(String platform, String status) {
        Analytics.logKeyValueFlag("live_details", "live_state", platform + "_" + status, true);
    }

    public static void reportLiveDuration(String platform, long durationMs) {
        // Hands the raw millisecond duration to logTimed. reportLiveDurationOther instead sends
        // whole minutes, so the two duration reports use different units.
        Analytics.logTimed("live_details", "live_duration", platform, durationMs);
    }

    public static void reportLiveStop(String platform, String reason) {
        // Logs platform_reason and then reports the stop to ReportEvents with only the platform;
        // the reason is not forwarded.
        Analytics.logKeyValue("live_details", "live_stop", platform + "_" + reason);
        ReportEvents.clickStopLiveFloat(platform);
    }

    public static void reportLiveFinish(String status) {
        Analytics.logKeyValueFlag("live_details", "live_finish", status, true);
        // Passes status on as reportSingleLiveFinish's platform argument, so the same string shows
        // up both as the live_finish value and in that Bundle's "platform" field.
        reportSingleLiveFinish(status);
    }

    public static void reportSingleLiveFinish(String platform) {
        // Goes straight to EventLogger under the event name "fail" and skips Analytics. The
        // "event" field is what identifies this as a finish.
        Bundle b = new Bundle();
        b.putString("event", "single_live_finish");
        b.putString("platform", platform);
        EventLogger.getInstance().logEvent("fail", b);
    }

    // ==================== 悬浮窗操作 ====================

    public static void reportLiveCommentOpen(String platform, String source) {
        // source tells where the comment panel was opened from and is joined after the platform.
        // The close method below builds the same shape.
        Analytics.logKeyValue("live_details", "live_comment_open", platform + "_" + source);
    }

    public static void reportLiveCommentClose(String platform, String source) {
        Analytics.logKeyValue("live_details", "live_comment_close", platform + "_" + source);
    }

    public static void reportLiveCommentsShow(String platform) {
        Analytics.logKeyValue("live_details", "live_comments_show", platform);
    }

    public static void reportLiveCameraOpen(String platform) {
        Analytics.logKeyValue("live_details", "live_camera_open", platform);
    }

    public static void reportLiveCameraClose(String platform) {
        Analytics.logKeyValue("live_details", "live_camera_close", platform);
    }

    /**
     * action is free text from the caller, joined as platform_action under a single live_tools
     * key.
     */
    public static void reportLiveTools(String platform, String action) {
        Analytics.logKeyValue("live_details", "live_tools", platform + "_" + action);
    }

    public static void reportLiveInfoOpen(String platform) {
        Analytics.logKeyValue("live_details", "live_info_open", platform);
    }

    public static void reportLiveInfoClose(String platform) {
        Analytics.logKeyValue("live_details", "live_info_close", platform);
    }

    public static void reportLiveAudioOpen(String platform) {
        Analytics.logKeyValue("live_details", "live_audio_open", platform);
    }

    public static void reportLiveAudioClose(String platform) {
        Analytics.logKeyValue("live_details", "live_audio_close", platform);
    }

    // ==================== 直播数据 ====================

    public static void reportLiveLink(String platform, String url) {
        // The full URL is appended to the platform, so the value is as long as the link itself.
        Analytics.logKeyValueFlag("live_details", "live_link", platform + "_" + url, true);
    }

    public static void reportLiveVisitors(String platform, String count) {
        // The count comes in as a String and is joined as is, with no number parsing or formatting
        // here. reportLiveComments works the same way.
        Analytics.logKeyValueFlag("live_details", "live_visitors", platform + "_" + count, true);
    }

    public static void reportLiveComments(String platform, String count) {
        Analytics.logKeyValueFlag("live_details", "live_comments", platform + "_" + count, true);
    }

    public static void reportLiveError(String platform, String errorCode, Throwable t) {
        // Sends the throwable through reportException instead of a key-value event, labelled
        // platform_errorCode.
        Analytics.reportException(platform + "_" + errorCode, t);
    }

    // ==================== 引导 ====================

    public static void reportLiveGuideShow() {
        Analytics.logKeyValue("live_details", "live_guide_show", null);
    }

    public static void reportLiveGuideNext(String step) {
        // step is already a String here, unlike reportLiveGuideSkip.
        Analytics.logKeyValue("live_details", "live_guide_next", step);
    }

    public static void reportLiveGuideSkip(int step) {
        // Converts the int with String.valueOf, so step 2 logs "2".
        Analytics.logKeyValue("live_details", "live_guide_skip", String.valueOf(step));
    }

    public static void reportLiveGuideEnd() {
        Analytics.logKeyValue("live_details", "live_guide_end", null);
    }

    // ==================== 隐私 / 群组 ====================

    public static void reportLivePrivacyChange() {
        Analytics.logKeyValue("live_details", "live_privacy_change", null);
    }

    public static void reportLiveAddGroup() {
        Analytics.logKeyValue("live_details", "live_add_group", null);
    }

    public static void reportGroupNameEnter() {
        Analytics.logKeyValue("live_details", "group_name_enter", null);
    }

    public static void reportGroupSearch() {
        Analytics.logKeyValue("live_details", "group_search", null);
    }

    public static void reportGroupResultClick(String group) {
        // The chosen group name is logged as the value. The other group events in this section
        // send no value.
        Analytics.logKeyValue("live_details", "group_result_click", group);
    }

    public static void reportGroupSearchNoResult() {
        Analytics.logKeyValue("live_details", "group_search_noresult", null);
    }

    // ==================== Twitch ====================

    public static void reportTwitchConnectSuccess() {
        Analytics.logKeyValueFlag("live_details", "connect_twitch_suc", null, true);
    }

    public static void reportTwitchConnectFail(String cause) {
        // Twitch connect failures keep their own key, apart from the YouTube and Facebook connect
        // keys above.
        Analytics.logKeyValueFlag("live_details", "connect_twitch_fail", cause, true);
    }

    public static void reportTwitchVerificationSuccess() {
        Analytics.logKeyValueFlag("live_details", "twitch_veri_suc", null, true);
    }

    public static void reportTwitchVerificationFail(String cause) {
        Analytics.logKeyValueFlag("live_details", "twitch_veri_fail", cause, true);
    }

    public static void reportTwitchApiError(String cause) {
        // API errors use a key separate from connect and verification failures, with the cause as
        // the value.
        Analytics.logKeyValueFlag("live_details", "twitch_api_error", cause, true);
    }

    // ==================== 重连 ====================

    public static void reportLiveInterrupt(String platform) {
        Analytics.logKeyValue("live_details", "live_interrupt", platform);
    }

    public static void reportLiveReconnectStart(String step) {
        // The reconnect step is a caller-supplied string and links a start event to its matching
        // live_recon_suc.
        Analytics.logKeyValue("live_details", "live_recon_start", step);
    }

    public static void reportLiveReconnectSuccess(String step) {
        // live_recon_suc is also logged by reportLiveReconnectSuccessDuration, but through
        // logTimed with platform and milliseconds. Both methods share this key.
        Analytics.logKeyValue("live_details", "live_recon_suc", step);
    }

    public static void reportLiveReconnectSuccessDuration(String platform, long durationMs) {
        Analytics.logTimed("live_details", "live_recon_suc", platform, durationMs);
    }

    // ==================== YouTube 开播异常 ====================

    public static void reportYoutubeStartFailed(String cause) {
        Analytics.logKeyValue("live_details", "youtube_start_failed", cause);
        // Reports the cause twice: as a live_details value and as a ReportEvents failure with its
        // own event name.
        ReportEvents.reportFail("youtube_live_start_fail", cause);
    }

    public static void reportYoutubeStartException(int errorCode, String reason, String message) {
        // Logs a Bundle under its own event name rather than under live_details. The int code and
        // both strings go in as they are, and Bundle keeps null strings as null entries.
        Bundle bundle = new Bundle();
        bundle.putInt("code", errorCode);
        bundle.putString("reason", reason);
        bundle.putString("message", message);
        Analytics.logBundle("live_youtube_start_exception", bundle);
    }

    // ==================== 丢帧 ====================

    public static void reportDropFrames(String platform) {
        Analytics.logKeyValue("live_details", "drop_frames", platform);
    }

    // ==================== 分类 ====================

    public static void reportLiveCategory(String category) {
        Analytics.logKeyValue("live_details", "live_category", category);
    }

    public static void reportLiveCategorySearch(String query) {
        // The raw search text is sent as the value.
        Analytics.logKeyValue("live_details", "live_category_search", query);
    }

    public static void reportLiveCategoryAdd(String category) {
        Analytics.logKeyValue("live_details", "live_category_add", category);
    }

    // ==================== 嵌入 ====================

    public static void reportLiveEmbedOn() {
        Analytics.logKeyValue("live_details", "live_embed_on", null);
    }

    public static void reportLiveEmbedOff() {
        Analytics.logKeyValue("live_details", "live_embed_off", null);
    }

    // ==================== PayPal ====================

    public static void reportPaypalChangeClick() {
        Analytics.logKeyValue("live_details", "paypal_change_click", null);
    }

    public static void reportPaypalChange() {
        Analytics.logKeyValue("live_details", "paypal_change", null);
    }

    public static void reportLiveEvent(String eventName, String detail) {
        // Generic entry point: the caller chooses the action key. Any name passed is logged under
        // live_details without being checked against the fixed keys in this class.
        Analytics.logKeyValue("live_details", eventName, detail);
    }

    public static void reportMinimumAmount(String amount) {
        // amount is logged exactly as the caller formatted it.
        Analytics.logKeyValue("live_details", "minimum_amuont", amount);
    }

    public static void reportPaypalInputClick() {
        Analytics.logKeyValue("live_details", "paypal_input_click", null);
    }

    public static void reportPaypalSubmitSuccess() {
        // Both ids are read at call time from the YouTube settings singleton, obtained with the
        // application context. The value is userId_chatId, and if either getter returns null the
        // joined text contains "null".
        String chatId = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveChatId();
        String userId = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getUserIdentifier();
        Analytics.logKeyValue("live_details", "paypal_submit_suc", userId + "_" + chatId);
    }

    // ==================== 打赏 / 订阅 ====================

    public static void reportBroadcasterRecSuccess(String name) {
        Analytics.logKeyValue("live_details", "broadcaster_rec_suc", name);
    }

    public static void reportViewerShowDonation(String url) {
        Analytics.logKeyValue("live_details", "viewer_show_donation", url);
    }

    public static void reportBroadcasterShowDonation(String url) {
        Analytics.logKeyValue("live_details", "broadcaster_show_donation", url);
    }

    public static void reportBroadcasterShowSubscription(String url) {
        Analytics.logKeyValue("live_details", "broadcaster_show_subscription", url);
    }

    public static void reportPaypalUnbind() {
        // Uses Analytics.logValue rather than logKeyValue. The unbind, donate link, goal bar, news
        // notification, amount click, channel and draw methods below do the same.
        Analytics.logValue("live_details", "paypal_unbind", null);
    }

    public static void reportPaypalUnbindConfirm() {
        Analytics.logValue("live_details", "paypal_unbind_confirm", null);
    }

    // ==================== 打赏链接 / 目标 ====================

    public static void reportDonateLinkToggle(boolean enabled) {
        // enabled picks one of two keys instead of sending a boolean value: true logs
        // donate_link_enable and false logs donate_link_disable.
        Analytics.logValue("live_details", enabled ? "donate_link_enable" : "donate_link_disable", null);
    }

    public static void reportYoutubeCreateNull(String url) {
        Analytics.logKeyValue("live_details", "youtube_create_null", url);
    }

    public static void reportGoalBarToggle(boolean unfold) {
        // unfold true logs goal_bar_unfold, false logs goal_bar_fold; news notifications below
        // follow the same two-key pattern.
        Analytics.logValue("live_details", unfold ? "goal_bar_unfold" : "goal_bar_fold", null);
    }

    public static void reportNewsNotiToggle(boolean enabled) {
        Analytics.logValue("live_details", enabled ? "news_noti_open" : "news_noti_close", null);
    }

    public static void reportDonationAmountClick(int goalType, String amount) {
        // goalType(1) yields "sub_goal", giving the key "sub_goal_amount_click". Any other int,
        // including 0 or a negative, gives "donate_goal_amount_click".
        Analytics.logValue("live_details", goalType(goalType) + "_amount_click", amount);
    }

    // ==================== 频道选择 / 登录失败原因 ====================

    public static void reportLiveChooseChannel() {
        Analytics.logValue("live_details", "live_choose_channel", null);
    }

    public static void reportLiveLoginWebFail(String reason) {
        // reason is passed as the value through logValue and may be any caller string, null
        // included.
        Analytics.logValue("live_details", "live_login_web_fail", reason);
    }

    // ==================== 暂停 / 继续 ====================

    public static void reportLivePause(String reason) {
        // Logs a standalone "live_pause" Bundle event with the reason in its "from" field.
        // reportLiveContinue builds the same shape under "live_continue".
        Bundle b = new Bundle();
        b.putString("from", reason);
        Analytics.logBundle("live_pause", b);
    }

    public static void reportLiveContinue(String reason) {
        Bundle b = new Bundle();
        b.putString("from", reason);
        Analytics.logBundle("live_continue", b);
    }

    // ==================== 画板 ====================

    public static void reportDrawOpen() {
        // The value is fixed to "live" for both draw events. No platform is attached.
        Analytics.logValue("live_details", "draw_open", "live");
    }

    public static void reportDrawClose() {
        Analytics.logValue("live_details", "draw_close", "live");
    }

    // ==================== 直播创建模式 ====================

    public static void reportLiveCreateMode(String mode, boolean success, String failMsg) {
        // success is stored as a real boolean "result" field. failMsg goes under "error" whatever
        // it holds, null included.
        Bundle b = new Bundle();
        b.putString("mode", mode);
        b.putBoolean("result", success);
        b.putString("error", failMsg);
        Analytics.logBundle("live_create_mode", b);
    }

    // ==================== 认证流程 ====================

    public static void reportVeriEnterClick(String status) {
        Bundle b = new Bundle();
        b.putString("status", status);
        Analytics.logBundle("veri_enter_click", b);
    }

    public static void reportVeriGuideApply() {
        // Events with no parameters still pass a new empty Bundle rather than null.
        Analytics.logBundle("veri_guide_apply", new Bundle());
    }

    public static void reportVeriEditEmail() {
        Analytics.logBundle("veri_edit_email", new Bundle());
    }

    public static void reportVeriEditGameClick() {
        Analytics.logBundle("veri_edit_game_click", new Bundle());
    }

    public static void reportVeriEditGameSearch(String query) {
        // The game search text is stored under the "game" key.
        Bundle b = new Bundle();
        b.putString("game", query);
        Analytics.logBundle("veri_edit_game_search", b);
    }

    public static void reportVeriEditNote() {
        Analytics.logBundle("veri_edit_note", new Bundle());
    }

    public static void reportVeriApplyClick() {
        Analytics.logBundle("veri_apply_click", new Bundle());
    }

    public static void reportVeriRejectedReapplyClick() {
        Analytics.logBundle("veri_rejected_reapply_click", new Bundle());
    }

    public static void reportVeriInReviewReapplyClick() {
        Analytics.logBundle("veri_inreview_reapply_click", new Bundle());
    }

    public static void reportVeriApplySuccess() {
        Analytics.logBundle("veri_apply_suc", new Bundle());
    }

    // ==================== 直播开始结果 ====================

    public static void reportLiveStartResult(boolean success, boolean isFacebookStudio) {
        // isFacebookStudio true labels the platform "multicast", otherwise "YouTube". state is 0
        // for success and 1 for failure, the reverse of the 1-for-success mapping used by the auth
        // and token methods further down.
        Bundle b = new Bundle();
        b.putString("event", "live_start_true");
        b.putString("platform", isFacebookStudio ? "multicast" : "YouTube");
        b.putInt("state", success ? 0 : 1);
        Analytics.logBundle("success", b);
    }

    // ==================== 聊天 ====================

    public static void reportYoutubeCommentInputClick() {
        // A click event that names its page and button as Bundle fields.
        Bundle b = new Bundle();
        b.putString("page", "youtube_live_comment_window");
        b.putString("btn", "comment_input");
        Analytics.logBundle("click", b);
    }

    public static void reportYoutubeSendMessageSuccess() {
        Bundle b = new Bundle();
        // Message send outcomes share the generic "success" and "fail" event names and are told
        // apart by the "event" field.
        b.putString("event", "youtube_live_send_message_success");
        Analytics.logBundle("success", b);
    }

    public static void reportYoutubeSendMessageFail(String reason) {
        Bundle b = new Bundle();
        b.putString("event", "youtube_live_send_message_fail");
        // The failure reason goes under "cause", the same field name the other fail Bundles in
        // this class use.
        b.putString("cause", reason);
        Analytics.logBundle("fail", b);
    }

    // ==================== YouTube VIP ====================

    public static void reportYoutubeVipConditionFail(String reason) {
        Bundle b = new Bundle();
        // A VIP eligibility failure is logged as a generic "fail" event with the reason under
        // "cause".
        b.putString("event", "youtube_request_vip_not_accord_condition_fail");
        b.putString("cause", reason);
        Analytics.logBundle("fail", b);
    }

    // ==================== Twitch 注册 / YouTube 创建 ====================

    public static void reportTwitchLoadVerCodeFail() {
        // Carries only the "event" field, with no cause attached.
        Bundle b = new Bundle();
        b.putString("event", "twitch_load_ver_code_fail");
        Analytics.logBundle("fail", b);
    }

    public static void reportTwitchRegisterPage() {
        Bundle b = new Bundle();
        // A page view is logged as a "show" event with the page name as its only field.
        b.putString("page", "twitch_register");
        Analytics.logBundle("show", b);
    }

    public static void reportTwitchRegisterSuccess() {
        Bundle b = new Bundle();
        b.putString("event", "twitch_register_success");
        Analytics.logBundle("success", b);
    }

    public static void reportTwitchLoginOrRegisterSuccess() {
        Bundle b = new Bundle();
        b.putString("event", "twitch_login_or_register_success");
        Analytics.logBundle("success", b);
    }

    public static void reportYoutubeCreateApiSuccess() {
        Bundle b = new Bundle();
        b.putString("event", "youtube_create_api_success");
        Analytics.logBundle("success", b);
    }

    public static void reportYoutubeCreateApiFail(String cause) {
        Bundle b = new Bundle();
        b.putString("event", "youtube_create_api_success");
        b.putString("platform", cause);
        Analytics.logBundle("fail", b);
    }

    public static void reportLiveStateBeforePublishing(String cause) {
        Bundle b = new Bundle();
        b.putString("event", "live_state_before_publishing");
        b.putString("platform", cause);
        Analytics.logBundle("fail", b);
    }

    // ==================== 以下为 EventLogger 重复上报 ====================

    public static void reportFloatPause(String platform, String status) {
        // Builds one Bundle and sends it twice: first to Analytics as "click", then to EventLogger
        // under the same name. Every method from here to the end follows this pattern. The status
        // argument is stored under "source".
        Bundle b = new Bundle();
        b.putString("page", "live_float_window");
        b.putString("btn", "pause");
        b.putString("platform", platform);
        b.putString("source", status);
        Analytics.logBundle("click", b);
        // The same Bundle instance goes to both calls, so any new field must be put before the
        // Analytics call for both loggers to receive it.
        EventLogger.getInstance().logEvent("click", b);
    }

    public static void reportFloatStop(String platform, String source) {
        Bundle b = new Bundle();
        b.putString("page", "live_float_window");
        b.putString("btn", "stop");
        b.putString("platform", platform);
        b.putString("source", source);
        Analytics.logBundle("click", b);
        EventLogger.getInstance().logEvent("click", b);
    }

    public static void reportFloatTools(String platform, String source) {
        Bundle b = new Bundle();
        b.putString("page", "live_float_window");
        b.putString("btn", "tools");
        b.putString("platform", platform);
        b.putString("source", source);
        Analytics.logBundle("click", b);
        EventLogger.getInstance().logEvent("click", b);
    }

    public static void reportLiveDurationOther(String platform, long duration) {
        Bundle b = new Bundle();
        b.putString("event", "live_duration");
        b.putString("platform", platform);
        // Integer division by 60000 treats duration as milliseconds: 150000 logs 2, and anything
        // under 60000 logs 0.
        b.putLong("duration", duration / 60000);
        Analytics.logBundle("other", b);
        EventLogger.getInstance().logEvent("other", b);
    }

    public static void reportYoutubeAuthDialog(boolean success) {
        Bundle b = new Bundle();
        b.putString("page", "youtube_auth_dialog");
        // state is 1 when success is true and 0 otherwise.
        b.putInt("state", success ? 1 : 0);
        Analytics.logBundle("show", b);
        EventLogger.getInstance().logEvent("show", b);
    }

    public static void reportYoutubeAuthSuccess(boolean success) {
        Bundle b = new Bundle();
        b.putString("event", "youtube_auth_success");
        b.putInt("state", success ? 1 : 0);
        Analytics.logBundle("success", b);
        EventLogger.getInstance().logEvent("success", b);
    }

    public static void reportYoutubeAuthFail(boolean success, String from) {
        Bundle b = new Bundle();
        b.putString("event", "youtube_auth_fail");
        // state still mirrors the success flag, so a caller passing true logs a fail event with
        // state 1, alongside the cause.
        b.putInt("state", success ? 1 : 0);
        b.putString("cause", from);
        Analytics.logBundle("fail", b);
        EventLogger.getInstance().logEvent("fail", b);
    }

    public static void reportRefreshToken(boolean success) {
        Bundle b = new Bundle();
        // The refresh token attempt, success and fail events each send the flag as state, 1 or 0.
        b.putString("event", "refresh_token");
        b.putInt("state", success ? 1 : 0);
        Analytics.logBundle("other", b);
        EventLogger.getInstance().logEvent("other", b);
    }

    public static void reportRefreshTokenSuccess(boolean success) {
        Bundle b = new Bundle();
        b.putString("event", "refresh_token_success");
        b.putInt("state", success ? 1 : 0);
        Analytics.logBundle("success", b);
        EventLogger.getInstance().logEvent("success", b);
    }



    public static void reportRefreshTokenFail(boolean success, String from) {
        Bundle b = new Bundle();
        // The fail variant adds the caller's from text as "cause".
        b.putString("event", "refresh_token_fail");
        b.putInt("state", success ? 1 : 0);
        b.putString("cause", from);
        Analytics.logBundle("fail", b);
        EventLogger.getInstance().logEvent("fail", b);
    }

    public static void reportLiveLoginSuccess(String platform) {
        Bundle b = new Bundle();
        // Bundle counterpart of reportLoginSuccess. The live_login_suc name travels as a field of
        // a "success" event rather than as a live_details key.
        b.putString("event", "live_login_suc");
        b.putString("platform", platform);
        Analytics.logBundle("success", b);
        EventLogger.getInstance().logEvent("success", b);
    }


    public static void reportLiveLoginFailCause(String platform, String source) {
        Bundle b = new Bundle();
        b.putString("event", "live_login_fail");
        b.putString("platform", platform);
        // source is stored as "cause", next to the platform field.
        b.putString("cause", source);
        Analytics.logBundle("fail", b);
        EventLogger.getInstance().logEvent("fail", b);
    }


    public static void reportLiveLoginClick(String platform) {
        Bundle b = new Bundle();
        // Login clicks are tagged with the live_login page and the platform.
        b.putString("page", "live_login");
        b.putString("platform", platform);
        Analytics.logBundle("click", b);
        EventLogger.getInstance().logEvent("click", b);
    }

    public static void reportGiftWindowShow(String giftId, float weeks) {
        Bundle b = new Bundle();
        b.putString("page", "gift_window");
        b.putString("message", giftId);
        // weeks is stored as a float under "value". The live result dialog methods below store it
        // as a String under the same key.
        b.putFloat("value", weeks);
        Analytics.logBundle("show", b);
        EventLogger.getInstance().logEvent("show", b);
    }

    public static void reportLiveResultGiftShow(String giftId, String weeks) {
        Bundle b = new Bundle();
        // Shares the live_result_dialog page with the withdraw click and is told apart by the
        // "item" field rather than "btn".
        b.putString("page", "live_result_dialog");
        b.putString("item", "gift");
        b.putString("message", giftId);
        b.putString("value", weeks);
        Analytics.logBundle("show", b);
        EventLogger.getInstance().logEvent("show", b);
    }

    public static void reportLiveResultWithdrawClick(String giftId, String weeks) {
        Bundle b = new Bundle();
        b.putString("page", "live_result_dialog");
        // A "click" event whose "btn" field is "withdraw", with the same gift id and weeks fields
        // as the gift show event.
        b.putString("btn", "withdraw");
        b.putString("message", giftId);
        b.putString("value", weeks);
        Analytics.logBundle("click", b);
        EventLogger.getInstance().logEvent("click", b);
    }

    // ==================== 辅助 ====================

    private static String goalType(int type) {
        // Only 1 maps to "sub_goal". Every other value maps to "donate_goal".
        return type == 1 ? "sub_goal" : "donate_goal";
    }
}
