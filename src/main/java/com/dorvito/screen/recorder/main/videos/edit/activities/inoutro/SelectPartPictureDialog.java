/*
 * Dialog for picking part of a picture through a CropPartView; the layout holds a horizontal and a
 * vertical variant, and only one is visible at a time. show records the path and orientation, and
 * the horizontal field then picks which part, progress bar and description every getActive method
 * returns. The image loads on a background thread, and the progress bar is hidden afterwards on
 * the UI thread. The positive button hands the active part's bitmap to the listener and dismisses.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.ui.CropPartView;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class SelectPartPictureDialog extends CustomDialog {
    /**
     * Kept for reading resources in show.
     */
    private Context context;

    private View horizontalLayout;
    private CropPartView horizontalPart;
    private ProgressBar horizontalProgress;
    private TextView horizontalDesc;

    private View verticalLayout;
    private CropPartView verticalPart;
    private ProgressBar verticalProgress;
    private TextView verticalDesc;

    private PartPictureListener listener;

    private String path;
    /**
     * Set only by show and read by every getActive method, so the getters are only meaningful
     * after show.
     */
    private boolean horizontal;

    public SelectPartPictureDialog(Context context) {
        super(context);

        this.context = context;
        View dialogView = LayoutInflater.from(context).inflate(R.layout.durec_inoutro_select_part_picture_layout, null);
        dialogView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindViews(dialogView);
        setView(dialogView);

        setTitle(R.string.durec_select_part_image);
        setCloseButtonVisible(false);
        setCanceledOnTouchOutside(true);

        setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener or no active part, the positive button just dismisses without
                // reporting a bitmap.
                CropPartView part = getActivePart();
                if (listener != null && part != null) {
                    listener.onPartSelected(part.getPartBitmap());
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

    private void bindViews(View root) {
        horizontalLayout = root.findViewById(R.id.horizontal_layout);
        horizontalPart = root.findViewById(R.id.h_part_picture);
        horizontalProgress = root.findViewById(R.id.h_part_loading);
        horizontalDesc = root.findViewById(R.id.h_desc);

        verticalLayout = root.findViewById(R.id.vertical_layout);
        verticalPart = root.findViewById(R.id.v_part_picture);
        verticalProgress = root.findViewById(R.id.v_part_loading);
        verticalDesc = root.findViewById(R.id.v_desc);
    }

    /**
     * Horizontal content wraps its height, while vertical content gets a fixed dimension height.
     * highlight picks which of the two description strings is shown.
     */
    public void show(final String filePath, final boolean isHorizontal, boolean highlight, int destWidth, int destHeight) {
        this.path = filePath;
        this.horizontal = isHorizontal;
        if (horizontal) {
            setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            setContentHeight(context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.tabMode));
        }
        updateLayoutVisibility();

        getActiveDesc().setText(highlight ? appstacks.message.R.string.ThemeOverlay_MaterialComponents_Dialog
                : appstacks.message.R.string.ThemeOverlay_MaterialComponents_TextInputEditText);
        getActiveProgress().setVisibility(View.VISIBLE);
        // Loading runs off the UI thread; horizontal images go through setSrcPath, vertical ones
        // through loadSrcPath with the target size. The runnable reads the path field and the
        // active part when it runs, not when it was queued.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                CropPartView partView = getActivePart();
                if (partView != null) {
                    if (isHorizontal) {
                        partView.setSrcPath(path);
                    } else {
                        partView.loadSrcPath(path, destWidth, destHeight);
                    }
                }
                // The progress bar is a view, so hiding it is posted back to the UI thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = getActiveProgress();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows exactly one of the two layouts, matching the orientation passed to show.
     */
    private void updateLayoutVisibility() {
        if (horizontal) {
            horizontalLayout.setVisibility(View.VISIBLE);
            verticalLayout.setVisibility(View.GONE);
        } else {
            horizontalLayout.setVisibility(View.GONE);
            verticalLayout.setVisibility(View.VISIBLE);
        }
    }

    private ProgressBar getActiveProgress() {
        if (horizontal) {
            return horizontalProgress;
        } else {
            return verticalProgress;
        }
    }

    private CropPartView getActivePart() {
        if (horizontal) {
            return horizontalPart;
        } else {
            return verticalPart;
        }
    }

    private TextView getActiveDesc() {
        if (horizontal) {
            return horizontalDesc;
        } else {
            return verticalDesc;
        }
    }

    public void setListener(PartPictureListener listener) {
        this.listener = listener;
    }

    public interface PartPictureListener {
        void onPartSelected(Bitmap bitmap);
    }
}
