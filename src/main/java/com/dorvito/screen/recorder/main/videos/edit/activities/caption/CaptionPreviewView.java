/*
 * Draws one caption preview by mapping a caption's ratio-based size and position onto this view's
 * current pixel size. setCaption copies the text style into a reused renderer and scales size and
 * centre by width and height. onSizeChanged replays the stored caption so the pixel values follow
 * a resize. onDraw draws the renderer only while a caption is set.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.activities.decor.CaptionItem;

public class CaptionPreviewView extends View {

    private CaptionItem renderer = new CaptionItem(0, 0);
    private EditProject.CaptionItem caption;

    public CaptionPreviewView(Context context) {
        this(context, null);
    }

    public CaptionPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CaptionPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (caption == null) {
            canvas.drawColor(0);
        } else {
            renderer.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The pixel values were computed from the old width and height, so setCaption is run again
        // to rescale them.
        if (this.caption != null) {
            setCaption(this.caption);
        }
    }

    public void setCaption(EditProject.CaptionItem caption) {
        // Null or empty-text captions skip the renderer update, but the field is still assigned
        // below, so passing null makes onDraw stop drawing the renderer.
        if (!(caption == null || TextUtils.isEmpty(caption.text))) {
            renderer.setText(caption.text);
            // Example: a 1000 px wide view with textSizeRatio 0.05 gives 50 px text; xRatio 0.5
            // puts the centre at x = 500.
            renderer.setTextSize(((float) getWidth()) * caption.textSizeRatio, false);
            renderer.setColor(caption.textColor);
            renderer.setTypeface(caption.typeface);
            renderer.setRotation(caption.rotation);
            renderer.setCenterX(((float) getWidth()) * caption.xRatio);
            renderer.setCenterY(((float) getHeight()) * caption.yRatio);
        }
        this.caption = caption;
        invalidate();
    }

}
