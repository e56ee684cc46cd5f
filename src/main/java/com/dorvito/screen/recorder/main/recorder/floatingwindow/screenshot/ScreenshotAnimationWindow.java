/*
 * Plays a one-shot, full-screen screenshot animation in a floating overlay. The constructor builds
 * the view and starts its animations at once. showAnimation then puts the captured bitmap into the
 * image view and shows the window. It dismisses the window 700 ms later and runs the optional
 * callback 50 ms after that. On screen, a cover fades out while the image shrinks to 70% and dims,
 * then the image slides up and fades away.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class ScreenshotAnimationWindow extends FloatingWindow {
    private final static String TAG = "截图动画窗口";

    /**
     * Private, so instances come only from showAnimation. Width and height of MATCH_PARENT make
     * the overlay cover the screen. windowAnimations 0 turns off the window's own enter and exit
     * transitions, so only the view animations are seen.
     */
    private ScreenshotAnimationWindow(Context context) {
        super(context);
        setContent(buildContentView());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.windowAnimations = 0;
    }

    private View buildContentView() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.durec_screen_shot_window_content_layout, null);
        final View cover = rootView.findViewById(R.id.durec_cover);
        cover.setVisibility(View.VISIBLE);
        cover.setAlpha(0.5f);
        // alphaBy(-0.5f) from the 0.5 set just above ends at 0, so the cover goes from
        // half-transparent to invisible over 400 ms.
        cover.animate().alphaBy(-0.5f).setDuration(400).start();

        final ImageView iv = (ImageView) rootView.findViewById(R.id.durec_screen_image);
        iv.setAlpha(0.5f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(iv, "alpha", 0.5f, 0.2f);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(iv, "scaleX", 1f, 0.7f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(iv, "scaleY", 1f, 0.7f);
        AnimatorSet showAnimator = new AnimatorSet();
        showAnimator.playTogether(alpha, scaleX, scaleY);
        showAnimator.setDuration(400);

        // Only an end value is given, so the slide starts from the image's current translationY
        // and moves it 2000 px upward.
        ObjectAnimator tranY = ObjectAnimator.ofFloat(iv, "translationY", -2000f);
        ObjectAnimator hA = ObjectAnimator.ofFloat(iv, "alpha", 0.2f, 0f);
        AnimatorSet hideAnimator = new AnimatorSet();
        hideAnimator.playTogether(tranY, hA);
        hideAnimator.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        // An interpolator set on an AnimatorSet is passed to its child animations, so both phases
        // ease the same way.
        animatorSet.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        animatorSet.playSequentially(showAnimator, hideAnimator);
        // Starts while the window is still being built and before any bitmap is set. The 400 ms
        // plus 300 ms total matches the 700 ms dismiss delay in showAnimation.
        animatorSet.start();

        return rootView;
    }

    public void setScreenshot(Bitmap bitmap) {
        // Needs the content set by the constructor to exist; the image view is looked up again on
        // each call.
        ImageView iv = (ImageView) contentView.findViewById(R.id.durec_screen_image);
        iv.setImageBitmap(bitmap);
    }

    public static void showAnimation(Context context, Bitmap bitmap, final Runnable callback) {
        // The window is built with the application context, so it does not hold the caller's
        // context.
        final ScreenshotAnimationWindow window = new ScreenshotAnimationWindow(context.getApplicationContext());
        window.setScreenshot(bitmap);
        window.show();
        initWindow(context);
        // 700 ms is the full animation length (400 ms shrink plus 300 ms slide).
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                window.dismiss();
                if (callback != null) {
                    // The callback waits a further 50 ms after dismiss, and it is skipped when
                    // null.
                    ThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.run();
                        }
                    }, 50);
                }
            }
        }, 700);
    }

    private static void initWindow(Context context) {
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
