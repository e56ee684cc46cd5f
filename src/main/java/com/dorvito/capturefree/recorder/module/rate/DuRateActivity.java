/*
 * Hosts a rating dialog that plays a short demonstration before the user chooses. A hand image
 * slides up and left, then slides back while the five stars light up one by one, 100 ms apart.
 * applyStoredLocale builds and shows the dialog, then resetView starts the first move, and the end
 * of that move triggers showSettings for the second. Tapping rate opens the app's store page,
 * marks the prompt as rated, adds 3 to a stored count and reports the click. Any dismissal
 * finishes the activity and, unless the user rated, reports a close.
 */
package com.dorvito.capturefree.recorder.module.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.rate.like.LikeButton;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.MarketLauncher;

public class DuRateActivity extends BaseActivity implements View.OnClickListener {

    private Dialog dialog;
    private ImageView closeButton;
    private TextView messageView;
    private LikeButton starOne;
    private LikeButton starTwo;
    private LikeButton starThree;
    private LikeButton starFour;
    private LikeButton starFive;
    private ImageView handView;
    /**
     * Pixel offset from a dimension resource. It is negated on both axes, so the hand moves
     * diagonally by the same distance in X and Y.
     */
    private long handMoveDistance;
    private TextView rateButton;
    /**
     * Set only by the rate button and read by the dismiss listener to decide whether a close is
     * reported.
     */
    private boolean hasRated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStoredLocale();
    }

    private void applyStoredLocale() {
        handMoveDistance = getResources().getDimensionPixelSize(R.dimen.durec_rate_hand_move_distance);
        // All views are looked up on the dialog, not the activity, because the layout is the
        // dialog's content.
        dialog = new Dialog(this, R.style.DurecTheme_CustomDialog);
        dialog.setContentView(R.layout.durec_rate_layout);
        closeButton = (ImageView) dialog.findViewById(R.id.durec_rate_close);
        closeButton.setOnClickListener(this);
        messageView = (TextView) dialog.findViewById(R.id.durec_rate_msg);
        messageView.setText(getString(R.string.durec_rate_dialog_msg, getString(R.string.app_name)));
        starOne = (LikeButton) dialog.findViewById(R.id.durec_rate_star_one);
        starTwo = (LikeButton) dialog.findViewById(R.id.durec_rate_star_two);
        starThree = (LikeButton) dialog.findViewById(R.id.durec_rate_star_three);
        starFour = (LikeButton) dialog.findViewById(R.id.durec_rate_star_four);
        starFive = (LikeButton) dialog.findViewById(R.id.durec_rate_star_five);
        handView = (ImageView) dialog.findViewById(R.id.durec_rate_hand);
        rateButton = (TextView) dialog.findViewById(R.id.durec_rate_btn);
        rateButton.setOnClickListener(this);
        // A touch outside dismisses the dialog, which finishes the activity through the listener
        // below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
                // The rate path sets hasRated before it dismisses, so a rating tap never also
                // reports a close.
                if (!hasRated) {
                    reportRateClose();
                }
            }
        });
        dialog.show();
        resetView();
    }

    /**
     * Adds count to the saved record times in AppPreferences. For example, a stored 5 with count 3
     * becomes 8.
     */
    private void addRateCount(int count) {
        int total = AppPreferences.getInstance(this).getSavedRecordTimes();
        AppPreferences.getInstance(this).setSavedRecordTimes(total + count);
    }

    private void resetView() {
        // The Handler binds to the looper of the calling thread, which is the main thread when
        // called from onCreate, so the animation starts on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both translations go from 0 to minus the distance, moving the hand up and to the
                // left over 500 ms.
                ObjectAnimator moveLeft = ObjectAnimator.ofFloat(handView, View.TRANSLATION_X, 0, -handMoveDistance);
                ObjectAnimator moveBottom = ObjectAnimator.ofFloat(handView, View.TRANSLATION_Y, 0, -handMoveDistance);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(moveLeft, moveBottom);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // The second phase is chained to the end of the first, so it starts about
                        // 600 ms after resetView.
                        showSettings();
                    }
                });
                animatorSet.setDuration(500);
                animatorSet.start();
            }
        }, 100);
    }

    private void showSettings() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delays count from this post. The first star lights about 800 ms after
                // resetView and the fifth about 1200 ms after.
                lightUpStar(starOne, 0);
                lightUpStar(starTwo, 100);
                lightUpStar(starThree, 200);
                lightUpStar(starFour, 300);
                lightUpStar(starFive, 400);
                // The hand returns from the offset to its rest position at the same time as the
                // stars light up.
                ObjectAnimator moveRight = ObjectAnimator.ofFloat(handView, View.TRANSLATION_X, -handMoveDistance, 0);
                ObjectAnimator moveTop = ObjectAnimator.ofFloat(handView, View.TRANSLATION_Y, -handMoveDistance, 0);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(moveRight, moveTop);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // After the return finishes, the hand is hidden so it no longer covers the
                        // stars.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                animatorSet.setDuration(500);
                animatorSet.start();
            }
        }, 200);
    }

    /**
     * Lights any one star after delay ms; the parameter name does not limit it to the first star.
     */
    private void lightUpStar(final LikeButton starOne, int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                starOne.setLiked(true);
            }
        }, delay);
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by view reference against the two stored buttons.
        if (v == closeButton) {
            dismissDialog();
        } else if (v == rateButton) {
            // hasRated is set before dismissDialog, because the dismiss listener reads it at once.
            hasRated = true;
            unregisterQuitReceiver();
            dismissDialog();
            addRateCount(3);
            reportRateClick();
        }
    }

    /**
     * Opens the store page for this package. If no market app can handle it, a toast names Google
     * Play instead.
     */
    private void unregisterQuitReceiver() {
        try {
            MarketLauncher.launch(this, getPackageName());
        } catch (MarketLauncher.MarketNotFoundException exp) {
            ToastUtils.show(getString(R.string.durec_no_browser_app, "Google Play"));
        }
    }

    private void dismissDialog() {
        // Dismisses only while the dialog is showing, so calling this from both the close button
        // and back does not dismiss twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void reportRateClick() {
        Analytics.logKeyValue("settings_details", "rate", "dialog");
    }

    private void reportRateClose() {
        Analytics.logKeyValue("settings_details", "rate_close", null);
    }

    @Override
    public void onBackPressed() {
        // Dismissing first runs the dismiss listener's close report; the default back handling
        // then runs.
        dismissDialog();
        super.onBackPressed();
    }

    @Override
    public String getActivityAlias() {
        return "评分引导对话框";
    }
}
