/*
 * Keeps one LiveData per streaming account and fills it from stored preferences or a network
 * lookup. Each get...Login method checks its platform's login manager, sets a value at once and
 * returns the same LiveData object; a fetch may set a second value later. Local broadcasts rerun
 * the same lookups or set null on logout. null means logged out, an empty AccountInfo means logged
 * in with details still loading, and a filled one carries id and token. LiveData.setValue must run
 * on the main thread, so every path that sets a value must be on it.
 */
package com.dorvito.screen.recorder.main.account;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.account.model.AccountInfo;
import com.dorvito.screen.recorder.main.account.tamago.TamagoAccountManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchLoginManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchTokenHelper;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.UserInfo;
import com.dorvito.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.TwitchProfile;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

/**
 * Tracks the login status of the YouTube, Facebook, Twitch and Tamago accounts
 * and exposes each of them as LiveData.
 */
public class AccountLoginManager {
    /**
     * Lazily created singleton. destroy() clears it, and the next getInstance() then builds a new
     * one that registers its receiver again.
     */
    private static AccountLoginManager instance;
    /**
     * The application context from getInstance, used for preferences and the platform managers.
     */
    private Context context;

    /**
     * Created with the instance and never replaced, so observers keep receiving until destroy()
     * drops the instance.
     */
    private final MutableLiveData<AccountInfo> youtubeLoginLiveData = new MutableLiveData<>();
    private final MutableLiveData<AccountInfo> facebookLoginLiveData = new MutableLiveData<>();
    private final MutableLiveData<AccountInfo> twitchLoginLiveData = new MutableLiveData<>();
    private final MutableLiveData<AccountInfo> tamagoLoginLiveData = new MutableLiveData<>();

    /**
     * Reacts to the local broadcasts listed in registerReceiver(). An action added there also
     * needs a branch here, or it is silently ignored.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TextUtils.equals accepts null, so an intent without an action matches no branch.
            String action = intent.getAction();
            if (TextUtils.equals(action, "action_youtube_login")) {
                // A missing extra counts as logged out, because the default is false.
                boolean isLogin = intent.getBooleanExtra("extra_youtube_login", false);
                if (isLogin) {
                    loginYoutube();
                } else {
                    // A logout broadcast sets null through the same method as a failed lookup.
                    onYoutubeLoggedIn(null);
                }
            } else if (TextUtils.equals(action, "action_facebook_login")) {
                // The Facebook login broadcast goes straight to loginFacebook, skipping the
                // isLoggedIn check done in getFacebookLogin.
                loginFacebook();
            } else if (TextUtils.equals(action, "action_facebook_logout")) {
                // Logout actions set null directly without consulting the platform managers.
                facebookLoginLiveData.setValue(null);
            } else if (TextUtils.equals(action, "action_twitch_login")) {
                // Twitch and Tamago login broadcasts go through the public getters, which recheck
                // login and may set null.
                getTwitchLogin();
            } else if (TextUtils.equals(action, "action_twitch_logout")) {
                twitchLoginLiveData.setValue(null);
            } else if (TextUtils.equals(action, "action_tamago_login")) {
                getTamagoLogin();
            } else if (TextUtils.equals(action, "action_tamago_logout")) {
                tamagoLoginLiveData.setValue(null);
            }
        }
    };

    /**
     * Registering in the constructor ties the receiver to this instance; only clearInstance()
     * removes it.
     */
    private AccountLoginManager(Context context) {
        this.context = context;
        registerReceiver();
    }

    /**
     * Checks once without a lock and again inside it, so only the first calls pay for
     * synchronization.
     */
    public static AccountLoginManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountLoginManager.class) {
                if (instance == null) {
                    // Only the application context is kept, so an Activity passed in is not held
                    // beyond its own lifetime.
                    instance = new AccountLoginManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Every call returns the same LiveData object. A lookup started here may deliver its result
     * later, from the callback in loginYoutube().
     */
    public LiveData<AccountInfo> getYoutubeLogin() {
        if (YouTubeLoginManager.getInstance(context).isLoggedOut()) {
            loginYoutube();
        } else {
            youtubeLoginLiveData.setValue(null);
        }
        // An observer added after this returns still receives the last value set, because LiveData
        // keeps it.
        return youtubeLoginLiveData;
    }

    private void loginYoutube() {
        // All three outcomes end in onYoutubeLoggedIn, so a result always follows. A rejection and
        // an error both count as logged out.
        LiveAuthManager.fetchChannel(new LiveAuthManager.AuthCallback() {
            @Override
            public void onChannel(LiveAuthManager.ChannelInfo channel) {
                onYoutubeLoggedIn(channel);
            }

            @Override
            public void onAuthRejected() {
                onYoutubeLoggedIn(null);
            }

            @Override
            public void onError(Exception e) {
                onYoutubeLoggedIn(null);
            }
        });
    }

    /**
     * A null channel is the logged-out case.
     */
    private void onYoutubeLoggedIn(LiveAuthManager.ChannelInfo channelInfo) {
        // Only a non-null channel builds an AccountInfo; the name field is set here but not in the
        // other platforms' values.
        if (channelInfo != null) {
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setId(channelInfo.getTitle());
            accountInfo.setToken(channelInfo.getThumbnail());
            accountInfo.setName(channelInfo.getChannelId());
            youtubeLoginLiveData.setValue(accountInfo);
        } else {
            youtubeLoginLiveData.setValue(null);
        }
    }

    public LiveData<AccountInfo> getFacebookLogin() {
        // When Facebook reports a login, the value comes from loginFacebook; otherwise null is set
        // at once.
        if (FacebookLoginManager.getInstance().isLoggedIn()) {
            loginFacebook();
        } else {
            facebookLoginLiveData.setValue(null);
        }
        return facebookLoginLiveData;
    }

    /**
     * Uses the stored token and name when both are non-empty. Otherwise it fetches them off the
     * main thread.
     */
    private void loginFacebook() {
        // Token and name are read from AppPreferences on every call; this class keeps no copy of
        // them.
        String facebookToken = AppPreferences.getInstance(context).getFacebookAuthAccount();
        String facebookName = AppPreferences.getInstance(context).getFacebookAccountName();
        // Both values must be present; if one is missing, both are fetched.
        if (TextUtils.isEmpty(facebookToken) || TextUtils.isEmpty(facebookName)) {
            // This AccountInfo is non-null, unlike the logout value, but has no id or token yet.
            // The filled one follows from the background task.
            facebookLoginLiveData.setValue(new AccountInfo());
            // The fetched token and name are written to preferences before the result is built, so
            // the next call takes the cached branch.
            ThreadUtils.runInBackground(() -> {
                // The avatar url is saved as the auth account and later used as the token.
                String token = FacebookUtils.getUserAvatarUrl();
                String name = FacebookUtils.getUserName();
                AppPreferences.getInstance(context).setFacebookAuthAccount(token);
                AppPreferences.getInstance(context).setFacebookAccountName(name);
                // The result is built and passed on only after returning to the main thread.
                ThreadUtils.runOnMainThread(() -> {
                    // Built from the same values that were just saved, so it matches what the
                    // cached branch sets next time.
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.setId(name);
                    accountInfo.setToken(token);
                    facebookLoginLiveData.setValue(accountInfo);
                });
            });
        } else {
            // The cached branch sets the value before returning, so the caller's getter returns
            // with the filled value already set.
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setId(facebookName);
            accountInfo.setToken(facebookToken);
            facebookLoginLiveData.setValue(accountInfo);
        }
    }

    public LiveData<AccountInfo> getTwitchLogin() {
        // Logged out sets null; otherwise loginTwitch sets the cached or pending value.
        if (TwitchLoginManager.getInstance().isLoggedIn()) {
            loginTwitch();
        } else {
            twitchLoginLiveData.setValue(null);
        }
        return twitchLoginLiveData;
    }

    /**
     * Same cache-then-fetch pattern as Facebook, using the "Twitter" preference keys as they
     * stand.
     */
    private void loginTwitch() {
        String name = AppPreferences.getInstance(context).getTwitterAccountName();
        String token = AppPreferences.getInstance(context).getTwitterAuthAccount();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(token)) {
            // The empty AccountInfo is the logged-in-but-loading value, the same as for Facebook.
            twitchLoginLiveData.setValue(new AccountInfo());
            // The profile's name and auth account are cached, and the stream title is saved too.
            // onError does nothing, so a failed lookup leaves the empty AccountInfo in place.
            TwitchApi.getUserInfo(TwitchTokenHelper.getAuthorizationHeader(), "", new TwitchApi.UserCallback() {
                @Override
                public void onUserInfo(TwitchProfile twitchProfile) {
                    AccountInfo accountInfo = new AccountInfo();
                    // Id is the profile name and token the auth account, the same pair that is
                    // cached below.
                    accountInfo.setId(twitchProfile.name);
                    accountInfo.setToken(twitchProfile.authAccount);
                    twitchLoginLiveData.setValue(accountInfo);
                    AppPreferences.getInstance(context).setTwitterAccountName(twitchProfile.name);
                    AppPreferences.getInstance(context).setTwitterAuthAccount(twitchProfile.authAccount);
                    // The stream title goes to TwitchPrefs, not AppPreferences.
                    TwitchPrefs.getInstance(context).setStreamTitle(twitchProfile.streamTitle);
                }

                @Override
                public void onError(int i, VolleyError error) {

                }
            });
        } else {
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setId(name);
            accountInfo.setToken(token);
            twitchLoginLiveData.setValue(accountInfo);
        }
    }


    public LiveData<AccountInfo> getTamagoLogin() {
        // Tamago follows the same check: null when logged out, loginTamago otherwise.
        if (TamagoAccountManager.getInstance().isLoggedIn()) {
            loginTamago();
        } else {
            tamagoLoginLiveData.setValue(null);
        }
        return tamagoLoginLiveData;
    }

    /**
     * Same pattern, but the fetched info is not saved. While the stored name or auth account stays
     * empty, every call requests again.
     */
    private void loginTamago() {
        String tgoAccountName = AppPreferences.getInstance(context).getTgoAccountName();
        String tgoAuthAccount = AppPreferences.getInstance(context).getTgoAuthAccount();
        if (TextUtils.isEmpty(tgoAccountName) || TextUtils.isEmpty(tgoAuthAccount)) {
            // The empty placeholder is set first, so observers see a non-null value before the
            // request returns.
            tamagoLoginLiveData.setValue(new AccountInfo());
            // onError does nothing here either, so a failure leaves the empty AccountInfo set
            // above.
            TamagoApi.requestUserInfo("", new TamagoApi.UserInfoListener() {
                @Override
                public void onUserInfo(UserInfo userInfo) {
                    AccountInfo accountInfo = new AccountInfo();
                    // Id is the display name and token the avatar url. The cached branch instead
                    // uses the stored name and auth account.
                    accountInfo.setId(userInfo.displayName);
                    accountInfo.setToken(userInfo.avatarUrl);
                    tamagoLoginLiveData.setValue(accountInfo);
                }

                @Override
                public void onError(int i, VolleyError error) {

                }
            });
        } else {
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setId(tgoAccountName);
            accountInfo.setToken(tgoAuthAccount);
            tamagoLoginLiveData.setValue(accountInfo);
        }
    }

    /**
     * Called once per instance, from the constructor.
     */
    private void registerReceiver() {
        // This action set must match the branches in loginReceiver.
        IntentFilter intentFilter = new IntentFilter("action_youtube_login");
        intentFilter.addAction("action_facebook_login");
        intentFilter.addAction("action_facebook_logout");
        intentFilter.addAction("action_twitch_login");
        intentFilter.addAction("action_twitch_logout");
        intentFilter.addAction("action_tamago_login");
        intentFilter.addAction("action_tamago_logout");
        // Registered on the application context's LocalBroadcastManager; unregisterReceiver must
        // use the same manager.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).registerReceiver(loginReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        // Uses the same manager instance as registerReceiver, so the receiver is found and
        // removed.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).unregisterReceiver(loginReceiver);
    }

    /**
     * Private; only destroy() reaches it.
     */
    private void clearInstance() {
        // Unregisters before dropping the instance, so the old receiver stops reacting to
        // broadcasts.
        unregisterReceiver();
        // After this, observers of the old LiveData objects get no more broadcast updates. A later
        // getInstance builds new LiveData objects.
        instance = null;
    }

    public static void destroy() {
        // Does nothing when no instance exists.
        if (instance == null) {
            return;
        }
        instance.clearInstance();
    }
}
