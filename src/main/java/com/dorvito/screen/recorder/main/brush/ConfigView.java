/*
 * Inflates the brush settings panel and wires its colour strip and size slider together.
 * Previewing a colour tints the slider thumb, while a committed colour or size is saved to
 * BrushSettings and then passed to the optional OnConfigChangeListener. The slider is seeded from
 * the saved size and colour shortly after construction.
 */
package com.dorvito.screen.recorder.main.brush;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;

public class ConfigView extends FrameLayout {

    private ColorView colorView;
    private View closeButton;
    private ColorfulSeekBar seekBar;
    private OnConfigChangeListener listener;

    public ConfigView(Context context) {
        super(context);
        setupViews(context);
    }

    public ConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public ConfigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    private void setupViews(final Context context) {
        // Inflating with this view as root attaches the layout's views directly to this
        // FrameLayout, so the returned root is this view.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.durec_brush_config, this);
        this.colorView = rootView.findViewById(R.id.durec_brush_config_colorview);
        this.seekBar = rootView.findViewById(R.id.durec_brush_config_seekbar);
        this.closeButton = rootView.findViewById(R.id.durec_brush_config_close);

        this.colorView.setOnColorPickListener(new ColorView.OnColorPickListener() {
            @Override
            public void onColorPreview(int color) {
                // A preview only tints the thumb; nothing is saved until the pick is committed.
                seekBar.setColor(color);
            }

            @Override
            public void onColorPicked(int color) {
                // Saved before the listener runs, so a listener that reads BrushSettings sees the
                // new colour.
                BrushSettings.getInstance(context).setColor(color);
                if (null != listener) {
                    listener.onBrushColorChanged(color);
                }
            }
        });

        this.seekBar.setOnSeekBarChangeListener(new ColorfulSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onSizeSelected(ColorfulSeekBar seekBar, int size) {
                BrushSettings.getInstance(context).setSize(size);
                if (null != listener) {
                    listener.onBrushSizeChanged(size);
                }
            }
        });

        // 初始化笔刷大小和颜色
        this.seekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after a 100 ms delay rather than in the constructor, because setSize
                // derives the thumb position from the slider's width, and that width is still 0
                // during construction.
                seekBar.setSize(BrushSettings.getInstance(context).getSize());
                seekBar.setColor(BrushSettings.getInstance(context).getColor());
            }
        }, 100);
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        // The null check covers a layout that has no close view.
        if (null != this.closeButton) {
            this.closeButton.setOnClickListener(listener);
        }
    }

    public void setConfigChangeListener(OnConfigChangeListener l) {
        this.listener = l;
    }

    interface OnConfigChangeListener {
        void onBrushSizeChanged(int size);
        void onBrushColorChanged(int color);
    }
}
