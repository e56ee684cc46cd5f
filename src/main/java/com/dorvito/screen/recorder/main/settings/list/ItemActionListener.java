/*
 * Declares three callbacks keyed by adapter position: a click, a boolean check before a toggle,
 * and the toggle result.
 */
package com.dorvito.screen.recorder.main.settings.list;

public interface ItemActionListener {
    void onItemClick(int adapterPosition);

    boolean shouldInterceptToggle(int adapterPosition, boolean checked);

    void onItemToggled(int adapterPosition, boolean checked);
}
