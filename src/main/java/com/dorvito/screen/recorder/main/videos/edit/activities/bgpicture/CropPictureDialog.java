/*
 * Shows a dialog for picking part of an image. loadSource gives the path to the crop view on a
 * background thread while a spinner shows. The positive button passes cropView.getPartBitmap() to
 * the CropCallback and then dismisses. The negative button and outside taps only dismiss, so the
 * callback is not called for them. setCropCallback must run before the positive button is pressed,
 * or the result is dropped.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.bgpicture;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.ui.CropPartView;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class CropPictureDialog extends CustomDialog {
    private CropPartView cropView;
    private ProgressBar progressBar;
    private TextView messageView;

    private Context context;
    private String srcPath;

    private CropCallback callback;

    public CropPictureDialog(Context context) {
        super(context);
        this.context = context;
        View view = LayoutInflater.from(context)
                .inflate(R.layout.durec_select_part_picture_dialog_layout, null);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the content takes the full width and only
        // the height it needs.
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        bindViews(view);
        setView(view);
        setTitle(R.string.durec_select_part_image);
        setCloseButtonVisible(false);
        setContentHeight(-2);
        setCanceledOnTouchOutside(true);

        setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The report is sent even when no callback is set. Whatever getPartBitmap returns,
                // null included, goes to the callback, and BgPictureView shows a toast for null.
                TrimDetailsReport.reportImageAdjustOk();
                if (callback != null) {
                    callback.onCrop(cropView.getPartBitmap());
                }
                dismiss();
            }
        });

        setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }
    private void bindViews(View rootView) {
        cropView = (CropPartView) rootView.findViewById(R.id.durec_part_picture);
        progressBar = (ProgressBar) rootView.findViewById(R.id.durec_part_loading);
        messageView = (TextView) rootView.findViewById(R.id.durec_part_msg);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * setSrcPath runs off the UI thread. The spinner is hidden on the UI thread once that call
     * returns.
     */
    public void loadSource(String path) {
        this.srcPath = path;
        progressBar.setVisibility(View.VISIBLE);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                cropView.setSrcPath(srcPath);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

    }



    public void setCropCallback(CropCallback callback) {
        this.callback = callback;
    }

    public interface CropCallback {
        void onCrop(Bitmap bitmap);
    }
}
