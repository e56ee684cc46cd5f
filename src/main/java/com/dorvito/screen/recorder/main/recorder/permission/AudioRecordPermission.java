/*
 * Gets microphone access for recording by actually opening an AudioSource, and keeps that source
 * in a static field that getRecorder exposes and release closes. Each request moves to a worker
 * thread and drops any earlier source. If RECORD_AUDIO is already held, the request just tries to
 * open a source. Otherwise it asks at runtime on API 23 and above, and on older systems shows a
 * dialog that leads to the permission settings. Each outcome is posted to the UI thread as
 * onSuccess, onCancel or onError with a reason code, and each error is also logged to analytics.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.media.MediaProfiles;
import com.dorvito.screen.recorder.media.util.AudioSource;
import com.dorvito.screen.recorder.media.util.AudioSourceFactory;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class AudioRecordPermission {
    /**
     * Holds the last opened audio source; each request first releases the one held here, and
     * callers read it through getRecorder and close it with release.
     */
    private static AudioSource recorder;

    /**
     * Passes a null rate list, which makes createRecorder fall back to the profile's default
     * sample rate.
     */
    public static void requestAudio(Context context, AudioRecordCallback callback, String permissionType) {
        requestAudio(null, context, callback, permissionType);
    }

    /**
     * 申请录音权限
     */
    public static void requestAudio(final int[] audioSampleRates, final Context context,
                                    final AudioRecordCallback callback, final String permissionType) {
        requestAudioPermission(audioSampleRates, context, callback, permissionType);
    }

    /**
     * Reason codes reported to onError: 0 means no source could be opened, 1 the user cancelled
     * the dialog, 2 the settings screen could not be opened, and 3 the runtime request was
     * refused.
     */
    private static void requestAudioPermission(final int[] audioSampleRates,
                                               final Context context,
                                               final AudioRecordCallback callback, final String permissionType) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                release();// 先释放掉之前的recorder
                // Holding the permission is not enough; the source must also open, or reason 0 is
                // reported, and a failed attempt leaves the field null.
                if (com.dorvito.capturefree.recorder.base.andpermission.AndPermission.hasPermissions(context,
                        Manifest.permission.RECORD_AUDIO)) {
                    recorder = createRecorder(audioSampleRates);
                    if (recorder != null) {
                        notifySuccess(callback);
                    } else {
                        notifyFailure(callback, 0);
                    }
                } else {
                    // Runtime permission requests exist only from API 23, so on older systems the
                    // user can only be sent to the settings screen through the dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestAudioRuntime(audioSampleRates, context, callback, permissionType);
                    } else {
                        requestAudioWithDialog(audioSampleRates, context, callback);
                    }
                }
            }
        });

    }

    /**
     * DialogActivity shows the no-permission dialog and calls back once it exists. The callback
     * waits for the guide's check delay and then tries to open the source again. On success it
     * calls sendQuitInclude with dialog_act and then reports success; on failure it shows the
     * dialog on the UI thread and logs that it was shown.
     */
    private static void requestAudioWithDialog(final int[] audioSampleRates, final Context context, final AudioRecordCallback callback) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final DialogActivity.DialogCallback dialogCallback = new DialogActivity.DialogCallback() {
                    @Override
                    public void onDialogCreated(CustomDialog dialog) {
                        // A delay of zero or less retries at once; an interrupt only cuts the wait
                        // short, and the retry still runs.
                        long waitTime = PermissionGuideProvider.getCurrentGuide().getCheckDelay();
                        if (waitTime > 0) {
                            try {
                                Thread.sleep(waitTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        recorder = createRecorder(audioSampleRates);
                        if (recorder != null) {
                            QuitReceiverActivity.sendQuitInclude(context, "dialog_act");
                            notifySuccess(callback);
                        } else {
                            ThreadUtils.runOnUiThread(ShowDialogRunnable.of(dialog));
                            reportNoAudioDialogShown();
                        }
                    }
                };
                DialogActivity.launch(context, createPermissionDialog(context, callback), false, true,
                        dialogCallback, "无录音权限提示对话框");
            }
        });
    }

    /**
     * Tries to open the source first and asks for RECORD_AUDIO only when that returns null. A
     * grant triggers one more attempt on a worker thread, which reports reason 0 if it still
     * fails; a refusal reports reason 3.
     */
    private static void requestAudioRuntime(final int[] audioSampleRates, final Context context,
                                            final AudioRecordCallback callback, String permissionType) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                recorder = createRecorder(audioSampleRates);
                if (recorder != null) {
                    notifySuccess(callback);
                } else {
                    PermissionRequester.PermissionCallback p = new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onResult(boolean status) {
                            if (status) {
                                ThreadUtils.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        recorder = createRecorder(audioSampleRates);
                                        if (recorder != null) {
                                            notifySuccess(callback);
                                        } else {
                                            notifyFailure(callback, 0);
                                        }
                                    }
                                });
                            } else {
                                notifyFailure(callback, 3);
                            }
                        }
                    };

                    PermissionRequester.request(context, p, permissionType, false,
                            new String[]{Manifest.permission.RECORD_AUDIO});
                }
            }
        });
    }

    /**
     * The positive button dismisses the dialog and opens the guide's settings screen, reporting
     * onCancel when that opens and reason 2 when it cannot. The negative button cancels the
     * dialog, which sends it through the cancel listener below.
     */
    private static CustomDialog.DialogBuilder createPermissionDialog(final Context context, final AudioRecordCallback callback) {
        final CustomDialog.OnDialogActionListener dialogListener = new CustomDialog.OnDialogActionListener() {
            @Override
            public void onDialogAction(DialogInterface dialog, int action) {
                if (action == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    if (PermissionGuideProvider.getCurrentGuide().openPermissionSettings(context)) {
                        notifyCancelled(callback);
                    } else {
                        notifyFailure(callback, 2);
                    }
                    // Logged whether or not the settings screen opened.
                    reportNoAudioDialogOk();
                } else if (action == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.cancel();
                }
            }
        };

        // Runs when the dialog is cancelled (negative button, back or outside touch) and reports
        // onError(1).
        DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyFailure(callback, 1);
            }
        };
        return PermissionDialogs.createConfirmDialog(context, dialogListener, dismissListener);
    }

    /**
     * Clears the field after releasing, so a second call, or the next request, does nothing.
     */
    public static void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private static void reportNoAudioDialogShown() {
        Analytics.logKeyValue("record_details", "noaudioperm_show", null);
    }

    private static void reportNoAudioDialogOk() {
        Analytics.logKeyValue("record_details", "noaudioperm_ok", null);
    }

    /**
     * Maps reason 1 to refuse, 2 to failopen and any other code, such as 0 or 3, to other. It then
     * appends two underscore-joined values from the stats calls, so reason 2 gives failopen_X_Y.
     * It also logs a RuntimeException so the failure appears among error reports.
     */
    private static void reportAudioFailure(int reason) {
        String r = "other";
        if (reason == 1) {
            r = "refuse";
        } else if (reason == 2) {
            r = "failopen";
        }
        r += "_" + com.dianxinos.DXStatService.a.a_2.k(DuRecorderApplication.getAppContext()) + "_"
                + com.dianxinos.DXStatService.a.a_2.l(DuRecorderApplication.getAppContext());

        Analytics.logKeyValue("record_details", "record_audio_fail", r);
        RuntimeException e = new RuntimeException("start audio failed " + reason);
        Analytics.logError(e);
    }

    /**
     * A non-empty rate list goes to createFirstAvailable with the candidate values {1, 2}; a null
     * or empty list falls back to the profile's sample rate with the fixed value 1. Both calls
     * pass 2 * 1024 = 2048 and true, and a null result means failure to every caller.
     */
    private static AudioSource createRecorder(int[] audioSampleRates) {
        AudioSource recorder;
        if (audioSampleRates != null && audioSampleRates.length > 0) {
            recorder = AudioSourceFactory.createFirstAvailable(audioSampleRates,
                    new int[]{1, 2}, 2 * 1024, true);
        } else {
            int audioSampleRate = MediaProfiles.getInstance(DuRecorderApplication.getAppContext()).getAudioSampleRate();
            recorder = AudioSourceFactory.create(audioSampleRate,
                    1, 2 * 1024, true);
        }
        return recorder;
    }

    /**
     * Null until a request succeeds, and null again after release.
     */
    public static AudioSource getRecorder() {
        return recorder;
    }

    /**
     * Callbacks are posted to the UI thread; a null callback is skipped.
     */
    private static void notifySuccess(AudioRecordCallback callback) {
        if (callback != null) {
            ThreadUtils.runOnUiThread(AudioSuccessRunnable.of(callback));
        }
    }

    /**
     * Unlike success and cancel, a failure is sent to analytics even when the callback is null.
     */
    private static void notifyFailure(final AudioRecordCallback callback, final int reason) {
        if (callback != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(reason);
                }
            });
        }
        reportAudioFailure(reason);
    }

    private static void notifyCancelled(AudioRecordCallback callback) {
        if (callback != null) {
            ThreadUtils.runOnUiThread(AudioCancelRunnable.of(callback));
        }
    }

    /**
     * onError receives one of the reason codes 0 to 3 described at requestAudioPermission.
     */
    public interface AudioRecordCallback {
        void onSuccess();

        void onError(int reason);

        void onCancel();
    }
}
