/*
 * Manages the captions drawn over a video on an ItemCanvas, together with a TextStylePanel for
 * changing colour and font. Taps on an item's handles delete it, open the style panel for it, or
 * forward an edit request to the CaptionSelectListener. Drags and scales report an adjustment. The
 * panel's choices are applied to selectedItem, which is set only when the style handle is tapped.
 * Captions are saved and restored as fractions of the canvas size, so a layout taken with
 * snapshotCaption can be rebuilt with restoreCaption on a canvas of a different size. attach must
 * be called to give the style panel a parent before it can appear.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.font.TypefaceWrapper;
import com.dorvito.screen.recorder.main.videos.edit.activities.decor.CaptionItem;
import com.dorvito.screen.recorder.main.videos.edit.activities.decor.ItemCanvas;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.utils.Logger;

public class CaptionManager {
    private ItemCanvas<CaptionItem> wall;
    private TextStylePanel fontPicker;
    private CaptionSelectListener listener;
    /**
     * The caption whose style handle was tapped last. Colour and font picks from the panel go to
     * this item and then trigger a redraw.
     */
    private CaptionItem selectedItem;

    public CaptionManager(Context context, CaptionSelectListener listener) {
        wall = createWall(context);

        fontPicker = new TextStylePanel(context);
        fontPicker.setListener(new TextStylePanel.TextStyleListener() {
            @Override
            public void onColorPicked(int color) {
                if (selectedItem != null) {
                    selectedItem.setColor(color);
                    wall.refresh();
                }
            }

            @Override
            public void onFontPicked(TypefaceWrapper font) {
                if (selectedItem != null) {
                    selectedItem.setTypeface(font);
                    wall.refresh();
                }
            }
        });

        this.listener = listener;
    }

    private ItemCanvas createWall(Context context) {
        ItemCanvas<CaptionItem> wall = new ItemCanvas<>(context);
        wall.setListener(new ItemCanvas.ItemWallListener<CaptionItem>() {
            @Override
            public void onFocusChanged(CaptionItem oldItem, CaptionItem newItem) {

            }

            @Override
            public void onItemClick(CaptionItem item, ItemCanvas.HandleType target) {
                if (item == null) {
                    Logger.d("CaptionWall", "the item is null");
                    return;
                }
                Logger.i("CaptionWall", "clicked " + item.getId() + " target = " + target);
                // Handle mapping: the left-top handle deletes, the right-top handle opens the
                // style panel, and a tap on the focused item's body asks the listener to edit it.
                // A tap on the scale handle does nothing.
                switch (target) {
                    case SCALE_HANDLE:
                        //do nothing
                        break;
                    case LEFT_TOP_HANDLE:
                        // The item is removed from the canvas first, and only then is the listener
                        // told its id.
                        wall.removeItem(item);
                        if (listener != null) {
                            listener.onCaptionDelete(item.getId());
                        }

                        TrimDetailsReport.reportSubtitleDelete();
                        break;
                    case RIGHT_TOP_HANDLE:
                        //show font picker
                        selectedItem = item;
                        // An item without a typeface opens the panel on its current font.
                        TypefaceWrapper typeface = item.getTypeface() != null
                                ? item.getTypeface() : fontPicker.getSelectedTypeface();
                        // The panel opens on the item's current colour and on the name of the
                        // chosen typeface, which the fallback above keeps non-null when the panel
                        // has a selection.
                        fontPicker.showWith(item.getColor(), typeface.fontName);

                        TrimDetailsReport.reportSubtitleColor();
                        break;
                    case FOCUSED_ITEM:
                        if (listener != null) {
                            listener.onCaptionClick(item.getId());
                        }

                        TrimDetailsReport.reportSubtitleChange();
                        break;
                }
            }

            @Override
            public void onItemAdjust(CaptionItem item, ItemCanvas.HandleType target) {
                if (item == null) {
                    Logger.d("CaptionWall", "the item is null");
                    return;
                }
                Logger.i("CaptionWall", "adjust " + item.getId() + " target = " + target);
                // The listener is told about every adjustment, whatever the target, while only
                // moves and scales are reported to TrimDetailsReport.
                if (listener != null) {
                    listener.onCaptionAdjusted(item.getId());
                }
                switch (target) {
                    case FOCUSED_ITEM:

                        TrimDetailsReport.reportSubtitleMove();
                        break;
                    case SCALE_HANDLE:

                        TrimDetailsReport.reportSubtitleAdjust();
                        break;
                    default:
                        //do nothing
                }
            }
        });

        wall.setLeftTopHandleIcon(R.drawable.durec_focused_decor_handle_close, R.drawable.durec_focused_decor_handle_close_pressed);
        wall.setRightTopHandleIcon(R.drawable.durec_focused_decor_handle_color, R.drawable.durec_focused_decor_handle_color_pressed);
        wall.setScaleHandleIcon(R.drawable.durec_focused_decor_handle_scale, R.drawable.durec_focused_decor_handle_scale_pressed);

        return wall;
    }


    public View getView() {
        return wall.getView();
    }

    public void attach(ViewGroup parent) {
        fontPicker.attachTo(parent);
    }

    /**
     * With no focused item, the new caption starts at the canvas centre (for example 540, 960 on a
     * 1080x1920 canvas), in white, using the panel's font. With a focused item, the new caption
     * copies that item's state, is marked as copied, and the panel is switched to its font. Either
     * way the new item becomes the focused one, so the next added caption copies it.
     */
    public void addCaption(long id, String text) {
        CaptionItem focused = wall.getFocusedItem();
        CaptionItem item = null;
        if (focused == null) {
            item = new CaptionItem(wall.getCanvasWidth() / 2, wall.getCanvasHeight() / 2);
            item.setId(id);
            item.setText(text);
            item.setColor(Color.WHITE);
            item.setTypeface(fontPicker.getSelectedTypeface());
        } else {
            item = new CaptionItem(focused);
            item.setId(id);
            item.setText(text);
            item.setCopied(true);
            if (focused.getTypeface() != null) {
                fontPicker.selectTypeface(focused.getTypeface().fontName);
            }
        }

        wall.addItem(item);
        wall.focusItem(item);

    }

    public void restoreCaption(long id, EditProject.CaptionItem template) {
        if (template == null) {
            return;
        }
        // xRatio, yRatio and textSizeRatio in the template are fractions of the canvas size. For example, x=0.25 on
        // a 1080-wide canvas gives 270 px.
        CaptionItem item = new CaptionItem((int) (template.xRatio * wall.getCanvasWidth()), (int) (template.yRatio * wall.getCanvasHeight()));
        item.setId(template.id);
        item.setText(template.text);
        item.setColor(template.textColor);
        item.setTypeface(template.typeface);
        // The text size is scaled by the canvas width. For example, a ratio of 0.05 on a 1080-wide
        // canvas gives 54.
        item.setTextSize((float) wall.getCanvasWidth() * template.textSizeRatio, false);
        // The centre is set again from the same ratios as a float, which keeps the fraction that
        // the int cast in the constructor drops.
        item.setCenterX(template.xRatio * wall.getCanvasWidth());
        item.setCenterY(template.yRatio * wall.getCanvasHeight());
        item.setRotation(template.rotation);

        wall.addItem(item);
        wall.focusItem(item);
    }

    public void updateText(long id, String text) {
        CaptionItem item = wall.getItem(id);
        // The canvas is only updated when the text really changes. TextUtils.equals also treats
        // two nulls as equal.
        if (item != null && !TextUtils.equals(text, item.getText())) {
            item.setText(text);
            wall.updateItem(item);
            wall.refresh();
        }
    }

    public void select(long id) {
        wall.setItemSelected(id, true);
    }

    public void selectAndFocus(long id) {
        wall.setItemSelected(id, true);
        wall.focusItem(id);
    }

    public void deselect(long id) {
        wall.setItemSelected(id, false);
    }

    /**
     * Fills the caller's template with the reverse of restoreCaption, turning pixel values into
     * canvas ratios. For example, a centre x of 270 on a 1080-wide canvas gives 0.25. The template
     * is left untouched when it is null or the id is not on the canvas.
     */
    public void snapshotCaption(long id, EditProject.CaptionItem t) {
        if (t == null) {
            return;
        }

        CaptionItem item = wall.getItem(id);
        if (item == null) {
            return;
        }

        t.id = id;
        t.xRatio = item.getCenterX() / (float) wall.getCanvasWidth();
        t.yRatio = item.getCenterY() / (float) wall.getCanvasHeight();
        t.rotation = item.getRotation();
        t.text = item.getText();
        t.textSizeRatio = item.getTextSize() / (float) wall.getCanvasWidth();
        t.textColor = item.getColor();
        t.typeface = item.getTypeface();
    }

    /**
     * Returns null when no caption with this id is on the canvas.
     */
    public String getCaptionText(long id) {
        CaptionItem item = wall.getItem(id);
        if (item != null) {
            return item.getText();
        }
        return null;
    }

    /**
     * Turns the canvas's editable state on or off.
     */
    public void setInteractive(boolean interactive) {

        wall.setEditable(interactive);
    }

    public boolean isFontPickerShown() {
        return fontPicker.isShowing();
    }

    public void hidePanel() {
        fontPicker.hide();
    }

    public interface CaptionSelectListener {
        void onCaptionClick(long id);

        void onCaptionDelete(long id);

        void onCaptionAdjusted(long id);
    }
}
