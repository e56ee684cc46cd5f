package com.dorvito.screen.recorder.main.live.platforms.facebook.target;

/**
 * Holds a reference to {@link TargetDialog}
 */
class DialogRef {
    /**
     * Shared by the callbacks, which read the dialog's package-private fields through it.
     */
    final TargetDialog targetDialog;

    DialogRef(TargetDialog targetDialog) {
        this.targetDialog = targetDialog;
    }
}
