/*
 * Base for the app's activities. On create it validates the subclass alias, may launch
 * DuRecorderModules, applies the stored language, starts an analytics session and registers a
 * local receiver that finishes the activity on the quit-app action. The same stored language also
 * wraps the base context in attachBaseContext, which runs before onCreate. Resume, pause and touch
 * dispatch call out to a helper class. Resume and stop log analytics keyed by getActivityAlias,
 * and onDestroy unregisters the receiver.
 */
package com.dorvito.capturefree.recorder.base.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.dorvito.capturefree.recorder.base.appops.LanguageUtil;
import com.dorvito.capturefree.recorder.base.appops.LocaleContexts;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.TitleBar;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.ActivityCleaner;

public abstract class BaseActivity extends AppCompatActivity implements TitleBar.OnBackListener {
    /**
     * Wall-clock time of the last onStart, or -1 when no visit is being timed.
     */
    private long startTime = -1;

    /**
     * Must return a non-empty name, because it keys every analytics event here and onCreate throws
     * if it is empty.
     */
    public abstract String getActivityAlias();

    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DuRecorderModules.launchApp runs only when the subclass keeps shouldApplyTheme true and
        // the modules report ready.
        if (shouldApplyTheme()) {
            if (DuRecorderModules.allReady()) {
                DuRecorderModules.launchApp(this, false);
            }
        }
        // Runs before the alias is used in logging below, so an empty alias aborts creation with
        // IllegalStateException.
        resetView();
        applyStoredLocale();
        Analytics.startSession();
        // Registers the quit receiver, which onDestroy unregisters, so each created instance
        // registers and unregisters once.
        showSettings();
        Analytics.logKeyValue("category_base", "enter" + getActivityAlias(), null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the language must be applied here for the
        // base context; applyStoredLocale later repeats the same lookup for LanguageUtil.
        String appLanguage = AppPreferences.getInstance(newBase).getAppLanguage(null);
        Context wrappedContext = LocaleContexts.wrapLocale(newBase, appLanguage);
        super.attachBaseContext(wrappedContext);
    }

    private void applyStoredLocale() {
        String appLanguage = AppPreferences.getInstance(this).getAppLanguage(null);
        // A null stored language leaves LanguageUtil untouched.
        if (appLanguage != null) {
            LanguageUtil.setLanguage(appLanguage);
        }
    }

    private void resetView() {
        if (TextUtils.isEmpty(getActivityAlias())) {
            throw new IllegalStateException("Must not be return null or empty string for getActivityAlias()");
        }
    }

    @Override
    protected void onPause() {
        com.baidu.a.a_2.b(this);
        super.onPause();

    }

    @Override
    protected void onResume() {
        com.baidu.a.a_2.a(this);
        super.onResume();
        Analytics.logEvent(getActivityAlias());
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logs the time since onStart; for example, a start at 10,000 ms and a stop at 13,500 ms
        // logs 3,500. Resetting to -1 keeps a second onStop without a new onStart from logging
        // again.
        if (startTime != -1) {
            Analytics.logTimed(getActivityAlias(), "停留时长", "label", System.currentTimeMillis() - startTime);
            startTime = -1;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If the helper call or the superclass dispatch throws IllegalArgumentException or
        // IllegalStateException, the exception is swallowed and the event is reported as not
        // consumed.
        try {
            com.baidu.a.a_2.a(ev, this);
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {

        } catch (IllegalStateException e) {

        }
        return false;

    }

    public PackageManager getPackageManager() {
        // Answers with the application context's package manager rather than the activity's own.
        return getApplicationContext().getPackageManager();
    }

    @Override
    protected void onDestroy() {
        // Subclasses return false from shouldCleanUpOnDestroy to skip ActivityCleaner, and the
        // receiver is unregistered either way.
        if (shouldCleanUpOnDestroy()) {
            ActivityCleaner.clean(this);
        }
        unregisterQuitReceiver();

        super.onDestroy();
    }

    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action, and this check repeats it before
            // finishing.
            if (TextUtils.equals(intent.getAction(), "com.dorvito.screen.recorder.action.QUIT_APP")) {
                finish();
            }
        }

    };

    private void showSettings() {
        IntentFilter filter = new IntentFilter("com.dorvito.screen.recorder.action.QUIT_APP");
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver, filter);
    }

    private void unregisterQuitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }

    /**
     * Subclasses return false to skip the DuRecorderModules launch in onCreate.
     */
    protected boolean shouldApplyTheme() {
        return true;
    }

    protected boolean shouldCleanUpOnDestroy() {
        return true;
    }


}
