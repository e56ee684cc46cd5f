/*
 * Base for per-view template options, each made by a Builder that holds a context for its subclass
 * to use when building.
 */
package com.calrevel.nativead.template.option;

import android.content.Context;

/**
 * Base of the options for one view of a native ad template.
 */
public abstract class GenericTemplateOption {

    public abstract static class Builder<T extends GenericTemplateOption> {
        protected Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public abstract T build();
    }
}
