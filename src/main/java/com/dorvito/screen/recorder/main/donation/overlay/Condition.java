/*
 * Holds one boolean state seeded from initialState() and calls the registered listeners whenever
 * setState actually changes it.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Condition {
    private final AtomicBoolean active;
    private final List<ConditionListener> listeners = new ArrayList<>(2);

    Condition() {
        // initialState() runs inside this constructor, so an override must not depend on fields of
        // its own subclass.
        active = new AtomicBoolean(initialState());
    }

    public void setState(boolean newState) {
        // The swap succeeds only when the stored value is the opposite of newState, so setting the
        // same state again notifies no one.
        if (active.compareAndSet(!newState, newState)) {
            for (ConditionListener listener : listeners) {
                listener.onConditionChanged(this);
            }
        }
    }

    public boolean isActive() {
        return active.get();
    }

    public void addListener(ConditionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConditionListener listener) {
        listeners.remove(listener);
    }

    public boolean initialState() {
        return false;
    }

    public interface ConditionListener {
        void onConditionChanged(Condition condition);
    }
}
