/*
 * Collects a switch component's settings (text, description, label, enabled state and callbacks)
 * in public fields. Each setter stores one value and returns the builder for chaining, while the
 * fields without setters, such as bold, checkedByDefault and clickInterceptor, are written
 * directly.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder;

import android.view.View;

import com.dorvito.screen.recorder.ui.DuSwitchButton;

public class SwitchBuilder extends ComponentBuilder {
    public String text;
    public String description;
    public int textRes;
    public boolean enabled;
    public boolean bold;
    public DuSwitchButton.ClickInterceptor clickInterceptor;
    public boolean checkedByDefault;
    public DuSwitchButton.OnCheckedChangeListener checkedListener;
    public View.OnClickListener clickListener;
    public SwitchListener listener;
    public boolean interactive;

    /**
     * Package-private, so callers elsewhere go through ComponentBuilder.createSwitch; the span is
     * fixed at 1.
     */
    SwitchBuilder(int type) {
        super(type, 1);
    }

    public SwitchBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public SwitchBuilder setTextRes(int res) {
        textRes = res;
        return this;
    }

    /**
     * Writes the label field inherited from ComponentBuilder, which has no setter of its own
     * there.
     */
    public SwitchBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public SwitchBuilder setText(String txt) {
        text = txt;
        return this;
    }

    public SwitchBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public SwitchBuilder setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public SwitchBuilder setListener(SwitchListener listener) {
        this.listener = listener;
        return this;
    }

    public interface SwitchListener {
        void onBuild(SwitchBuilder builder);
    }
}
