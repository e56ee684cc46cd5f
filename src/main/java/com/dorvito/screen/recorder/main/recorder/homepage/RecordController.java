/*
 * Adapts ScreenRecordManager for the home button for one StateListener. It turns recorder
 * callbacks and recorder state codes into a smaller set (0 idle, 1 starting, 3 countdown, 2
 * recording) and turns elapsed milliseconds into display text. attach gets the shared recorder,
 * registers both inner listeners and replays the current state and time. start and stop forward to
 * the recorder. detach unregisters and drops the recorder, after which start and stop do nothing
 * until attach runs again.
 */
package com.dorvito.screen.recorder.main.recorder.homepage;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.utils.TimeUtil;

public class RecordController {

    public interface StateListener {
        void onStateChanged(int state);
        void onTimeChanged(String time);
    }

    private ScreenRecordManager recorder;
    private StateListener stateListener;

    /**
     * Finish and error both report 0, so the button returns to idle either way. Paused reports 2,
     * which keeps the recording look. The other callbacks report nothing.
     */
    private ScreenRecordManager.RecordStateListener recorderListener = new ScreenRecordManager.RecordStateListener() {
        @Override
        public void onRecordStarting() {
            if(stateListener != null) {
                stateListener.onStateChanged(1);
            }
        }

        @Override
        public void onCountdownStart() {
            if(stateListener != null) {
                stateListener.onStateChanged(3);
            }
        }

        @Override
        public void onRecordPaused() {
            if(stateListener != null) {
                stateListener.onStateChanged(2);
            }
        }

        @Override
        public void onRecordFinished(int resultCode, String filePath, long duration, Exception e) {
            if(stateListener != null) {
                stateListener.onStateChanged(0);
            }
        }

        @Override
        public void onRecordError() {
            if(stateListener != null) {
                stateListener.onStateChanged(0);
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {
        }

        @Override
        public void onRecordResumed() {
        }

        @Override
        public void onProjectionResult(int resultCode) {
        }

        @Override
        public void onRecordStopping() {
        }

        @Override
        public void onRecordInterrupted() {
        }
    };


    /**
     * Each tick is formatted here, so the listener only ever receives display text.
     */
    private ScreenRecordManager.TimeListener timeListener = new ScreenRecordManager.TimeListener() {
        @Override
        public void onTimeChanged(long recordedTimeMs) {
            String timeText = TimeUtil.formatDuration(recordedTimeMs);
            if(stateListener != null) {
                stateListener.onTimeChanged(timeText);
            }
        }
    };

    /**
     * Replaying the state matters when recording is already under way as the view is created.
     * Without it the button would show idle until the next callback.
     */
    public void attach(StateListener listener) {
        stateListener = listener;
        if (recorder == null) {
            recorder = ScreenRecordManager.getInstance(DuRecorderApplication.getAppContext());
            // Runs only when no recorder is held, which covers the first attach and any attach
            // after detach cleared the field.
            recorder.setSavePath("home_record");
        }
        recorder.addStateListener(recorderListener);
        recorder.addTimeListener(timeListener);
        if (stateListener != null) {
            int recorderState = recorder.getState();
            // Recorder codes map as 3→1, 4→3, 5 or 6→2 and 1→0. Any other code sends no state, and
            // the listener keeps what it had.
            if (recorderState == 3) {
                stateListener.onStateChanged(1);
            } else if (recorderState == 4) {
                stateListener.onStateChanged(3);
            } else if (recorderState == 5
                    || recorderState == 6) {
                stateListener.onStateChanged(2);
            } else if(recorderState == 1) {
                stateListener.onStateChanged(0);
            }

            // for time text
            long recordedTimeMs = recorder.getRecordedTime();
            // The time is sent whenever a listener is set, even if the state code matched no
            // branch.
            String timeText = TimeUtil.formatDuration(recordedTimeMs);
            stateListener.onTimeChanged(timeText);
        }
    }

    public void start() {
        if(recorder != null) {
            recorder.startRecord();
        }
    }

    public void stop() {
        if(recorder != null) {
            recorder.stopRecord();
        }
    }

    public void detach() {
        if(recorder != null) {
            recorder.removeStateListener(recorderListener);
            recorder.removeTimeListener(timeListener);
        }
        // Nulling the recorder makes later start and stop calls do nothing. stateListener is kept.
        recorder = null;
    }

}
