/*
 * A FrameLayout for watermark editing, sized from the real screen size and the current settings,
 * with one child view per watermark and a parallel list of their WatermarkItem data. Items are
 * either added fresh, which gives them a default style and a corner position, or restored as
 * given. Edits find the child view by item id and forward the change to it. Each addition or edit
 * sets a dirty flag that isItemMoved reports alongside each child's own drag flag. Orientation
 * changes go through WatermarkSettings and requestLayout, after which onMeasure recomputes the
 * size and background.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettings;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.TextMeasureUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkPersonalizeView extends FrameLayout {
    /**
     * Kept in the same order as the child views as long as every addition goes through this
     * class's add methods.
     */
    private List<WatermarkItem> items;
    private Context context;
    private int screenWidth;
    private int screenHeight;
    /**
     * Scaled landscape and portrait preview sizes, set only when preview is not enabled.
     */
    private int landscapeWidth;
    private int landscapeHeight;
    private int portraitWidth;
    private int portraitHeight;
    private int viewWidth;
    private int viewHeight;
    private LayerDrawable bgDrawable;
    /**
     * Set by calls that change content and never cleared here.
     */
    private  boolean dirty;

    public WatermarkPersonalizeView(Context context) {
        this(context, null);
    }

    public WatermarkPersonalizeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkPersonalizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.items = new ArrayList<>();
        // Size must be computed before the background, because the live background reads
        // screenWidth and landscapeWidth.
        computeSize();
        setBGByOrientation(WatermarkSettings.getOrientation());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs are ignored. Size and background are recomputed on each pass, so
        // orientation or setting changes take effect after requestLayout.
        computeSize();
        setBGByOrientation(WatermarkSettings.getOrientation());

        setMeasuredDimension(viewWidth, viewHeight);
        // Children are measured against the full view size, so WRAP_CONTENT children get at most
        // viewWidth by viewHeight.
        measureChildren(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    private void computeSize() {
        screenWidth = DeviceRomUtils.getRealScreenWidth(getContext());
        screenHeight = DeviceRomUtils.getRealScreenHeight(getContext());

        if (WatermarkSettings.isPreviewEnabled()) {
            viewWidth = screenWidth;
            viewHeight = screenHeight;
        } else {
            // Both boxes come from the screen's width-to-height ratio. For a 1080 x 2340 screen
            // the ratio is about 0.4615, giving landscapeHeight 498 and landscapeWidth 229, while
            // the portrait box is 1080 by 498.
            float ratio = screenWidth * 1.0f / screenHeight;
            landscapeHeight = (int) (screenWidth * ratio);
            landscapeWidth = (int) (landscapeHeight * ratio);


            ratio = screenWidth * 1.0f / screenHeight;
            portraitWidth = screenWidth;
            portraitHeight = (int) (portraitWidth * ratio);

            // The landscape box is used only for a vertical, non-live setting; live mode always
            // uses the portrait box.
            if (WatermarkSettings.isVertical() && !WatermarkSettings.isLive()) {
                viewHeight = landscapeHeight;
                viewWidth = landscapeWidth;
            } else {
                viewHeight = portraitHeight;
                viewWidth = portraitWidth;
            }

        }
    }

    public List<WatermarkItem> getItemInfos() {
        return items;
    }

    public void clearItems(){
        // Empties both the item list and the children together so they stay in step.
        items.clear();
        removeAllViews();
    }
    public void setItems(List<WatermarkItem> items) {
        // A null list leaves the current items untouched. Otherwise the list replaces them,
        // keeping only text and image items, with no new positions and no change to dirty.
        if (items == null) return;

        clearItems();

        for (WatermarkItem item : items) {
            if (item instanceof TextItemInfo) {
                addTextItem((TextItemInfo) item);
            } else if (item instanceof ImageItemInfo) {
                addImageItem((ImageItemInfo) item);
            }
        }
    }

    public TextItemInfo addText(String text) {
        if (TextUtils.isEmpty(text)) return null;
        dirty = true;

        // New text gets 20 sp converted to pixels, the color white and a fresh id from
        // WatermarkSettings.
        TextItemInfo item = new TextItemInfo();
        item.text = text;
        item.size = WindowGeometry.spToPx(getContext(), 20f);
        item.color = Color.WHITE;
        item.id = WatermarkSettings.incrementIndex();
        WatermarkTextView itemView = new WatermarkTextView(context, item, this);

        Size hSize = new Size(0, 0);
        Size vSize = new Size(0, 0);
        // Position is computed before addView, so the child count it reads gives this item's slot
        // number.
        measureText(item, hSize, vSize);
        computePosition(hSize.getWidth(), hSize.getHeight(), vSize.getWidth(), vSize.getHeight(), item);
        itemView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(itemView);
        items.add(item);
        
        return item;
    }

    /**
     * Fills hSize with the text's size in the landscape box and vSize with its size in the
     * portrait box. Each pass scales the font by that box's size relative to the real screen
     * width, and multi-line text is split on newlines.
     */
    private void measureText(TextItemInfo item, Size hSize, Size vSize) {
        if (hSize == null || vSize == null)
            throw new IllegalArgumentException("vSize or hSize must NOT null...");
        if (item.text == null) item.text = "";
        float textSize = item.size;

        TextPaint tp = new TextPaint();
        String[] lines = item.text.split("\n");

        //fix text size to screen size
        float ratio;
        int realScreenWidth = DeviceRomUtils.getRealScreenWidth(getContext());

        // Example: 40 px text, landscapeWidth 229 and a 1080 px screen give about 8.5 px. The
        // portrait pass, using portraitHeight 498, gives about 18.4 px.
        ratio = landscapeWidth * 1.0f / realScreenWidth;
        tp.setTextSize(textSize * ratio);
        hSize.setWidth((int) TextMeasureUtils.measureLinesWidth(lines, tp, 0f));
        hSize.setHeight((int) TextMeasureUtils.measureLinesHeight(lines, tp, 0f));

        ratio = portraitHeight * 1.0f / realScreenWidth;
        tp.setTextSize(textSize * ratio);
        vSize.setWidth((int) TextMeasureUtils.measureLinesWidth(lines, tp, 0f));
        vSize.setHeight((int) TextMeasureUtils.measureLinesHeight(lines, tp, 0f));
    }

    public TextItemInfo addTextItem(TextItemInfo item) {
        // Restores an existing item as it is: its stored position is kept and dirty is not set.
        // Items with empty text are rejected.
        if (item == null || TextUtils.isEmpty(item.text)) return null;

        WatermarkTextView itemView = new WatermarkTextView(context, item, this);
        itemView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(itemView);
        items.add(item);
        return item;
    }

    public void setItemTextSize(int id, float sizeSp) {
        // Searches the children for the first text view with this id. An unknown id changes
        // nothing and leaves dirty as it was.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof WatermarkTextView) {
                WatermarkTextView textView = (WatermarkTextView) child;
                TextItemInfo item = textView.getInfo();
                if (item != null && item.id == id) {
                    dirty = true;
                    textView.setTextSize(sizeSp);
                    return;
                }
            }
        }
    }

    public void setItemTextColor(int id, int color) {
        // Uses the same id lookup as setItemTextSize and forwards the color.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof WatermarkTextView) {
                WatermarkTextView textView = (WatermarkTextView) child;
                TextItemInfo item = textView.getInfo();
                if (item != null && item.id == id) {
                    dirty = true;
                    textView.setTextColor(color);
                    return;
                }
            }
        }

    }

    public void setItemText(int id, String text) {
        // Uses the same id lookup and forwards the new text.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof WatermarkTextView) {
                WatermarkTextView textView = (WatermarkTextView) child;
                TextItemInfo item = textView.getInfo();
                if (item != null && item.id == id) {
                    dirty = true;
                    textView.setText(text);
                    return;
                }
            }
        }
    }

    private void placeItem(float scaleX, float scaleY, WatermarkItem item) {
        // Image extents in each box. Landscape applies scaleX and scaleY to landscapeWidth and
        // landscapeHeight, while portrait pairs scaleX with portraitHeight and scaleY with
        // portraitWidth. With scale 0.2 and the 229 by 498 landscape box, the landscape extents
        // are 45 by 99.
        int imageW = (int) (landscapeWidth * scaleX);
        int imageH = (int) (landscapeHeight * scaleY);

        int imageW_h = (int) (portraitHeight * scaleX);
        int imageH_h = (int) (portraitWidth * scaleY);

        computePosition(imageW, imageH, imageW_h, imageH_h, item);
    }

    /**
     * Sets the four center fractions for an item about to be added. count is the slot the item
     * will take, the child count plus one, so this must run before the item's view is added.
     */
    private void computePosition(int imageW, int imageH, int imageW_h, int imageH_h, WatermarkItem item) {
        //fix image position，left top;left bottom;right top,else->centre
        int count = getChildCount() + 1;
        // Half-extents put the item's edge exactly on the box edge. For a 200 px wide item in a
        // 1080 px wide portrait box, marginX_h is 100, so the first slot's portraitX is 100 /
        // 1080, about 0.093.
        float marginX = imageW * 1.0f / 2;
        float marginY = imageH * 1.0f / 2;

        float marginX_h = imageW_h * 1.0f / 2;
        float marginY_h = imageH_h * 1.0f / 2;

        // In live mode the landscape fractions copy the portrait ones, which matches
        // WatermarkItemView writing both in live mode.
        boolean onlyVLive = WatermarkSettings.isLive();
        if (count == 1) {
            item.portraitX = marginX_h / portraitWidth;
            item.portraitY = marginY_h / portraitHeight;

            if (onlyVLive) {
                item.landscapeX = item.portraitX;
                item.landscapeY = item.portraitY;
            } else {
                item.landscapeX = marginX / landscapeWidth;
                item.landscapeY = marginY / landscapeHeight;
            }
        } else if (count == 2) {
            item.portraitX = marginX_h / portraitWidth;
            // The second slot sits against the bottom edge at (height - half-extent) / height.
            item.portraitY = (portraitHeight - marginY_h) / portraitHeight;

            if (onlyVLive) {
                item.landscapeX = item.portraitX;
                item.landscapeY = item.portraitY;
            } else {
                item.landscapeX = marginX / landscapeWidth;
                item.landscapeY = (landscapeHeight - marginY) / landscapeHeight;
            }
        } else if (count == 3) {
            item.portraitX = (portraitWidth - marginX_h) / portraitWidth;
            item.portraitY = marginY_h / portraitHeight;

            if (onlyVLive) {
                item.landscapeX = item.portraitX;
                item.landscapeY = item.portraitY;
            } else {
                item.landscapeX = (landscapeWidth - marginX) / landscapeWidth;
                item.landscapeY = marginY / landscapeHeight;
            }
        } else {
            // From the fourth item on, both orientations are centered at 0.5 whatever the item's
            // size.
            item.landscapeX = 0.5f;
            item.landscapeY = 0.5f;
            item.portraitX = 0.5f;
            item.portraitY = 0.5f;
        }
    }

    public ImageItemInfo addImage(String path, float scaleX, float scaleY,
                                  int toIndex, int wiId) {
        // Rejects empty paths and files that do not exist by returning null.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) return null;

        dirty = true;
        ImageItemInfo item = new ImageItemInfo();
        item.path = path;
        item.scaleX = scaleX;
        item.scaleY = scaleY;
        item.id = wiId;

        // Position is computed before insertion, while the new image is not yet a child.
        placeItem(scaleX, scaleY, item);
        return insertImageItem(item, toIndex);
    }

    public ImageItemInfo addImage(String path, float scaleX, float scaleY,
                                  int toIndex) {
        // Takes a new id from WatermarkSettings.
        return addImage(path, scaleX, scaleY, toIndex, WatermarkSettings.incrementIndex());
    }

    public ImageItemInfo addImage(String path, float scaleX, float scaleY) {
        dirty = true;
        // An index of -1 appends the image at the end.
        return addImage(path, scaleX, scaleY, -1);
    }

    public ImageItemInfo addImageItem(ImageItemInfo item) {
        // Restores an item as it is, appending it without recomputing its position or setting
        // dirty.
        return insertImageItem(item, -1);
    }

    public ImageItemInfo insertImageItem(ImageItemInfo item, int index) {
        if (item == null || TextUtils.isEmpty(item.path)) return null;

        WatermarkImageView itemView = new WatermarkImageView(context, item, this);
        // A negative index appends. Otherwise the view and the item go to the same index in both
        // lists, which keeps them parallel.
        if (index < 0) {
            addView(itemView);
            items.add(item);
        } else {
            addView(itemView, index);
            items.add(index, item);
        }
        return item;
    }

    public void setImageScale(float scaleX, float scaleY, int wiId) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof WatermarkImageView) {
                WatermarkImageView imageView = (WatermarkImageView) child;
                ImageItemInfo item = imageView.getInfo();
                if (item != null && item.id == wiId) {
                    dirty = true;
                    // Only the scale fields change; the view is then asked to refresh.
                    imageView.getInfo().scaleX = scaleX;
                    imageView.getInfo().scaleY = scaleY;
                    imageView.refreshLayout();
                    return;
                }
            }
        }
    }

    /**
     * Returns the removed child's index, or -1 when no text or image child has the id. That index
     * can be passed back as toIndex to reinsert the image at the same place.
     */
    public int removeItem(int id) {
        int result = -1;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            WatermarkItem item = null;
            if (v instanceof WatermarkTextView) {
                item = ((WatermarkTextView) v).getInfo();
            } else if (v instanceof WatermarkImageView) {
                item = ((WatermarkImageView) v).getInfo();
            }

            if (item != null && item.id == id) {
                items.remove(item);
                removeView(v);
                return i;
            }
        }
        return result;
    }

    public boolean isItemMoved(int id) {

        boolean moved = false;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof WatermarkTextView) {
                WatermarkTextView textView = (WatermarkTextView) child;
                WatermarkItem item = textView.getInfo();
                if (item != null && item.id == id) {
                    moved = textView.isMoved();
                    break;
                }
            } else if (child instanceof WatermarkImageView) {
                WatermarkImageView imageView = (WatermarkImageView) child;
                WatermarkItem item = imageView.getInfo();
                if (item != null && item.id == id) {
                    moved = imageView.isMoved();
                    break;
                }
            }
        }

        // When the item was not dragged, or no child has the id, any earlier add or edit in this
        // view counts as a move.
        if(!moved){
            moved = dirty;
        }
        return moved;
    }

    public WatermarkItem getItemById(int id) {
        // Returns the first match in list order, or null when none matches.
        for (WatermarkItem i : items) {
            if (i.id == id) return i;
        }
        return null;
    }

    public void selectItem(int id) {
        for (WatermarkItem i : items) {
            // Every item is written, so only items with this id stay selected and an unknown id
            // deselects all. Only selected items respond to touch.
            i.selected = i.id == id;
        }
    }

    public void setOrientation(WatermarkSettings.Orientation ori) {
        WatermarkSettings.setOrientation(ori);
        // Triggers onMeasure, which recomputes the size and background for the new orientation.
        requestLayout();
    }

    private LayerDrawable getBgDrawable() {
        // Built once and reused: a black layer under the bitmap. Later calls only update the
        // bitmap's inset.
        if (bgDrawable == null) {
            ShapeDrawable d = new ShapeDrawable();
            d.getPaint().setColor(Color.BLACK);

            Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.durec_livefloat_live_pressed);
            BitmapDrawable bmp = new BitmapDrawable(getResources(), source);
            bmp.setAntiAlias(true);

            Drawable[] layers = new Drawable[2];
            layers[0] = d;
            layers[1] = bmp;
            bgDrawable = new LayerDrawable(layers);
        }

        int spacing;
        // In preview mode the inset is half the gap between the screen width and screenHeight
        // squared over screenWidth.
        if (WatermarkSettings.isPreviewEnabled()) {
            //full screen
            spacing = screenWidth - Math.round(1.0f * screenHeight / screenWidth * screenHeight);
            spacing /= 2;
            Logger.log("prsnlzddcrtnvw", "full screen, spacing = " + spacing);
        } else {
            // Normal mode centers the bitmap over the landscape box's width. With a 1080 px screen
            // and landscapeWidth 229, the inset is 425 px on each side.
            spacing = (this.screenWidth - landscapeWidth) / 2;
            Logger.log("prsnlzddcrtnvw", "normal, spacing = " + spacing);
        }


        // Insets apply only to the left and right, so the bitmap keeps the full view height.
        bgDrawable.setLayerInset(1, spacing, 0, spacing, 0);
        return bgDrawable;
    }

    public void applyDefaultOrientation() {
        setOrientation(WatermarkSettings.resolveOrientation());
    }

    private void setBGByOrientation(WatermarkSettings.Orientation ori) {
        // Horizontal uses one drawable resource. Otherwise live mode uses the layered drawable and
        // non-live mode a second resource.
        if (ori == WatermarkSettings.Orientation.HORIZONTAL) {
            setBackgroundResource(R.drawable.durec_livefloat_live_normal);
        } else {
            if (WatermarkSettings.isLive()) {
                setBackground(getBgDrawable());
            } else {
                setBackgroundResource(R.drawable.durec_livefloat_live_pressed);
            }
        }
    }
}
