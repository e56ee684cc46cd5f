/*
 * Stores and reads the YouTube login data the app keeps in three preference stores,
 * YouTubeLiveSettings, AppPreferences and LiveToolsPrefs, each looked up with the application
 * context on every call. saveLoginInfo, saveTokens and saveChannelInfo write that data. isExpired,
 * isLoginInvalid and isAccountChanged judge it. clearLoginInfo and resetTokenExpiry reset parts of
 * it. The class holds no fields of its own, so all its state lives in those stores.
 */
package com.dorvito.screen.recorder.main.account.youtube;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.model.donate.PaypalAccountResponse;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * YouTube登录账号状态管理类。
 * 负责管理YouTube账号的登录信息、访问令牌、过期状态等。
 * 提供保存登录信息、频道信息、令牌，检查令牌和登录有效性，
 * 以及清除登录信息的功能。
 */
public class YouTubeAccountState {

    /**
     * The instance is held only weakly, so the collector may drop it once no caller keeps it, and
     * getInstance then builds a new one; having no fields, the new one sees the same stored
     * values.
     */
    private static final AtomicReference<WeakReference<YouTubeAccountState>> inst = new AtomicReference<WeakReference<YouTubeAccountState>>(
            new WeakReference<YouTubeAccountState>(null));

    /**
     * 获取YouTubeAccountState的实例
     *
     * @return YouTubeAccountState实例
     */
    public static YouTubeAccountState getInstance() {
        WeakReference<YouTubeAccountState> ref = inst.get();
        YouTubeAccountState state = ref.get();
        if (state == null) {
            state = new YouTubeAccountState();
            inst.set(new WeakReference<YouTubeAccountState>(state));
        }
        return state;
    }

    /**
     * 保存登录信息。
     *
     * @param res 登录账号信息，包括用户名、访问令牌、账户名等。
     *            该函数将这些信息保存到应用中，以便后续使用。
     */
    public void saveLoginInfo(PaypalAccountResponse.PaypalAccount res) {
        // 保存账户名称
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setAccountId(res.nickname);

        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setGoogleAccountName(res.avatarUrl);

        // profile.id goes into the Google auth account slot, which
        // YouTubeAvatarProvider.getAvatarUrl returns as the avatar while logged in.
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setGoogleAuthAccount(res.profile.id);

        // 保存访问令牌
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setGoogleAccessToken(res.id);

        // verification.token is written three times: here, to the live channel id below, and to
        // the LiveToolsPrefs channel id; isAccountChanged compares this value with the
        // LiveToolsPrefs one.
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveChatId(res.verification.token);

        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveChatToken(res.verification.secret);

        // 保存频道ID
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveChannelId(res.verification.token);

        // 保存令牌截止时间
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setTokenDeadline(res.lastUpdateTime);

        // 保存令牌过期时间
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setTokenExpireTime(res.lastUpdateTime);

        // isLoginInvalid reads this flag back negated, so a response with verified false makes the
        // session count as stale right after saving.
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setIntroReminderEnabled(res.verified);

        // 保存登录令牌
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setSsudb(res.email);

        // 保存OpenId
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setOpenId(res.nickname);

        // 保存频道ID
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setChannelId(res.verification.token);

        // 保存账户信息
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).saveAccountEntry(res.verification);

        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setMessageRobotEnabled(res.bound);
    }

    /**
     * 保存令牌信息。
     *
     * @param accessToken Google账户的访问令牌。
     * @param ssudb       用户的登录令牌。
     * @param expiryTime  令牌的过期时间。
     */
    public void saveTokens(String accessToken, String ssudb, long expiryTime) {
        // 保存Google访问令牌
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setGoogleAccessToken(accessToken);

        // 保存登录令牌
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setSsudb(ssudb);

        // 设置令牌的过期时间
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setTokenDeadline(expiryTime);

        // 设置令牌的过期时长
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setTokenExpireTime(expiryTime);
    }

    /**
     * 保存频道信息。
     *
     * @param channel 频道信息，包括缩略图、频道ID和标题。
     */
    public void saveChannelInfo(LiveAuthManager.ChannelInfo channel) {
        // 保存频道缩略图
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setGoogleAuthAccount(channel.getThumbnail());
        // 保存频道ID
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveChatId(channel.getChannelId());
        // 保存标题
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveChatToken(channel.getTitle());
        // 保存频道ID
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveChannelId(channel.getChannelId());
    }

    /**
     * 检查登录访问令牌是否过期。
     * 截止时间过后仍保留60秒的宽限。
     *
     * @return true 如果令牌过期，false否则。
     */
    public boolean isExpired() {
        // saveTokens and saveLoginInfo store the same number as both ttl and deadline. ttl is
        // multiplied by 1000, so it is read as seconds, against SystemClock.elapsedRealtime in
        // milliseconds since boot.
        final long ttl = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getTokenExpireTime();
        final long expiresAt = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getTokenDeadline();
        // Worked example: ttl 3600 and deadline 5 000 000 give not expired at now 4 000 000 (gap 1
        // 000 000 is not over 3 600 000, and the deadline is not under 3 940 000), but expired at
        // now 5 070 000 (5 000 000 < 5 010 000).
        final long now = SystemClock.elapsedRealtime();
        // 检查令牌是否过期
        final boolean expired = expiresAt - now > ttl * 1000L || expiresAt < now - 60 * 1000L;
        return expired;
    }

    /**
     * 检查与Google服务器的登录会话是否过期。
     *
     * @return true 如果会话过期，false否则。
     */
    public boolean isLoginInvalid() {
        // The flag comes from res.verified in saveLoginInfo and is set false by clearLoginInfo, so
        // after a logout this returns true.
        final boolean isUnAuth = !YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isIntroReminderEnabled();
        return isUnAuth;
    }

    /**
     * openId and accountId are both written from nickname, and channelId and liveChatId from
     * verification.token, so they match after saveLoginInfo. saveChannelInfo rewrites liveChatId
     * alone, so a different channel id there makes this return true. TextUtils.equals treats two
     * nulls as equal.
     */
    public boolean isAccountChanged() {
        String openId = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getOpenId();
        YouTubeLiveSettings settings = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext());
        if (!TextUtils.equals(openId, settings.getAccountId())) {
            return true;
        }
        String channelId = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getChannelId();
        if (!TextUtils.equals(channelId, settings.getLiveChatId())) {
            return true;
        }
        return false;
    }

    /**
     * 清除Google账户的登录信息。
     * 包括频道ID、访问令牌等信息。
     */
    public void clearLoginInfo() {
        // 清除Google账户名
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setGoogleAccountName(null);
        // 清除Google授权账户
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setGoogleAuthAccount(null);
        // 清除直播ID
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveChatId(null);
        // The token deadline, the expire time and the LiveToolsPrefs values are not touched here;
        // logout follows this call with LiveToolsPrefs.resetAccount.
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveChatToken(null);
        // 清除频道ID
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveChannelId(null);
        // 清除直播视频频道ID
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveVideoChannelId(null);
        // 清除访问令牌
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setGoogleAccessToken(null);
        // With the access token null, YouTubeLoginManager.isLoginRequired returns true, so
        // isLoggedIn is false whatever deadline is still stored.
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setIntroReminderEnabled(false);
    }

    /**
     * 重置令牌截止时间。
     */
    public void resetTokenExpiry() {
        // The deadline goes 61 s into the past, beyond isExpired's 60 s grace, so isExpired reports
        // true at once.
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setTokenDeadline(-61L);
    }

    /**
     * An empty result here is what YouTubeLoginManager.isLoginRequired and hasAccount treat as no
     * account.
     */
    public String getAccessToken() {
        return YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getGoogleAccessToken();
    }
}
