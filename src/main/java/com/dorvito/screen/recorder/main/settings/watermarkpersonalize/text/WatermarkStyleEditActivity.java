/*
 * Screen for styling one text watermark. It either opens an existing text item given by the
 * "extra_id" extra or adds a new one from "extra_text", then lets the user change the item's
 * content, color and size while the base class's preview shows the result. onCreate builds the
 * toolbar, a 24 dp spacer and the editor panel, but the edited item, held in style, only exists
 * once onWatermarksLoaded runs. Until then the edit, save and size listeners return early, and
 * color picks never reach the preview. Content changes go through WatermarkTextEditActivity and
 * come back in onActivityResult.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrevel.R;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.BaseWatermarkActivity;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettings;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.ColorPreviewView;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.ColorView;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class WatermarkStyleEditActivity extends BaseWatermarkActivity {

    /**
     * Request code for the text editor launched from editClickListener; onActivityResult ignores
     * results with any other code.
     */
    private static final int REQUEST_CODE_TO_TEXT_EDIT = 35224;

    /**
     * The text item being edited; null until onWatermarksLoaded finds or creates it.
     */
    private TextItemInfo style = null;

    /**
     * Id from the "extra_id" extra, -1 when absent; a value of 0 or more makes onWatermarksLoaded
     * edit that existing item instead of adding a new one.
     */
    private int styleId;
    /**
     * Current content. It starts as the "extra_text" extra, which is null if that extra was not
     * passed. It is replaced by the stored item's text or by the editor's result, and the editor
     * opens with it.
     */
    private String text = "";
    private TextView contentText;
    private SeekBar sizeSeekBar;
    private ColorView colorPicker;
    private TextView minSizeLabel;
    private TextView maxSizeLabel;
    /**
     * Seek bar progress at the start of a drag and then after each user change, compared with the
     * next value to tell whether the size grew or shrank.
     */
    private int lastProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styleId = getIntent().getIntExtra("extra_id", -1);
        text = getIntent().getStringExtra("extra_text");
        // Neither extra was given; this is only logged, and onWatermarksLoaded still adds a text
        // item from that text.
        if (styleId == -1 && TextUtils.isEmpty(text)) {
            Logger.error("WatermarkStyleEdit", "no text or id");
        }
        unregisterQuitReceiver();
        View tempView = new View(this);
        FrameLayout.LayoutParams layoutParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowGeometry.dpToPx(this, 24));
        tempView.setLayoutParams(layoutParams);
        // A full-width blank view 24 dp tall fills the top area.
        addTopView(tempView);
        setTopAreaVisible(true);
        // The editor panel goes in the bottom area; its controls hold no item values until
        // onWatermarksLoaded fills them.
        addBottomView(afterSave());
        setBottomAreaVisible(true);
    }

    /**
     * Sets up the toolbar with the text watermark title, a back arrow and a visible save button
     * wired to saveClickListener.
     */
    private void unregisterQuitReceiver() {
        Toolbar toolbar = (Toolbar) findViewById(com.dorvito.capturefree.recorder.R.id.durec_toolbar);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView title = (TextView) findViewById(com.dorvito.capturefree.recorder.R.id.durec_title);
        title.setText(com.dorvito.capturefree.recorder.R.string.durec_text_watermark);
        View backArrow = findViewById(com.dorvito.capturefree.recorder.R.id.durec_back);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes when no item is loaded or the item is not active; an active
                // item goes to showSettings instead.
                if (style != null && isWatermarkActive(style.id)) {
                    showSettings();
                } else {
                    finish();
                }
            }
        });
        TextView save = findViewById(com.dorvito.capturefree.recorder.R.id.durec_save);
        save.setVisibility(View.VISIBLE);
        save.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu);
        save.setOnClickListener(saveClickListener);
    }

    /**
     * Inflates the bottom editor panel and keeps references to its content label, color picker,
     * size seek bar and the min and max labels that the size listener recolors.
     */
    private View afterSave() {
        View view = LayoutInflater.from(this)
                .inflate(com.dorvito.capturefree.recorder.R.layout.durec_layout_text_watermark_edit, null);
        contentText = view.findViewById(com.dorvito.capturefree.recorder.R.id.text_content);
        contentText.setText(text);
        View edit = view.findViewById(com.dorvito.capturefree.recorder.R.id.edit_btn);
        edit.setOnClickListener(editClickListener);
        setupColorPicker(view);

        sizeSeekBar = view.findViewById(com.dorvito.capturefree.recorder.R.id.text_size_seekbar);
        sizeSeekBar.setOnSeekBarChangeListener(sizeChangeListener);
        // Progress runs 0..500 so sizeToProgress and progressToSize can map it onto 13..80 sp.
        sizeSeekBar.setMax(500);

        minSizeLabel = view.findViewById(com.dorvito.capturefree.recorder.R.id.text_size_min);
        maxSizeLabel = view.findViewById(com.dorvito.capturefree.recorder.R.id.text_size_max);
        return view;
    }

    /**
     * Wires the color bar to two swatches: pickedColorView keeps showing the last color, while
     * cursorView floats above the bar only while a finger is on it and follows the touch.
     */
    private void setupColorPicker(View view) {
        final ColorPreviewView pickedColorView;
        final ColorPreviewView cursorView;
        int lineColor = getResources().getColor(R.color.notification_template_icon_low_bg);
        final FrameLayout pickerContainerView = (FrameLayout) view.findViewById(
                com.dorvito.capturefree.recorder.R.id.color_picker_container);

        pickedColorView = (ColorPreviewView) view.findViewById(
                com.dorvito.capturefree.recorder.R.id.picked_color);
        pickedColorView.setEdgeLineColor(lineColor);
        pickedColorView.setEdgeLineWidth(WindowGeometry.dpToPx(this, 1));

        cursorView = (ColorPreviewView) view.findViewById(
                com.dorvito.capturefree.recorder.R.id.color_picker_cursor);
        cursorView.setEdgeLineColor(lineColor);
        cursorView.setEdgeLineWidth(WindowGeometry.dpToPx(this, 1));
        cursorView.showTail();

        colorPicker = (ColorView) view.findViewById(com.dorvito.capturefree.recorder.R.id.color_picker);
        colorPicker.setShowCursor(true);
        colorPicker.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorPicked(int color, boolean isFromUser) {
                cursorView.setPreviewColor(color);
                pickedColorView.setPreviewColor(color);
                // Only user picks are applied to the preview item; other picks just update the two
                // swatches.
                if (style != null && isFromUser) {
                    previewView.setItemColor(style.id, color);
                }
            }

            @Override
            public void onColorReleased(int color, boolean isFromUser) {
                if (isFromUser) {
                    // Reported once per release rather than per picked color, tagged by
                    // onPreviewChanged.
                    WatermarkReporter.reportTextColor(onPreviewChanged());
                }
            }
        });
        colorPicker.setOnPressDownListener(new ColorView.ColorTouchListener() {
            @Override
            public void onPress(int x, int y) {
                moveCursor(x);
                cursorView.setVisibility(View.VISIBLE);
                // The cursor starts one picker height lower and animates up to its resting place,
                // so it seems to rise out of the bar.
                cursorView.setTranslationY(colorPicker.getHeight());
                cursorView.animate().translationY(0).start();
            }

            @Override
            public void onMove(int x, int y) {
                moveCursor(x);
            }

            @Override
            public void onRelease(int x, int y) {
                moveCursor(x);
                cursorView.setVisibility(View.GONE);
            }

            // Keeps the cursor above the touched point of the color bar
            void moveCursor(int x) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cursorView.getLayoutParams();
                // The bottom margin is computed only while it is still 0, that is on the first
                // touch: container height minus the bar's top within the container plus 2 dp. For
                // a 300 px container with the bar at y 200 and 2 dp = 4 px, it is 104.
                if (params.bottomMargin == 0) {
                    Point colorPickerPos = WindowGeometry.getRelativePosition(colorPicker, pickerContainerView);
                    params.bottomMargin =
                        pickerContainerView.getHeight() - colorPickerPos.y + WindowGeometry.dpToPx(getBaseContext(), 2);
                }
                // x is relative to the bar, so adding the bar's left and subtracting half the
                // cursor width centers the cursor on the touch: x 100, bar left 20 and cursor
                // width 40 give 100.
                int left = x + colorPicker.getLeft() - cursorView.getWidth() / 2;
                // The margin is updated only while the cursor's right edge stays inside the
                // container; past that the cursor keeps its last position.
                if (left + cursorView.getWidth() < pickerContainerView.getWidth()) {
                    params.leftMargin = left;
                }
                cursorView.setLayoutParams(params);
            }
        });
    }

    /**
     * Runs once the base class has the watermark list; style is bound here and the controls take
     * their starting values from it.
     */
    @Override
    protected void onWatermarksLoaded(List<WatermarkItem> watermarkItems) {
        super.onWatermarksLoaded(watermarkItems);
        // An existing item is looked up by id and its text replaces the intent's; otherwise a new
        // text item is added to the preview from the intent text.
        if (styleId >= 0) {
            style = (TextItemInfo) findWatermarkById(watermarkItems, styleId);
            contentText.setText(style.text);
            text = style.text;
            colorPicker.setColor(style.color);
            // style.size is in pixels, so it is turned into sp before mapping to progress.
            int sizeSp = WindowGeometry.pxToSp(this, style.size);
            sizeSeekBar.setProgress(sizeToProgress(sizeSp));
        } else {
            style = previewView.addTextItem(text);
            colorPicker.setColor(style.color);
            int sizeSp = WindowGeometry.pxToSp(this, style.size);
            sizeSeekBar.setProgress(sizeToProgress(sizeSp));
        }
        if (style != null) {
            previewView.selectItem(style.id);
        }
    }

    @Override
    public void onBackPressed() {
        if (style != null) {
            // Before the default back handling, the share guide is turned on or off by whether the
            // edited item is active.
            setShareGuideEnabled(isWatermarkActive(style.id));
        }
        super.onBackPressed();
    }

    /**
     * Tag passed to each WatermarkReporter call here: "live" when WatermarkSettings.isLive() is
     * true, else "record".
     */
    private String onPreviewChanged() {
        return WatermarkSettings.isLive() ? "live" : "record";
    }

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (style == null) {
                return;
            }
            WatermarkReporter.reportTextEdit(onPreviewChanged());
            // The editor opens with the current text and answers in onActivityResult under
            // REQUEST_CODE_TO_TEXT_EDIT.
            WatermarkTextEditActivity.startWithText(WatermarkStyleEditActivity.this, text, REQUEST_CODE_TO_TEXT_EDIT);
        }
    };

    /**
     * Opens the screen to add a new text item; a null text leaves the extra out, which onCreate
     * logs.
     */
    public static void startWithText(Activity context, String text, int requestCode) {
        Intent intent = new Intent(context, WatermarkStyleEditActivity.class);
        if (text != null) {
            intent.putExtra("extra_text", text);
        }
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the screen on the existing item with this id; onWatermarksLoaded looks it up only when
     * the id is 0 or more.
     */
    public static void startWithId(Activity context, int id, int requestCode) {
        Intent intent = new Intent(context, WatermarkStyleEditActivity.class);
        intent.putExtra("extra_id", id);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TO_TEXT_EDIT) {
            if (resultCode == RESULT_OK) {
                // Results arriving before the item is loaded are dropped.
                if (style == null) {
                    return;
                }
                text = data.getStringExtra("extra_text");
                // Empty text is logged but still applied to the label and the preview item.
                if (TextUtils.isEmpty(text)) {
                    Logger.error("WatermarkStyleEdit", "no text");
                }
                contentText.setText(text);
                previewView.setItemText(style.id, text);
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener sizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags on a loaded item reach the preview; the setProgress calls from
            // onWatermarksLoaded arrive with fromUser false and stop here.
            if (style == null || !fromUser) {
                return;
            }
            // A rising value highlights the max label and dims the min label; an equal or falling
            // value does the reverse.
            if (progress > lastProgress) {
                maxSizeLabel.setTextColor(getResources().getColor(R.color.tooltip_frame_dark));
                minSizeLabel.setTextColor(getResources()
                        .getColor(appstacks.message.R.color.design_snackbar_padding_horizontal));
            } else {
                minSizeLabel.setTextColor(getResources().getColor(R.color.tooltip_frame_dark));
                maxSizeLabel.setTextColor(getResources()
                        .getColor(appstacks.message.R.color.design_snackbar_padding_horizontal));
            }
            lastProgress = progress;
            // The preview gets whole sp from progressToSize.
            previewView.setItemTextSize(style.id, (float) progressToSize(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Captured here so the first change of a drag compares against its starting value; the
            // size report fires once per drag.
            lastProgress = seekBar.getProgress();
            WatermarkReporter.reportTextSize(onPreviewChanged());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Both labels return to the normal color when the drag ends.
            maxSizeLabel.setTextColor(getResources()
                    .getColor(appstacks.message.R.color.design_snackbar_padding_horizontal));
            minSizeLabel.setTextColor(getResources()
                    .getColor(appstacks.message.R.color.design_snackbar_padding_horizontal));
        }
    };

    // Text sizes from 13 to 80 sp map linearly onto seek bar progress 0..500
    private int sizeToProgress(float sizeSp) {
        // 13 sp gives 0, and 80 sp gives 500. 40 sp gives 27 / 67 * 500 = 201.49, cut to 201.
        // Sizes under 13 sp give a negative value.
        return (int) ((sizeSp - 13) * 1f / (80 - 13) * 500);
    }

    /**
     * Inverse of sizeToProgress, truncated to whole sp: progress 201 gives 13 + 26.93, cut to 39,
     * so a round trip can lose 1 sp.
     */
    private int progressToSize(int progress) {
        return (int) (13 + 1f * progress / 500 * (80 - 13));
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (style == null) {
                return;
            }
            // The caller gets RESULT_OK with no data, after resetView from the base class.
            resetView();
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    @Override
    public String getActivityAlias() {
        return "文字水印编辑界面";
    }
}
