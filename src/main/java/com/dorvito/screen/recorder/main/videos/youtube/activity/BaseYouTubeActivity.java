/*
 * Base activity for YouTube player screens that adds shared lifecycle behaviour. It wraps the base
 * context in the app's chosen language, checks that the subclass has a non-empty alias, starts an
 * analytics session and registers an in-process quit receiver when it is created. The alias names
 * the event logged on each resume and the timed event logged between onStart and onStop. On
 * destroy it optionally runs ActivityCleaner and then unregisters the receiver. Subclasses must
 * implement getActivityAlias and may override shouldQuitOnDestroy and getAffinity.
 */
package com.dorvito.screen.recorder.main.videos.youtube.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.dorvito.capturefree.recorder.base.appops.LocaleContexts;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.ActivityCleaner;

public abstract class BaseYouTubeActivity extends YouTubeBaseActivity {

    /**
     * -1 means no visible period is being timed; onStart sets it and onStop clears it again.
     */
    private long startTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or null alias throws here, during creation, before any analytics or receiver
        // setup.
        checkActivityAlias();
        Analytics.startSession();
        registerQuitReceiver();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language saved in preferences, with a null default, decides the locale of the
        // context that every resource lookup in this activity uses.
        String language = AppPreferences.getInstance(newBase).getAppLanguage(null);
        Context context = LocaleContexts.wrapLocale(newBase, language);
        super.attachBaseContext(context);
    }

    public abstract String getActivityAlias();

    private void checkActivityAlias() {
        if (TextUtils.isEmpty(getActivityAlias())) {
            throw new IllegalStateException("Must not be return null or empty string for getActivityAlias()");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        com.baidu.a.a_2.a(this);
        super.onResume();
        // An analytics event named by the alias is logged on every resume, not only the first.
        Analytics.logEvent(getActivityAlias());
    }

    @Override
    protected void onPause() {
        com.baidu.a.a_2.b(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The sentinel check and reset stop an onStop without a matching onStart from logging. For
        // example, onStart at 1000 ms and onStop at 4000 ms logs 3000 ms.
        if (startTime != -1) {
            Analytics.logTimed(getActivityAlias(), "停留时长", "label", System.currentTimeMillis() - startTime);
            startTime = -1;
        }
    }

    @Override
    protected void onDestroy() {
        if (shouldQuitOnDestroy()) {
            ActivityCleaner.clean(this);
        }
        unregisterQuitReceiver();
        super.onDestroy();
    }

    /**
     * Subclasses return false to skip ActivityCleaner on destroy; the receiver is unregistered
     * either way.
     */
    protected boolean shouldQuitOnDestroy() {
        return true;
    }

    protected String getAffinity() {
        return "youtube";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any exception raised while dispatching, including from super, is swallowed and the touch
        // is reported as not handled.
        try {
            com.baidu.a.a_2.a(ev, this);
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    // Finishes this activity on app-wide quit broadcasts, optionally filtered by affinity
    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // QUIT_APP always finishes. EXCLUDE finishes unless key_affinity matches getAffinity,
            // and INCLUDE finishes only on a match. With the default "youtube" affinity, a missing
            // extra finishes on EXCLUDE but not on INCLUDE.
            if (TextUtils.equals("com.dorvito.screen.recorder.action.QUIT_APP", intent.getAction())) {
                finish();
            } else if ("com.dorvito.capturefree.recorder.action.QUIT_EXCLUDE_ACTIVITY".equals(intent.getAction())) {
                String excludeAffinity = intent.getStringExtra("key_affinity");
                if (!TextUtils.equals(excludeAffinity, getAffinity())) {
                    finish();
                }
            } else if ("com.dorvito.capturefree.recorder.action.QUIT_INCLUDE_ACTIVITY".equals(intent.getAction())) {
                String includeAffinity = intent.getStringExtra("key_affinity");
                if (TextUtils.equals(includeAffinity, getAffinity())) {
                    finish();
                }
            }
        }
    };

    /**
     * Returns the application context's package manager rather than the one from this activity's
     * own context chain.
     */
    @Override
    public PackageManager getPackageManager() {
        return getApplicationContext().getPackageManager();
    }

    private void registerQuitReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.dorvito.screen.recorder.action.QUIT_APP");
        intentFilter.addAction("com.dorvito.capturefree.recorder.action.QUIT_EXCLUDE_ACTIVITY");
        intentFilter.addAction("com.dorvito.capturefree.recorder.action.QUIT_INCLUDE_ACTIVITY");
        // LocalBroadcastManager delivers only broadcasts sent within this process; the
        // registration made in onCreate is undone in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver, intentFilter);
    }

    private void unregisterQuitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }
}
