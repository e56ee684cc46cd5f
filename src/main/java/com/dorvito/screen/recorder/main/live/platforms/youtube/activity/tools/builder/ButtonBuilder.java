/*
 * Collects a button component's settings into public fields; each setter stores its argument and
 * returns the same builder, so calls can be chained.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder;

import android.view.View;

public class ButtonBuilder extends ComponentBuilder {

    public View.OnClickListener clickListener;
    public int style;
    public boolean enabled;
    public View.OnClickListener altClickListener;
    public ButtonListener listener;

    public interface ButtonListener {
        void onBuild(ButtonBuilder builder);
    }

    /**
     * The span handed to the base class is fixed at 2 here, while a switch builder passes 1.
     */
    public ButtonBuilder(int type) {
        super(type, 2);
    }

    public ButtonBuilder setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ButtonBuilder setAltClickListener(View.OnClickListener listener) {
        altClickListener = listener;
        return this;
    }

    public ButtonBuilder setStyle(int style) {
        this.style = style;
        return this;
    }
}
