/*
 * Runs the app's launch sequence as a queue of steps. Each step is a Runnable that does one check
 * or action and then either calls next to run the following step or calls host.finish to end the
 * launch. The constructor fills the queue from AppConfig flags and stored preferences. One step,
 * buildHomeSteps, appends six more steps at run time and then advances. Steps that open another
 * screen or dialog pass next or finish to that screen's callback, so only one step is in progress
 * at a time.
 */
package com.dorvito.screen.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privacy.checker.ConsentChecker;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.base.permission.window.WindowPermissionActivity;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionAppLaunchGuideActivity;
import com.dorvito.capturefree.recorder.module.splash.SplashAdManager;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindowUtils;
import com.dorvito.screen.recorder.main.recorder.permission.RequestNotiAccessPermissionActivity;
import com.dorvito.screen.recorder.main.recorder.permission.RequestNotificationPermissionActivity;
import com.dorvito.screen.recorder.main.recorder.permission.RequestPermissionFailureActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.util.LinkedList;

public class AppLaunchFlow {
    private static final String TAG = "AppLaunchFlow";

    private FlowHost host;
    /**
     * Pending steps in run order. next removes the head, so each queued step runs at most once,
     * and an empty queue finishes the host.
     */
    private LinkedList<Runnable> steps = new LinkedList<>();
    /**
     * Counts calls to next and is used only in log lines. It is incremented before the step runs,
     * so the first step logs as Step:1.
     */
    private int stepIndex = 0;
    /**
     * Set when the floating window permission request is denied; the flow still continues after
     * that.
     */
    private boolean userDenied;

    /**
     * Builds the step queue but does not run it; the first step starts only when something calls
     * next.
     */
    public AppLaunchFlow(FlowHost host) {
        this.host = host;
        buildSteps();
    }

    /**
     * Picks one of three sequences. If any setup flag is on, it is support, privacy, home.
     * Otherwise it is support, privacy, floating window check, then either firstAppLaunch plus
     * enterHome or buildHomeSteps. The welcome preference is read here, before firstAppLaunch
     * clears it, so the choice is fixed for this flow.
     */
    private void buildSteps() {
        steps.add(() -> checkSupport());
        steps.add(() -> checkEuPrivacy());

        if (needsSetup()) {
            steps.add(() -> enterHome());
        } else {
            steps.add(() -> checkFloatWindowPermission());

            if (AppPreferences.getInstance(host.getActivity()).isShowWelcome()) {
                steps.add(() -> firstAppLaunch());
                steps.add(() -> enterHome());
            } else {
                steps.add(() -> buildHomeSteps());
            }
        }
    }

    /**
     * Runs as a step. The queue is empty by then, because this was the last step added in its
     * branch. It appends the home steps and starts the first one through next, giving:
     * notification permission, module launch, what's new, notification access, splash, home.
     */
    private void buildHomeSteps() {
        Logger.log(TAG, "-> enter home");

        steps.add(() -> checkNotificationPermission());
        steps.add(() -> launchAppModules());

        steps.add(() -> showWhatsNew());
        steps.add(() -> checkNotificationAccess());
        steps.add(() -> showSplashOrEnterHome());
        steps.add(() -> enterHome());

        next();
    }

    /**
     * Takes the head of the queue and runs it synchronously, or finishes the host when no step is
     * left. Steps call it either directly or later from screen and dialog callbacks.
     */
    public void next() {
        stepIndex++;

        Runnable runnable = steps.pollFirst();
        if (runnable != null) {
            runnable.run();
        } else {
            host.finish();
        }
    }

    /**
     * Below Android 5.0 the launch ends with no message. On Android 5.1, one device matched by
     * product, model and manufacturer gets an explaining dialog and the launch ends. An exception
     * while matching is reported and the flow continues.
     */
    private void checkSupport() {
        Logger.log(TAG, "Step:" + stepIndex + " checkSupport");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            host.finish();
            return ;
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                if (TextUtils.equals(Build.PRODUCT, "hwSCL-Q")
                        && Build.MODEL.contains("Y6") && Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                    // this device cannot obtain the required permission
                    showPermissionFailedDialog(host.getActivity());
                    Analytics.logKeyValue("record_details", "hw_y6",
                            "model:" + Build.MODEL + ",manufacturer:" + Build.MANUFACTURER);

                    host.finish();
                    return;
                }
            } catch (Exception e) {
                Analytics.reportException("record_details", e);
            }
        }

        next();
    }

    /**
     * Builds a warning dialog from the emoji layout with its title hidden. The button only
     * dismisses the dialog, and the dismiss listener finishes the host, so both the button and a
     * cancel end the launch.
     */
    private void showPermissionFailedDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView)view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_unable_to_obtain_permission_prompt);
        new CustomDialog.DialogBuilder(context)
                .setCancelable(true)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        host.finish();
                    }
                })
                .setButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Skips the prompt when consent is already stored. Otherwise it shows the custom consent
     * layout with the bundled policy page, continues only if the user agrees, and finishes the
     * host on refusal.
     */
    private void checkEuPrivacy() {
        Logger.log(TAG, "Step:" + stepIndex + " checkEuPrivacy");
        Activity activity = host.getActivity();

        if (ConsentChecker.hasConsent(activity)) {
            next();
        } else {
            ConsentChecker.with(activity)
                    .setEnabled(true)
                    .setPolicyUrl("file:///android_asset/privacy-policy.html")
                    .setLayout(R.layout.gdpr_activity_consent_custom)
                    .request(agreed -> {
                        if (agreed){
                            next();
                        } else {
                            host.finish();
                        }
                    });
        }
    }

    /**
     * True when any of the three AppConfig flags is set, which sends the flow straight to home
     * after the privacy step.
     */
    private boolean needsSetup() {
        return (AppConfig.SKIP_LAUNCH_CHECKS | AppConfig.SKIP_PERMISSION_CHECKS | AppConfig.IS_NEED_INTRODUCTION);
    }

    /**
     * Passes straight on, in this order, when the prompt flag is off, when the guide was already
     * checked, or when the current guide reports the permission is held. Otherwise it hides the
     * floating window view, prepares the floating window code and opens the guide screen, whose
     * callback decides how the flow goes on.
     */
    private void checkFloatWindowPermission() {
        Logger.log(TAG, "Step:" + stepIndex + " checkFloatWindowPermissionAndShowDialog");
        Context context = host.getActivity();

        if (!AppPreferences.getInstance(context).isAfwPromptShown()) {
            next();
            return;
        }

        if (AppPreferences.getInstance(context).isWindowPermissionGuideChecked()) {
            next();
            return ;
        }

        boolean ownFloatingWindowPermission = PermissionGuideProvider.getCurrentGuide().hasOwnFloatingWindowPermission(context);
        Logger.log(TAG, "isOwnFloatingWindowPermission:" + ownFloatingWindowPermission);
        if (ownFloatingWindowPermission) {
            next();
            return ;
        }

        // 126: floating window view flag
        GlobalFloatWindowManager.dismiss(126);

        FloatingWindowUtils.prepare();
        WindowPermissionAppLaunchGuideActivity.start(context, "start", new WindowPermissionActivity.WindowPermissionCallback() {
            @Override
            public void onRequestStart() {
            }

            // Grant and denial both continue the flow; a denial is only recorded in userDenied.
            @Override
            public void onRequestGrant() {
                Logger.log(TAG, "float window permission onRequestGrant()");
                next();
            }

            @Override
            public void onRequestDenied() {
                Logger.log(TAG, "float window permission onRequestDenied()");
                userDenied = true;
                next();
            }

            // The request ended with neither grant nor denial: a long toast built from two strings
            // is shown and the launch ends.
            @Override
            public void onRequestEnd() {
                Logger.log(TAG, "float window permission onRequestEnd()");
                Context hostContext = host.getActivity();
                ToastUtils.showLong(hostContext.getString(appstacks.message.R.string.Widget_AppCompat_AutoCompleteTextView,
                        hostContext.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                host.finish();
            }

            // A failure screen with code 2 resumes the flow through next. Clearing the prompt flag
            // makes the first check above skip this whole step on later launches.
            @Override
            public void onRequestError() {
                Logger.log(TAG, "float window permission onRequestError()");
                RequestPermissionFailureActivity.start(context, 2, AppLaunchFlow.this::next);
                AppPreferences.getInstance(context).setAfwPromptShown(false);
            }
        });
    }

    /**
     * Stores the current version code as the last update version and clears the welcome flag, then
     * continues to enterHome, the step queued after it.
     */
    private void firstAppLaunch() {
        Logger.log(TAG, "Step:" + stepIndex + " firstAppLaunch");
        AppPreferences.getInstance(host.getActivity())
                .setLastUpdateVersionCode(PackageUtils.getVersionCode(host.getActivity()));
        // Later launches take the home steps.
        AppPreferences.getInstance(host.getActivity()).disableShowWelcome();

        next();
    }

    /**
     * Shows the floating window with its menu open and then continues. buildSteps never queues it;
     * it runs only through continueOpenFloatWindow.
     */
    private void openFloatWindow() {
        Logger.log(TAG, "Step:" + stepIndex + " openFloatWindow");
        DuRecorderModules.launchAppFloatWindow(host.getActivity(), true);
        next();
    }

    /**
     * Follows the same skip pattern as the floating window check: prompt flag off, the
     * isNamnpgEnabled preference on, or notifications already enabled each pass straight on.
     * Otherwise the permission screen opens and its callback drives the flow.
     */
    private void checkNotificationPermission() {
        Logger.log(TAG, "Step:" + stepIndex + " checkShowNotificationPermission");

        Activity activity = host.getActivity();

        if (!AppPreferences.getInstance(activity).isAsnPromptShown()) {
            next();
            return;
        }

        if (AppPreferences.getInstance(activity).isNamnpgEnabled()) {
            next();
            return;
        }

        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            next();
            return ;
        }

        RequestNotificationPermissionActivity.start(activity, new RequestNotificationPermissionActivity.NotificationPermissionCallback() {

            @Override
            public void onGranted() {
                next();
            }

            @Override
            public void onDenied() {
                next();
            }

            // Ends the launch instead of continuing.
            @Override
            public void onQuickReturn() {
                host.finish();
            }

            // If the permission screen cannot start, a failure screen with code 1 is shown and the
            // flow continues through next.
            @Override
            public void onCannotStart() {
                // Grant and denial both continue; only onQuickReturn ends the launch.
                RequestPermissionFailureActivity.start(activity, 1, AppLaunchFlow.this::next);
            }
        });
    }

    /**
     * Launches the notification and daemon modules. Between these two calls the job and daemon
     * services start on every Android version.
     */
    private void launchAppModules() {
        Logger.log(TAG, "Step:" + stepIndex + " launchAppModules");
        DuRecorderModules.launchAppNotification(host.getActivity());
        DuRecorderModules.launchAppDaemon(host.getActivity());
        next();
    }

    /**
     * Opens the what's-new screen with request code 2346 only for the China flavor and when
     * WhatIsNewActivity.canShow agrees; on that branch this method calls neither next nor finish.
     * Otherwise the flow goes on.
     */
    private void showWhatsNew() {
        Logger.log(TAG, "Step:" + stepIndex + " showWhatsNewWhenPossible");

        if (FlavorHelper.shouldUseChinaFlavor(host.getActivity()) && WhatIsNewActivity.canShow(host.getActivity())) {
            WhatIsNewActivity.start(host.getActivity(), 2346);
        } else {
            next();
        }

    }

    /**
     * Maps the access state to an action: 1 asks with the standard prompt, 2 shows the guide
     * variant, and 0 continues. A positive value other than 1 or 2 ends the launch.
     */
    private void checkNotificationAccess() {
        Logger.log(TAG, "Step:" + stepIndex + "checkReadNotificationPermission");
        int result = getNotificationAccessState(host.getActivity());
        if (result > 0) {
            boolean relaunch = result == 1;
            boolean showGuide = result == 2;

            if (relaunch) {
                requestNotificationAccess(false);
            } else if (showGuide) {
                requestNotificationAccess(true);
            } else {
                host.finish();
            }
        } else {
            next();
        }
    }

    // 0: no request, 1: show the access prompt, 2: show the access guide
    private int getNotificationAccessState(Context context) {
        // The checks run in this order. The result is 0 unless the meeting-record prompt
        // preference is on, and 0 when the listener is already enabled. MIUI, Oppo, Flyme and Vivo
        // ROMs, or the forced preference, give 1. Total memory below 1073741824 gives 2. Example:
        // no matching ROM, no forcing and total memory 800000000 returns 2.
        if (!AppPreferences.getInstance(host.getActivity()).isInMeetingRecordNotifyPrompt()) {
            return 0;
        }
        if (DuNotificationListenerService.ListenerHelper.isListenerEnabled(context)) {
            return 0;
        }

        if (DeviceRomUtils.isMiui() || DeviceRomUtils.isOppo() ||
                DeviceRomUtils.isFlyme() || DeviceRomUtils.isVivo()) {
            return 1;
        }

        if (AppPreferences.getInstance(host.getActivity()).isReadNotificationPromptForced()) {
            return 1;
        }

        if (DeviceRomUtils.getTotalMemory() < 1024 * 1024 * 1024L) {
            return 2;
        }

        return 0;
    }

    /**
     * The flag picks the guide text when true and the prompt text otherwise, and is also passed to
     * the access screen. Granting access ends the launch here; denial continues the flow.
     */
    private void requestNotificationAccess(boolean lowMemory) {
        String message;
        if (lowMemory) {
            message = host.getActivity().getString(R.string.durec_guide_open_notification_access);
        } else {
            message = host.getActivity().getString(R.string.durec_open_notification_access_prompt);
        }

        AppPreferences.getInstance(host.getActivity()).setRateNotifyPromptShown(false);
        RequestNotiAccessPermissionActivity.start(host.getActivity(), message, lowMemory, new RequestNotiAccessPermissionActivity.NotiAccessCallback() {
            @Override
            public void onGranted() {
                host.finish();
            }

            @Override
            public void onDenied() {
                next();
            }
        });
    }

    /**
     * Opens the home screen with the argument localVideos and finishes the host. It is the last
     * step queued in every sequence.
     */
    private void enterHome() {
        Logger.log(TAG, "Step:" + stepIndex + "enterHome");
        HomeActivity.start(host.getActivity(), "localVideos");

        host.finish();
    }

    /**
     * Asks SplashAdManager whether it can show; a true result ends the launch here, false
     * continues to enterHome.
     */
    private void showSplashOrEnterHome() {
        Logger.log(TAG, "Step:" + stepIndex + "showSplashOrEnterHome");

        SplashAdManager.checkAndShow(host.getActivity(), result -> {
            Logger.log(TAG, "SplashAdManager canShow："+ result);
            if (!result) {
                next();
            } else {
                host.finish();
            }
        });
    }

    /**
     * Lets code outside the queue run openFloatWindow, which then advances the flow through next.
     */
    final void continueOpenFloatWindow() {
        openFloatWindow();
    }

    /**
     * Supplies the Activity every step uses as context, and ends the launch. finish may come from
     * dialog and screen callbacks as well as from steps.
     */
    public interface FlowHost {
        Activity getActivity();
        void finish();
    }
}
