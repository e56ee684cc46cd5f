/*
 * Handles the watermark switch for a ToolboxDialog. Turning it on saves and broadcasts the change
 * at once, as does turning it off when AdNoop.isAdAvailable returns false. Turning it off while
 * that returns true opens the ad dialog, which turns the switch back on if the watermark is not
 * removed.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.toolbox;

import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.utils.Logger;

class WatermarkSwitchListener implements DuSwitchButton.OnCheckedChangeListener {
    final ToolboxDialog dialog;

    WatermarkSwitchListener(ToolboxDialog toolboxDialog) {
        this.dialog = toolboxDialog;
    }

    @Override
    public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
        Logger.log("ToolsDialog", "tool dialog set check:" + isChecked);
        // Turning the watermark off goes through the ad dialog when ads are available
        if (isChecked || !AdNoop.isAdAvailable(this.dialog.context)) {
            this.dialog.saveWatermarkEnabled(isChecked);
            this.dialog.notifyWatermarkChanged(isChecked);
            return;
        }
        this.dialog.showWatermarkDialog(button);
    }
}
