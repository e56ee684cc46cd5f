/*
 * Draws a full-screen coaching overlay for one target view: darkened strips above and below the
 * target, an arrow bitmap under it, and a centred, word-wrapped message below the arrow. The
 * caller builds it on a FrameLayout root, then calls setTargetView, then
 * setOnTargetViewClickListener, then show. The target's next global layout records its window
 * position and size, places the arrow, text and a transparent click overlay, and sets targetReady,
 * which gates onDraw. The message is split into lines once, on the first onLayout, against three
 * fifths of this view's width. A click that reaches the guide itself hides it and notifies the
 * hide listener.
 */
package com.dorvito.capturefree.recorder.module.receivead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class HighlightGuideView extends FrameLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private View targetView;
    /**
     * Target position in window coordinates, copied in onGlobalLayout and used unchanged as canvas
     * coordinates when drawing.
     */
    private int targetX;
    private int targetY;
    private int targetWidth;
    private int targetHeight;
    private Paint shadowPaint;
    private Paint arrowPaint;
    private Paint textPaint;

    private Bitmap arrowBitmap;
    private String contentText;

    private int arrowX;
    private int arrowY;
    private int textX;
    private int textY;

    private float textWidth;
    /**
     * Per-character advance widths of contentText, index-aligned with contentChars; splitTextLines
     * sums them to find where a line overflows.
     */
    private float[] charWidths;
    private char[] contentChars;
    /**
     * Wrapped lines of contentText; once it holds anything, later layouts skip splitting.
     */
    private List<String> textLines;
    /**
     * Index in contentText where the line being built starts; after each break it moves to the
     * break position.
     */
    private int curLineStart;
    private int curLineEnd;
    private float lineHeight;

    /**
     * Transparent child laid over the target's row; once it gets the target click listener, taps
     * there go to that listener instead of hiding the guide.
     */
    private View overlayView;
    /**
     * Set only by onGlobalLayout; until then onDraw draws nothing.
     */
    private boolean targetReady;

    private OnGuideViewHideListener hideListener;
    private FrameLayout parentLayout;

    private HighlightGuideView(Context context) {
        this(context, null);
    }

    private HighlightGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private HighlightGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shadowPaint = new Paint();
        arrowPaint = new Paint();
        textPaint = new Paint();
        textLines = new ArrayList<>();
        // ViewGroups skip onDraw by default; clearing this flag lets the shadow, arrow and text be
        // drawn.
        setWillNotDraw(false);
        // Loaded up front because onGlobalLayout needs the arrow height and splitTextLines needs
        // the character widths.
        loadArrowBitmap();
        initTextMetrics();
        // Clicks that reach the guide itself hide it; see onClick.
        setOnClickListener(this);
    }

    /**
     * The only public constructor; the root is kept for show, hide and isShowing, which add,
     * remove and look up this view there.
     */
    public HighlightGuideView(FrameLayout root) {
        this(root.getContext());
        this.parentLayout = root;
    }

    private void loadArrowBitmap() {
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.durec_promotion_guide_arrow);
    }

    private void initTextMetrics() {
        contentText = getResources().getString(R.string.durec_choose_promotion_content_bubble_text);
        contentChars = contentText.toCharArray();
        // STROKE style draws glyph outlines rather than filled letters.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        float textSize = getResources().getDimensionPixelSize(R.dimen.durec_promotion_guide_text_size);
        textPaint.setTextSize(textSize);
        textWidth = textPaint.measureText(contentText);
        Logger.log("HighLight", "measure text width:" + textWidth);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        Logger.log("HighLight", "text font metrics, bottom = " + fontMetrics.bottom + ", top = " + fontMetrics.top
                + ", descent = " + fontMetrics.descent + ", ascent = " + fontMetrics.ascent);
        // top is negative (above the baseline), so this is the full line span; with top -30 and
        // bottom 8 each line advances 38 px.
        lineHeight = fontMetrics.bottom - fontMetrics.top;
        charWidths = new float[contentText.length()];
        textPaint.getTextWidths(contentText, charWidths);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Logger.log("HighLight", "onMeasure");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        Logger.log("HighLight", "onLayout " + width + "," + height);
        // Wrapping needs the laid-out width, so it waits for onLayout; splitTextLines ignores
        // every call after the first.
        splitTextLines(width);
    }

    private void splitTextLines(int layoutWidth) {
        // Split once only: a later layout with a different width keeps the first wrapping.
        if (textLines.size() > 0) {
            return;
        }
        Logger.debug("HighLight", "init draw text list.");
        // Lines may use three fifths of the width: for a 1000 px wide view that is 600 px.
        float textPlaneWidth = layoutWidth * 3 / 5.0f;
        if (textWidth > textPlaneWidth) {
            int currentLineTextWidth = 0;
            for (int i = 0; i < charWidths.length; i++) {
                Logger.log("HighLight", "content text [" + i + "] = " + contentChars[i]
                        + ", width = " + charWidths[i]
                        + ", cur line width = " + currentLineTextWidth);
                // Characters accumulate until adding the next would pass the limit; that character
                // i is where the current line must end.
                if (currentLineTextWidth + charWidths[i] <= textPlaneWidth) {
                    currentLineTextWidth = (int) (currentLineTextWidth + charWidths[i]);
                } else {
                    curLineEnd = i;
                    Logger.log("HighLight", "mCurLineTextStart = " + curLineStart + ", mCurLineTextEnd = " + curLineEnd);
                    // Back up to the last space at or before i: with a space at index 40 the line
                    // is [start, 40) and the next line starts at the space itself. With no space
                    // the break falls at i, splitting mid-word.
                    int[] lineBreak = findLineBreak(curLineStart, curLineEnd);
                    curLineStart = lineBreak[1];
                    String curLineText = contentText.substring(lineBreak[0], lineBreak[1]);
                    Logger.log("HighLight", "cur line text = " + curLineText);
                    textLines.add(curLineText);

                    // The new line already holds the characters from the break through i, so its
                    // width is recounted from them before the loop moves on.
                    currentLineTextWidth = 0;
                    for (int j = curLineStart; j <= i; j++) {
                        currentLineTextWidth = (int) (currentLineTextWidth + charWidths[j]);
                    }
                }
                // The last character flushes whatever remains from curLineStart as the final line.
                if (i == charWidths.length - 1) {
                    String curLineText = contentText.substring(curLineStart, contentText.length());
                    textLines.add(curLineText);
                }
            }
        } else {
            // Text that fits within the limit stays a single line.
            textLines.add(contentText);
        }
    }

    /**
     * Returns {lineStart, break}: scanning from lineEnd down to lineStart + 1, the first space
     * found becomes the exclusive end, otherwise lineEnd is kept. Index lineStart is never tested,
     * so when lineEnd > lineStart a line always keeps at least one character.
     */
    private int[] findLineBreak(int lineStart, int lineEnd) {
        int[] startAndEnd = new int[2];
        startAndEnd[0] = lineStart;
        startAndEnd[1] = lineEnd;

        for (int i = lineEnd; i > lineStart; i--) {
            if (contentChars[i] == ' ') {
                startAndEnd[0] = lineStart;
                startAndEnd[1] = i;
                return startAndEnd;
            }
        }
        return startAndEnd;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.log("HighLight", "onDraw....");
        // Nothing is drawn until onGlobalLayout has measured the target.
        if (!targetReady) {
            return;
        }
        if (targetView == null) {
            return;
        }
        Logger.log("HighLight", "canvas width = " + canvas.getWidth() + ", height = " + canvas.getHeight());
        Logger.log("HighLight", "target view location.x = " + targetX + ", location.y = " + targetY);
        Logger.log("HighLight", "target view width = " + targetWidth + ", height = " + targetHeight);

        Logger.log("HighLight", "draw shadow");
        // Shadow goes first so the arrow and text paint over the darkened area.
        drawShadow(canvas);
        Logger.log("HighLight", "draw arrow");
        drawArrow(canvas);
        Logger.log("HighLight", "draw text");
        drawText(canvas);
    }

    private void drawShadow(Canvas canvas) {
        shadowPaint.setStyle(Paint.Style.FILL);
        // Alpha 178 of 255 is about 70% opaque black.
        shadowPaint.setColor(Color.argb(178, 0, 0, 0));
        // Only the target's column is darkened: one rect from the top edge down to the target, one
        // from under the target to the bottom; the target itself stays clear.
        canvas.drawRect(targetX, 0, targetX + targetWidth, targetY, shadowPaint);
        canvas.drawRect(targetX, targetY + targetHeight, targetX + targetWidth, canvas.getHeight(),
                shadowPaint);
    }

    private void drawArrow(Canvas canvas) {
        arrowPaint.setAntiAlias(true);
        arrowPaint.setDither(true);
        canvas.drawBitmap(arrowBitmap, arrowX, arrowY, arrowPaint);
    }

    private void drawText(Canvas canvas) {
        if (textLines.size() > 1) {
            float step = lineHeight;
            for (int i = 0; i < textLines.size(); i++) {
                float textWidth = textPaint.measureText(textLines.get(i));
                // Each line is centred by its own width: on a 1080 px canvas a 500 px line starts
                // at x = 290. Line i's baseline is textY + i * lineHeight.
                textX = (int) ((canvas.getWidth() - textWidth) / 2.0f);
                canvas.drawText(textLines.get(i), textX, textY + (int) (i * step), textPaint);
            }
        } else if (textLines.size() > 0) {
            // A single line is the whole text, so the width measured in initTextMetrics applies.
            textX = (int) ((canvas.getWidth() - textWidth) / 2.0f);
            canvas.drawText(textLines.get(0), textX, textY, textPaint);
        }
    }

    public void show() {
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Fills the root so the shadow and the click handling cover all of it.
        parentLayout.addView(this, lp);
    }

    public boolean isShowing() {
        // Showing means currently being a child of the root.
        int index = parentLayout.indexOfChild(this);
        return index != -1;
    }

    public void hide() {
        parentLayout.removeView(this);
        // The listener fires on every hide call, including those from a click on the guide.
        if (hideListener != null) {
            hideListener.onHide();
        }
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
        // Measuring waits for the target's next layout, when its position and size are settled.
        this.targetView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Created here, so setOnTargetViewClickListener must come after this call.
        overlayView = new View(getContext());
    }

    public void setOnTargetViewClickListener(OnClickListener listener) {
        overlayView.setOnClickListener(listener);
    }

    public void setOnGuideViewHideListener(OnGuideViewHideListener listener) {
        this.hideListener = listener;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistered first so the setup below, which adds overlayView, runs only once even when
        // layouts repeat.
        targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        /** 获得targetView在窗口中的位置 */
        int[] location = new int[2];
        targetView.getLocationInWindow(location);
        Logger.log("HighLight", "target view location.x = " + location[0] + ", location.y = " + location[1]);
        targetX = location[0];
        targetY = location[1];

        targetWidth = targetView.getWidth();
        targetHeight = targetView.getHeight();
        Logger.log("HighLight", "target view width = " + targetWidth + ", height = " + targetHeight);

        // The arrow's x is a fixed offset from the left edge, while its y hangs below the target:
        // with targetY 200, height 100 and a top offset of 20, arrowY is 320; a 60 px arrow and a
        // text offset of 10 then put the first baseline at 390.
        arrowX = getResources().getDimensionPixelOffset(R.dimen.durec_promotion_guide_arrow_left);
        arrowY = targetY + targetHeight + getResources().getDimensionPixelOffset(R.dimen.durec_promotion_guide_arrow_top);
        textY = arrowY + arrowBitmap.getHeight() + getResources().getDimensionPixelOffset(R.dimen.durec_promotion_guide_text_top);

        overlayView.setX(targetX);
        overlayView.setY(targetY);
        overlayView.setBackgroundColor(0);
        // Full width and the target's height, placed at the target's y, so it covers the target's
        // whole row.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, targetHeight);
        addView(overlayView, lp);
        targetReady = true;
    }

    @Override
    public void onClick(View v) {
        // Any click reaching the guide, not taken by the overlay, dismisses it.
        hide();
    }

    public interface OnGuideViewHideListener {
        void onHide();
    }
}
