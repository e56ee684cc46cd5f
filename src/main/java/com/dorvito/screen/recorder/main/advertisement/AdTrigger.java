/*
 * Turns connectivity broadcasts and activity lifecycle callbacks into events for registered
 * AdMediators and AppStateListeners. The receiver, the lifecycle callbacks, both flags and both
 * listener lists are static, so they are installed once and shared by every instance;
 * AdMediatorRegistry creates one instance on first use. A resume of a different instance after a
 * pause, and most activity destroys, are sent to mediators as exits. Foreground changes go to
 * app-state listeners when an activity resumes while in the background, and when one stops with
 * none resumed.
 */
package com.dorvito.screen.recorder.main.advertisement;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;

public class AdTrigger {

    /**
     * Static, so the receiver is installed only once per process however many instances are made.
     */
    private static BroadcastReceiver networkReceiver;
    /**
     * Set on create and on resume, and cleared on pause. It is null between a pause and the next
     * create or resume, which the resume and stop handlers use to detect a switch or a move to the
     * background.
     */
    private static Activity resumedActivity;
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private final Context appContext;
    /**
     * Latest result of updateNetworkState; registerMediator hands it to each new mediator so it
     * need not wait for a broadcast.
     */
    private static boolean networkAvailable;
    /**
     * Mediators are only added in this class, never removed.
     */
    private static ArrayList<AdMediator> mediators = new ArrayList<>();
    private static ArrayList<AppStateListener> appStateListeners = new ArrayList<>();
    private Class ignoredActivityClass;
    private Class homeActivityClass = HomeActivity.class;

    //静态变量
    private static boolean inForeground;

    /**
     * Both registrations are guarded by static null checks, so a second instance adds no second
     * receiver or callback set.
     */
    public AdTrigger(Context appContext) {
        this.appContext = appContext;
        registerNetworkReceiver();
        registerLifecycleCallbacks();
    }

    /**
     * 监听网络变化
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            // The state is read once before the receiver exists, so networkAvailable is set
            // immediately.
            updateNetworkState(appContext);

            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dispatchNetworkChange(context);
                }
            };
            // Registered on the application context; each connectivity broadcast re-reads the
            // network type and notifies everyone.
            appContext.registerReceiver(networkReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public interface AdTriggerListener {
        /**
         * 网络监听回调
         * @param networkAvailable 网络通行状态
         * @param fromBroadcast
         */
        void onNetworkStateChanged(boolean networkAvailable, boolean fromBroadcast);

        /**
         * 刚创建的activity进入前台
         * @param activity
         */
        void onNewActivityResumed(Activity activity);
        /**
         * 已存在的activity进入前台
         */
        void onActivityResumed(Activity activity);
        void onActivityPaused(Activity activity);
        void onActivityExit(Activity activity);
    }

    /**
     * 监听Activity的生命周期来推送给广告事件
     */
    private void registerLifecycleCallbacks() {
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                // Details of the last paused activity; a hash of 0 means nothing has paused yet,
                // which disables the exit check.
                Class<?> lastActivityClass;
                int lastActivityHash = 0;

                /**
                 * 一个activity 在它的生命周期里 只会创建一次
                 * @param activity
                 * @param savedInstanceState
                 */
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Logger.debug("AdTrigger", "onActivityCreated:" + activity.getLocalClassName() + " : " + activity.hashCode());
                    // Marks the new activity so onActivityResumed can tell a freshly created one
                    // (resumedActivity equals it) from one returning to the front.
                    resumedActivity = activity;
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Logger.debug("AdTrigger", "onActivityResumed:" + activity.getLocalClassName() + " : " + activity.hashCode());
                    //1
                    if (lastActivityHash != 0 && lastActivityClass != ignoredActivityClass && resumedActivity == null) {
                        if (lastActivityHash != activity.hashCode()) {
                            //恢复的不是上一个暂停的 Activity, 通知退出
                            for (AdMediator mediator : mediators) {
                                mediator.getTriggerListener().onActivityExit(activity);
                            }
                        }
                    }

                    //2 刚创建的 Activity 此时就是 resumedActivity
                    boolean newActivityResumed = resumedActivity == activity;
                    //3 记录当前前台的 Activity
                    resumedActivity = activity;
                    // The first resume after going to the background sets the flag and notifies
                    // app-state listeners; later resumes skip this.
                    if (!inForeground) {
                        Logger.debug("AdTrigger", "应用进入前台");
                        setInForeground(true);
                        dispatchAppState(appContext);
                    }

                    //4 上报事件
                    for (AdMediator mediator : mediators) {
                        // newActivityResumed chooses which of the two resume callbacks each
                        // mediator receives.
                        if (newActivityResumed) {
                            mediator.getTriggerListener().onNewActivityResumed(activity);
                        } else {
                            mediator.getTriggerListener().onActivityResumed(activity);
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Remembers the paused activity and clears resumedActivity, so a following
                    // resume of a different instance, with no create in between, reports an exit.
                    Logger.debug("AdTrigger", "onActivityPaused:" + activity.getLocalClassName() + " : " + activity.hashCode());

                    //1
                    lastActivityClass = activity.getClass();
                    //2
                    lastActivityHash = activity.hashCode();
                    //3
                    resumedActivity = null;
                    //4
                    for (AdMediator mediator : mediators) {
                        mediator.getTriggerListener().onActivityPaused(activity);
                    }
                }

                /**
                 * 没有处于前台的Activity时, 应用进入后台
                 */
                @Override
                public void onActivityStopped(Activity activity) {
                    Logger.debug("AdTrigger", "onActivityStopped:" + activity.getLocalClassName() + " " + activity.hashCode());
                    //1
                    if (resumedActivity == null) {
                        Logger.debug("AdTrigger", "应用进入后台");
                        setInForeground(false);
                        dispatchAppState(appContext);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Logger.debug("AdTrigger", "onActivityDestroyed:" + activity.getLocalClassName() + " " + activity.hashCode());
                    // Destroying any non-home activity counts as an exit. The home activity counts
                    // only if it was the last paused and is not the one currently resumed, for
                    // example paused hash 111 destroyed while resumedActivity is null.
                    if (activity.getClass() != homeActivityClass ||
                            (lastActivityHash == activity.hashCode() &&
                                    (resumedActivity == null ||
                                            resumedActivity.hashCode() != lastActivityHash))) {
                        for (AdMediator mediator : mediators) {
                            mediator.getTriggerListener().onActivityExit(activity);
                        }
                    }
                }
            };
            // Callbacks are registered only when the app context is that application class;
            // otherwise no lifecycle events reach mediators.
            if (DuRecorderApplication.getAppContext() instanceof DuRecorderApplication) {
                Logger.debug("AdTrigger", "registerActivityLifecycleCallbacks");
                ((DuRecorderApplication) DuRecorderApplication.getAppContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    private static void updateNetworkState(Context context) {
        try {
            // 网络类型 1, 2, 3, 5 视为网络可用
            switch (NetworkUtils.getNetworkType(context)) {
                case 1:
                case 2:
                case 3:
                    networkAvailable = true;
                    break;
                case 5:
                    networkAvailable = true;
                    break;
                default:
                    networkAvailable = false;
            }

            if(resumedActivity!=null){
                Class<? extends Activity> curActivity = resumedActivity.getClass();
            }

            // Every mediator and listener is notified on each update, even when the value did not
            // change, and the second argument is always true here.
            for (AdMediator mediator : mediators) {
                mediator.getTriggerListener().onNetworkStateChanged(networkAvailable, true);
            }
            for (AppStateListener listener : appStateListeners) {
                listener.onNetworkChanged(networkAvailable, true);
            }
        } catch (Exception e) {
            // An exception skips the remaining notifications, and networkAvailable keeps whatever
            // value was last assigned.
            e.printStackTrace();
        }

    }

    /**
     * 将新创建的AdMediator加入到全局列表中, 来监听"网络状态变化"与"Activity生命周期变化"
     *
     * @param adMediator
     */
    protected void registerMediator(AdMediator adMediator) {
        // Pushes the current network state at once, so a new mediator does not keep its default
        // until the next broadcast.
        mediators.add(adMediator);
        adMediator.getTriggerListener().onNetworkStateChanged(networkAvailable, true);
    }

    static void dispatchNetworkChange(final Context context) {
        updateNetworkState(context);
    }

    static void dispatchAppState(final Context context) {
        notifyAppState(context);
    }

    /**
     * Returns its argument, so the result always equals what was passed.
     */
    static boolean setInForeground(boolean inForeground) {
        AdTrigger.inForeground = inForeground;
        return inForeground;
    }

    /**
     * Exceptions from a listener are caught, which stops notification of the remaining listeners.
     */
    private static void notifyAppState(final Context context) {
        try {
            Logger.debug("AdTrigger", "updateAppState: mIsInForeground=" + inForeground);
            for (AppStateListener listener : appStateListeners) {
                listener.onAppForegroundChanged(inForeground);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface AppStateListener {
        void onAppForegroundChanged(boolean isInForeground);

        void onNetworkChanged(boolean networkAvailable, boolean b);
    }
}
