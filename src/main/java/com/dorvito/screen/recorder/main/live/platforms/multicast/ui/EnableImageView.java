/*
 * Image view that switches its background between two colors: an enabled color taken from the
 * background it was inflated with, and a disabled color taken from a color resource. Callers can
 * replace either color by resource id, then call applyColor to paint the matching one.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import appstacks.message.R;

@SuppressLint("AppCompatCustomView")
public class EnableImageView extends ImageView {
    private Context context;
    private int enableColor;
    private int disableColor;

    public EnableImageView(Context context) {
        this(context, null);
    }

    public EnableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public EnableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        // The enabled color comes from the background present at construction, so a plain color
        // background set in the layout becomes the active color; any other drawable, or none,
        // makes both colors equal, and applyColor then shows no difference.
        Drawable bg = getBackground();
        disableColor = context.getResources().getColor(R.color.highlight_alpha_material_light);
        if (bg instanceof ColorDrawable) {
            enableColor = ((ColorDrawable) bg).getColor();
        } else {
            enableColor = disableColor;
        }
    }

    public void applyColor(boolean active) {
        if (active) {
            setBackgroundColor(enableColor);
        } else {
            setBackgroundColor(disableColor);
        }
    }

    /**
     * Takes a color resource id, not a color value; the new color appears only on the next
     * applyColor call.
     */
    public void setEnableColor(int enableColorId) {
        this.enableColor = context.getResources().getColor(enableColorId);
    }

    public void setDisableColor(int disableColor) {
        this.disableColor = context.getResources().getColor(disableColor);
    }
}
