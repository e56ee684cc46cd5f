/*
 * Gets the user's screen-capture consent and broadcasts the outcome locally. On the first run a
 * guide dialog shows a hand icon that moves onto the checkbox and then onto the start-now label.
 * Dismissing that dialog launches the system capture request; later runs launch it at once.
 * onActivityResult stores the result and finishes. finish, onDestroy and the home-key listener all
 * call finishWithResult, whose finished flag keeps the broadcast, toast and report to one run. If
 * the capture request cannot start, a warning dialog appears, and dismissing it finishes with a
 * cancel.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BackKeyMonitor;
import com.dorvito.screen.recorder.utils.Logger;

public class DuRecordPermissionPromptActivity extends BaseActivity {

    /**
     * Set by the first finishWithResult call. Every later call returns at once.
     */
    private boolean finished = false;
    /**
     * Pressing home finishes with whatever result is stored, which is still RESULT_CANCELED unless
     * onActivityResult has run.
     */
    private BackKeyMonitor.HomeKeyListener permissionCallback = new BackKeyMonitor.HomeKeyListener() {
        @Override
        public boolean onHomeKeyClicked() {
            finishWithResult();
            return true;
        }
    };

    /**
     * These defaults mean a refusal until onActivityResult with request code 1 overwrites them.
     */
    private int resultCode = RESULT_CANCELED;
    private Intent resultData = null;

    private TextView startNowText;
    private ImageView handIcon;
    private ImageView checkIcon;
    private AnimatorSet checkAnimator;
    private AnimatorSet startNowAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one path runs per launch. The guided path defers showSettings until the guide
        // dialog is dismissed.
        if(AppPreferences.getInstance(this).isFirstRunPrompt()) {
            AppPreferences.getInstance(this).disableFirstRunPrompt();
            showPermissionGuideDialog();
        } else {
            showSettings();
        }

        Logger.d("DuRecordPermissionPromptActivity", "onCreate");

        // monitor the home key and finish with the current result when it is pressed
        BackKeyMonitor.start(this, "permission", permissionCallback);
    }

    @Override
    protected void onDestroy() {
        Logger.d("DuRecordPermissionPromptActivity", "onDestroy");

        // send back result data
        SystemUICrashChecker.checkCrash(this);
        // Covers exits that have not reported yet. If finish already reported, this returns at the
        // flag check.
        finishWithResult();
        super.onDestroy();
    }

    private void showPermissionGuideDialog() {
        final View contentView = View.inflate(this, R.layout.durec_permission_dialog_layout, null);
        TextView msgView = (TextView) contentView.findViewById(R.id.durec_permission_prompt_msg);
        // The message string takes a second string resource as its argument and is parsed as HTML
        // for its styling.
        msgView.setText(Html.fromHtml(getString(R.string.durec_permission_prompt_msg,
                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem))));
        // The positive button only dismisses. The capture request is made in the dismiss listener,
        // so cancelling the dialog, which is cancelable, leads to it as well.
        new CustomDialog.DialogBuilder(this)
                .setView(contentView)
                .setCancelable(true)
                .setButtonMode(-2)
                .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface delegate, int which) {
                        delegate.dismiss();
                        reportAction("authorization_click");
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface delegate) {
                        SystemUICrashChecker.markStart();
                        showSettings();

                        // Stops the hand animation so it no longer moves views of the closed
                        // dialog.
                        cancelHandAnimations();
                    }
                })
                .show();

        // These views are looked up after show(), but measuring waits for the layout pass because
        // positions and sizes are zero before it.
        checkIcon = (ImageView) contentView.findViewById(R.id.durec_permission_prompt_checkbox);
        startNowText = (TextView) contentView.findViewById(R.id.durec_permission_prompt_start_now);
        handIcon = (ImageView) contentView.findViewById(R.id.durec_permission_prompt_hand);

        // The listener removes itself on its first call, so the animation chain starts once per
        // dialog.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] checkIconPos = new int[2];
                int[] handPos = new int[2];
                getViewLocation(checkIcon, checkIconPos);
                getViewLocation(handIcon, handPos);

                int checkIconWidth = checkIcon.getWidth();
                int checkIconHeight = checkIcon.getHeight();
                float handTransX = handIcon.getTranslationX();
                float handTransY = handIcon.getTranslationY();
                // The target translation places the hand's origin at the checkbox centre. It adds
                // the current translation because getLocationOnScreen already includes it. For
                // example, a checkbox at x=300 with width 40 and a hand at x=100 with translation
                // 0 give 300-100+0+20 = 220. Integer division drops half a pixel for odd sizes.
                float endTransXPos = checkIconPos[0] - handPos[0] + handTransX + checkIconWidth / 2;
                float endTransYPos = checkIconPos[1] - handPos[1] + handTransY + checkIconHeight / 2;
                animateHandToCheckbox(handIcon, handTransX, handTransY, endTransXPos, endTransYPos);
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        reportAction("authorization_show");
    }

    /**
     * Screen coordinates, with any current translation included.
     */
    private void getViewLocation(View view, int[] pos) {
        view.getLocationOnScreen(pos);
    }

    private void animateHandToCheckbox(final View view, final float startTransX, final float startTransY, final float endTransX, final float endTransY) {
        // new Handler() binds to the calling thread's looper, the main thread here. The first move
        // starts after 100 ms and runs for 800 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator translateX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startTransX, endTransX);
                ObjectAnimator translateY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startTransY, endTransY);
                checkAnimator = new AnimatorSet();
                checkAnimator.playTogether(translateX, translateY);
                checkAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        checkIcon.setImageResource(R.drawable.durec_permission_prompt_check_icon);

                        int[] startNowTextPos = new int[2];
                        int[] handPos = new int[2];
                        getViewLocation(startNowText, startNowTextPos);
                        getViewLocation(handIcon, handPos);

                        int startNowTextWidth = startNowText.getWidth();
                        int startNowTextHeight = startNowText.getHeight();
                        float handTransX = handIcon.getTranslationX();
                        float handTransY = handIcon.getTranslationY();
                        float endTransXPos = startNowTextPos[0] - handPos[0] + handTransX + startNowTextWidth / 2;
                        float endTransYPos = startNowTextPos[1] - handPos[1] + handTransY + startNowTextHeight / 2;
                        animateHandToStartNow(handIcon, handTransX, handTransY, endTransXPos, endTransYPos);
                    }
                });
                checkAnimator.setDuration(800);
                checkAnimator.start();
            }
        }, 100);
    }

    private void animateHandToStartNow(final View view, float startTransX, float startTransY, float endTransX, float endTransY) {
        // The second move waits 200 ms and runs for 1500 ms. At its end the start-now label is
        // selected, showing the tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator translateX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startTransX, endTransX);
                ObjectAnimator translateY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startTransY, endTransY);
                startNowAnimator = new AnimatorSet();
                startNowAnimator.playTogether(translateX, translateY);
                startNowAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startNowText.setSelected(true);
                        super.onAnimationEnd(animation);
                    }
                });
                startNowAnimator.setDuration(1500);
                startNowAnimator.start();
            }
        }, 200);
    }

    /**
     * Listeners are removed first so that end(), which jumps to final values, does not fire
     * onAnimationEnd and start the next stage or swap the checkbox icon.
     */
    private void cancelHandAnimations() {
        if (checkAnimator != null) {
            checkAnimator.removeAllListeners();
            checkAnimator.end();
            checkAnimator.cancel();
        }

        if (startNowAnimator != null) {
            startNowAnimator.removeAllListeners();
            startNowAnimator.end();
            startNowAnimator.cancel();
        }
    }


    /**
     * Request code 1 must match the check in onActivityResult. If no activity handles the capture
     * intent, the catch below runs instead.
     */
    private void showSettings() {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        String eventLabel = "";
        try {
            // the screen capture activity may be missing on some systems
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
        } catch (ActivityNotFoundException e) {
            // The Build.DISPLAY read is wrapped, so a failure only logs and the label goes on
            // without it.
            try {
                eventLabel += Build.DISPLAY + "_";
            } catch (Exception ex) {
                Logger.e("DuRecordPermissionPromptActivity", "Failed to get the hw info.", ex);
            }

            // Two further values are appended, joined by underscores. The label is then reported
            // as authorization_no_found.
            eventLabel += com.dianxinos.DXStatService.a.a_2.k(this) + "_" +
                    com.dianxinos.DXStatService.a.a_2.l(this);
            reportActionWithDetail("authorization_no_found", eventLabel);
            // No capture result will arrive on this path. Dismissing the warning dialog finishes
            // the activity with the default cancel result.
            unregisterQuitReceiver();
        }
    }

    @Override
    public void finish() {
        // super.finish runs first, then finishWithResult broadcasts unless it already has.
        // finishWithResult calls finish itself, and that nested call stops at the flag.
        super.finish();
        Logger.d("DuRecordPermissionPromptActivity", "finish");

        finishWithResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaving the activity from here on is the normal close, so the home-key listener is no
        // longer needed.
        Logger.d("DuRecordPermissionPromptActivity", "onActivityResult");

        // once here, stop the home key monitor.
        BackKeyMonitor.stop(this, "permission");

        // Results for other request codes are ignored. The defaults stay, so a cancel is
        // broadcast.
        if (requestCode == 1) {
            this.resultCode = resultCode;
            this.resultData = data;
        }

        finish();
    }

    /**
     * send the user choice for permission result.
     */
    private void sendPermissionResult(int resultCode, Intent data) {
        // Sent through LocalBroadcastManager, so it stays in-process. "data" is null on a cancel,
        // and "result_code" holds RESULT_OK or RESULT_CANCELED.
        Intent permissionIntent = new Intent(this, ScreenRecordManager.class);
        permissionIntent.setAction("com.dorvito.screen.recorder.SCREEN_RECORD_PERMISSION");
        permissionIntent.putExtra("data", data);
        permissionIntent.putExtra("result_code", resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(permissionIntent);
    }

    /**
     * Builds the warning dialog from the emoji layout with its title hidden. Tapping the button or
     * cancelling dismisses it, and dismissal finishes the activity.
     */
    private void unregisterQuitReceiver() {
        View view = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.emoji_icon);
        iv.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView tv = (TextView) view.findViewById(R.id.emoji_message);
        tv.setText(R.string.durec_unable_to_obtain_permission_prompt);
        new CustomDialog.DialogBuilder(this)
                .setCancelable(true)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface delegate) {
                        finish();
                    }
                })
                .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface delegate, int which) {
                        delegate.dismiss();
                    }
                })
                .show();

        Analytics.logEvent("无法获取录制权限对话框");
    }

    /**
     * send broadcast to notify the permission result
     */
    private void finishWithResult() {
        if (finished) {
            return;
        }

        finished = true;

        // send back result data
        boolean vaildResult = false;
        // Both an OK code and non-null data are needed. RESULT_OK with null data still counts as a
        // cancel.
        if (resultCode == RESULT_OK && resultData != null) {
            vaildResult = true;
        }

        if (vaildResult) {
            // permission got.
            sendPermissionResult(RESULT_OK, resultData);
            reportAction("authorization_ok");
            // This finish call re-enters finish(), which calls back into this method and returns
            // at the flag check.
            finish();
        } else {
            // permission cancel
            ToastUtils.showLong(this, R.string.durec_no_permission_tip);
            sendPermissionResult(RESULT_CANCELED, null);
            // The raw code is recorded, for example "resultCode = 0" for RESULT_CANCELED, which
            // also covers never reaching onActivityResult.
            reportActionWithDetail("authorization_cancel", "resultCode = " + resultCode);
            finish();
        }
    }

    private void reportAction(String action) {
        reportActionWithDetail(action, null);
    }

    /**
     * Every action is logged under the "record_details" key. reportAction passes a null detail.
     */
    private void reportActionWithDetail(String action, String detail) {
        Analytics.logKeyValue("record_details", action, detail);
    }

    /**
     * Back does nothing here. Exits come from the capture result, the warning dialog or the
     * home-key listener.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * A fixed alias, whatever the outcome.
     */
    @Override
    public String getActivityAlias() {
        return "请求录制权限对话框";
    }
}
