/*
 * Holds process-wide watermark editing state in static fields: an index counter, whether RECORD or
 * LIVE is being edited, the preview orientation and a preview toggle. The mode decides which
 * stored values in WatermarkPrefs the other methods reach. RECORD uses the right watermark list
 * and the remove-watermark flag, and LIVE uses the left list and the left flag. Every item or flag
 * read and write follows whatever mode is current, so the mode has to be set first.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class WatermarkSettings {
    /**
     * Shared counter changed by incrementIndex, decrementIndex and setIndex; reset leaves it
     * untouched.
     */
    private static int index = 0;
    private static Mode mode = Mode.RECORD;
    private static Orientation orientation = Orientation.VERTICAL;
    /**
     * Boxed, but it is only ever assigned false or a negation, so it is never null when unboxed.
     */
    private static Boolean previewEnabled = false;

    public static Mode getMode() {
        return mode;
    }

    public static void setMode(Mode newMode) {
        mode = newMode;
    }

    public static Orientation getOrientation() {
        return orientation;
    }

    public static void setOrientation(Orientation newOrientation) {
        orientation = newOrientation;
    }

    /**
     * Returns the opposite of the current orientation, so VERTICAL gives HORIZONTAL; the stored
     * value is not changed.
     */
    public static Orientation resolveOrientation() {
        return isVertical() ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    /**
     * Logs the value it is about to return, then pre-increments, so starting from 4 both the log
     * and the result read 5.
     */
    public static int incrementIndex() {
        Logger.log("wtrmrkcnfgmngr", "incrementAndGet  = " + (index + 1));
        return ++index;
    }

    public static int decrementIndex() {
        return --index;
    }

    public static void setIndex(int index) {
        WatermarkSettings.index = index;
        Logger.log("wtrmrkcnfgmngr", "index = " + WatermarkSettings.index);
    }

    public static void togglePreview() {
        previewEnabled = !previewEnabled;
    }

    public static boolean isPreviewEnabled() {
        return previewEnabled;
    }

    /**
     * Clears only preview and orientation; mode and index keep their values.
     */
    public static void reset() {
        previewEnabled = false;
        orientation = Orientation.VERTICAL;
    }

    /// Orientation
    public static boolean isVertical() {
        return getOrientation() == Orientation.VERTICAL;
    }

    /// Platform
    public static boolean isLive() {
        return getMode() == Mode.LIVE;
    }

    public static boolean isRecorderEnabled() {
        // A null mode matches neither branch and throws, as in the three mode switches below.
        if (mode == Mode.RECORD) {
            return WatermarkPrefs.getInstance(DuRecorderApplication.getAppContext()).isRemoveWatermarkEnabled();
        } else if (mode == Mode.LIVE) {
            return WatermarkPrefs.getInstance(DuRecorderApplication.getAppContext()).isLeftWatermarkEnabled();
        } else {
            throw new RuntimeException("no such mode");
        }
    }

    public static void setRecorderEnabled(boolean value) {
        if (mode == Mode.RECORD) {
            WatermarkPrefs.getInstance(DuRecorderApplication.getAppContext()).setRemoveWatermarkEnabled(value);
        } else if (mode == Mode.LIVE) {
            WatermarkPrefs.getInstance(DuRecorderApplication.getAppContext()).setLeftWatermarkEnabled(value);
        } else {
            throw new RuntimeException("no such mode");
        }
    }

    //////////////////////////////////Items/////////////////////////////////////////////////

    public static List<WatermarkItem> getWatermarkItems() {
        if (mode == Mode.RECORD) {
            return WatermarkPrefs.getInstance(DuRecorderApplication.getAppContext()).getRightWatermarks();
        } else if (mode == Mode.LIVE) {
            return WatermarkPrefs.getInstance(DuRecorderApplication.getAppContext()).getLeftWatermarks();
        } else {
            throw new RuntimeException("no such mode");
        }
    }

    public static void setWatermarkItems(List<WatermarkItem> watermarks) {
        if (mode == Mode.RECORD) {
            WatermarkPrefs.getInstance(DuRecorderApplication.getAppContext()).setRightWatermarks(watermarks);
        } else if (mode == Mode.LIVE) {
            WatermarkPrefs.getInstance(DuRecorderApplication.getAppContext()).setLeftWatermarks(watermarks);
        } else {
            throw new RuntimeException("no such mode");
        }
    }

    public enum Orientation {
        VERTICAL,
        HORIZONTAL
    }

    public enum Mode {
        RECORD,
        LIVE
    }
}
