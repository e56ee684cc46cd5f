/*
 * Shows a white, untitled dialog with a message and one positive button that opens an app-store
 * page for a chosen package. Callers set the text with setMessage and the target with
 * setDownloadTarget, both chainable, then show it; the click handler reads the target fields when
 * clicked, so they can be set any time before that.
 */
package com.dorvito.screen.recorder.main.live.common.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveSettingReport;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.MarketLauncher;

public class AppDownloadDialog extends CustomDialog {

    private TextView messageView;
    private String packageName;
    private String trackingId;

    public AppDownloadDialog(final Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_live_app_download_dialog_layout, null);
        messageView = (TextView) contentView.findViewById(R.id.download_msg);
        setCustomView(contentView);
        setTitleVisible(false);
        setCanceledOnTouchOutside(true);
        setMarginTop(DeviceRomUtils.dpToPx(getContext(), 21.0F));
        // -1 is 0xFFFFFFFF as an ARGB int, an opaque white background.
        setBackground(new ColorDrawable(-1));
        setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Display2, (dialog, which) -> {
            // With no package set, the button only closes the dialog. The download is reported
            // only when MarketLauncher.launch returns without throwing, since the report call
            // follows it inside the try.
            if (!TextUtils.isEmpty(packageName)) {
                try {
                    MarketLauncher.launch(context, packageName, trackingId);
                    YoutubeLiveSettingReport.reportRushGamingDownload(trackingId);
                } catch (MarketLauncher.AppLaunchException e) {
                    // launch failure is ignored, the dialog is closed anyway
                }
            }
            // Reached after success, failure and an empty package alike, so the button always
            // closes the dialog.
            dialog.dismiss();
        });
    }

    public AppDownloadDialog setDownloadTarget(String packageName, String trackingId) {
        this.packageName = packageName;
        this.trackingId = trackingId;
        return this;
    }

    public AppDownloadDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }
}
