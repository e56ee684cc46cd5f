/* Stand-in for DanmakuFlameMaster (not served by any registry): only what the app calls. */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Flies comments from right to left over its area, one lane after another. Each takes about
 * 3.8 s (divided by the scroll speed factor) to cross.
 */
public class DanmakuView extends View {
    private static final long CROSS_MILLIS = 3800;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Shown> shown = new ArrayList<>();
    private final DanmakuTimer timer = new DanmakuTimer();
    private DrawHandler.Callback callback;
    private DanmakuContext config;
    private boolean playing;
    private long clockBase;
    private long pausedAt;
    private int nextLane;

    private static class Shown {
        BaseDanmaku danmaku;
        long startMillis;
        float width;
        int lane;
        boolean announced;
    }

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void enableDanmakuDrawingCache(boolean enable) {
        setDrawingCacheEnabled(enable);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        this.config = context;
        final float density = getResources().getDisplayMetrics().density;
        parser.setDisplayer(new IDisplayer() {
            @Override
            public float getDensity() {
                return density;
            }
        });
        // This stub drops the parsed danmakus, so only those passed to addDanmaku are ever drawn.
        // DanmakuFlameMaster plays the parser's danmakus along with the ones added later.
        parser.getDanmakus();
        post(() -> {
            if (callback != null) {
                callback.prepared();
            }
        });
    }

    public void start() {
        clockBase = SystemClock.uptimeMillis();
        playing = true;
        invalidate();
    }

    public void pause() {
        if (playing) {
            pausedAt = getCurrentTime();
            playing = false;
        }
    }

    public void resume() {
        if (!playing) {
            clockBase = SystemClock.uptimeMillis() - pausedAt;
            playing = true;
            invalidate();
        }
    }

    public long getCurrentTime() {
        return playing ? SystemClock.uptimeMillis() - clockBase : pausedAt;
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        if (danmaku == null || danmaku.text == null) {
            return;
        }
        Shown s = new Shown();
        s.danmaku = danmaku;
        s.startMillis = danmaku.getTime();
        textPaint.setTextSize(danmaku.textSize);
        s.width = textPaint.measureText(danmaku.text, 0, danmaku.text.length()) + 2 * danmaku.padding;
        s.lane = nextLane++;
        synchronized (shown) {
            shown.add(s);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = getCurrentTime();
        timer.update(now);
        if (callback != null) {
            callback.updateTimer(timer);
        }
        float speedFactor = config != null && config.scrollSpeedFactor > 0 ? config.scrollSpeedFactor : 1f;
        long cross = (long) (CROSS_MILLIS / speedFactor);
        synchronized (shown) {
            Iterator<Shown> it = shown.iterator();
            while (it.hasNext()) {
                Shown s = it.next();
                BaseDanmaku d = s.danmaku;
                float progress = (now - s.startMillis) / (float) cross;
                if (progress > 1f) {
                    it.remove();
                    if (config != null && config.cacheStufferProxy != null) {
                        config.cacheStufferProxy.releaseResource(d);
                    }
                    continue;
                }
                if (progress < 0f) {
                    continue;
                }
                if (!s.announced) {
                    s.announced = true;
                    if (config != null && config.cacheStufferProxy != null) {
                        config.cacheStufferProxy.prepareDrawing(d, false);
                    }
                    if (callback != null) {
                        callback.danmakuShown(d);
                    }
                }
                textPaint.setTextSize(d.textSize);
                textPaint.setColor(d.textColor);
                float lineHeight = d.textSize * 1.3f + 2 * d.padding;
                int lanes = Math.max(1, (int) (getHeight() / Math.max(lineHeight, 1f)));
                float top = (s.lane % lanes) * lineHeight;
                float x = getWidth() - progress * (getWidth() + s.width);
                if (d.textShadowColor != 0) {
                    textPaint.setShadowLayer(2f, 0f, 0f, d.textShadowColor);
                } else {
                    textPaint.clearShadowLayer();
                }
                canvas.drawText(d.text, 0, d.text.length(), x + d.padding, top + d.padding - textPaint.ascent(), textPaint);
                if (d.borderColor != 0) {
                    borderPaint.setColor(d.borderColor);
                    canvas.drawRect(x, top, x + s.width, top + lineHeight, borderPaint);
                }
            }
        }
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
