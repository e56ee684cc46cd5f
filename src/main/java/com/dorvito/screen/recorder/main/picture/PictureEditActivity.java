/*
 * Lets the user edit one picture with mosaic, brush and crop tools and writes the result as a new
 * JPEG. The launch intent picks the source: an intent whose MIME type mentions an image is decoded
 * from its content Uri into a bitmap, and any other intent supplies a file path and a starting
 * tool as extras. Either way initRunnable checks the source and builds the views. The mode field
 * picks the active tool through updateModeUi, and a non-null cropHelper, built from MosaicView's
 * display rect, means a crop applies. Saving takes MosaicView's rendered bitmap, crops it in
 * bitmap pixels when cropHelper exists, writes it, opens a preview and finishes.
 */
package com.dorvito.screen.recorder.main.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.config.attach.AttachTracker;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.picture.crop.CropHelper;
import com.dorvito.screen.recorder.main.picture.crop.CropImageView;
import com.dorvito.screen.recorder.main.picture.picker.ImagePreview;
import com.dorvito.screen.recorder.main.picture.ui.MosaicView;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;
import com.dorvito.screen.recorder.FeatureFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 图片编辑Activity
 */
public class PictureEditActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backView;
    private TextView saveView;
    private View mosaicsButton;
    private View cropButton;
    private View brushButton;
    private View resetButton;
    private View loadingView;
    private CropImageView cropImageView;
    private MosaicView mosaicView;
    /**
     * Only set for Uri launches; path launches hand the file path to MosaicView instead.
     */
    private Bitmap bitmap;
    // 0 :reset
    // 1 :mosaics
    // 2 :crop
    // 3 :brush
    private int mode = 1;
    private String path;
    /**
     * Null means no crop frame exists yet, and save then writes the whole image. reset() and
     * display-rect changes set it back to null.
     */
    private CropHelper cropHelper;
    /**
     * Read in createCropRect and subtracted again in cropBitmap, so both must use the same value;
     * it stays 0 until the first crop frame is built.
     */
    private int margin;
    /**
     * Set for the whole save so that repeated taps on save are ignored until the write ends.
     */
    private boolean saving = false;

    /**
     * True for path launches. loadImage clears it, and checkSource, initViews and saveBitmap
     * branch on it.
     */
    private boolean internalIntent = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_picture_edit);
        parseIntent();
    }

    /**
     * With no intent, the activity finishes and shows the not-found toast before any view is
     * bound.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            ToastUtils.show(R.string.durec_picture_not_found);
            return;
        }
        String type = intent.getType();
        // Only an intent whose MIME type contains "image" is read through its data Uri. Everything
        // else, including intents built by launch(), is treated as a path launch.
        if (!TextUtils.isEmpty(type) && type.contains("image")) {
            loadImage(intent, initRunnable);
        } else {
            loadPath(intent, initRunnable);
        }
        Logger.i("peay", "type:" + type + " isInternalIntent:" + internalIntent);
    }

    /**
     * internalIntent is cleared before the work is posted, so the later checkSource takes the
     * bitmap branch. The decode is sized from the screen area; for example, a 1080 by 2340 screen
     * gives 2,527,200 pixels. mode drops to 0 only once the descriptor opens. A null Uri or a
     * missing file leaves bitmap null, onComplete still runs, and checkSource then finishes the
     * activity.
     */
    private void loadImage(Intent intent, Runnable onComplete) {
        internalIntent = false;
        ThreadUtils.post(() -> {
            Uri uri = intent.getData();
            if (uri != null) {
                int width = DeviceRomUtils.getScreenWidth(this);
                int height = DeviceRomUtils.getScreenHeight(this);
                try {
                    ParcelFileDescriptor parcelDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                    if (parcelDescriptor != null) {
                        FileDescriptor fileDescriptor = parcelDescriptor.getFileDescriptor();
                        mode = 0;
                        bitmap = BitmapUtils.decodeSampledFileDescriptor(fileDescriptor, width * height);
                    }
                } catch (FileNotFoundException e) {
                    if (FeatureFlags.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
            ThreadUtils.runOnUiThread(onComplete);
        });
    }

    /**
     * Runs at once on the caller's thread. A missing "function" extra starts with no tool (0), and
     * the path is checked later by checkSource.
     */
    private void loadPath(Intent intent, Runnable onComplete) {
        mode = intent.getIntExtra("function", 0);
        path = intent.getStringExtra("path");
        onComplete.run();
    }

    private Runnable initRunnable = () -> {
        // The activity has already been finished inside checkSource here, so no views are bound.
        if (!checkSource()) {
            return;
        }
        initViews();
    };

    /**
     * Returns false only after finishing the activity and showing the toast. It is called both
     * before views are built and again inside initViews' posted task.
     */
    private boolean checkSource() {
        if (internalIntent) {
            if (!FileHelper.fileExists(path)) {
                finish();
                ToastUtils.show(R.string.durec_picture_not_found);
                return false;
            }
        } else {
            if (bitmap == null) {
                finish();
                ToastUtils.show(R.string.durec_picture_not_found);
                return false;
            }
        }
        return true;
    }

    private void initViews() {
        initTopBar();
        mosaicsButton = findViewById(R.id.durec_picture_edit_mosaics_view);
        mosaicsButton.setOnClickListener(this);
        cropButton = findViewById(R.id.durec_picture_edit_crop_view);
        cropButton.setOnClickListener(this);
        brushButton = findViewById(R.id.durec_picture_edit_brush_view);
        brushButton.setOnClickListener(this);
        resetButton = findViewById(R.id.durec_picture_edit_reset_view);
        resetButton.setOnClickListener(this);
        loadingView = findViewById(R.id.durec_loading_view);
        cropImageView = (CropImageView) findViewById(R.id.durec_picture_crop_view);
        mosaicView = (MosaicView) findViewById(R.id.durec_picture_mosaic_view);
        // When the image's on-screen rect changes, an existing crop frame is discarded and rebuilt
        // from the new rect, even outside crop mode. The updateModeUi call then leaves it alone,
        // because ensureCropRect returns early once cropHelper is set.
        mosaicView.setOnImageDisplayRectChangedListener(rect -> {
            if (cropHelper != null) {
                cropHelper = null;
                ensureCropRect();
                updateModeUi();
            }
        });
        // The spinner stays visible until the source is handed to MosaicView, and only then are
        // the tool buttons and save enabled.
        loadingView.setVisibility(View.VISIBLE);
        ThreadUtils.post(() -> {
            if (!checkSource()) {
                return;
            }
            if (internalIntent) {
                mosaicView.setSrcPath(path);
            } else {
                mosaicView.setSrcBitmap(bitmap);
            }
            runOnUiThread(() -> {
                loadingView.setVisibility(View.GONE);
                mosaicsButton.setEnabled(true);
                cropButton.setEnabled(true);
                brushButton.setEnabled(true);
                resetButton.setEnabled(true);
                saveView.setEnabled(true);
                updateModeUi();
            });

        });
    }

    private void initTopBar() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_record_edit);
        backView = (ImageView) findViewById(R.id.durec_back);
        backView.setOnClickListener(this);
        saveView = (TextView) findViewById(R.id.durec_save);
        saveView.setVisibility(View.VISIBLE);
        saveView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Each tool button first logs a cancel for the tool now active, then toggles. Tapping the
        // active tool returns mode to 0, and tapping another tool switches to it. For example, in
        // mode 1 a crop tap logs mosaics_cancel, sets mode 2 and logs crop_click.
        if (v == mosaicsButton) {
            if (mode == 1) {
                trackMosaicsCancel();
            } else if (mode == 2) {
                trackCropCancel();
            } else if (mode == 3) {
                trackBrushCancel();
            }
            if (mode != 1) {
                mode = 1;
                trackMosaicsClick();
            } else {
                mode = 0;
            }
            updateModeUi();
        } else if (v == cropButton) {
            if (mode == 1) {
                trackMosaicsCancel();
            } else if (mode == 2) {
                trackCropCancel();
            } else if (mode == 3) {
                trackBrushCancel();
            }
            if (mode != 2) {
                mode = 2;
                trackCropClick();
            } else {
                mode = 0;
            }
            updateModeUi();
        } else if (v == brushButton) {
            if (mode == 1) {
                trackMosaicsCancel();
            } else if (mode == 2) {
                trackCropCancel();
            } else if (mode == 3) {
                trackBrushCancel();
            }
            if (mode != 3) {
                mode = 3;
                trackBrushClick();
            } else {
                mode = 0;
            }
            updateModeUi();
        } else if (v == resetButton) {
            if (mode == 0) {
                if (mosaicView.hasChanges() || mosaicView.canUndo()
                        || cropImageView.getVisibility() == View.VISIBLE
                        || cropImageView.hasCropChanges()) {
                    reset();
                }
            } else {
                reset();
            }
            trackResetClick();
        } else if (v == saveView) {
            save();
            trackSave();
        } else if (v == backView) {
            onBackPressed();
        }
    }

    /**
     * Crop mode also makes sure a crop frame exists. If MosaicView has no display rect yet,
     * cropHelper stays null.
     */
    private void updateModeUi() {
        if (mode == 2) {
            setModeCrop();
            ensureCropRect();
        } else if (mode == 1) {
            setModeMosaic();
        } else if (mode == 3) {
            setModeBrush();
        } else {
            setModeNone();
        }
    }

    private void setModeMosaic() {
        mosaicsButton.setSelected(true);
        cropButton.setSelected(false);
        brushButton.setSelected(false);

        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.Mode.PATH);
        cropImageView.setEnabled(false);
    }

    private void setModeBrush() {
        mosaicsButton.setSelected(false);
        cropButton.setSelected(false);
        brushButton.setSelected(true);

        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.Mode.BRUSH);
        cropImageView.setEnabled(false);
    }

    /**
     * The only place that shows the crop overlay; clearCrop is the only place that hides it again.
     */
    private void setModeCrop() {
        mosaicsButton.setSelected(false);
        cropButton.setSelected(true);
        brushButton.setSelected(false);

        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.Mode.NONE);
        cropImageView.setEnabled(true);
        cropImageView.setVisibility(View.VISIBLE);
        cropImageView.setMosaicView(mosaicView);
    }

    /**
     * Leaves the crop overlay's visibility as it is, so a frame can stay shown but inactive after
     * the crop button is toggled off.
     */
    private void setModeNone() {
        mosaicsButton.setSelected(false);
        cropButton.setSelected(false);
        brushButton.setSelected(false);

        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.Mode.NONE);
        cropImageView.setEnabled(false);
    }

    private void clearCrop() {
        mosaicView.cancelEditing();
        cropImageView.setVisibility(View.GONE);
        setModeNone();
    }

    /**
     * Clears mosaic edits, drops the crop frame, then returns to no tool and hides the overlay
     * through clearCrop.
     */
    private void reset() {
        mosaicView.resetMosaic();
        if (cropHelper != null) {
            cropImageView.clearCropRect();
            cropHelper = null;
        }
        mode = 0;
        clearCrop();
    }

    private void ensureCropRect() {
        if (cropHelper != null) {
            return;
        }
        Rect displayRect = mosaicView.getImageDisplayRect();
        createCropRect(displayRect);
    }

    /**
     * The frame starts over the whole displayed image, shifted by margin on both axes. For
     * example, a display rect of (0,100)-(1080,1700) with a margin of 16 gives a crop rect of
     * (16,116)-(1096,1716). The clear rect spans MosaicView's size at the same offset.
     */
    private void createCropRect(Rect displayRect) {
        if (displayRect == null) {
            return;
        }
        cropHelper = new CropHelper(cropImageView);
        margin = getResources().getDimensionPixelSize(R.dimen.durec_picture_edit_image_margin);
        int width = displayRect.width();
        int height = displayRect.height();
        int imageX = displayRect.left + (width - width) / 2 + margin;
        int imageY = displayRect.top + (height - height) / 2 + margin;
        RectF cropRect = new RectF(imageX, imageY, imageX + width, imageY + height);
        Rect clearRect = new Rect(margin, margin, margin + mosaicView.getWidth(), margin + mosaicView.getHeight());

        cropHelper.setup(clearRect, cropRect, false);
        cropImageView.setCropHelper(cropHelper);
    }

    /**
     * The rendered bitmap and the target path are read on the calling thread, and the crop and
     * write happen in the posted task. After a crop, the uncropped bitmap is recycled because
     * cropping returns a new bitmap. A missing bitmap or folder fails at once and re-enables
     * editing.
     */
    private void save() {
        if (saving) {
            return;
        }
        setSaving(true);
        Bitmap mosaicBitmap = mosaicView.getMosaicBitmap();
        String savePath = createSavePath();
        if (mosaicBitmap != null && savePath != null) {
            ThreadUtils.post(() -> {
                if (cropHelper != null) {
                    Bitmap cropBitmap = cropBitmap(mosaicBitmap);
                    recycleBitmap(mosaicBitmap);
                    saveBitmap(savePath, cropBitmap);
                } else {
                    saveBitmap(savePath, mosaicBitmap);
                }
            });
        } else {
            setSaving(false);
            onSaveFailed();
        }
    }

    /**
     * Disables both editing views while saving so that the bitmap cannot change mid-write.
     */
    private void setSaving(boolean saving) {
        if (saving) {
            loadingView.setVisibility(View.VISIBLE);
            mosaicView.setEnabled(false);
            cropImageView.setEnabled(false);
            this.saving = true;
        } else {
            loadingView.setVisibility(View.GONE);
            mosaicView.setEnabled(true);
            cropImageView.setEnabled(true);
            this.saving = false;
        }
    }

    /**
     * Maps the crop frame from view coordinates to bitmap pixels: subtract the zoomed image origin
     * and the margin, then divide by the displayed-to-bitmap scale. For example, a 2000 px wide
     * bitmap shown 1000 px wide at left 40, with margin 16 and crop left 156, gives scaleX 0.5 and
     * (156-40-16)/0.5 = 200. The int casts truncate.
     */
    private Bitmap cropBitmap(Bitmap bitmap) {
        RectF imageRect = mosaicView.getImageZoomRect();
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        float scaleX = imageRect.width() / srcWidth;
        float scaleY = imageRect.height() / srcHeight;

        Rect cropRect = cropHelper.getCropRect();
        int cropLeft = (int) ((cropRect.left - imageRect.left - margin) / scaleX);
        int cropTop = (int) ((cropRect.top - imageRect.top - margin) / scaleY);
        int cropRight = (int) ((cropRect.right - imageRect.left - margin) / scaleX);
        int cropBottom = (int) ((cropRect.bottom - imageRect.top - margin) / scaleY);

        Rect src = new Rect(cropLeft, cropTop, cropRight, cropBottom);
        return decodeRegion(bitmap, src, srcWidth, srcHeight);
    }

    /**
     * The bitmap goes through an in-memory JPEG at quality 100 because BitmapRegionDecoder reads
     * encoded data. The decoder's dimensions replace the sizes passed in. Returns null when the
     * region lies outside the image, or on an IOException or OutOfMemoryError.
     */
    private Bitmap decodeRegion(Bitmap bitmap, Rect rect, int imageWidth, int imageHeight) {
        InputStream inputStream = null;
        BitmapRegionDecoder decoder;
        Bitmap croppedBitmap = null;

        try {
            // Re-encode the bitmap so the region decoder can read it from a stream
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            inputStream = new ByteArrayInputStream(stream.toByteArray());
            decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            imageWidth = decoder.getWidth();
            imageHeight = decoder.getHeight();
            BitmapFactory.Options skOptions = new BitmapFactory.Options();

            try {
                croppedBitmap = decoder.decodeRegion(rect, skOptions);
                // Only when the region is larger than the image on some axis is the result scaled
                // by image/region size. For example, a 1000x800 image with a 1200x800 region
                // scales by about 0.833 by 1.
                if (croppedBitmap != null && (rect.width() > imageWidth || rect.height() > imageHeight)) {
                    Matrix matrix = new Matrix();
                    matrix.postScale((float) imageWidth / (float) rect.width(), (float) imageHeight / (float) rect.height());
                    croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, true);
                }
            } catch (IllegalArgumentException e) {
                Logger.d("peay", "Rectangle " + rect + " is outside of the image (" + imageWidth + "," + imageHeight + ")");
            }
        } catch (IOException e) {
            Logger.e("peay", "Error cropping image: " + e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Logger.e("peay", "OOM cropping image: " + e.getMessage(), e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Logger.e("peay", "Close inputStream IOException: " + e.getMessage(), e);
            }

        }

        return croppedBitmap;
    }

    /**
     * A non-empty string returned by saveBitmapToFile counts as success. The bitmap is recycled
     * after writing. setSaving goes through the UI thread because this runs in save's posted task.
     */
    private void saveBitmap(String savePath, Bitmap bitmap) {
        if (bitmap != null && savePath != null) {
            File dest = new File(savePath);
            String result = BitmapUtils.saveBitmapToFile(dest, bitmap, Bitmap.CompressFormat.JPEG, 100);
            if (!TextUtils.isEmpty(result)) {
                onSaved(savePath);
            } else {
                onSaveFailed();
            }
            recycleBitmap(bitmap);
        } else {
            onSaveFailed();
        }

        ThreadUtils.runOnUiThread(() -> setSaving(false));

        // For path launches, the source path and the saved path are recorded under three key
        // prefixes between startTracking and stopTracking.
        if (internalIntent) {
            AttachTracker.getInstance(this).startTracking();
            AttachTracker.getInstance(this).trackAttach(path, savePath, "attach_classname_");
            AttachTracker.getInstance(this).trackAttach(path, savePath, "attach_pkgname_");
            AttachTracker.getInstance(this).trackAttach(path, savePath, "attach_appname_");
            AttachTracker.getInstance(this).stopTracking();
        }
    }

    /**
     * Opens a preview of the single saved file, then finishes this screen on the UI thread, since
     * this is reached from the save task.
     */
    private void onSaved(String savePath) {
        showToast(R.string.durec_picture_save_success);

        ArrayList<String> pathList = new ArrayList<>();
        pathList.add(savePath);
        ImagePreview.builder()
                .setPathList(pathList)
                .setCurrentItem(0)
                .setFrom("pictureEdit")
                .start(this);
        ThreadUtils.runOnUiThread(this::finish);

        trackSaveSuccess();
        RecordingUtils.saveImage(this, savePath, false);
    }

    /**
     * Shows the failure toast and logs the failure; the caller restores the editing state.
     */
    private void onSaveFailed() {
        showToast(R.string.durec_picture_save_fail);
        trackSaveFail();
    }

    /**
     * Skips null or already recycled bitmaps, so a bitmap passed here twice is only recycled once.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Posted to the UI thread because save results arrive off the UI thread.
     */
    private void showToast(final int resId) {
        ThreadUtils.runOnUiThread(() -> Toast.makeText(PictureEditActivity.this, getString(resId), Toast.LENGTH_SHORT).show());
    }

    /**
     * A null edit folder makes save fail. The file is named from local time to the second in
     * yyyyMMdd_HHmmss form plus "_rmedited.jpg", so two saves within the same second get the same
     * name.
     */
    private String createSavePath() {
        String saveDir = RecordingPaths.RecordMasterPaths.getRecordMasterEditDir();
        if (saveDir == null) {
            return null;
        }
        String formatTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
        return saveDir + File.separator + formatTime + "_rmedited.jpg";
    }

    @Override
    public void onBackPressed() {
        // The null checks cover a back press before initViews has bound the views, which exits
        // straight away.
        if ((mosaicView != null && mosaicView.hasChanges())
                || (cropImageView != null && cropImageView.hasCropChanges())) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Auto-dismiss is off, so the exit button dismisses the dialog itself before finishing and
     * logging the cancel. "Continue" has no listener and only closes the dialog.
     */
    private void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setAutoDismiss(false);
        dialog.setShowTitle(false);
        View titleView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = titleView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_delete_dialog_icon);
        View titleTextView = titleView.findViewById(R.id.emoji_title);
        titleTextView.setVisibility(View.GONE);
        TextView messageView = titleView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_picture_edit_prompt);
        dialog.setCustomView(titleView);

        dialog.setPositiveButton(R.string.durec_id_exit, (dialog1, which) -> {
            dialog1.dismiss();
            finish();
            trackCancel();
        });
        dialog.setNegativeButton(R.string.durec_id_continue, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Sets no MIME type, so parseIntent routes this intent through loadPath, which reads the same
     * "path" and "function" extras.
     */
    public static void launch(Context context, String path, int function) {
        Intent intent = new Intent(context, PictureEditActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("function", function);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Each track method logs one fixed key under the "image_edit" event; the save events carry the
     * value "edit" and the others carry null.
     */
    private void trackSave() {
        Analytics.logKeyValue("image_edit", "save_image", "edit");
    }

    private void trackSaveSuccess() {
        Analytics.logKeyValue("image_edit", "save_image_success", "edit");
    }

    private void trackSaveFail() {
        Analytics.logKeyValue("image_edit", "save_image_fail", "edit");
    }

    private void trackCancel() {
        Analytics.logKeyValue("image_edit", "edit_cancel", null);
    }

    private void trackMosaicsClick() {
        Analytics.logKeyValue("image_edit", "mosaics_click", null);
    }

    private void trackMosaicsCancel() {
        Analytics.logKeyValue("image_edit", "mosaics_cancel", null);
    }

    private void trackCropClick() {
        Analytics.logKeyValue("image_edit", "crop_click", null);
    }

    private void trackCropCancel() {
        Analytics.logKeyValue("image_edit", "crop_cancel", null);
    }

    private void trackBrushClick() {
        Analytics.logKeyValue("image_edit", "drawpic_click", null);
    }

    private void trackBrushCancel() {
        Analytics.logKeyValue("image_edit", "drawpic_cancel", null);
    }

    private void trackResetClick() {
        Analytics.logKeyValue("image_edit", "reset_click", null);
    }

    /**
     * Returns a fixed alias string for this screen.
     */
    @Override
    public String getActivityAlias() {
        return "\u56fe\u7247\u7f16\u8f91\u9875\u9762";
    }
}
