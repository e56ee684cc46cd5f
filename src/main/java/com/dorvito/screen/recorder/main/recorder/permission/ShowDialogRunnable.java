/*
 * Defers dialog.show() to whichever thread runs it; AudioRecordPermission posts it to the UI
 * thread when a retried source still fails to open.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import com.dorvito.screen.recorder.ui.CustomDialog;

final class ShowDialogRunnable implements Runnable {
    private final CustomDialog dialog;

    private ShowDialogRunnable(CustomDialog dialog) {
        this.dialog = dialog;
    }

    static Runnable of(CustomDialog dialog) {
        return new ShowDialogRunnable(dialog);
    }

    @Override
    public void run() {
        dialog.show();
    }
}
