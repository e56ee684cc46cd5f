/*
 * Starts a prepared YouTube broadcast by running a BroadcastUpdateTask on BackgroundExecutor from
 * a worker thread. It waits up to 20 seconds and turns the outcome into one LiveStartCallback
 * method posted to the main thread. After a success it may also upload a cover image in a second
 * task on the same worker thread. handleError maps failures to callback methods by numeric error
 * code, and a white-box test switch can force a failure and rotate through every code. cancel()
 * stops the pending task and clears the callback, and every posted runnable checks for that before
 * use, so late results are dropped.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.settings.whitebox.WhiteboxEventKeys;
import com.dorvito.screen.recorder.main.settings.whitebox.WhiteboxPreferences;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LiveStarter {
    /**
     * runStart sets this on the worker thread and cancel() reads it; it stays null until the task
     * is submitted.
     */
    private Future<?> future;
    private LiveStartCallback callback;
    /**
     * Queue of forced codes for white-box testing; it persists across calls on this instance, so
     * successive forced failures walk through 2001 to 2009.
     */
    private List<Integer> retryErrorCodes = new LinkedList<>();

    private YoutubeReport.ReportListener listener;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private LiveBroadcastInfo info;

    public LiveStarter(LiveBroadcastInfo info){
        this.info = info;
    }


    /**
     * Returns at once; each call starts its own thread and replaces the stored callback and
     * listener.
     */
    public void start(LiveStartCallback callback,YoutubeReport.ReportListener listener){
        this.callback = callback;
        this.listener = listener;
        new Thread() {
            @Override
            public void run() {
                runStart();
            }
        }.start();
    }


    private void runStart(){
        try {
            BroadcastUpdateTask task = new BroadcastUpdateTask(info,listener);
            future = BackgroundExecutor.submit(task);
            // A task that is cancelled before the wait starts produces no callback at all.
            if (future.isCancelled()) {
                return;
            }
            // Blocks the worker for at most 20 seconds; an exception thrown inside the task
            // arrives here wrapped in ExecutionException.
            future.get(20, TimeUnit.SECONDS);
            // Even after a successful update, the white-box switch throws here so the error path
            // runs; its RuntimeException cause is not a BroadcastException, so it goes to
            // handleError.
            if (WhiteboxPreferences.isEnabled(DuRecorderApplication.getAppContext(),WhiteboxEventKeys.youtubeStartFailEvent)){
                throw new ExecutionException(new RuntimeException("Youtube request fail by whitebox test"));
            }
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onSuccess();
                }
            });
            // Runs on the worker thread after onSuccess has only been queued, so the cover upload
            // may still be running when the main thread delivers success.
            setCoverIfNeeded();
        } catch (TimeoutException e) {
            mainHandler.post(() -> {
                if(callback != null){
                    callback.onTimeout();
                }
            });
        } catch (ExecutionException e) {
            mainHandler.post(() -> {
                // The callback is checked again inside the runnable because cancel() may clear it
                // between posting and running.
                if(callback == null){
                    return;
                }
                final Throwable cause = e.getCause();
                // A cause that is an Error rather than an Exception is dropped without any
                // callback.
                if(!(cause instanceof Exception)){
                    return;
                }
                Exception exception = (Exception) cause;
                if(exception instanceof BroadcastUpdateTask.BroadcastException){
                    callback.onCustomError();
                } else {
                    handleError(exception);
                }
            });
        } catch (CancellationException e) {
        } catch (InterruptedException e) {
        }
    }

    private void handleError(Exception exception) {
        if (callback == null) {
            return;
        }
        YoutubeErrorHelper.ErrorResult errorResult = YoutubeErrorHelper.getErrorResult(exception);
        int errorCode = errorResult.getCode();
        // Whitebox test: cycle through every error code in turn
        if (WhiteboxPreferences.isEnabled(DuRecorderApplication.getAppContext(),WhiteboxEventKeys.youtubeStartFailEvent)){
            // The queue is refilled only when empty, so a tenth forced failure starts again at
            // 2001.
            if (retryErrorCodes.isEmpty()){
                Integer [] codes = new Integer[] {2001,
                        2002,
                        2003,
                        2004,
                        2005,
                        2006,
                        2007,
                        2008,
                        2009};
                retryErrorCodes.addAll(Arrays.asList(codes));
            }
            // Example: the fifth forced failure takes 2005 and swaps in an ErrorResult with code
            // 2004 and the message white-box no desc, but the switch uses the local 2005, so
            // onInvalidDescription receives that message.
            errorCode = retryErrorCodes.remove(0);
            if (errorCode == 2004) {
                errorResult = new YoutubeErrorHelper.ErrorResult(2004,"white-box no title");
            } else if (errorCode == 2005) {
                errorResult = new YoutubeErrorHelper.ErrorResult(2004,"white-box no desc");
            } else if (errorCode == 2008) {
                errorResult = new YoutubeErrorHelper.ErrorResult(2004,"white-box other exception");
            } else if (errorCode == 2009) {
                errorResult = new YoutubeErrorHelper.ErrorResult(2004,"white-box end time");
            }
        }
        // The switch reads the local errorCode, not errorResult.getCode(); a code outside 2001 to
        // 2009 triggers no callback.
        switch (errorCode) {
            case 2001: {
                Logger.log("LiveLife", " live start : quotaExceeded.");
                callback.onQuotaExceeded();
                break;
            }
            case 2002: {
                Logger.log("LiveLife", "onUserEnableLive");
                callback.onLiveNotEnabled();
                break;
            }
            case 2003: {
                Logger.log("LiveLife", "onServerError");
                callback.onServerError();
                break;
            }
            case 2004: {
                Logger.log("LiveLife", "onInvalidTitle");
                String message = errorResult.getMessage();
                callback.onInvalidTitle(message);
                break;
            }
            case 2005: {
                String message = errorResult.getMessage();
                callback.onInvalidDescription(message);
                break;
            }
            case 2006: {
                Intent intent = errorResult.getIntent();
                callback.onRedirect(intent);
                break;
            }
            case 2007: {
                callback.onRetryable();
                break;
            }
            case 2008: {
                // Unlike the other cases, this message is built from the exception itself rather
                // than taken from errorResult.
                String message = YoutubeErrorHelper.buildErrorMessage(exception);
                callback.onOtherError(exception, message);
                break;
            }
            case 2009: {
                String message = errorResult.getMessage();
                callback.onEndTimeInvalid(message);
                break;
            }
        }
    }

    private void setCoverIfNeeded() {
        // The cover step runs only while the screen-capture flag is set and the broadcast has a
        // non-empty category value.
        boolean screenCapture = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveScreenCapture();
        if (screenCapture) {
            Logger.log("LiveLife", "set cover");

            String category = info.getCategory();
            if (!TextUtils.isEmpty(category)) {
                setCover(category);
            }
        }
    }


    private void setCover(String category) {
        Future<?> future = BackgroundExecutor.submit(new SetCoverTask(category));

        boolean success = false;
        try {
            // Waits up to 20 seconds; a timeout, a task exception or a null result all land in the
            // catch and leave success false.
            success = (Boolean) future.get(20, TimeUnit.SECONDS);
            Logger.log("LiveLife", "setCover success:" + success);
        } catch (Exception e) {
            Logger.log("LiveLife", "setCover Failure", e);
        }
        // A successful upload clears the flag, so later starts skip the cover; a failure leaves it
        // set, so the next start tries again.
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveScreenCapture(!success);
    }


    public void cancel(){
        // If runStart has not yet submitted the task, future is null and only the callback is
        // cleared; cancel(true) interrupts a task that is running.
        if(future != null && !future.isDone()){
            future.cancel(true);
        }
        // Once the callback is null, every runnable already posted, and handleError, return
        // without notifying anyone.
        callback = null;
    }

    public interface LiveStartCallback {
        void onSuccess();

        void onRedirect(Intent intent);

        void onOtherError(Exception e, String message);

        void onInvalidTitle(String message);

        void onTimeout();

        void onInvalidDescription(String message);

        void onCustomError();

        void onEndTimeInvalid(String message);

        void onQuotaExceeded();

        void onLiveNotEnabled();

        void onServerError();

        void onRetryable();
    }
}
