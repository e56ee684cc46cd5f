/*
 * Runs a floating button, held entirely in static state, that records a screen video to be turned
 * into a GIF. toggleRecording sets the static recording flag and starts ScreenRecordManager with
 * stateListener attached. When the recording finishes or fails, onRecordingEnded clears the flag
 * on the main thread, detaches the listener, updates the button and hands an existing output file
 * to MediaLauncher.convertToGif. enable and disable save the on/off choice in GifPreferences and
 * then show or remove the button. The saved position outlives the window, so a recreated window
 * returns to it.
 */
package com.dorvito.screen.recorder.main.gif;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * The GIF recorder's floating button. A tap starts a screen recording, the next tap stops it, and
 * the finished recording opens in the video-to-GIF screen.
 */
public class GifFloatWindowManager {
    private static final String TAG = "GifFloatWindowManager";

    /**
     * Main-looper handler that onRecordingEnded posts to.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Null while no button exists; show creates it, hide drops it, and pause keeps it.
     */
    private static GifFloatWindow window;
    /**
     * True from the GIF button's start until the posted end runnable runs; a recording started
     * elsewhere never sets it.
     */
    private static boolean recording;
    /**
     * -1 means no position has been set, so a new window keeps its default place.
     */
    private static int positionX = -1;
    private static int positionY = -1;

    public static void enable(Context context) {
        GifPreferences.getInstance(context).setEnabled(true);
        show(context);
    }

    public static void disable(Context context) {
        GifPreferences.getInstance(context).setEnabled(false);
        hide(context);
    }

    public static boolean isEnabled() {
        return GifPreferences.getInstance(DuRecorderApplication.getAppContext()).isEnabled();
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void show(Context context) {
        if (window == null) {
            // Built with the application context, because the window is kept in a static field
            // beyond the caller's lifetime.
            window = new GifFloatWindow(context.getApplicationContext());
            if (positionX >= 0 && positionY >= 0) {
                window.setPosition(positionX, positionY);
            }
        }
        // Called whether the window is new or was only paused.
        window.show();
    }

    /**
     * Takes the button off the screen; show() brings the same one back.
     */
    public static void pause(Context context) {
        if (window != null) {
            window.dismiss();
        }
    }

    /**
     * Takes the button off the screen and stops a GIF recording that is running.
     */
    public static void hide(Context context) {
        // Only a GIF recording is stopped here. The listener stays attached, so clearing the flag
        // is left to the end callback.
        if (recording) {
            ScreenRecordManager.getInstance(context).stopRecord();
        }
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    public static void setPosition(int x, int y) {
        // Saved even with no window, so a later show places the new window here.
        positionX = x;
        positionY = y;
        if (window != null) {
            window.setPosition(x, y);
            window.refresh();
        }
    }

    public static void onConfigChanged(Configuration config) {
        if (window != null) {
            // Does nothing when there is no window.
            window.refresh();
        }
    }

    private static void toggleRecording(Context context) {
        ScreenRecordManager recorder = ScreenRecordManager.getInstance(context);
        // A second tap on a GIF recording stops it; the result arrives through stateListener.
        if (recording) {
            recorder.stopRecord();
            return;
        }
        // A recording not started by this button is left alone, and the tap does nothing.
        if (recorder.isRecording()) {
            return;
        }
        // The flag and the listener are set before startRecord, so callbacks fired during the
        // start already see a GIF recording and reach stateListener.
        recording = true;
        recorder.addStateListener(stateListener);
        recorder.startRecord();
        updateWindow();
    }

    /**
     * Posted, so that the other listeners of the same finish still see isRecording() true and
     * leave the recording to the GIF screen.
     */
    private static void onRecordingEnded(final String path) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // Removing the listener here keeps later recordings started elsewhere from
                // triggering a GIF conversion.
                recording = false;
                ScreenRecordManager.getInstance(DuRecorderApplication.getAppContext()).removeStateListener(stateListener);
                updateWindow();
                // A null path (error or exception) or a missing file only resets the button.
                if (path != null && FileHelper.fileExists(path)) {
                    MediaLauncher.convertToGif(DuRecorderApplication.getAppContext(), path);
                }
            }
        });
    }

    private static void updateWindow() {
        if (window != null) {
            window.setRecording(recording);
        }
    }

    /**
     * ScreenRecordManager fires onRecordPaused on start, onRecordResumed on pause,
     * onRecordInterrupted on resume and onRecordError when a recording stops without a result.
     */
    private static final ScreenRecordManager.RecordStateListener stateListener = new ScreenRecordManager.RecordStateListener() {
        @Override
        public void onOrientationChanged(int orientation) {
        }

        @Override
        public void onRecordStarting() {
        }

        @Override
        public void onRecordFinished(int stopReason, String path, long duration, Exception e) {
            Logger.log(TAG, "gif recording finished: " + path);
            // A finish with an exception counts as failed: no path is passed on, so nothing is
            // converted.
            onRecordingEnded(e == null ? path : null);
        }

        @Override
        public void onRecordPaused() {
        }

        @Override
        public void onRecordResumed() {
        }

        @Override
        public void onRecordInterrupted() {
        }

        @Override
        public void onRecordError() {
            // An error ends the GIF recording without a file.
            onRecordingEnded(null);
        }

        @Override
        public void onProjectionResult(int code) {
        }

        @Override
        public void onRecordStopping() {
        }

        @Override
        public void onCountdownStart() {
        }
    };

    private static class GifFloatWindow extends FloatingWindow {
        private final TextView button;

        GifFloatWindow(final Context context) {
            super(context);
            button = new TextView(context);
            button.setId(R.id.durec_gif_float_window_button);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(Color.WHITE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleRecording(context);
                }
            });
            setContent(button);
            // Reads the static flag, so a window recreated during a recording shows the stop
            // state.
            setRecording(recording);
        }

        void setRecording(boolean recording) {
            // Text and background both follow the flag: stop label and recording colour while
            // recording, record label and idle colour otherwise.
            button.setText(recording ? R.string.durec_gif_float_window_stop : R.string.durec_gif_float_window_record);
            button.setBackgroundColor(context.getResources().getColor(recording
                    ? R.color.durec_gif_float_window_recording : R.color.durec_gif_float_window_idle));
        }

        @Override
        protected int getDefaultWidth() {
            // Square button: width and height share one dimension resource.
            return context.getResources().getDimensionPixelSize(R.dimen.durec_gif_float_window_size);
        }

        @Override
        protected int getDefaultHeight() {
            return context.getResources().getDimensionPixelSize(R.dimen.durec_gif_float_window_size);
        }

        @Override
        protected String getTag() {
            return "GifFloatWindow";
        }
    }
}
