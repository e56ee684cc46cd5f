/*
 * Builds a full-screen overlay holding a colour picker and a font picker, and passes each pick to
 * one TextStyleListener. The constructor inflates the layout hidden and wires the colour view so
 * that touching it shows a floating cursor preview that follows the finger. Every colour change
 * also updates a picked-colour swatch, and the last font tapped is remembered. Callers add the
 * panel to a parent once with attachTo, then toggle it with showWith and hide; tapping the
 * background or the OK button hides it.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calrevel.R;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.font.FontView;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.font.TypefaceWrapper;
import com.dorvito.screen.recorder.ui.FontTextView;

public class TextStylePanel {

    private final Context context;
    private final ViewGroup panel;
    private TextStyleListener listener;
    /**
     * Pixel size of a dimension resource, added to the cursor preview's bottom margin in
     * positionPreview.
     */
    private int offset;
    private final ColorView colorView;
    private FontView fontView;
    private TypefaceWrapper selectedTypeface;

    public TextStylePanel(Context context) {
        this.context = context;
        offset = context.getResources().getDimensionPixelSize(R.dimen.expand_activities_button);

        // The layout is inflated without a parent, so the root's XML layout params are not
        // applied; match-parent params are set at the end of the constructor.
        ViewGroup panel = (ViewGroup) LayoutInflater.from(context)
                .inflate(com.dorvito.capturefree.recorder.R.layout.du_caption_text_color_picker_layout, null);
        panel.setVisibility(View.GONE);
        // Taps that reach the panel background close it.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        final ColorPreviewView cursorPreviewView = (ColorPreviewView) panel.findViewById(com.dorvito.capturefree.recorder.R.id.color_picker_cursor);
        cursorPreviewView.setEdgeLineWidth(WindowGeometry.dpToPx(this.context, 1.5f));
        cursorPreviewView.setEdgeLineColor(this.context.getResources().getColor(R.color.notification_template_icon_low_bg));
        cursorPreviewView.showTail();

        final ColorPreviewView pickedPreview = (ColorPreviewView) panel.findViewById(com.dorvito.capturefree.recorder.R.id.picked_color);
        pickedPreview.setEdgeLineWidth(WindowGeometry.dpToPx(this.context, 1.5f));
        pickedPreview.setEdgeLineColor(this.context.getResources().getColor(R.color.notification_template_icon_low_bg));

        colorView = (ColorView) panel.findViewById(com.dorvito.capturefree.recorder.R.id.color_picker);
        colorView.setShowCursor(true);
        colorView.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorPicked(int color, boolean released) {
                cursorPreviewView.setPreviewColor(color);
                pickedPreview.setPreviewColor(color);
                if (listener != null) {
                    listener.onColorPicked(color);
                }
            }

            @Override
            public void onColorReleased(int color, boolean discarded) {
            }
        });
        colorView.setOnPressDownListener(new ColorView.ColorTouchListener() {
            @Override
            public void onPress(int x, int y) {
                positionPreview(x);
                cursorPreviewView.setVisibility(View.VISIBLE);
                // Starting one full preview height lower and animating to 0 slides the preview up
                // into place on each press.
                cursorPreviewView.setTranslationY(cursorPreviewView.getHeight());
                cursorPreviewView.animate().translationY(0f).start();
            }

            @Override
            public void onMove(int x, int y) {
                positionPreview(x);
            }

            @Override
            public void onRelease(int x, int y) {
                positionPreview(x);
                // The preview is hidden on release and shown again on the next press.
                cursorPreviewView.setVisibility(View.GONE);
            }

            // Recomputed on every touch event because the panel and colour view positions are read
            // live. Example: panel height 1000, colour view top at 800, offset 20 gives
            // bottomMargin 220; touch x 100, colour view left 30 and preview width 40 give
            // leftMargin 110, centring the preview on the finger.
            void positionPreview(int x) {
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) cursorPreviewView.getLayoutParams();
                Point offset = getRelativeOffset(colorView, panel);
                // The local offset Point shadows the field, so the field is reached through
                // TextStylePanel.this.
                param.bottomMargin = panel.getHeight() - offset.y + TextStylePanel.this.offset;
                param.leftMargin = x + offset.x - cursorPreviewView.getWidth() / 2;
                cursorPreviewView.setLayoutParams(param);
            }
        });

        fontView = (FontView) panel.findViewById(com.dorvito.capturefree.recorder.R.id.fontPicker);
        fontView.setOnFontPickerClickListener(new FontView.FontPickListener() {
            @Override
            public void onFontPicked(TypefaceWrapper typefaceWrapper) {
                // Kept here so getSelectedTypeface still returns it after the panel hides.
                selectedTypeface = typefaceWrapper;
                if (listener != null) {
                    listener.onFontPicked(typefaceWrapper);
                }
            }
        });
        FontTextView okBtn = (FontTextView) panel.findViewById(com.dorvito.capturefree.recorder.R.id.colorOK);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // -1 is MATCH_PARENT for both width and height.
        ViewGroup.LayoutParams param = new FrameLayout.LayoutParams(-1, -1);
        panel.setLayoutParams(param);
        this.panel = panel;
    }

    /**
     * Only moves the highlight in the font view; FontView keeps its current selection for an empty
     * or unknown name.
     */
    public void selectTypeface(String fontName) {
        fontView.setSelectedTypeface(fontName);
    }

    public void attachTo(ViewGroup parent) {
        parent.addView(this.panel);
    }

    /**
     * Resets the colour view and font highlight to the given values each time; a font stored by an
     * earlier tap is not cleared.
     */
    public void showWith(int initColor, String selectedTypefaceName) {
        this.panel.setVisibility(View.VISIBLE);
        colorView.setColor(initColor);
        fontView.setSelectedTypeface(selectedTypefaceName);
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }

    public void setListener(TextStyleListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Both positions are in window coordinates, so their difference is the view's offset inside
     * parent even through nested layouts; it is only meaningful after layout. Example: view at
     * (50,900) and parent at (0,100) give (50,800).
     */
    public static Point getRelativeOffset(View view, ViewGroup parent) {
        int[] pos = new int[2];
        int[] parentPos = new int[2];
        view.getLocationInWindow(pos);
        parent.getLocationInWindow(parentPos);
        return new Point(pos[0] - parentPos[0], pos[1] - parentPos[1]);
    }

    /**
     * Returns the item the user last tapped, or the first cached font that loads if none was tapped.
     */
    public TypefaceWrapper getSelectedTypeface() {
        return selectedTypeface != null ? selectedTypeface : fontView.getDefaultTypefaceWrapper();
    }

    /**
     * onColorPicked fires for every colour change during a drag, not only on release.
     */
    interface TextStyleListener {
        void onColorPicked(int i);

        void onFontPicked(TypefaceWrapper typefaceWrapper);
    }
}
