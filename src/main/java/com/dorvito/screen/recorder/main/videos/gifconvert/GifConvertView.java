/*
 * Lets the user pick a span of a video for GIF conversion on a range seek bar and forwards seek,
 * preview and convert requests to a GifConvertOperation. setVideoInfo caps the default span at 20
 * 000 and, for longer videos, presets the cursors to 0..20 000. Cursor moves, releases and typed
 * cursor values keep hasCustomRange current and refresh the convert button's look. isWithinLimit
 * decides whether a convert click runs or shows a toast. getRange returns the cursor values in the
 * Pair form that GifConvertTask.convert takes.
 */
package com.dorvito.screen.recorder.main.videos.gifconvert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;

public class GifConvertView extends FrameLayout implements View.OnClickListener, RangeSeekBar.OnCursorChangeListener {


    private RangeSeekBar rangeSeekBar;
    private RangeSeekBarContainer rangeSeekBarContainer;
    private View seekBarInfoBar;
    private TextView centerText;
    private TextView previewButton;
    private TextView convertButton;
    /**
     * Cap on the default span in the bar's units, set to 20 000 by setVideoInfo. It is read
     * through getMaxConvertLength, which also bounds it by the bar's max.
     */
    private int maxConvertLength;
    private long videoDuration;

    /**
     * False while the range equals the default span 0..getMaxConvertLength(). isEdited needs
     * this to be true.
     */
    private boolean hasCustomRange;

    /**
     * Cleared on the first slider interaction, so the precise-cut preference is consulted only
     * once per view.
     */
    private boolean showTip = true;

    public GifConvertView(Context context) {
        this(context, null);
    }

    public GifConvertView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifConvertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // The fields are looked up right after inflating, and every later method assumes they are
        // non-null.
        inflate(context, R.layout.durec_edit_video_gif_convert_layout, this);
        rangeSeekBarContainer = (RangeSeekBarContainer) findViewById(R.id.gif_range_seek_bar_container);
        rangeSeekBarContainer.setRangeSeekBarContainerListener(new RangeSeekBarContainer.RangeSeekBarContainerListener() {
            @Override
            public void onSideTextClick(boolean alignLeft) {
                TrimDetailsReport.reportGifSliderClick();
            }

            @Override
            public void onCursorValueInput(boolean leftCursor, int time) {
                if (leftCursor) {
                    hasCustomRange = !(time == 0 && rangeSeekBar.getRightCursorValue() == getMaxConvertLength());
                } else {
                    hasCustomRange = !(rangeSeekBar.getLeftCursorValue() == 0 && time == getMaxConvertLength());
                }
            }
        });
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.gif_convert_range_seek_bar);
        rangeSeekBar.setMaskMode(1);
        rangeSeekBar.addOnCursorChangeListener(this);
        rangeSeekBar.setInteraction(new RangeSeekBar.RangeSeekBarInteractionListener() {
            @Override
            public void onInteract() {
                TrimDetailsReport.reportGifSlider();
                // Runs on every interaction, but maybeShowPreciseTip returns at once after the
                // first.
                maybeShowPreciseTip();
            }
        });
        seekBarInfoBar = findViewById(R.id.gif_convert_seekbar_infobar);
        centerText = (TextView) findViewById(R.id.rangebar_container_centertext);
        previewButton = (TextView) findViewById(R.id.gif_convert_preview_btn);
        previewButton.setOnClickListener(this);
        convertButton = (TextView) findViewById(R.id.gif_convert_btn);
        convertButton.setOnClickListener(this);
    }

    public void setMax(int max) {
        rangeSeekBar.setMax(max);
    }

    private int getMax() {
        return rangeSeekBar.getMax();
    }


    public void setThumbnail(Bitmap bitmap) {
        rangeSeekBar.addThumbnail(bitmap);
    }

    public void clearThumbnails() {
        rangeSeekBar.clearThumbnails();
    }

    /**
     * videoDuration is compared directly against the 20 000 cap, so it must be in the seek bar's
     * units.
     */
    public void setVideoInfo(long videoDuration) {
        this.videoDuration = videoDuration;
        setMaxConvertLength(20 * 1000);
    }

    private void setMaxConvertLength(int maxConvertLength) {
        this.maxConvertLength = maxConvertLength;
        // Example: a 45 000 video gets cursors at 0 and 20 000. A 15 000 video keeps the bar's
        // existing cursors, and the left-cursor tip is not considered.
        if (videoDuration > maxConvertLength) {
            rangeSeekBar.setCursorValues(0, maxConvertLength);
            rangeSeekBar.postInvalidate();
            // The tip appears only when consumeGcfe20Flag returns true, and only on this
            // longer-video path.
            if (AppPreferences.getInstance(getContext()).consumeGcfe20Flag()) {
                showLeftCursorTip();
            }
        }
    }

    /**
     * Example: a cap of 20 000 and a bar max of 12 000 give 12 000. On a short video, the
     * full-length span therefore counts as the default range.
     */
    private int getMaxConvertLength() {
        return Math.min(maxConvertLength, getMax());
    }


    /**
     * Returns the raw cursor values with no limit check. Only the convert click path checks
     * isWithinLimit before operation.convert runs.
     */
    public Pair<Long, Long> getRange() {
        long start = rangeSeekBar.getLeftCursorValue();
        long end = rangeSeekBar.getRightCursorValue();
        return new Pair<>(start, end);
    }

    public void showLeftCursorTip() {
        // Starts from the bar's bottom-center point and swaps in the left cursor's x, so the
        // bubble points at the left cursor.
        Point point = WindowGeometry.getViewBottomCenter(rangeSeekBar);
        point.x = rangeSeekBar.getLeftCursorX();
        GuideBubbleWindow guideBubbleWindow = new GuideBubbleWindow(getContext());
        guideBubbleWindow.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(getContext().getString(appstacks.message.R.string.Widget_MaterialComponents_NavigationView))
                .gravity(Gravity.BOTTOM)
                .offset(point)
                .anchor(rangeSeekBar)
                .build());
        guideBubbleWindow.show();
    }

    private void maybeShowPreciseTip() {
        if (!showTip) {
            return;
        }
        showTip = false;
        // The flag is read only after showTip is cleared, so if it returns false the tip is not
        // tried again for this view.
        if (!AppPreferences.getInstance(getContext()).consumeGcfsFlag()) {
            return;
        }
        showPreciseCutTip();
    }

    private void showPreciseCutTip() {
        GuideBubbleWindow guideBubbleWindow = new GuideBubbleWindow(getContext());
        guideBubbleWindow.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                .text(getContext().getString(R.string.durec_precise_cut_tip))
                .gravity(Gravity.BOTTOM)
                .anchor(rangeSeekBarContainer.findViewById(R.id.rangebar_container_lefttext))
                .build());
        guideBubbleWindow.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Within the limit, a click calls operation.convert (skipped when none is set) and
            // logs true. Over the limit, it shows a toast and logs false, so the analytics event
            // is sent either way.
            case R.id.gif_convert_btn:
                if (isWithinLimit()) {
                    if (operation != null) {
                        operation.convert();
                    }
                    trackSave(true);
                } else {
                    ToastUtils.show(appstacks.message.R.string.Widget_MaterialComponents_FloatingActionButton);
                    trackSave(false);
                }
                break;
            // Preview does not check isWithinLimit.
            case R.id.gif_convert_preview_btn:
                if (operation != null) {
                    operation.preview();
                }
                break;
        }
    }

    /**
     * Example: cursors at 0..20 000 on a 45 000 video are within the limit but not custom, so this
     * returns false.
     */
    public boolean isEdited() {
        // A range counts as edited only when it is both within the limit and different from the
        // default.
        return isWithinLimit() && hasCustomRange;
    }

    public void setPreviewBtnEnabled(boolean enable) {
        previewButton.setEnabled(enable);
    }

    @Override
    public void onCursorMove(RangeSeekBar bar, long value, boolean fromUser) {
        // Only user moves seek the player and recompute hasCustomRange. Moves with fromUser false
        // only refresh the button.
        if (fromUser) {
            if (operation != null) {
                operation.seekTo((int) value);
            }
            // Same rule as onCursorValueInput, but both values come from the bar because the move
            // is already applied.
            hasCustomRange = !(rangeSeekBar.getLeftCursorValue() == 0 && rangeSeekBar.getRightCursorValue() == getMaxConvertLength());
        }
        updateConvertButton();
    }

    @Override
    public void onCursorRelease(RangeSeekBar bar, long value, boolean fromUser) {
        // Mirrors onCursorMove, so the state also matches the final drag position.
        if (fromUser) {
            if (operation != null) {
                operation.seekTo((int) value);
            }
            hasCustomRange = !(rangeSeekBar.getLeftCursorValue() == 0 && rangeSeekBar.getRightCursorValue() == getMaxConvertLength());
        }
        updateConvertButton();
    }

    // Compared in tenths of a second: the selection may span at most 20 seconds
    private boolean isWithinLimit() {
        // Each cursor is truncated to tenths before subtracting. Example: left 1 050 and right 21
        // 149 give 211 - 10 = 201, which is over the limit. Left 0 and right 20 099 give 200,
        // which is within it.
        long duration = rangeSeekBar.getRightCursorValue() / 100 - rangeSeekBar.getLeftCursorValue() / 100;
        return duration <= 200;
    }

    private void updateConvertButton() {
        // Called after every cursor event, so the button and the center text follow the current
        // range.
        if (isWithinLimit()) {
            convertButton.setBackgroundResource(R.drawable.durec_common_ok_btn_selector_reverse);
            convertButton.setTextColor(getResources().getColorStateList(appstacks.message.R.dimen.design_navigation_icon_padding));
            centerText.setTextColor(0xFF1BDD88);
        } else {
            convertButton.setBackgroundResource(R.drawable.durec_common_ok_btn_disable);
            convertButton.setTextColor(getResources().getColor(appstacks.message.R.dimen.design_navigation_padding_bottom));
            centerText.setTextColor(0xFFEE2A27);
        }

    }

    public void setGifConvertOperation(GifConvertOperation operation) {
        this.operation = operation;
    }

    /**
     * Null until set here or through setGifConvertOperation, and every use checks for null first.
     */
    public GifConvertOperation operation;

    private void trackSave(boolean success) {
        Analytics.logKeyValue("trim_details", "save_gif", String.valueOf(success));
    }

    /**
     * The view only calls these methods. seekTo receives the cursor value truncated to int.
     */
    public interface GifConvertOperation {
        void seekTo(int pos);

        void preview();

        void convert();
    }

}
