/*
 * Keeps the live-tools settings in one private SharedPreferences file, "sp_live_tools", behind a
 * lazily created shared instance; every write goes through apply(). Several setters also recompute
 * a shared overlay condition (YoutubeRecordingCondition, YoutubeAudioCondition or
 * LiveDonationCondition) from the new value and a sibling flag, so a flag and its condition stay
 * in step only when they change through these setters. Overlay positions are stored as four floats
 * per base key, with the suffixes _l, _t, _r and _b. Their defaults come from screen size and
 * dimension resources, given as fractions of the screen, with -1 in the sides that are not
 * computed. Account data arrives through saveAccount or saveAccountEntry, is checked by
 * isSetupComplete and is wiped by resetAccount using clearKeys.
 */
package com.dorvito.screen.recorder.main.live.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Range;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.donate.PaypalAccountResponse.PaypalAccount.PaypalVerification;
import com.dorvito.capturefree.recorder.api.model.donate.PaypalInfoResponse.PaypalInfo;
import com.dorvito.capturefree.recorder.api.playlist.Playlist.PlaylistItem;
import com.dorvito.capturefree.recorder.setting.TextSettingSaveRequest;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.overlay.LiveDonationCondition;
import com.dorvito.screen.recorder.main.donation.overlay.YoutubeAudioCondition;
import com.dorvito.screen.recorder.main.donation.overlay.YoutubeRecordingCondition;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.Arrays;
import java.util.List;

public class LiveToolsPrefs {
    /**
     * Created by the first getInstance call and reused after that; the context passed on any later
     * call is ignored.
     */
    private static LiveToolsPrefs instance;

    /**
     * Read by isAdUtldFlag with a default of true; isSetupComplete needs it to be true.
     */
    public static final String K_ADUTLD = "k_adutld";

    /**
     * Written by setSsudb; resetAccount reads it before clearing and then uses it for a
     * TextSettingSaveRequest.
     */
    public static final String KEY_STORE_PAYPAL_UID = "key_ssudb";
    public static final String KEY_STORE_PAYPAL_DL_URL = "k_rdlu";
    /**
     * Holds the minimum donation amount in cents; the key below holds an older whole-unit int that
     * getMinDonationAmount converts and removes.
     */
    public static final String k_min_donation_amount_cent = "k_min_donation_amount_cent";
    public static final String k_min_donation_amount = "k_min_donation_amount";
    /**
     * saveAccount fills it from the email field and saveAccountEntry from cancelUrl;
     * resetDonationLike blanks it, and an empty value makes isSetupComplete false.
     */
    public static final String k_pea = "k_pea";
    public static final String KEY_STORE_CHANNEL_ID = "key_channel_id";
    public static final String KEY_YOUTUBE_OPT_ID = "key_open_id";
    /**
     * This key and the next are not in clearKeys, so resetAccount leaves the stored user id and
     * account type in place.
     */
    private static final String KEY_STORE_PAYPAL_USER_ID = "key_userId";
    private static final String k_aty = "key_accountType";

    public static final String KEY_VIP_EMAIL = "key_vip_email";
    public static final String KEY_VIP_OFTEN_PLAY_LIST_ID = "key_vip_often_play_id";
    public static final String KEY_VIP_OFTEN_PLAY_LIST_TITLE = "key_vip_often_play_name";
    public static final String KEY_VIP_NOTES = "key_vip_notes";
    public static final String KEY_VIP_FB_ACCOUNT = "key_vip_fb_account";

    /**
     * Read with a default of true; it is in clearKeys, so a reset returns isLiveEmbed to true.
     */
    public static final String KEY_LIVE_EMBED = "key_live_embed";

    /**
     * Lower and upper bounds written by setAmountRange; getAmountRange reads them with defaults of
     * 10 and 500.
     */
    private static final String k_mdsc_l = "k_mdsc_l";
    private static final String k_mdsc_r = "k_mdsc_r";

    /**
     * resetAccount reads this flag before clearing and writes it back in the same edit, so an
     * account reset keeps it.
     */
    private static final String K_LTG = "k_ltg";

    /**
     * Base keys for overlay rects; each expands into four float entries through saveRect and
     * loadRect, and some are also read as older _x/_y points by loadPoint.
     */
    private static final String k_rilusl = "k_rilusl";
    private static final String k_rilusp = "k_rilusp";
    private static final String k_reward_info_lusl = "k_reward_info_lusl";
    private static final String k_reward_info_lusp = "k_reward_info_lusp";

    /**
     * Portrait-side counterparts of the keys above, chosen when the live or landscape flag is
     * false.
     */
    private static final String k_rrlbsl = "k_rrlbsl";
    private static final String k_rrlbsp = "k_rrlbsp";
    private static final String k_rilbsl = "k_rilbsl";
    private static final String k_rilbsp = "k_rilbsp";

    /**
     * These goal-amount and goal/over-screen flags feed refreshDonationOverlay through their
     * setters.
     */
    private static final String DONATION_GOAL_AMOUNT = "donation_goal_amount";
    private static final String SUB_GOAL_AMOUNT = "sub_goal_amount";
    private static final String DONATION_GOAL_ENABLE = "donation_goal_enable";
    private static final String DONATION_OVER_SCREEN = "donation_over_screen";
    private static final String SUBSCRIPTION_OVER_SCREEN = "subscription_over_screen";
    private static final String SUB_GOAL_ENABLE = "sub_goal_enable";


    /**
     * Listed in clearKeys, so resetAccount returns getTgv to 0.
     */
    public static final String k_tgv = "k_tgv";
    public static final String K_SRE = "k_sre";
    public static final String K_TRA = "k_tra";

    public static final String K_SMRSV = "k_smrsv";
    public static final String K_DMSRV = "k_dmrsv";
    public static final String K_WMSRV = "k_wmrsv";

    public static final String K_PPALMS = "k_ppalms";

    /**
     * Older single-point keys, read only through getGoalLeftPoint and getGoalPortraitPoint.
     */
    private static final String k_goall = "k_goall";
    private static final String k_goalp = "k_goalp";

    /**
     * Rect keys for goal positions; setGoalRect writes the two ending in "p" and setGoalRectAlt
     * writes the two ending in "l".
     */
    private static final String k_goausll = "k_goausll";
    private static final String k_goalusp = "k_goalusp";
    private static final String k_goabsll = "k_goabsll";
    private static final String k_goalbsp = "k_goalbsp";

    private static final String KEY_SHOW_RANK_TO_ANCHOR = "key_show_rank_to_anchor";
    private static final String KEY_SHOW_RANK_TO_USER = "key_show_rank_to_user";
    private static final String K_TOP_MAX_DONATION = "k_top_max_donation";

    private static final String KEY_DISPLAY_DURATION = "k_display_duration";


    /**
     * This key and the next are the pair that drives YoutubeAudioCondition.
     */
    private static final String K_LIVE_NOTI_N = "key_live_noti_n";
    private static final String KEY_RITU_K = "key_ritu_k";
    private static final String K_ENABLE_DONATION = "key_enable_donation";

    /**
     * Flags for the message robot; resetAccount clears none of them.
     */
    private static final String KEY_ROBOT_SEND_SUBSCRIBE_MSG = "key_robot_send_subscribe_msg_n";
    private static final String KEY_ROBOT_SEND_REWARD_MSG = "key_robot_send_rewrad_msg_n";
    private static final String KEY_ROBOT_SEND_WELCOME_MSG = "key_robot_send_welcome_msg_n";
    private static final String KEY_ROBOT_SEND_WELCOME_DURATION = "key_robot_send_welcome_duration";
    public static final String KEY_ROBOT_CHANNEL_ID = "key_robot_channel_id";
    public static final String KEY_ROBOT_REAUTHORIZE = "key_robot_reauthorize";
    public static final String KEY_MESSAGE_ROBOT_ENABLED = "key_message_robot";

    /**
     * Package-private keys; status 3 counts as granted, and the default is 1.
     */
    static final String KEY_VIP_STATUS = "key_vip_status";
    static final String KEY_VIP_GRANTED_TIPS_SHOWED = "key_vip_granted_tips_showed";
    static final String KEY_VIP_GRANT_FAILED_TIPS_SHOWED = "key_vip_grant_failed_tips_showed";
    static final String KEY_VIP_REJECT_TS = "key_vip_reject_ts";

    /**
     * Counter kept by increaseVipToastCheckCount, which stops raising it after 3.
     */
    private static final String KEY_VIP_TOAST_CHECK_COUNT = "key_vip_toast_check_count";

    public static final String KEY_REQUEST_VIP_CLICKED = "key_request_vip_clicked";
    public static final String KEY_VIP_GUIDE_APPLIED = "key_vip_guide_applied";
    public static final String KEY_LIVE_TOOLS_LAN_LOCATION = "key_live_info_location_lan";
    public static final String KEY_LIVE_TOOLS_PORT_LOCATION = "key_live_info_location_port";
    public static final String K_RCYFF = "k_rcyff";

    /**
     * Prefix only; the full key appends the boolean's text, for example "key_rivh_true" for
     * landscape.
     */
    public static final String K_RIVH = "key_rivh_";
    public static final String KEY_SHOW_YTB_SUBSCRIBE_GUIDE = "key_show_ytb_subscribe_guide_dialog";

    /**
     * Used as the full key, trailing underscore included, by the new-message audio switch.
     */
    private static final String KEY_NEW_MSG_AUDIO = "key_new_msg_audio_";

    private static final String KEY_NEW_MSG_AUDIO_SUBSCRIBE = "key_new_msg_audio_subscribe";
    private static final String KEY_NEW_MSG_AUDIO_DONATION = "key_new_msg_audio_donation";

    private static final String KEY_SHOW_LIVE_EMBED_HINT = "key_live_embed_error_showed";
    private static final String KEY_PENDING_FIRST_REPORT = "key_pending_first_report";

    /**
     * Fixed list of 14 keys removed by resetAccount; keys left out of it survive an account reset.
     */
    private static final List<String> clearKeys = Arrays.asList(
            KEY_STORE_PAYPAL_UID,
            KEY_STORE_PAYPAL_DL_URL,
            k_min_donation_amount_cent,
            k_min_donation_amount,
            k_pea,
            KEY_STORE_CHANNEL_ID,
            KEY_YOUTUBE_OPT_ID,
            KEY_VIP_EMAIL,
            KEY_VIP_OFTEN_PLAY_LIST_ID,
            KEY_VIP_OFTEN_PLAY_LIST_TITLE,
            KEY_VIP_NOTES,
            KEY_VIP_FB_ACCOUNT,
            KEY_LIVE_EMBED,
            k_tgv);

    /**
     * Backing store shared by every accessor; it is opened once in the constructor.
     */
    private SharedPreferences prefs;
    protected Context context;

    /**
     * Prefers the application context so the shared instance does not hold an activity; it falls
     * back to the given context if getApplicationContext returns null.
     */
    protected LiveToolsPrefs(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        prefs = this.context.getSharedPreferences("sp_live_tools", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked creation under the class lock means only one instance is built, even when
     * threads race on the first call.
     */
    public static LiveToolsPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (LiveToolsPrefs.class) {
                if (instance == null) {
                    instance = new LiveToolsPrefs(context);
                }
            }
        }
        return instance;
    }

    /**
     * The condition is computed from the new anchor value and the stored user flag before the
     * write: isShow false and user true gives state true.
     */
    protected void setShowRankToAnchor(boolean isShow) {
        boolean state = !isShow && isShowRankToUser();
        YoutubeRecordingCondition.getInstance().setState(state);
        prefs.edit().putBoolean(KEY_SHOW_RANK_TO_ANCHOR, isShow).apply();
    }

    protected boolean isShowRankToAnchor() {
        return prefs.getBoolean(KEY_SHOW_RANK_TO_ANCHOR, false);
    }

    /**
     * Mirrors setShowRankToAnchor: the state is true only when the stored anchor flag is false and
     * the new user flag is true.
     */
    protected void setShowRankToUser(boolean isShow) {
        boolean state = !isShowRankToAnchor() && isShow;
        YoutubeRecordingCondition.getInstance().setState(state);
        prefs.edit().putBoolean(KEY_SHOW_RANK_TO_USER, isShow).apply();
    }

    protected boolean isShowRankToUser() {
        return prefs.getBoolean(KEY_SHOW_RANK_TO_USER, false);
    }

    /**
     * The default of true holds until setTopMaxDonation stores a value.
     */
    public boolean isTopMaxDonation() {
        return prefs.getBoolean(K_TOP_MAX_DONATION, true);
    }

    public void setTopMaxDonation(boolean isTop) {
        prefs.edit().putBoolean(K_TOP_MAX_DONATION, isTop).apply();
    }

    /**
     * Only enableLtg sets this flag, and no method here clears it; resetAccount rewrites whatever
     * value it finds.
     */
    public boolean isLtgEnabled() {
        return prefs.getBoolean(K_LTG, false);
    }

    public void enableLtg() {
        prefs.edit().putBoolean(K_LTG, true).apply();
    }

    // ------ live info/reward guide location ---------------------------------

    public void setInfoRect(boolean live, RectF rect) {
        // The live flag picks the key; getInfoRect reads k_rilusl on its landscape branch and
        // k_rrlbsl otherwise, so callers must pass matching flag values.
        if (live) {
            saveRect(k_rilusl, rect);
        } else {
            saveRect(k_rrlbsl, rect);
        }
    }

    /**
     * On the landscape branch the computed default is first overridden by any older point at
     * k_rilusl_x/_y, and then by any stored rect at k_rilusl, so a stored rect wins over the
     * point, which wins over the computed value. On the other branch computeInfoRect(true, true)
     * places the default lower by the info layout height plus the bubble margin, and no point is
     * consulted.
     */
    public RectF getInfoRect(boolean landscape) {
        if (landscape) {
            RectF lan = computeInfoRect(false, true);
            PointF point = loadPoint(k_rilusl, lan.left, lan.top);
            lan = new RectF(point.x, point.y, lan.right, lan.bottom);
            return loadRect(k_rilusl, lan.left, lan.top, lan.right, lan.bottom);
        } else {
            RectF lan = computeInfoRect(true, true);
            return loadRect(k_rrlbsl, lan.left, lan.top, lan.right, lan.bottom);
        }
    }

    public void setInfoRectAlt(boolean live, RectF rect) {
        if (live) {
            saveRect(k_rilusp, rect);
        } else {
            saveRect(k_rrlbsp, rect);
        }
    }

    /**
     * Same layering as getInfoRect, using the _p keys, with computeInfoRect called with landscape
     * false for the proportions.
     */
    public RectF getInfoRectAlt(boolean landscape) {
        if (landscape) {
            RectF lan = computeInfoRect(false, false);
            PointF point = loadPoint(k_rilusp, lan.left, lan.top);
            lan = new RectF(point.x, point.y, lan.right, lan.bottom);
            return loadRect(k_rilusp, lan.left, lan.top, lan.right, lan.bottom);
        } else {
            RectF lan = computeInfoRect(true, false);
            return loadRect(k_rrlbsp, lan.left, lan.top, lan.right, lan.bottom);
        }
    }

    /**
     * The live flag picks between k_reward_info_lusl and k_rilbsl, the same keys that
     * getRewardInfoRect reads for landscape true and false.
     */
    public void setRewardInfoRect(boolean live, RectF rect) {
        if (live) {
            saveRect(k_reward_info_lusl, rect);
        } else {
            saveRect(k_rilbsl, rect);
        }
    }

    /**
     * computeRewardRect is called with updated true here, so its default is (-1,-1,-1,-1). The
     * portrait branch then lets an older point at k_rilbsl_x/_y replace left and top before the
     * stored rect is applied.
     */
    public RectF getRewardInfoRect(boolean landscape) {
        if (landscape) {
            RectF lan = computeRewardRect(landscape, true);
            return loadRect(k_reward_info_lusl, lan.left, lan.top, lan.right, lan.bottom);
        } else {
            RectF port = computeRewardRect(landscape, true);
            PointF point = loadPoint(k_rilbsl, port.left, port.top);
            port = new RectF(point.x, point.y, port.right, port.bottom);
            return loadRect(k_rilbsl, port.left, port.top, port.right, port.bottom);
        }
    }

    public void setRewardInfoRectAlt(boolean live, RectF rect) {
        if (live) {
            saveRect(k_reward_info_lusp, rect);
        } else {
            saveRect(k_rilbsp, rect);
        }
    }

    /**
     * With updated false, the landscape default from computeRewardRect carries top and right
     * fractions; portrait still gets all -1, and an older point may then set left and top.
     */
    public RectF getRewardInfoRectAlt(boolean landscape) {
        if (landscape) {
            RectF lan = computeRewardRect(landscape, false);
            return loadRect(k_reward_info_lusp, lan.left, lan.top, lan.right, lan.bottom);
        } else {
            RectF port = computeRewardRect(landscape, false);
            PointF point = loadPoint(k_rilbsp, port.left, port.top);
            port = new RectF(point.x, point.y, port.right, port.bottom);
            return loadRect(k_rilbsp, port.left, port.top, port.right, port.bottom);
        }
    }

    /**
     * Returns left and top as fractions of the screen, with -1 for right and bottom. Example in
     * landscape on a 1080x2340 screen: the divisors are 2340 and 1080. A 24px left margin gives
     * about 0.0103. A 30px top margin plus a 60px statusHeight gives 90/1080, about 0.083; with
     * belowInfo the layout height and bubble margin are added to the top offset first.
     */
    private static RectF computeInfoRect(boolean belowInfo, boolean landscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int sw = DeviceRomUtils.getScreenWidth(context);
        int sh = DeviceRomUtils.getScreenHeight(context);

        int percentageW;
        int percentageH;

        // Taking max/min of the reported sizes gives the same divisors whichever way the device
        // currently reports width and height; only the landscape flag decides which side is which.
        if (landscape) {
            percentageW = Math.max(sw, sh);
            percentageH = Math.min(sw, sh);
        } else {
            percentageW = Math.min(sw, sh);
            percentageH = Math.max(sw, sh);
        }

        Resources resources = context.getResources();
        int rewardGuidanceMarginTop = resources.getDimensionPixelOffset(R.dimen.durec_live_reward_guidance_bubble_margin_top);
        // With belowInfo false this adds nothing, so the default sits directly at the top margin.
        int layoutHeight = belowInfo ? resources.getDimensionPixelOffset(R.dimen.durec_live_info_location_layout_height) + rewardGuidanceMarginTop : 0;

        int statusHeight = resources.getDimensionPixelOffset(com.calrevel.R.dimen.submenuarrow);
        int marginLeftOffset = resources.getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
        int offsetYOffset = resources.getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin);
        offsetYOffset += layoutHeight;

        offsetYOffset += statusHeight;
        return new RectF(marginLeftOffset * 1.0f / percentageW, offsetYOffset * 1.0f / percentageH, -1, -1);
    }

    /**
     * Only landscape with updated false produces values: top from the top margin over sh and right
     * from a margin over sw. This uses the raw reported sizes, so the result depends on the
     * current orientation. Every other case returns all -1.
     */
    private static RectF computeRewardRect(boolean landscape, boolean updated) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int sw = DeviceRomUtils.getScreenWidth(context);
        int sh = DeviceRomUtils.getScreenHeight(context);

        Resources resources = context.getResources();
        if (landscape && !updated) {
            int donateLeft = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_donate_info_right_margin);
            int donateTop = resources.getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin);

            // margins as fractions of the screen size
            return new RectF(-1, donateTop * 1.0f / sh, donateLeft * 1.0f / sw, -1);
        } else {
            return new RectF(-1, -1, -1, -1);
        }
    }

    /**
     * All four sides go into one edit, so a reader never sees a half-written rect from this call;
     * rect must be non-null because its fields are read directly.
     */
    private void saveRect(String key, RectF rect) {
        prefs.edit().putFloat(key + "_l", rect.left).putFloat(key + "_t", rect.top).putFloat(key + "_r", rect.right)
                .putFloat(key + "_b", rect.bottom).apply();
    }

    // legacy storage of a single point
    @Deprecated
    private PointF loadPoint(String key, float defX, float defY) {
        // Only reads; the x and y values come from the _x and _y entries and fall back to the
        // given defaults independently.
        return new PointF(prefs.getFloat(key + "_x", defX), prefs.getFloat(key + "_y", defY));
    }

    /**
     * Each side falls back on its own, so a key with only some sides stored yields a mix of stored
     * and default values.
     */
    private RectF loadRect(String key, float defLeft, float defTop, float defRight, float defBottom) {
        return new RectF(prefs.getFloat(key + "_l", defLeft), prefs.getFloat(key + "_t", defTop),
                prefs.getFloat(key + "_r", defRight), prefs.getFloat(key + "_b", defBottom));
    }
    // ------ end live info/reward guide location ---------------------------------


    // reset  ---------------------------------------------------------------------
    public void resetDonationLike() {
        // Stores an empty string rather than removing the key, so getPeaValue returns "" and
        // isSetupComplete becomes false.
        prefs.edit().putString(k_pea, "")
                .apply();
    }

    public void resetDonationState() {
        // Removing the two flags restores their read defaults: false for the donation goal and
        // true for isEnableDonation. The user rank flag is written directly, so neither
        // YoutubeRecordingCondition nor refreshDonationOverlay is recomputed here.
        prefs.edit()
                .remove(DONATION_GOAL_ENABLE)
                .remove(K_ENABLE_DONATION)
                .putBoolean(KEY_SHOW_RANK_TO_USER, false)
                .apply();
    }
    // end reset  ---------------------------------------------------------------------

    public String getPeaValue() {
        // An empty value here alone makes isSetupComplete false.
        return prefs.getString(k_pea, "");
    }

    public String getRdluValue() {
        return prefs.getString(KEY_STORE_PAYPAL_DL_URL, "");
    }

    public void setSsudb(String uid) {
        // Null and empty input both store "", so the stored value is never null.
        if (TextUtils.isEmpty(uid)) {
            uid = "";
        }
        prefs.edit().putString(KEY_STORE_PAYPAL_UID, uid).apply();
    }

    public String getSsudb() {
        return prefs.getString(KEY_STORE_PAYPAL_UID, "");
    }

    /**
     * The minimum amount is written first in its own edit, which also drops the older whole-unit
     * key; the remaining five fields then go in one edit. paypalInfo must be non-null.
     */
    public void saveAccount(PaypalInfo paypalInfo) {
        saveMinDonationAmount(paypalInfo.minRewardAmount);
        prefs.edit()
                .putString(KEY_STORE_PAYPAL_USER_ID, paypalInfo.userId)
                .putString(k_aty, paypalInfo.accountType)
                .putString(k_pea, paypalInfo.email)
                .putString(KEY_STORE_PAYPAL_DL_URL, paypalInfo.donateUrl)
                .putBoolean(K_ENABLE_DONATION, paypalInfo.isEnabled())
                .apply();
    }

    /**
     * Reuses the saveAccount keys with other fields: token as user id, message as account type,
     * cancelUrl under k_pea, description as the download URL, and type cast to long as the minimum
     * amount.
     */
    public void saveAccountEntry(PaypalVerification paypalEntry) {
        saveMinDonationAmount((long) paypalEntry.type);
        prefs
                .edit()
                .putString(KEY_STORE_PAYPAL_USER_ID, paypalEntry.token)
                .putString(k_aty, paypalEntry.message)
                .putString(k_pea, paypalEntry.cancelUrl)
                .putString(KEY_STORE_PAYPAL_DL_URL, paypalEntry.description)
                .putBoolean(K_ENABLE_DONATION, paypalEntry.isApproved())
                .apply();
    }

    public String getUserId() {
        return prefs.getString(KEY_STORE_PAYPAL_USER_ID, "");
    }

    public String getOpenId() {
        return prefs.getString(KEY_YOUTUBE_OPT_ID, "");
    }

    public void setOpenId(String id) {
        prefs.edit().putString(KEY_YOUTUBE_OPT_ID, id).apply();
    }

    public String getChannelId() {
        return prefs.getString(KEY_STORE_CHANNEL_ID, "");
    }

    public void setChannelId(String id) {
        prefs.edit().putString(KEY_STORE_CHANNEL_ID, id).apply();
    }

    /**
     * Returns 40% of the longer screen side, for example 2340 * 0.4 = 936; it uses the context
     * passed in, not the stored one.
     */
    public int getBubbleWidth(Context context) {
        int screenWidth = DeviceRomUtils.getScreenWidth(context);
        int screenHeight = DeviceRomUtils.getScreenHeight(context);
        return (int) (Math.max(screenWidth, screenHeight) * 0.4f);
    }

    public int getDonationComponentHeight(Context context) {
        Resources resources = context.getResources();
        return resources.getDimensionPixelOffset(R.dimen.live_tool_donation_component_height);
    }

    public void setAdUtldFlag(boolean utld) {
        prefs.edit().putBoolean(K_ADUTLD, utld).apply();
    }

    /**
     * Defaults to true, so a fresh install passes this part of isSetupComplete.
     */
    public boolean isAdUtldFlag() {
        return prefs.getBoolean(K_ADUTLD, true);
    }

    /**
     * True only when all four hold: a non-empty uid, the flag true, a non-empty k_pea and a
     * non-empty download URL. A fresh install fails on the empty uid.
     */
    public boolean isSetupComplete() {
        boolean empty1 = TextUtils.isEmpty(getSsudb());
        boolean istglfs = isAdUtldFlag();

        boolean empty2 = TextUtils.isEmpty(getPeaValue());
        boolean empty3 = TextUtils.isEmpty(getRdluValue());
        return !empty1
                && istglfs
                && !empty2
                && !empty3;
    }

    public void resetAccount() {
        // The flag and the uid are captured before the edit, because the uid key is in clearKeys
        // and would read empty afterwards.
        boolean ltg = prefs.getBoolean(K_LTG, false);
        String uid = getSsudb();

        SharedPreferences.Editor edit = prefs.edit();
        for (String key : clearKeys) {
            edit.remove(key);
        }
        // The flag is written back in the same edit that removes the keys, so it is never seen as
        // missing.
        edit.putBoolean(K_LTG, ltg)
                .apply();

        // With no uid stored there is nothing to send, and the method returns after clearing.
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // The request is built with null as its first argument and the old uid as its second, and
        // is started through retry().
        TextSettingSaveRequest request = new TextSettingSaveRequest(null, uid);
        request.retry();
    }

    public void setDonationGoalAmount(float goalAmount) {
        prefs.edit().putFloat(DONATION_GOAL_AMOUNT, goalAmount).apply();
    }

    public void setSubGoalAmount(int subGoalAmount) {
        prefs.edit().putInt(SUB_GOAL_AMOUNT, subGoalAmount).apply();
    }

    /**
     * The default goal is 10.0 until a value is stored.
     */
    public float getDonationGoalAmount() {
        return prefs.getFloat(DONATION_GOAL_AMOUNT, 10.0f);
    }

    /**
     * The default subscription goal is 20.
     */
    public int getSubGoalAmount() {
        return prefs.getInt(SUB_GOAL_AMOUNT, 20);
    }

    public boolean isBothOverScreen() {
        return isDonationOverScreen() && isSubscriptionOverScreen();
    }

    public boolean isAnyGoalEnabled() {
        return isDonationGoalEnabled() || isSubGoalEnabled();
    }

    /**
     * The state is true when any goal is enabled and the two over-screen flags are not both set.
     * Example: donation goal on, donation over screen on, subscription over screen off gives true.
     */
    public void refreshDonationOverlay() {
        boolean state = !isBothOverScreen() && isAnyGoalEnabled();
        LiveDonationCondition.getInstance().setState(state);
    }

    protected void setSubscriptionOverScreen(boolean isOverScreen) {
        // The write comes before the refresh because apply() updates the in-memory values at once,
        // so refreshDonationOverlay reads the new flag.
        prefs.edit().putBoolean(SUBSCRIPTION_OVER_SCREEN, isOverScreen).apply();
        refreshDonationOverlay();
    }

    protected boolean isSubscriptionOverScreen() {
        return prefs.getBoolean(SUBSCRIPTION_OVER_SCREEN, false);
    }

    protected void setSubGoalEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(SUB_GOAL_ENABLE, isEnabled).apply();
        refreshDonationOverlay();
    }

    protected boolean isSubGoalEnabled() {
        return prefs.getBoolean(SUB_GOAL_ENABLE, false);
    }

    protected void setDonationOverScreen(boolean isOverScreen) {
        prefs.edit().putBoolean(DONATION_OVER_SCREEN, isOverScreen).apply();
        refreshDonationOverlay();
    }

    protected boolean isDonationOverScreen() {
        return prefs.getBoolean(DONATION_OVER_SCREEN, false);
    }

    protected void setDonationGoalEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(DONATION_GOAL_ENABLE, isEnabled).apply();
        refreshDonationOverlay();
    }

    protected boolean isDonationGoalEnabled() {
        return prefs.getBoolean(DONATION_GOAL_ENABLE, false);
    }

    /**
     * Returns (0.1, 0.1) when no older point is stored; getGoalRect takes that exact pair to mean
     * no point.
     */
    @Deprecated
    public PointF getGoalLeftPoint() {
        return loadPoint(k_goall, 0.1f, 0.1f);
    }

    @Deprecated
    public PointF getGoalPortraitPoint() {
        return loadPoint(k_goalp, 0.1f, 0.1f);
    }

    /**
     * If the older point equals the 0.1 default exactly, the default comes from
     * computeGuideRect(landscape, true), passing landscape as atTop. Otherwise the point's x and y
     * are used, with right and bottom 0. A stored rect under k_goausll or k_goabsll then overrides
     * each side.
     */
    public RectF getGoalRect(boolean landscape) {
        PointF pointF = getGoalLeftPoint();
        RectF rectF = new RectF(pointF.x, pointF.y, 0, 0);
        if (pointF.x == 0.1f && pointF.y == 0.1f) {
            rectF = computeGuideRect(landscape, true);
        }
        return loadRect(landscape ? k_goausll : k_goabsll, rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    /**
     * Same as getGoalRect, using the portrait point, computeGuideRect(landscape, false) and the
     * k_goalusp/k_goalbsp keys.
     */
    public RectF getGoalRectAlt(boolean landscape) {
        PointF pointF = getGoalPortraitPoint();
        RectF rectF = new RectF(pointF.x, pointF.y, 0, 0);
        if (pointF.x == 0.1f && pointF.y == 0.1f) {
            rectF = computeGuideRect(landscape, false);
        }
        return loadRect(landscape ? k_goalusp : k_goalbsp, rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    /**
     * These keys are the ones getGoalRectAlt reads, so rects saved here come back through that
     * method.
     */
    public void setGoalRect(boolean landscape, RectF rect) {
        if (landscape) {
            saveRect(k_goalusp, rect);
        } else {
            saveRect(k_goalbsp, rect);
        }
    }

    /**
     * These keys are the ones getGoalRect reads.
     */
    public void setGoalRectAlt(boolean landscape, RectF rect) {
        if (landscape) {
            saveRect(k_goausll, rect);
        } else {
            saveRect(k_goabsll, rect);
        }
    }

    /**
     * Defaults to true; saveAccount and saveAccountEntry overwrite it, and resetDonationState
     * removes it again.
     */
    public boolean isEnableDonation() {
        return prefs.getBoolean(K_ENABLE_DONATION, true);
    }

    /**
     * The condition is computed from the new value and the stored ritu flag before the write:
     * enabled false with ritu on gives state true.
     */
    protected void setLiveNotiEnabled(boolean enabled) {
        boolean state = !enabled && isRituEnabled();
        YoutubeAudioCondition.getInstance().setState(state);
        prefs.edit().putBoolean(K_LIVE_NOTI_N, enabled).apply();
    }

    protected boolean isLiveNotiEnabled() {
        return prefs.getBoolean(K_LIVE_NOTI_N, false);
    }

    /**
     * Mirrors setLiveNotiEnabled: the state is true only when the stored notification flag is
     * false and the new value is true.
     */
    protected void setRituEnabled(boolean enabled) {
        boolean state = !isLiveNotiEnabled() && enabled;
        YoutubeAudioCondition.getInstance().setState(state);
        prefs.edit().putBoolean(KEY_RITU_K, enabled).apply();
    }

    protected boolean isRituEnabled() {
        return prefs.getBoolean(KEY_RITU_K, false);
    }

    public void setMessageRobotEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_MESSAGE_ROBOT_ENABLED, enabled).apply();
    }

    public boolean isMessageRobotEnabled() {
        return prefs.getBoolean(KEY_MESSAGE_ROBOT_ENABLED, false);
    }

    public void setRobotSendSubscribeMsg(boolean enabled) {
        prefs.edit().putBoolean(KEY_ROBOT_SEND_SUBSCRIBE_MSG, enabled).apply();
    }

    public boolean isRobotSendSubscribeMsg() {
        return prefs.getBoolean(KEY_ROBOT_SEND_SUBSCRIBE_MSG, false);
    }

    public void setRobotSendRewardMsg(boolean enabled) {
        prefs.edit().putBoolean(KEY_ROBOT_SEND_REWARD_MSG, enabled).apply();
    }

    public boolean isRobotSendRewardMsg() {
        return prefs.getBoolean(KEY_ROBOT_SEND_REWARD_MSG, false);
    }

    public void setRobotSendWelcomeMsg(boolean enabled) {
        prefs.edit().putBoolean(KEY_ROBOT_SEND_WELCOME_MSG, enabled).apply();
    }

    public boolean isRobotSendWelcomeMsg() {
        return prefs.getBoolean(KEY_ROBOT_SEND_WELCOME_MSG, false);
    }

    public void setRobotChannelId(String id) {
        prefs.edit().putString(KEY_ROBOT_CHANNEL_ID, id).apply();
    }

    /**
     * A stored id always wins; with nothing stored, the default is a fixed non-empty text when
     * hasLogged is true and "" when it is false.
     */
    public String getRobotChannelId(boolean hasLogged) {
        String defId = hasLogged ? "YOUR_ROBOT_CHANNEL_ID" : "";
        return prefs.getString(KEY_ROBOT_CHANNEL_ID, defId);
    }

    public boolean isRobotReauthorize() {
        return prefs.getBoolean(KEY_ROBOT_REAUTHORIZE, false);
    }

    public void setRobotReauthorize(boolean reauthorize) {
        prefs.edit().putBoolean(KEY_ROBOT_REAUTHORIZE, reauthorize).apply();
    }

    /**
     * Only a stored status of exactly 3 counts, so the default of 1 reads as not granted.
     */
    public boolean isVipGranted() {
        return prefs.getInt(KEY_VIP_STATUS, 1) == 3;
    }

    public void setVipStatus(int status) {
        prefs.edit().putInt(KEY_VIP_STATUS, status).apply();
    }

    public void setVipRejectTime(long time) {
        prefs.edit().putLong(KEY_VIP_REJECT_TS, time).apply();
    }

    public long getVipRejectTime() {
        return prefs.getLong(KEY_VIP_REJECT_TS, 0);
    }

    public int getVipStatus() {
        return prefs.getInt(KEY_VIP_STATUS, 1);
    }

    public void markRequestVipClicked() {
        prefs.edit().putBoolean(KEY_REQUEST_VIP_CLICKED, true).apply();
    }

    public boolean isRequestVipClicked() {
        return prefs.getBoolean(KEY_REQUEST_VIP_CLICKED, false);
    }

    /**
     * The counter goes 0, 1, 2, 3 and then stays at 3, because the early return fires once the
     * count is above 2.
     */
    public void increaseVipToastCheckCount() {
        int count = prefs.getInt(KEY_VIP_TOAST_CHECK_COUNT, 0);
        if (count > 2) {
            return;
        }
        prefs.edit().putInt(KEY_VIP_TOAST_CHECK_COUNT, count + 1).apply();
    }

    /**
     * True only while the counter is exactly 2; one more increaseVipToastCheckCount call moves it
     * to 3, and this then returns false.
     */
    public boolean isVipToastShownTwice() {
        int count = prefs.getInt(KEY_VIP_TOAST_CHECK_COUNT, 0);
        return count == 2;
    }

    public boolean isVipGrantedTipsShown() {
        return prefs.getBoolean(KEY_VIP_GRANTED_TIPS_SHOWED, false);
    }

    public void markVipGrantedTipsShown() {
        prefs.edit().putBoolean(KEY_VIP_GRANTED_TIPS_SHOWED, true).apply();
    }

    public boolean isVipGrantFailedTipsShown() {
        return prefs.getBoolean(KEY_VIP_GRANT_FAILED_TIPS_SHOWED, false);
    }

    public void setVipGrantFailedTipsShown(boolean rejected) {
        prefs.edit().putBoolean(KEY_VIP_GRANT_FAILED_TIPS_SHOWED, rejected).apply();
    }

    public void markVipGuideApplied() {
        prefs.edit().putBoolean(KEY_VIP_GUIDE_APPLIED, true).apply();
    }

    public boolean isVipGuideApplied() {
        return prefs.getBoolean(KEY_VIP_GUIDE_APPLIED, false);
    }

    /** The notes a VIP streamer entered are added to the live description once VIP is granted. */
    public boolean isVipNotesEnabled() {
        // Both parts are read on each call, so changing the status or the notes takes effect at
        // once.
        return isVipGranted() && !TextUtils.isEmpty(getVipNotes());
    }

    /** True until the first YouTube live has been reported as connected. */
    public boolean isPendingFirstReport() {
        // Defaults to true, so a fresh install reads as pending until setPendingFirstReport(false)
        // is stored.
        return prefs.getBoolean(KEY_PENDING_FIRST_REPORT, true);
    }

    public void setPendingFirstReport(boolean pending) {
        prefs.edit().putBoolean(KEY_PENDING_FIRST_REPORT, pending).apply();
    }

    public String getVipEmail() {
        // The fallback identifier is fetched from YouTubeLiveSettings on every call, even when a
        // stored email will be returned instead.
        String email = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getUserIdentifier();
        return prefs.getString(KEY_VIP_EMAIL, email);
    }

    public void setVipEmail(String email) {
        prefs.edit().putString(KEY_VIP_EMAIL, email).apply();
    }

    /**
     * A null item clears both fields to "", and getOftenPlay then returns null.
     */
    public void setOftenPlay(PlaylistItem item) {
        prefs.edit()
                .putString(KEY_VIP_OFTEN_PLAY_LIST_ID, item == null ? "" : item.id)
                .putString(KEY_VIP_OFTEN_PLAY_LIST_TITLE, item == null ? "" : item.title)
                .apply();
    }

    /**
     * Returns null when either field is empty; the rebuilt item carries only id and title, with
     * null as its third argument.
     */
    public PlaylistItem getOftenPlay() {
        String id = prefs.getString(KEY_VIP_OFTEN_PLAY_LIST_ID, "");
        String title = prefs.getString(KEY_VIP_OFTEN_PLAY_LIST_TITLE, "");
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(title)) {
            return null;
        }
        return new PlaylistItem(id, title, null);
    }

    public void setVipNotes(String notes) {
        prefs.edit().putString(KEY_VIP_NOTES, notes).apply();
    }

    public String getVipNotes() {
        return prefs.getString(KEY_VIP_NOTES, "");
    }

    public String getVipFbAccount() {
        return prefs.getString(KEY_VIP_FB_ACCOUNT, "");
    }

    public void setVipFbAccount(String fbAccount) {
        prefs.edit().putString(KEY_VIP_FB_ACCOUNT, fbAccount).apply();
    }

    public void setLiveEmbed(boolean liveEmbed) {
        prefs.edit().putBoolean(KEY_LIVE_EMBED, liveEmbed).apply();
    }

    public boolean isLiveEmbed() {
        return prefs.getBoolean(KEY_LIVE_EMBED, true);
    }

    public boolean isLiveEmbedErrorShown() {
        return prefs.getBoolean(KEY_SHOW_LIVE_EMBED_HINT, false);
    }

    public void setLiveEmbedErrorShown(boolean shown) {
        prefs.edit().putBoolean(KEY_SHOW_LIVE_EMBED_HINT, shown).apply();
    }


    public void setLanLiveInfoRect(RectF rectF) {
        saveRect(KEY_LIVE_TOOLS_LAN_LOCATION, rectF);
    }

    public void setPortLiveInfoRect(RectF rectF) {
        saveRect(KEY_LIVE_TOOLS_PORT_LOCATION, rectF);
    }

    /**
     * Both location getters pass false to setFirstOption, so even the landscape default divides by
     * the shorter side for width and the longer side for height.
     */
    public RectF getLanLiveInfoRect() {
        RectF rectF = setFirstOption(false);
        return loadRect(KEY_LIVE_TOOLS_LAN_LOCATION, rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    public RectF getPortLiveInfoRect() {
        RectF rectF = setFirstOption(false);
        return loadRect(KEY_LIVE_TOOLS_PORT_LOCATION, rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    /**
     * In the atTop branch the rect is the left and top margins as fractions. Otherwise the top
     * offset is componentHeight + infoMarginTop + 2 * the left margin; for example 120 + 30 + 24 +
     * 24 = 198px, which over a 2340px portrait height is about 0.0846. Right and bottom stay -1.
     */
    private static RectF computeGuideRect(boolean atTop, boolean landscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int sw = DeviceRomUtils.getScreenWidth(context);
        int sh = DeviceRomUtils.getScreenHeight(context);

        int percentageW;
        int percentageH;

        if (landscape) {
            percentageW = Math.max(sw, sh);
            percentageH = Math.min(sw, sh);
        } else {
            percentageW = Math.min(sw, sh);
            percentageH = Math.max(sw, sh);
        }

        Resources resources = context.getResources();
        if (atTop) {
            int marginLeftOffset = resources.getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
            int offsetYOffset = resources.getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin);

            return new RectF(marginLeftOffset * 1.0f / percentageW, offsetYOffset * 1.0f / percentageH, -1, -1);
        } else {
            int marginLeftOffset = resources.getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
            int componentHeight = resources.getDimensionPixelOffset(R.dimen.durec_live_info_location_layout_height);
            int infoMarginTop = resources.getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin);
            int offsetYOffset = componentHeight + infoMarginTop + marginLeftOffset + marginLeftOffset;
            return new RectF(marginLeftOffset * 1.0f / percentageW, offsetYOffset * 1.0f / percentageH, -1, -1);
        }
    }

    /**
     * Computes the same values as the atTop branch of computeGuideRect and writes nothing, despite
     * its name.
     */
    private static RectF setFirstOption(boolean landscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int sw = DeviceRomUtils.getScreenWidth(context);
        int sh = DeviceRomUtils.getScreenHeight(context);

        int percentageW;
        int percentageH;

        if (landscape) {
            percentageW = Math.max(sw, sh);
            percentageH = Math.min(sw, sh);
        } else {
            percentageW = Math.min(sw, sh);
            percentageH = Math.max(sw, sh);
        }

        Resources resources = context.getResources();
        int marginLeftOffset = resources.getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
        int offsetYOffset = resources.getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin);

        return new RectF(marginLeftOffset * 1.0f / percentageW, offsetYOffset * 1.0f / percentageH, -1, -1);
    }

    public void setHeightForOrientation(boolean landscape, int height) {
        // Concatenating the boolean gives two separate keys, one for each orientation value.
        prefs.edit().putInt(K_RIVH + landscape, height).apply();
    }

    /**
     * With nothing stored, landscape falls back to one dimension resource and portrait to the
     * donation component height.
     */
    public int getHeightForOrientation(boolean landscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        return prefs.getInt(K_RIVH + landscape,
                landscape
                        ? context.getResources().getDimensionPixelOffset(R.dimen.screen_bottom_large_btn_height)
                        : context.getResources().getDimensionPixelOffset(R.dimen.live_tool_donation_component_height));
    }

    /**
     * Unlike the other rect getters, this returns raw pixel margins rather than fractions and is
     * never stored. Landscape fills top and right, portrait fills left and bottom, and the other
     * sides are -1.
     */
    public RectF getChatViewRect(boolean landscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        Resources resources = context.getResources();
        int marginLeftOffset = resources.getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
        int marginTop = resources.getDimensionPixelOffset(R.dimen.durec_live_tools_chat_view_margin_top);
        int marginRight = resources.getDimensionPixelOffset(R.dimen.durec_live_tools_chat_view_margin_right);
        int marginBottom = resources.getDimensionPixelOffset(R.dimen.durec_live_tools_chat_view_margin_bottom);
        if (landscape) {
            return new RectF(-1, marginTop, marginRight, -1);
        } else {
            return new RectF(marginLeftOffset, -1, -1, marginBottom);
        }
    }

    public void setRcyffEnabled(boolean enabled) {
        prefs.edit().putBoolean(K_RCYFF, enabled).apply();
    }

    public boolean isRcyffEnabled() {
        return prefs.getBoolean(K_RCYFF, false);
    }

    public boolean isYtbSubscribeGuideShown() {
        return prefs.getBoolean(KEY_SHOW_YTB_SUBSCRIBE_GUIDE, false);
    }

    public void setYtbSubscribeGuideShown(boolean shown) {
        prefs.edit().putBoolean(KEY_SHOW_YTB_SUBSCRIBE_GUIDE, shown).apply();
    }

    /**
     * Defaults to false until setNewMsgAudioEnabled stores a value.
     */
    public boolean isNewMsgAudioEnabled() {
        return prefs.getBoolean(KEY_NEW_MSG_AUDIO, false);
    }

    public void setNewMsgAudioEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NEW_MSG_AUDIO, enabled).apply();
    }

    /**
     * The subscription sound index defaults to 5 and is stored without a range check.
     */
    public int getNewMsgAudioSubscribe() {
        return prefs.getInt(KEY_NEW_MSG_AUDIO_SUBSCRIBE, 5);
    }

    public void setNewMsgAudioSubscribe(int index) {
        prefs.edit().putInt(KEY_NEW_MSG_AUDIO_SUBSCRIBE, index).apply();
    }

    /**
     * The donation sound index defaults to 3, also without a range check.
     */
    public int getNewMsgAudioDonation() {
        return prefs.getInt(KEY_NEW_MSG_AUDIO_DONATION, 3);
    }

    public void setNewMsgAudioDonation(int index) {
        prefs.edit().putInt(KEY_NEW_MSG_AUDIO_DONATION, index).apply();
    }


    /**
     * Defaults to 0 when nothing is stored.
     */
    public int getPpalms() {
        return prefs.getInt(K_PPALMS, 0);
    }

    public void setPpalms(int ppalms) {
        prefs.edit().putInt(K_PPALMS, ppalms).apply();
    }

    /**
     * Defaults to true, so a first setSre(true) does not count as a change from false.
     */
    public boolean isSre() {
        return prefs.getBoolean(K_SRE, true);
    }

    public void setSre(boolean sre) {
        // Only a change from false to true also turns on the tra flag, and that write happens
        // before this one; turning it off leaves tra untouched.
        if (!isSre() && sre) {
            setTra(true);
        }
        prefs.edit().putBoolean(K_SRE, sre).apply();
    }

    public boolean isTra() {
        return prefs.getBoolean(K_TRA, false);
    }

    public void setTra(boolean tra) {
        prefs.edit().putBoolean(K_TRA, tra).apply();
    }

    /**
     * Defaults to 0, and resetAccount removes it through clearKeys.
     */
    public float getTgv() {
        return prefs.getFloat(k_tgv, 0);
    }

    public void setTgv(float time) {
        prefs.edit().putFloat(k_tgv, time).apply();
    }

    public void setSmrsv(boolean flag) {
        prefs.edit().putBoolean(K_SMRSV, flag).apply();
    }

    public boolean isSmrsv() {
        return prefs.getBoolean(K_SMRSV, false);
    }

    public void setDmrsv(boolean flag) {
        prefs.edit().putBoolean(K_DMSRV, flag).apply();
    }

    public boolean isDmrsv() {
        return prefs.getBoolean(K_DMSRV, false);
    }

    public void setWmrsv(boolean flag) {
        prefs.edit().putBoolean(K_WMSRV, flag).apply();
    }

    public boolean isWmrsv() {
        return prefs.getBoolean(K_WMSRV, false);
    }


    /**
     * Defaults to 600000 ms (10 minutes) and is clamped to 300000..1800000 ms on read as well, so
     * values that were stored out of range still come back in range; a stored 60000 returns
     * 300000.
     */
    public long getWelcomeDuration() {
        long duration = prefs.getLong(KEY_ROBOT_SEND_WELCOME_DURATION, 10 * 60 * 1000);
        if (duration < 5 * 60 * 1000) {
            duration = 5 * 60 * 1000;
        } else if (duration > 30 * 60 * 1000) {
            duration = 30 * 60 * 1000;
        }
        return duration;
    }

    /**
     * Clamps to the same 5..30 minute range before storing; for example 3600000 is saved as
     * 1800000.
     */
    public void setWelcomeDuration(long duration) {
        if (duration < 5 * 60 * 1000) {
            duration = 5 * 60 * 1000;
        } else if (duration > 30 * 60 * 1000) {
            duration = 30 * 60 * 1000;
        }
        prefs.edit().putLong(KEY_ROBOT_SEND_WELCOME_DURATION, duration).apply();
    }

    /**
     * Defaults to 5 and is clamped to 1..10 on read.
     */
    public int getDisplayDuration() {
        int duration = prefs.getInt(KEY_DISPLAY_DURATION, 5);
        if (duration < 1) {
            duration = 1;
        } else if (duration > 10) {
            duration = 10;
        }
        return duration;
    }

    /**
     * Clamps to 1..10 before storing; 0 is saved as 1.
     */
    public void setDisplayDuration(int duration) {
        if (duration < 1) {
            duration = 1;
        } else if (duration > 10) {
            duration = 10;
        }
        prefs.edit().putInt(KEY_DISPLAY_DURATION, duration).apply();
    }

    /**
     * Both bounds go into one edit, and no check is made that l <= r.
     */
    public void setAmountRange(long l, long r) {
        prefs.edit().putLong(k_mdsc_l, l).putLong(k_mdsc_r, r).apply();
    }

    public Range<Long> getAmountRange() {
        long l = prefs.getLong(k_mdsc_l, 10);
        long r = prefs.getLong(k_mdsc_r, 500);
        // Range.create throws IllegalArgumentException when the lower bound exceeds the upper, so
        // a stored l greater than r makes this call throw.
        return Range.create(l, r);
    }

    /**
     * If the older int key exists, it is read and removed, and the value is returned times 100, so
     * 5 returns 500; the cent key is not consulted on that call. A stored value of -1 there
     * returns defValue. Without the older key, the cent value or defValue is returned.
     */
    public long getMinDonationAmount(long defValue) {
        // a legacy whole-unit amount is dropped and converted to cents
        if (prefs.contains(k_min_donation_amount)) {
            long amount = prefs.getInt(k_min_donation_amount, -1);
            prefs.edit().remove(k_min_donation_amount).apply();
            if (amount != -1) {
                return 100 * amount;
            }
        } else {
            return prefs.getLong(k_min_donation_amount_cent, defValue);
        }
        return defValue;
    }

    /**
     * Dropping the older key first means later getMinDonationAmount calls read the cent value
     * instead of converting the older one; the two writes are separate edits.
     */
    private void saveMinDonationAmount(long minDonationAmount) {
        if (prefs.contains(k_min_donation_amount)) {
            prefs.edit().remove(k_min_donation_amount).apply();
        }
        prefs.edit().putLong(k_min_donation_amount_cent, minDonationAmount).apply();
    }

}
