/*
 * Three text styles that native ad templates apply to their texts.
 */
package com.calrevel.nativead;

/**
 * Typeface style of a template text. The order follows the mna_*_style attribute values.
 */
public enum TextStyle {
    NORMAL,
    BOLD,
    ITALIC
}
