/*
 * Keeps five package-visible integer arrays, four with five entries and one with six, plus a check
 * for style code 2.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

public class DonationStyles {
    protected static final int[] dimensionsA = new int[]{212, 44, 8, 212, 2+16};
    protected static final int[] dimensionsB = new int[]{212, 44 + 4, 8, 212, 16 + 4};
    protected static final int[] dimensionsC = new int[]{176, 97, 16, 80, 2+95};
    protected static final int[] dimensionsD = new int[]{174, 75, 9, 174, 21 + 12};
    protected static final int[] dimensionsE = new int[]{212, 144, 14, 90, 45, 65};

    /**
     * True only for the exact value 2; any other code gives false.
     */
    public static boolean isStyleTwo(int style) {
        return style == 2;
    }
}
