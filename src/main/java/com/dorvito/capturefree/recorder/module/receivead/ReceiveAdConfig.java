/*
 * Stores the receive-ad module's settings and one-time flags in a private SharedPreferences file
 * through one process-wide instance. Each setting is a key constant with a paired setter and
 * getter over the BasePrefs put and get helpers, with a default applied on read. Some keys get a
 * region suffix so each region keeps its own flag, one counter only ever grows, and the guide
 * state is an int where only 2 means done. Two queries combine stored flags, one of them with
 * AdTimeValidChecker.
 */
package com.dorvito.capturefree.recorder.module.receivead;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.capturefree.recorder.module.receivead.util.AdTimeValidChecker;
import com.dorvito.screen.recorder.prefs.BasePrefs;

public class ReceiveAdConfig extends BasePrefs {

    /**
     * Short key strings under which values are saved; renaming one orphans any value already
     * stored under the old name.
     */
    private static final String KEY_RECEIVE_FS_SHOWN = "k_rfs";
    private static final String KEY_AD_CHECK_INTERVAL = "k_cai";
    private static final String KEY_AD_REGION = "k_cran";
    private static final String KEY_AD_CATEGORY = "k_cat";
    private static final String KEY_RECV_DESC = "k_rcv_d_desc";
    private static final String KEY_RECV_DESC_START_TIME = "k_rcv_d_strt_tm";
    private static final String KEY_RECV_DESC_END_TIME = "k_rcv_d_nd_tm";
    private static final String KEY_RECV_AD_ENABLE = "k_rae";
    private static final String KEY_RECV_AD_VIDEO_SHOWN = "k_rasv";
    private static final String KEY_YTB_AD = "k_ytb_ad_abl";
    private static final String KEY_YTB_AD_SHOW = "k_ytb_adsvs";
    private static final String KEY_SP_OPEN_GENERATE_HELP = "k_sp_ogh";
    private static final String KEY_SP_FS_PROMOTE_SHOWN = "k_fspromoags";
    private static final String KEY_SP_FS_PRODUCT_SHOWN = "k_fsproductags";
    private static final String KEY_SP_FG_VIDEOGUIDE_SHOWN = "k_fgvgs";
    private static final String KEY_SP_FS_AV_GUIDE_SHOWN = "k_fsavgs";
    private static final String KEY_SP_SELECTED_VIDEO_DETAIL_SHOWN = "k_slctd_vd_dt_d";
    private static final String KEY_SP_FF_USER_GUIDE_SHOWN = "k_ffugs";
    private static final String KEY_PNC_INFO = "k_pncis";
    private static final String KEY_NOTIFY_PNC_INFO = "k_npncis";
    private static final String KEY_FG_RECV_VIDEO_OPEN = "k_fgrvo";
    private static final String KEY_SET_PROMOTION_CONTENT_DETAIL_SHOWN = "k_spcdt";
    private static final String KEY_PROMOTION_GUIDE_STATE = "k_pgst";
    private static final String KEY_SHOW_PROMOTION_DIALOG = "k_spd";
    private static final String KEY_SHOW_SHARE_TIP = "k_sst";
    private static final String KEY_SHOW_PROMOTION_REMINDER = "k_spr";
    private static final String KEY_PROMOTION_DOT_VISIBLE = "k_pdv";
    private static final String KEY_MATERIAL_ORDERS = "k_mos";
    private static final String KEY_HAS_NEW_MATERIALS = "k_hnm";
    private static final String KEY_SHOW_MATERIALS_RED_DOT = "k_smrd";

    /**
     * Created lazily by getInstance; later calls get the same object whatever context they pass.
     */
    private static ReceiveAdConfig instance;
    private Context context;

    public static ReceiveAdConfig getInstance(Context context) {
        // Double-checked: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (ReceiveAdConfig.class) {
                if (instance == null) {
                    instance = new ReceiveAdConfig(context);
                }
            }
        }
        return instance;
    }

    private ReceiveAdConfig(Context context) {
        // The singleton outlives any activity, so it keeps the application context when there is
        // one.
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        // Every key in this class lives in this one private file.
        return context.getSharedPreferences("sp_receivead_config", Context.MODE_PRIVATE);
    }

    public void setFirstShown() {
        putBoolean(KEY_RECEIVE_FS_SHOWN, true);
    }

    public boolean isFirstShown() {
        return getBoolean(KEY_RECEIVE_FS_SHOWN, false);
    }

    public void setAdCheckInterval(long interval) {
        putLong(KEY_AD_CHECK_INTERVAL, interval);
    }

    public long getAdCheckInterval() {
        return getLong(KEY_AD_CHECK_INTERVAL, 0L);
    }

    public void setAdCategory(String category) {
        putString(KEY_AD_CATEGORY, category);
    }

    public String getAdCategory() {
        return getString(KEY_AD_CATEGORY, "");
    }

    public void setAdRegion(String region) {
        putString(KEY_AD_REGION, region);
    }

    public String getAdRegion() {
        return getString(KEY_AD_REGION, "");
    }

    public void setRecvDescStartTime(long startTime) {
        putLong(KEY_RECV_DESC_START_TIME, startTime);
    }

    public long getRecvDescStartTime() {
        return getLong(KEY_RECV_DESC_START_TIME, 0L);
    }

    public void setRecvDescEndTime(long endTime) {
        putLong(KEY_RECV_DESC_END_TIME, endTime);
    }

    public long getRecvDescEndTime() {
        return getLong(KEY_RECV_DESC_END_TIME, 0L);
    }

    public void setRecvDescription(String description) {
        putString(KEY_RECV_DESC, description);
    }

    public String getRecvDescription() {
        return getString(KEY_RECV_DESC, "");
    }

    public void setRecvAdEnabled(boolean enabled) {
        putBoolean(KEY_RECV_AD_ENABLE, enabled);
    }

    public boolean isRecvAdEnabled() {
        return getBoolean(KEY_RECV_AD_ENABLE, false);
    }

    public void setRecvAdVideoShown(boolean shown) {
        putBoolean(KEY_RECV_AD_VIDEO_SHOWN, shown);
    }

    public boolean isRecvAdVideoShown() {
        return getBoolean(KEY_RECV_AD_VIDEO_SHOWN, false);
    }

    /**
     * Per-region flag: the key is the prefix plus the region, so region US reads k_ytb_adsvsUS. It
     * reads true until disableYtbAdSvs clears it for that region.
     */
    public boolean isYtbAdSvsShown(String region) {
        return getBoolean(KEY_YTB_AD_SHOW + region, true);
    }

    public void disableYtbAdSvs(String region) {
        putBoolean(KEY_YTB_AD_SHOW + region, false);
    }

    /**
     * Also keyed per region, but reads false until enabled.
     */
    public boolean isYtbAdAblEnabled(String region) {
        return getBoolean(KEY_YTB_AD + region, false);
    }

    public void setYtbAdAblEnabled(String region, boolean enabled) {
        putBoolean(KEY_YTB_AD + region, enabled);
    }

    /**
     * Keeps the highest count seen: storing 2 after 1 replaces it, storing 1 after 2 is ignored.
     */
    public void setGuideShowCount(int count) {
        if (count > getInt(KEY_SP_OPEN_GENERATE_HELP, 0)) {
            putInt(KEY_SP_OPEN_GENERATE_HELP, count);
        }
    }

    /**
     * True only when the stored count is exactly 1; 0 or any higher count gives false.
     */
    public boolean isGuideShownOnce() {
        return getInt(KEY_SP_OPEN_GENERATE_HELP, 0) == 1;
    }

    /**
     * This and the shown-flags that follow read true until a false is written.
     */
    public boolean isFsPromoAdsShown() {
        return getBoolean(KEY_SP_FS_PROMOTE_SHOWN, true);
    }

    public void setFsPromoAdsShown(boolean shown) {
        putBoolean(KEY_SP_FS_PROMOTE_SHOWN, shown);
    }

    public boolean isFsProductAdsShown() {
        return getBoolean(KEY_SP_FS_PRODUCT_SHOWN, true);
    }

    public void setFsProductAdsShown(boolean shown) {
        putBoolean(KEY_SP_FS_PRODUCT_SHOWN, shown);
    }

    public boolean isFgVideoGuideShown() {
        return getBoolean(KEY_SP_FG_VIDEOGUIDE_SHOWN, true);
    }

    public void setFgVideoGuideShown(boolean shown) {
        putBoolean(KEY_SP_FG_VIDEOGUIDE_SHOWN, shown);
    }

    public boolean isFsAvGuideShown() {
        return getBoolean(KEY_SP_FS_AV_GUIDE_SHOWN, true);
    }

    public void setFsAvGuideShown(boolean shown) {
        putBoolean(KEY_SP_FS_AV_GUIDE_SHOWN, shown);
    }

    public void setSelectedVideoDetailShown(boolean shown) {
        putBoolean(KEY_SP_SELECTED_VIDEO_DETAIL_SHOWN, shown);
    }

    public boolean isFfUserGuideShown() {
        return getBoolean(KEY_SP_FF_USER_GUIDE_SHOWN, true);
    }

    public void setFfUserGuideShown(boolean shown) {
        putBoolean(KEY_SP_FF_USER_GUIDE_SHOWN, shown);
    }

    public String getPncInfo() {
        return getString(KEY_PNC_INFO, "");
    }

    public void setPncInfo(String pncInfo) {
        putString(KEY_PNC_INFO, pncInfo);
    }

    public boolean isNotifyPncChecked() {
        return getBoolean(KEY_NOTIFY_PNC_INFO, false);
    }

    public void setNotifyPncChecked(boolean checked) {
        putBoolean(KEY_NOTIFY_PNC_INFO, checked);
    }

    public boolean isFgRecvVideoOpen() {
        return getBoolean(KEY_FG_RECV_VIDEO_OPEN, true);
    }

    public void setFgRecvVideoOpen(boolean open) {
        putBoolean(KEY_FG_RECV_VIDEO_OPEN, open);
    }

    /**
     * Unlike the flags above, this one reads false until set.
     */
    public boolean isSpcDtShown() {
        return getBoolean(KEY_SET_PROMOTION_CONTENT_DETAIL_SHOWN, false);
    }

    public void setSpcDtShown(boolean shown) {
        putBoolean(KEY_SET_PROMOTION_CONTENT_DETAIL_SHOWN, shown);
    }

    /**
     * The promotion guide shows while the entrance is visible and the guide state is not 2
     * (shown).
     */
    public boolean shouldShowPromotionGuide() {
        // The entrance flag is checked first; a state that was never written reads as 0, so the
        // guide shows.
        return isRecvAdVideoShown() && getInt(KEY_PROMOTION_GUIDE_STATE, 0) != 2;
    }

    public void setShowPromotionGuide(boolean show) {
        // true writes state 0 and false writes 2; other values come only through
        // setPromotionGuideState, and any value but 2 still lets the guide show.
        setPromotionGuideState(show ? 0 : 2);
    }

    public void setPromotionGuideState(int state) {
        putInt(KEY_PROMOTION_GUIDE_STATE, state);
    }

    /**
     * These prompts show until they are switched off once.
     */
    public boolean shouldShowPromotionDialog() {
        return getBoolean(KEY_SHOW_PROMOTION_DIALOG, true);
    }

    public void setShowPromotionDialog(boolean show) {
        putBoolean(KEY_SHOW_PROMOTION_DIALOG, show);
    }

    public boolean shouldShowShareTip() {
        return getBoolean(KEY_SHOW_SHARE_TIP, true);
    }

    public void setShowShareTip(boolean show) {
        putBoolean(KEY_SHOW_SHARE_TIP, show);
    }

    public boolean shouldShowPromotionReminder() {
        return getBoolean(KEY_SHOW_PROMOTION_REMINDER, true);
    }

    public void setShowPromotionReminder(boolean show) {
        putBoolean(KEY_SHOW_PROMOTION_REMINDER, show);
    }

    public boolean isPromotionDotVisible() {
        return getBoolean(KEY_PROMOTION_DOT_VISIBLE, true);
    }

    public void setPromotionDotVisible(boolean visible) {
        putBoolean(KEY_PROMOTION_DOT_VISIBLE, visible);
    }

    /**
     * The material order list last seen, as Arrays.toString output.
     */
    public String getMaterialOrders() {
        return getString(KEY_MATERIAL_ORDERS, "");
    }

    public void setMaterialOrders(String orders) {
        putString(KEY_MATERIAL_ORDERS, orders);
    }

    public void setHasNewMaterials(boolean hasNew) {
        putBoolean(KEY_HAS_NEW_MATERIALS, hasNew);
    }

    public void setShowMaterialsRedDot(boolean show) {
        putBoolean(KEY_SHOW_MATERIALS_RED_DOT, show);
    }

    /**
     * A promotion is running when one is enabled and the current time lies in its time window.
     */
    public boolean isPromotionActive() {
        // Short-circuits: AdTimeValidChecker is consulted only when the promotion is enabled.
        return isRecvAdEnabled() && AdTimeValidChecker.isAdTimeValid();
    }

}
