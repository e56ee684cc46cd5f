/*
 * Draws a static guide screen that imitates the floating recorder control. It has a round centre
 * button against the right edge of the screen, four sub-buttons on an arc around it, and a text
 * label to the left of each sub-button. onCreateView inflates the layout and sets the title texts.
 * setupLayout then builds the button views in code, computes their positions with arrangeOnArc and
 * passes the placements to layoutLabels. Everything is placed with setX/setY inside one
 * FrameLayout, using the screen width and height from DeviceRomUtils. Tapping the container asks
 * the host WelcomeActivity to reset its view.
 */
package com.dorvito.screen.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.ui.FontTextView;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.ArrayList;
import java.util.List;

public class WelcomeGuideFragment extends BaseFragment {
    /**
     * Set in setupLayout and then filled by layoutLabels, so setupLayout must run before any
     * labels are added.
     */
    private FrameLayout container;

    private View startButton;
    /**
     * Kept as fields so layoutLabels can read the home and live button heights.
     */
    private View homeButton;
    private View toolsButton;
    private View liveButton;

    public static WelcomeGuideFragment newInstance() {
        return new WelcomeGuideFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.durec_layout_welcome_guide_first, container, false);
        bindTitles(view);
        setupLayout(view);
        return view;
    }

    private void bindTitles(View view) {
        TextView title = (TextView) view.findViewById(R.id.durec_cn_title);
        TextView cn_content = (TextView) view.findViewById(R.id.durec_cn_content);
        TextView cn_button = (TextView) view.findViewById(R.id.durec_cn_small_button);
        title.setText(R.string.durec_recorder_noti_ready);
        cn_content.setText(R.string.durec_recorder_noti_ready_sub);
        cn_button.setText(R.string.durec_recorder_noti_start);
    }

    private void setupLayout(View view) {
        Resources res = getResources();
        container = (FrameLayout) view.findViewById(R.id.durec_welcome_view1);
        // Does nothing when the fragment is detached or hosted by any activity other than
        // WelcomeActivity.
        container.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof WelcomeActivity) {
                ((WelcomeActivity) activity)
                        .resetView();
            }
        });
        int size = res.getDimensionPixelSize(com.calrevel.R.dimen.tv_header_title);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        FrameLayout centerButton = new FrameLayout(view.getContext());
        centerButton.setLayoutParams(params);
        centerButton.setBackgroundResource(R.drawable.durec_float_center_bg_selector);
        int centerSize = res.getDimensionPixelSize(R.dimen.durec_floating_window_center_view_size);
        FrameLayout.LayoutParams centerParams =
                new FrameLayout.LayoutParams(centerSize, centerSize);
        centerParams.gravity = Gravity.CENTER;
        ImageView centerView = new ImageView(view.getContext());
        centerView.setLayoutParams(centerParams);
        centerView.setImageResource(R.drawable.durec_float_center_rec_selector);
        centerButton.addView(centerView);
        startButton = createSubButton(view.getContext(), R.drawable.durec_float_rec_start_selector,
                R.dimen.durec_sub_action_button_content_margin);
        homeButton = createSubButton(view.getContext(), R.drawable.durec_rec_noti_home_selector,
                R.dimen.durec_sub_action_button_content_margin);
        toolsButton =
                createSubButton(view.getContext(), R.drawable.durec_float_tools_selector,
                        R.dimen.durec_sub_action_button_content_toolbox_margin);
        liveButton = createSubButton(view.getContext(), R.drawable.durec_float_live_selector,
                R.dimen.durec_sub_action_button_content_margin);
        container.addView(centerButton);
        container.addView(startButton);
        container.addView(homeButton);
        container.addView(toolsButton);
        container.addView(liveButton);
        // The returned point is the centre button's top-left corner, not its middle.
        PointF center = computeCenter(view.getContext(), centerButton);
        // The order start, home, tools, live is relied on by indices 0 to 3 below and again in
        // layoutLabels.
        final List<ButtonPlacement> buttonPlacements = new ArrayList<>();
        buttonPlacements.add(new ButtonPlacement(startButton, 0, 0));
        buttonPlacements.add(new ButtonPlacement(homeButton, 0, 0));
        buttonPlacements.add(new ButtonPlacement(toolsButton, 0, 0));
        buttonPlacements.add(new ButtonPlacement(liveButton, 0, 0));
        int[] arcAngles = WindowGeometry.computeArcAngles(2);
        int radius =
                WindowGeometry.calcCenterButtonOffset(res, buttonPlacements.size());
        // The arc is centred on the middle of the centre button: its top-left corner plus half its
        // width and height.
        arrangeOnArc(centerButton.getLayoutParams().width / 2F + center.x,
                center.y + centerButton.getLayoutParams().height / 2F,
                buttonPlacements, arcAngles[0], arcAngles[1], radius);
        centerButton.setX(center.x);
        centerButton.setY(center.y);
        // Placements now hold top-left corners computed by arrangeOnArc.
        startButton.setX(buttonPlacements.get(0).x);
        startButton.setY(buttonPlacements.get(0).y);
        homeButton.setX(buttonPlacements.get(1).x);
        homeButton.setY(buttonPlacements.get(1).y);
        toolsButton.setX(buttonPlacements.get(2).x);
        toolsButton.setY(buttonPlacements.get(2).y);
        liveButton.setX(buttonPlacements.get(3).x);
        liveButton.setY(buttonPlacements.get(3).y);
        layoutLabels(view.getContext(), buttonPlacements);
    }

    /**
     * Example: a 1080×1920 screen and a 150 px wide centre button give (930, 960). The button's
     * right edge touches the screen edge and its top edge sits at the vertical middle.
     */
    private PointF computeCenter(Context context, View centerView) {
        int screenWidth = DeviceRomUtils.getScreenWidth(context);
        int screenHeight =
                DeviceRomUtils.getScreenHeight(context);
        float x = screenWidth - centerView.getLayoutParams().width;
        float y = screenHeight / 2F;
        return new PointF(x, y);
    }

    /**
     * Builds a square button of the sub-action size whose image is inset by the given margin
     * dimension on all four sides. The toolbox button passes its own margin.
     */
    private View createSubButton(Context context, int resId, int contentViewMargin) {
        Resources res = getResources();
        int buttonSize = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        FrameLayout buttonLayout = new FrameLayout(context);
        buttonLayout.setLayoutParams(buttonParams);
        buttonLayout.setBackgroundResource(R.drawable.durec_float_sub_button_bg_selector);
        FrameLayout.LayoutParams contentParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        int margin = res.getDimensionPixelSize(contentViewMargin);
        contentParams.setMargins(margin, margin, margin, margin);
        ImageView contentView = new ImageView(context);
        contentView.setLayoutParams(contentParams);
        contentView.setImageResource(resId);
        buttonLayout.addView(contentView);
        return buttonLayout;
    }

    /**
     * Builds a 16 sp label, right-aligned so its text sits next to the button, with at most two
     * lines and an ellipsis at the end. maxWidth caps it until setWidth fixes the final width.
     */
    private View createLabel(Context context, int maxWidth, int resource) {
        FrameLayout.LayoutParams textViewParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        FontTextView buttonText = new FontTextView(context);
        buttonText.setTextSize(16);
        int commentColor =
                context.getResources().getColor(appstacks.message.R.color.msc_item_textsize_cta);
        buttonText.setTextColor(commentColor);
        buttonText.setLayoutParams(textViewParams);
        buttonText.setMaxWidth(maxWidth);
        buttonText.setText(resource);
        buttonText.setMaxLines(2);
        buttonText.setEllipsize(TextUtils.TruncateAt.END);
        buttonText.setGravity(Gravity.RIGHT);
        return buttonText;
    }

    private void layoutLabels(Context context, List<ButtonPlacement> buttonPlacements) {
        // The first width cap is the button's x, the space between the container's left edge and
        // the button. The toolbox label reuses the home button's value.
        int startButtonMaxWidth = (int) buttonPlacements.get(0).x;
        int homeButtonMaxWidth = (int) buttonPlacements.get(1).x;
        int liveButtonMaxWidth = (int) buttonPlacements.get(3).x;
        View startText = createLabel(context, startButtonMaxWidth, R.string.durec_recorder_noti_start);
        View helpText = createLabel(context, homeButtonMaxWidth, R.string.durec_guide_videos);
        View toolboxText = createLabel(context, homeButtonMaxWidth, R.string.durec_record_toolbox);
        View liveText = createLabel(context, liveButtonMaxWidth, R.string.durec_start_live);
        container.addView(startText);
        container.addView(helpText);
        container.addView(toolboxText);
        container.addView(liveText);
        float screenWidth = DeviceRomUtils.getScreenWidth(context);
        int[] startViewSize = measureView(startText);
        float newStartX = buttonPlacements.get(0).x;
        float startY = buttonPlacements.get(0).y;
        // Places the label so its right end sits a screen-width-proportional gap left of the
        // button. Example: screenWidth 1080 gives a gap of 20. With button x 700 and label width
        // 300, startX = 700 − 300 − 20 = 380.
        float startX = (newStartX - startViewSize[0] - (int) (0.018518519F * screenWidth));
        int leftMargin = 10;
        // A label too wide to fit would start left of the screen, so it is clamped to 10 px.
        // Example: a label width of 800 gives −120, which becomes 10.
        startX = Math.max(startX, leftMargin);
        // The start label is vertically centred on the top edge of the start button.
        startY -= startViewSize[1] / 2f;
        // Width becomes the exact span from the label's x to the gap. In the clamped example that
        // is 700 − 10 − 20 = 670, so longer text wraps to a second line and is then ellipsized.
        setWidth(startText, (int)(newStartX - startX - (int) (0.018518519F * screenWidth)));
        startText.setX(startX);
        startText.setY(startY);
        int[] helpViewSize = measureView(helpText);
        float newHelpX = buttonPlacements.get(1).x;
        // The help and toolbox labels are centred on their button's vertical middle. The button
        // height is halved with integer division.
        float helpY = buttonPlacements.get(1).y + homeButton.getLayoutParams().height / 2;
        float helpTextX = (newHelpX - helpViewSize[0] - (int) (0.037037037F * screenWidth));
        helpTextX = Math.max(helpTextX, leftMargin);
        helpY -= helpViewSize[1] / 2f;
        setWidth(helpText, (int)(newHelpX - helpTextX - (int) (0.037037037F * screenWidth)));
        helpText.setX(helpTextX);
        helpText.setY(helpY);
        int[] toolboxViewSize = measureView(toolboxText);
        float toolboxX = buttonPlacements.get(2).x;
        float toolboxY = buttonPlacements.get(2).y + homeButton.getLayoutParams().height / 2;
        float toolboxTextX = (toolboxX - toolboxViewSize[0] - (int) (0.037037037F * screenWidth));
        toolboxTextX = Math.max(toolboxTextX, leftMargin);
        toolboxY -= toolboxViewSize[1] / 2f;
        setWidth(toolboxText, (int)(toolboxX - toolboxTextX - (int)(0.037037037F * screenWidth)));
        toolboxText.setX(toolboxTextX);
        toolboxText.setY(toolboxY);

        int[] liveViewSize = measureView(liveText);
        float liveX = buttonPlacements.get(3).x;
        float liveY = buttonPlacements.get(3).y;
        float liveTextX = (liveX - liveViewSize[0] - (int) (0.018518519F * screenWidth));
        liveTextX = Math.max(liveTextX, leftMargin);
        // The live label's top ends up half the label's height below the live button's vertical
        // middle.
        liveY += liveButton.getLayoutParams().height / 2f;
        liveY += liveViewSize[1] / 2f;
        setWidth(liveText, (int)(liveX - liveTextX - (int) (0.018518519F * screenWidth)));
        liveText.setX(liveTextX);
        liveText.setY(liveY);
    }

    /**
     * UNSPECIFIED specs let the view report its natural size. The result is {width, height} in
     * pixels.
     */
    private int[] measureView(View textView) {
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(width, height);
        int h = textView.getMeasuredHeight();
        return new int[]{textView.getMeasuredWidth(), h};
    }

    private void setWidth(View textView, int maxWidth) {
        // The cast relies on the FrameLayout.LayoutParams that createLabel assigns.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
        params.width = maxWidth;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        textView.setLayoutParams(params);
    }

    /**
     * Spreads the placements along an arc of radius offsetFromCenter around (m, t) and writes each
     * one's top-left corner into it. It changes the given list in place and returns that same
     * list.
     */
    private List<ButtonPlacement> arrangeOnArc(float m, float t, List<ButtonPlacement> buttonPlacements,
                                               int angleStart, int angleEnd, int offsetFromCenter) {
        RectF ovel = new RectF(m - offsetFromCenter, t - offsetFromCenter,
                m + offsetFromCenter, t + offsetFromCenter);
        Path path = new Path();
        // Path.addArc takes degrees, with 0 on the positive x axis. Because screen y grows
        // downward, a positive sweep runs clockwise. The sweep may be negative.
        path.addArc(ovel, angleStart, angleEnd - angleStart);
        PathMeasure pathMeasure = new PathMeasure(path, false);
        // On an open arc the buttons include both ends, so the arc is split into size − 1 steps.
        // Example: 4 buttons sit at 0, L/3, 2L/3 and L. On a full circle it uses size steps, so
        // the last button does not land on the first.
        int count = Math.abs(angleEnd - angleStart) < 360 && buttonPlacements.size() > 1
                ? buttonPlacements.size() - 1 : buttonPlacements.size();
        for (int i = 0; i < buttonPlacements.size(); i++) {
            float[] position = new float[]{0, 0};
            // getPosTan returns the point on the arc at fraction i/count of its length. That point
            // is the button's centre.
            pathMeasure.getPosTan(pathMeasure.getLength() * i / count, position,
                    null);
            // Converts the centre to a top-left corner. The position is truncated to int before
            // half the size, itself an integer division, is subtracted.
            buttonPlacements.get(i).x = (int) position[0] - buttonPlacements.get(i).width / 2;
            buttonPlacements.get(i).y = (int) position[1] - buttonPlacements.get(i).height / 2;
        }
        return buttonPlacements;
    }

    @Override
    public String getPageName() {
        return "wgff";
    }

    /**
     * width and height are read from the button's layout params when the placement is built, so
     * those params must already be set. x and y start at zero and are overwritten by arrangeOnArc.
     */
    private class ButtonPlacement {
        View view;
        float x;
        float y;
        int width;
        int height;

        public ButtonPlacement(View button, float x, float y) {
            this.view = button;
            this.x = x;
            this.y = y;
            this.width = button.getLayoutParams().width;
            this.height = button.getLayoutParams().height;
        }
    }
}
