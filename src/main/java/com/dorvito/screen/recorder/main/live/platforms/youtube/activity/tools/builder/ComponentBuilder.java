/*
 * Shared base for component settings, with a type and span fixed at construction and static
 * factories for the two builder kinds.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.builder;

public class ComponentBuilder {
    public String label;
    public final int type;
    public final int span;

    protected ComponentBuilder(int type, int span) {
        this.type = type;
        this.span = span;
    }

    /**
     * Outside this package this is the way to get a SwitchBuilder, because its constructor is
     * package-private.
     */
    public static SwitchBuilder createSwitch(int type) {
        return new SwitchBuilder(type);
    }

    public static ButtonBuilder createButton(int type) {
        return new ButtonBuilder(type);
    }
}
