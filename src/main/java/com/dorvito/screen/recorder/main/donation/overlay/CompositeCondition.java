/*
 * Combines several conditions into one that is active only while every member is active, and
 * passes listener registration through to each member rather than keeping it here.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CompositeCondition extends Condition {
    private Set<Condition> conditions;

    public CompositeCondition(Condition... conditions) {
        super();
        // Duplicates collapse in the set by identity, and an empty argument list gives a condition
        // that is always active.
        this.conditions = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(conditions)));
    }

    @Override
    public boolean isActive() {
        for (Condition condition : conditions) {
            if (!condition.isActive()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void addListener(ConditionListener listener) {
        // Listeners are called with the member that changed, not with this composite, and may be
        // called once per changing member.
        for (Condition condition : conditions) {
            condition.addListener(listener);
        }
    }

    @Override
    public void removeListener(ConditionListener listener) {
        for (Condition condition : conditions) {
            condition.removeListener(listener);
        }
    }
}
