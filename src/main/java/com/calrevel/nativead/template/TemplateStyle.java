/*
 * Lists the native ad templates and loads the class of each template by name when it is needed.
 */
package com.calrevel.nativead.template;

/**
 * The native ad templates, in the order of the mna_style attribute values. Each names the
 * GenericTemplateStyle subclass that GenericTemplateStyle.init loads for it.
 */
public enum TemplateStyle {
    INFEED_1("com.calrevel.nativead.template.InFeed1TemplateStyle");

    private final String className;

    TemplateStyle(String className) {
        this.className = className;
    }

    /**
     * Class.forName throws ClassNotFoundException when the named template class is not in the app.
     */
    public Class<?> getClazz() throws ClassNotFoundException {
        return Class.forName(className);
    }
}
