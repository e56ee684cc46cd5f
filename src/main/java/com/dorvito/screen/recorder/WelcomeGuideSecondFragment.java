/*
 * Scripts a one-shot guide. onCreate reads the screen size, and onCreateView sizes the text, close
 * button, track, center view and finger as fractions of it. onCreateView also stores the arc's
 * start, end and fade line, and onPageVisible queues the start. From there a chain runs on its
 * own: the arc animation ends into the close-button pulse, the pulse ends into a delayed finish,
 * and mHandler carries the two delayed steps. onDestroy empties the handler, which stops any step
 * not yet run.
 */
package com.dorvito.screen.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Second welcome page. Once visible, it moves the floating center view along an arc onto the close
 * button, with the finger tracking it. It fades the view near the end, pulses the close button,
 * then finishes the host activity.
 */
public class WelcomeGuideSecondFragment extends BaseFragment {

    /**
     * Pixel sizes from DeviceRomUtils; every margin and point below is computed from them.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    private View mTextView;

    private View mCloseBtn;
    /**
     * Arc end: the close button's center, computed from the screen size and margins.
     */
    private PointF mEndPoint;
    private View mGuideTrack;
    private View mFloatCenterLayout;
    private View mFingerView;

    /**
     * Arc start: the center of the floating center view before it moves.
     */
    private PointF mStartPoint;
    private int mTrackY;
    /**
     * Fractions of the finger's width and height, measured from its left and top edges to the
     * fingertip.
     */
    private float mFingerXOffset;
    private float mFingerYOffset;

    /**
     * Message 0 starts the finger animation and message 1 finishes the activity. Both run on the
     * looper of the thread that created the fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    animateFinger(mStartPoint, mEndPoint);
                    break;
                case 1:
                    // A delayed finish can arrive after the fragment is detached; getActivity is
                    // then null and nothing is finished.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    break;
            }
        }
    };

    /**
     * No arguments are set; all state comes from the layout and the screen size.
     */
    public static WelcomeGuideSecondFragment newInstance() {
        return new WelcomeGuideSecondFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here because onCreate runs before onCreateView, and every layout method sizes views
        // from these two fields.
        mScreenWidth = DeviceRomUtils.getScreenWidth(getContext());
        mScreenHeight = DeviceRomUtils.getScreenHeight(getContext());
        Logger.log(PAGE_NAME, "mScreenWidth:" + mScreenWidth + ",mScreenHeight=" +mScreenHeight);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.durec_layout_welcome_guide_second, container, false);

        // The layout methods below cast these views' LayoutParams to FrameLayout.LayoutParams, so
        // each view must sit directly in a FrameLayout.
        mTextView = view.findViewById(R.id.durec_text_view);
        mFloatCenterLayout = view.findViewById(R.id.durec_float_center_layout);
        mCloseBtn = view.findViewById(R.id.durec_fw_close);
        mGuideTrack = view.findViewById(R.id.durec_guide_track);
        mFingerView = view.findViewById(R.id.durec_guide_finger);

        // The two strings are shown as two lines in one TextView.
        String p1 = getString(appstacks.message.R.string.Widget_Support_CoordinatorLayout);
        String p2 = getString(appstacks.message.R.string.Widget_MaterialComponents_TextInputLayout_OutlinedBox);
        ((TextView) mTextView).setText(p1 + "\n" + p2);

        // Only a WelcomeActivity host is reset; any other host ignores the tap.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity ac = getActivity();
                if (ac != null && ac instanceof WelcomeActivity) {
                    ((WelcomeActivity) ac).resetView();
                }
            }
        });

        // These fill mEndPoint, mTrackY and mStartPoint, which message 0 reads, so they must run
        // before onPageVisible schedules it.
        layoutTextView();
        layoutCloseButton();
        layoutGuideTrack();
        layoutStatCenter();

        return view;
    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();

        // The animation starts 1500 ms after the page shows; onDestroy drops it if the fragment
        // goes first.
        Message msg = mHandler.obtainMessage(0);
        mHandler.sendMessageDelayed(msg, 1500);
    }

    /**
     * Sizes are screen fractions; on 1080x1920 the text is 480 px wide with a 670 px top margin.
     */
    private void layoutTextView() {
        float topMargin = 0.34895834f * mScreenHeight;
        // Left margin on a 1080 px wide screen: 0.10185185 * 1080 = 110 px.
        float leftMargin = 0.10185185f * mScreenWidth;
        float width = 0.44444445f * mScreenWidth;
        // A new params object replaces the inflated one. Only the width and the top and left
        // margins set here apply, and the height wraps the text.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) width, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) topMargin;
        lp.leftMargin = (int) leftMargin;

        mTextView.setLayoutParams(lp);
    }

    private void layoutCloseButton() {
        // Only the bottom margin is changed; width, height and gravity stay as inflated.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCloseBtn.getLayoutParams();
        lp.bottomMargin = (int) (0.13541667f * mScreenHeight);
        mCloseBtn.setLayoutParams(lp);

        // The button's center, which needs an exact pixel height from the layout. With a 150 px
        // button on 1920 px: 1920 - 260 - 75 = 1585.
        int endPointY = mScreenHeight - lp.bottomMargin - lp.height / 2;
        // x is taken as the middle of the screen, not read from the button's params.
        int endPointX = mScreenWidth / 2;
        Logger.log(PAGE_NAME, "end x:" + endPointX + ",y:" + endPointY);
        mEndPoint = new PointF(endPointX, endPointY);
    }

    private void layoutGuideTrack() {
        float trackHeight = 0.23489584f * mScreenHeight;
        // Fixed aspect ratio; on a 1920 px screen the track is about 451 px tall and 261 px wide.
        float trackWidth = 0.57871395f * trackHeight;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mGuideTrack.getLayoutParams();
        // Both sizes follow the screen height, so the track keeps its shape on any width.
        lp.width = (int)trackWidth;
        lp.height = (int)trackHeight;
        // The left margin is about 0.42 of the track width: 0.42337165 * 261 ≈ 110 px.
        lp.leftMargin = (int) (trackWidth / 2f  - 0.07662835f * trackWidth) ;
        // On a 1920 px screen the bottom margin is 620 px, which gives mTrackY = 1300.
        lp.bottomMargin = (int) (0.32291666f * mScreenHeight);
        mGuideTrack.setLayoutParams(lp);

        // Once the moving point passes below this y, the center view starts fading.
        mTrackY = mScreenHeight - lp.bottomMargin;
        Logger.log(PAGE_NAME, "track y:" + mTrackY);
    }

    private void layoutStatCenter() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFloatCenterLayout.getLayoutParams();
        // On 1080x1920 the right margin is 100 px and the top margin 730 px.
        lp.rightMargin = (int) (0.09259259f * mScreenWidth);
        lp.topMargin = (int) (0.38020834f * mScreenHeight);
        mFloatCenterLayout.setLayoutParams(lp);

        // The center uses lp.width and lp.height, so the layout must give exact pixel sizes.
        // WRAP_CONTENT and MATCH_PARENT are negative constants, and with them the point would sit
        // at the margin edge instead of the view's center.
        int startPointX = mScreenWidth - lp.rightMargin - lp.width / 2;
        int startPointY = lp.topMargin + lp.height / 2;
        Logger.log(PAGE_NAME, "stat x:" + startPointX + ",y:" + startPointY);
        mStartPoint = new PointF(startPointX, startPointY);

        // The finger is 289 x 401 px on 1080x1920, again as screen fractions.
        FrameLayout.LayoutParams fingerLp = new FrameLayout.LayoutParams((int) (0.26759258f * mScreenWidth), (int) (0.20885417f * mScreenHeight));
        // With right gravity the horizontal position comes from rightMargin, counted from the
        // parent's right edge.
        fingerLp.gravity = Gravity.RIGHT;

        // Fractions of the finger image that locate the fingertip. animateFinger uses the same
        // fractions, so the finger does not jump when the animation takes over.
        mFingerXOffset = 0.051903114f;
        mFingerYOffset = 0.02244389f;
        // With right gravity this puts the finger's left edge at startPointX - mFingerXOffset *
        // width, matching setX in animateFinger.
        fingerLp.rightMargin = (int) (mScreenWidth - (fingerLp.width + startPointX - mFingerXOffset * fingerLp.width));
        // The fingertip starts at startPointY, matching the setY formula in animateFinger.
        fingerLp.topMargin = (int) (startPointY - mFingerYOffset * fingerLp.height);
        mFingerView.setLayoutParams(fingerLp);
    }

    private void animateFinger(PointF startPoint, PointF endPoint) {
        // The sign of deltaX carries the direction of x; k uses only its absolute value.
        final float deltaX = endPoint.x - startPoint.x;
        // At fraction 0 the arc gives y = endPoint.y - k*|deltaX| = endPoint.y - |dy|, the start y
        // when the start lies above the end. Start and end x must differ, or k is infinite or NaN.
        final float k = Math.abs((endPoint.y - startPoint.y) / deltaX);
        Logger.log(PAGE_NAME, "k=" + k);

        // PointF object values need the custom evaluator set below, since ValueAnimator has no
        // built-in one for them.
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(startPoint, endPoint);
        // The arc takes 2000 ms, then the 500 ms pulse and the 500 ms finish delay follow. The
        // page closes about 3 s after the animation starts.
        animator.setDuration(2000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // Receives the interpolated fraction, so accelerate-decelerate timing shapes the
                // whole arc; a new PointF is returned each frame.
                return interpolate(fraction, (PointF)startValue, (PointF) endValue);
            }

            public PointF interpolate(float fraction, PointF startPoint, PointF endPoint) {
                PointF point = new PointF();
                // x moves linearly, y follows an elliptical arc scaled by the slope k
                point.x = startPoint.x + fraction * deltaX;
                // _l is how far x has moved from the start, going from 0 to deltaX.
                float _l = point.x - startPoint.x;

                // Start (935, 842), end (540, 1585): deltaX = -395, k ≈ 1.88; at fraction 0.5, _l
                // = -197.5 and y ≈ 1585 - 1.88 * 342 ≈ 942. Math.abs keeps float rounding near
                // fraction 1 from taking a root of a tiny negative number.
                point.y = endPoint.y - (float) (k * Math.sqrt(Math.abs(deltaX * deltaX - _l * _l)));

                // At fraction 1, _l equals deltaX, the root is 0 and the returned y is exactly
                // endPoint.y.
                return point;
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF point = (PointF) animation.getAnimatedValue();
                // setX and setY place the top-left corner, so half the size is subtracted to
                // center the view on the point. The layout params must hold exact sizes here too.
                mFloatCenterLayout.setX(point.x - mFloatCenterLayout.getLayoutParams().width / 2);
                mFloatCenterLayout.setY(point.y - mFloatCenterLayout.getLayoutParams().height / 2);

                mFingerView.setX(point.x - mFingerXOffset * mFingerView.getLayoutParams().width);
                mFingerView.setY(point.y - mFingerYOffset * mFingerView.getLayoutParams().height);

                // Alpha is 1 at mTrackY and 0 at the end point; trackY 1300, endY 1585, y 1442.5
                // gives 0.5. An end point level with the track line would divide by zero.
                if (point.y >= mTrackY) {
                    // Only frames at or below mTrackY change alpha; above it the view keeps the
                    // alpha it had.
                    float l = endPoint.y - mTrackY;
                    float ll = point.y - mTrackY;
                    float alpha = 1 - ll / l;
                    mFloatCenterLayout.setAlpha(alpha);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The close-button pulse begins only after the arc completes.
                animateCloseButton();
            }
        });
        animator.start();
    }

    /**
     * Alpha dips to 0.3 and scale grows to 1.5, both back to 1, together within 500 ms.
     */
    private void animateCloseButton() {
        // Each animator has three keyframes, so the extreme values fall at 250 ms, half of the
        // set's duration.
        ObjectAnimator theAnimator = ObjectAnimator.ofFloat(mCloseBtn, View.ALPHA, 1f, 0.3f, 1f);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(mCloseBtn, View.SCALE_X, 1f, 1.5f, 1f);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(mCloseBtn, View.SCALE_Y, 1f, 1.5f, 1f);


        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(theAnimator, scaleXAnimator, scaleYAnimator);
        // setDuration on the set overrides the duration of each child animator.
        animatorSet.setDuration(500);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scheduleFinish();
            }
        });
        animatorSet.start();

    }

    private void scheduleFinish() {
        // The finish goes through the handler, so onDestroy can still cancel it.
        Message msg = mHandler.obtainMessage(1);
        // The activity finishes 500 ms after the pulse ends.
        mHandler.sendMessageDelayed(msg, 500);
    }

    @Override
    public void onDestroy() {
        // Pending start and finish messages are dropped so neither runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    /**
     * Short page name, also used as the log tag for every message here.
     */
    private static final String PAGE_NAME = "wgsf";
}
