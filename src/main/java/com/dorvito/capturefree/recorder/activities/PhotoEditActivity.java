/*
 * Hosts an image editor that loads a photo from the intent's data URI, lets the user crop it or
 * draw on it through two fragments, and saves the result. In normal mode the top bar and tool row
 * are visible. Choosing a tool hides them and shows the fragment container. The fragments leave
 * edit mode by calling onEditConfirmed, onEditCanceled or onBackRequested. CropHelper owns the
 * image and crop state, while a DoodleView laid over the bitmap rectangle draws with the brush
 * kept in BrushHolder. Teardown releases the helper, commits the brush and deletes the temp file.
 */
package com.dorvito.capturefree.recorder.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.ad.AdManager;
import com.dorvito.capturefree.recorder.ad.AppLinkOpener;
import com.dorvito.capturefree.recorder.ad.DummyActivity;
import com.dorvito.capturefree.recorder.edit.brush.BrushData;
import com.dorvito.capturefree.recorder.edit.brush.DoodleView;
import com.dorvito.capturefree.recorder.edit.crop.BrushListener;
import com.dorvito.capturefree.recorder.edit.crop.CropCallback;
import com.dorvito.capturefree.recorder.edit.crop.CropFinishListener;
import com.dorvito.capturefree.recorder.edit.crop.CropHelper;
import com.dorvito.capturefree.recorder.edit.crop.CropImageView;
import com.dorvito.capturefree.recorder.edit.crop.CropInfo;
import com.dorvito.capturefree.recorder.edit.crop.ImageViewTouchBase;
import com.dorvito.capturefree.recorder.widget.ActivityStack;
import com.dorvito.capturefree.recorder.widget.CircleBrushSize;

import java.io.File;

import org.greenrobot.eventbus.c;

import unnamed.BrushFragment;
import unnamed.BrushHolder;
import unnamed.BrushRegistry;
import unnamed.CropFragment;
import unnamed.FragmentCallback;
import unnamed.FileUtils;
import unnamed.HistoryDatabase;
import unnamed.HistoryRecord;
import unnamed.ImageUtils;
import unnamed.MediaUtils;
import unnamed.PathConverter;
import unnamed.PathUtils;
import unnamed.RefreshEvent;
import unnamed.ToastUtils;
import unnamed.UiUtils;
import unnamed.UriUtils;
import unnamed.Analytics;

public class PhotoEditActivity extends MonitoredActivity implements FragmentCallback, View.OnClickListener, CropCallback, CropFinishListener, BrushListener {
    /**
     * Static, so it is shared by all instances; set to true when a crop is confirmed in
     * onEditConfirmed and reset to false in onDestroy.
     */
    public static boolean editing = false;
    private ImageView backButton;
    private TextView titleView;
    private RelativeLayout topBar;
    private TextView nextView;
    private LinearLayout editLayout;
    private AppCompatCheckedTextView cropButton;
    private AppCompatCheckedTextView brushButton;
    private AppCompatCheckedTextView moreButton;
    private RelativeLayout cropContainer;
    private CropImageView resultImage;
    private CircleBrushSize brushSizeView;//brush size
    private FrameLayout fragmentContainer;//fragment容器
    private CropFragment cropFragment;//crop fragment
    private BrushFragment brushFragment;//brush fragment
    private Uri imageUri;//image
    private me.yokeyword.fragmentation.e currentFragment;
    /**
     * Slot 0 holds the crop fragment and slot 1 the brush fragment; switchToCrop and switchToBrush
     * rely on these positions.
     */
    private me.yokeyword.fragmentation.e[] fragments = new me.yokeyword.fragmentation.e[2];
    private String imagePath;
    private CropHelper cropHelper;
    /**
     * Set by any confirmed edit and never cleared here; it decides whether the next button shows
     * when edit mode ends.
     */
    private boolean brushChanged;
    /**
     * Stays null when the intent had no URI, and may also be null if the helper returns no crop
     * info; in either case initViews finishes the activity.
     */
    private CropInfo cropInfo;
    /**
     * Filled by prepareBrush; local variables with the same name in other methods shadow it.
     */
    private BrushData brushData;
    /**
     * Created lazily by initDoodle and removed by clearDoodle, so it is null whenever no drawing
     * layer exists.
     */
    private DoodleView doodleView;

    /**
     * Finishes any open editor first so a fresh one starts, and launches only if the path is a
     * valid image; otherwise an error toast is shown. A non-Activity context needs
     * FLAG_ACTIVITY_NEW_TASK because it has no task to start into.
     */
    public static void startWithPath(Context context, String imagePath) {
        ActivityStack.getInstance().finishActivity(PhotoEditActivity.class);
        if (ImageUtils.isValidImage(imagePath, false)) {
            Intent intent = new Intent(context, PhotoEditActivity.class);
            intent.setData(Uri.fromFile(new File(imagePath)));
            intent.putExtra("aTSv8iGm", (byte) 1);
            if (context instanceof Activity) {
                //有ui界面的
                context.startActivity(intent);
            } else {
                //不带ui的
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UiUtils.startActivitySafely(context, intent);
            }
        } else {
            ToastUtils.show(R.string.error_file_info);
        }
    }

    /**
     * Same launch as startWithPath but without the file check, so an unusable URI only shows up
     * later when initViews finds no crop info and closes the screen.
     */
    public static void startWithUri(Context context, Uri imageUri) {
        ActivityStack.getInstance().finishActivity(PhotoEditActivity.class);
        Intent intent = new Intent(context, PhotoEditActivity.class);
        intent.setData(imageUri);
        intent.putExtra("aTSv8iGm", (byte) 1);
        if (context instanceof Activity) {
            //有ui界面的
            context.startActivity(intent);
        } else {
            //不带ui的
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UiUtils.startActivitySafely(context, intent);
        }
    }


    public CircleBrushSize getBrushSize() {
        return brushSizeView;
    }

    public DoodleView getDoodleView() {
        return doodleView;
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_photo_edit;
    }

    @Override
    void initAd() {
        AdManager.getInstance().loadAd();
    }

    @Override
    void initViews(Bundle savedInstanceState) {
        DummyActivity.attach(this, 0);

        // The status bar colour is set only on API 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            UiUtils.setStatusBarColor(PhotoEditActivity.this, getResources().getColor(R.color.color_383838));
        }

        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title);
        nextView = (TextView) findViewById(R.id.next);
        topBar = (RelativeLayout) findViewById(R.id.top_bar);
        cropContainer = (RelativeLayout) findViewById(R.id.crop_container);
        resultImage = (CropImageView) findViewById(R.id.result_image);
        brushSizeView = (CircleBrushSize) findViewById(R.id.brush_size);
        cropButton = (AppCompatCheckedTextView) findViewById(R.id.btn_crop);
        brushButton = (AppCompatCheckedTextView) findViewById(R.id.btn_brush);
        moreButton = (AppCompatCheckedTextView) findViewById(R.id.btn_more);
        editLayout = (LinearLayout) findViewById(R.id.edit_layout);
        fragmentContainer = (FrameLayout) findViewById(R.id.container);
        // The URI comes from the data set by the start helpers; the converted path is used only
        // when recording history.
        imageUri = getIntent().getData();
        imagePath = UriUtils.getPath(this, imageUri);
        nextView.setOnClickListener(this);
        backButton.setOnClickListener(this);

        cropButton.setOnClickListener(this);
        brushButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // Bitmaps handed back by the image view are recycled at once and a collection is
        // requested, which frees pixel memory when images are swapped.
        resultImage.setRecycler(new ImageViewTouchBase.Recycler() {
            @Override
            public void recycle(Bitmap bitmap) {
                bitmap.recycle();
                System.gc();
            }
        });

        //加载图片
        initCropHelper();
        // Fragments and history are set up only after the image loads; without crop info the
        // screen closes before either exists.
        if (cropInfo == null) {
            this.finish();
            return;
        }

        //添加fragment
        initFragments();

        //把这个文件记录下来
        recordHistory();
    }

    //把文件信息记录到记录中
    private void recordHistory() {
        // Only files inside the app's own folder are recorded.
        if (!PathUtils.isInAppFolder(imagePath)) {
            return;
        }
        // Runs on a new thread so the database query and insert stay off the UI thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                String mediaPath = ImageUtils.normalizePath(PathConverter.convert(imagePath));
                HistoryRecord record = (HistoryRecord) HistoryDatabase.getInstance().query(mediaPath, false);
                // Skips when the stored record has an empty path or already has state 1. Otherwise
                // a new record with the current time in milliseconds and state 1 is inserted, and
                // a RefreshEvent is passed to c.a().d.
                if (TextUtils.isEmpty(record.getPath()) || record.getState() == 1) {
                    return;
                }
                long currentTime = System.currentTimeMillis();
                record = new HistoryRecord(mediaPath, currentTime + "", 1);
                HistoryDatabase.getInstance().insert(record);
                c.a().d(new RefreshEvent());
            }
        }.start();
    }

    private void initFragments() {
        // Finding an existing CropFragment means the fragments were restored after recreation, so
        // they are looked up and reused instead of being added a second time.
        cropFragment = findFragment(CropFragment.class);
        // fragment was NOT recreate
        if (cropFragment == null) {
            fragments[0] = CropFragment.newInstance();
            fragments[1] = BrushFragment.newInstance();
            cropFragment = (CropFragment) fragments[0];
            brushFragment = (BrushFragment) fragments[1];
            // Both fragments are added to the container together, with index 0 (the crop fragment)
            // given as the initial one.
            loadMultipleRootFragment(R.id.container, 0,
                    fragments[0],
                    fragments[1]);
        } else {
            // 这里库已经做了Fragment恢复,所有不需要额外的处理了, 不会出现重叠问题
            // 这里我们需要拿到fragments的引用
            fragments[0] = cropFragment;
            fragments[1] = findFragment(BrushFragment.class);
            brushFragment = (BrushFragment) fragments[1];
        }
    }

    /**
     * 初始化裁剪信息
     */
    private void initCropHelper() {
        getIntent().getExtras();
        if (imageUri != null) {
            // The helper gets this activity both as its context and as its callback, so saves and
            // image updates come back to onSaveSucceeded, onSaveFailed and onImageUpdated.
            cropHelper = new CropHelper(this, resultImage, imageUri, this);
            cropInfo = cropHelper.getCropInfo();
        }
    }

    //显示隐藏next
    private void setNextVisible(boolean value) {
        if (value) {
            nextView.setVisibility(View.VISIBLE);
        } else {
            nextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveFailed(Throwable t) {
        Analytics.logResult("PhotoEditSave", "Failed");
    }


    @Override
    public void onSaveSucceeded(String resultPath) {
        c.a().d(new RefreshEvent());
        // After a successful save, the gallery opens on the result path and a toast confirms the
        // save.
        GalleryActivity.start(this, resultPath, true, 3, true);
        ToastUtils.show(R.string.photo_saved);
        Analytics.logResult("PhotoEditSave", "Succeed");
    }

    @Override
    public void onImageUpdated(Uri uri) {
        // A new image makes the old drawing layer stale, so it is committed and removed.
        // initDoodle rebuilds it over the new bitmap rectangle the next time the brush is chosen.
        this.clearDoodle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen("View_EditPhoto");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                handleBack();
                break;
            case R.id.btn_brush: {
                switchToBrush();
                break;
            }
            case R.id.btn_crop: {
                switchToCrop();
                break;
            }
            case R.id.btn_more:
                AppLinkOpener.open(this, "PhotoEditPage", "photo.editor.photoeditor.photoeditorpro");
                Analytics.logEvent("EditPhoto", "More");
                break;
            case R.id.next:
                // Saving needs loaded crop info; the source held in that info is what gets saved.
                if (cropHelper == null || cropHelper.getCropInfo() == null) {
                    return;
                }
                cropHelper.save(cropHelper.getCropInfo().getSource(), false);
                break;
        }
    }

    /**
     * update the bitmap rect before switching tools
     */
    private void updateCropRect() {
        if (cropHelper == null) {
            return;
        }
        // Refreshes the bitmap rectangle before a tool switch, because initDoodle and prepareBrush
        // size the drawing layer and brush from it.
        resultImage.setBitmapRangeRect(cropHelper.getBitmapRect());
    }

    private void switchToBrush() {
        updateCropRect();
        hideAllFragments();
        // Shows the brush fragment and hides the crop one; any current brush is prepared again
        // before commitDoodle turns drawing on.
        showHideFragment(fragments[1], fragments[0]);
        currentFragment = brushFragment;
        setEditMode(true);
        BrushData brushData = (BrushData) BrushHolder.getInstance().getCurrentBrush();
        if (brushData != null) {
            brushData.prepare();
        }
        commitDoodle();
        Analytics.logEvent("EditPhoto", "Brush");
    }

    private void switchToCrop() {
        updateCropRect();
        hideAllFragments();
        // Shows the crop fragment; stopCropping then turns drawing off and disables cropping on
        // the helper.
        showHideFragment(fragments[0], fragments[1]);
        currentFragment = cropFragment;
        setEditMode(true);

        stopCropping();
        Analytics.logEvent("EditPhoto", "Crop");
    }

    private void hideAllFragments() {
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null) {
                hideFragment(getSupportFragmentManager(), fragments[i]);
            }
        }
    }

    /**
     * 设置编辑模式
     * edit mode: edit ui
     * otherwise: title ui
     */
    private void setEditMode(boolean editMode) {
        if (editMode) {
            topBar.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            fragmentContainer.setVisibility(View.VISIBLE);
        } else {
            topBar.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);
            // On leaving edit mode, the next button appears only after an edit has been confirmed.
            setNextVisible(brushChanged);
        }
    }

    /**
     * init doodle
     */
    private void initDoodle() {
        if (doodleView == null) {
            // The layer is sized and placed with margins so it covers exactly the bitmap
            // rectangle. For example, a 600x400 rectangle at left 60 and top 200 in a 720x800 view
            // gives margins of 60, 200, 60 and 200.
            int width = Math.round(resultImage.getBitmapRangeRect().width());
            int height = Math.round(resultImage.getBitmapRangeRect().height());

            doodleView = new DoodleView(this);
            doodleView.setOnHandleBrushListener(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

            params.leftMargin = Math.round(resultImage.getBitmapRangeRect().left);
            params.topMargin = Math.round(resultImage.getBitmapRangeRect().top);
            params.rightMargin = Math.round(resultImage.getWidth() - resultImage.getBitmapRangeRect().right);
            params.bottomMargin = Math.round(resultImage.getHeight() - resultImage.getBitmapRangeRect().bottom);

            cropContainer.addView(doodleView, params);
        }
    }

    /**
     * stop image crop
     */
    private void stopCropping() {
        if (doodleView != null) {
            doodleView.setCanDraw(false);
        }
        cropHelper.disableCrop();
    }

    /**
     * prepare the doodle layer for brushing
     */
    private void commitDoodle() {
        // An active crop is ended before the layer is created, so drawing does not start while a
        // crop is in progress.
        if (cropHelper.cropping) {
            cropHelper.endCropping();
        }
        initDoodle();
        // A locked layer stays non-drawable and no brush is prepared; otherwise drawing is enabled
        // and the brush is set up.
        if (doodleView.isDrawLocked()) {
            doodleView.setCanDraw(false);
        } else {
            doodleView.setCanDraw(true);
            prepareBrush();
        }
        brushFragment.setSelectedTool(12);
    }

    /**
     * remove the doodle layer
     */
    private void clearDoodle() {
        // Commits the current brush and clears it from BrushHolder before the layer is removed,
        // then redraws the image without the layer.
        applyBrushState(true);
        if (doodleView != null && cropContainer != null) {
            cropContainer.removeView(doodleView);
            doodleView = null;
        }
        if (resultImage != null) {
            resultImage.invalidate();
        }
    }

    private void prepareBrush() {
        int width = Math.round(resultImage.getBitmapRangeRect().width());
        int height = Math.round(resultImage.getBitmapRangeRect().height());
        // Reuses the brush held in BrushHolder when there is one. Otherwise it creates a brush
        // sized to the bitmap rectangle, initializes it and stores it as current. In both cases
        // the brush is registered and put in use.
        brushData = (BrushData) BrushHolder.getInstance().getCurrentBrush();
        if (brushData == null) {
            brushData = new BrushData();
            BrushRegistry.register(brushData);
            brushData.setWidth(width);
            brushData.setHeight(height);
            brushData.init();
            BrushHolder.getInstance().setCurrentBrush(brushData);
        } else {
            BrushRegistry.register(brushData);
        }

        BrushHolder.getInstance().useBrush(brushData);
    }

    /**
     * 应用画笔信息
     */
    public void applyBrushState(boolean applied) {
        // Passing true commits the brush and then clears it from BrushHolder; passing false
        // reverts it and keeps it for further drawing.
        BrushData brushData = (BrushData) BrushHolder.getInstance().getCurrentBrush();
        if (brushData != null) {
            if (applied) {
                brushData.commit();
            } else {
                brushData.revert();
            }
        }
        invalidateDoodle();
        if (applied) {
            BrushHolder.getInstance().setCurrentBrush(null);
        }
    }

    private void invalidateDoodle() {
        if (doodleView != null) {
            doodleView.invalidate();
        }
    }

    @Override
    public void onBackRequested() {
        this.handleBack();
    }

    /**
     * handle back event
     */
    private void handleBack() {
        // A visible fragment container means a tool is open, so back discards that tool's session
        // and returns to normal mode instead of closing the screen.
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            if (currentFragment instanceof BrushFragment) {
                finishBrush();
            }
            if (currentFragment instanceof CropFragment) {
                finishCrop();
            }
            setEditMode(false);
        } else {
            PhotoEditActivity.this.finish();
        }
    }

    @Override
    public void onRedrawRequested() {
        if (resultImage != null) {
            resultImage.invalidate();
        }
    }

    @Override
    public void onBrushStateChanged() {
        if (brushFragment != null) {
            brushFragment.refreshState();
        }
    }

    @Override
    protected void onDestroy() {
        // The helper is released and its crop info recycled, then the brush is committed and the
        // temp file is deleted.
        super.onDestroy();
        editing = false;
        if (cropHelper != null) {
            cropHelper.release();
            CropInfo cropInfo = cropHelper.getCropInfo();
            if (cropInfo != null) {
                cropInfo.recycle();
            }
        }
        applyBrushState(true);
        deleteTempFile();
    }

    //删除缓存文件
    private void deleteTempFile() {
        String tempFilePath = PathUtils.getTempPath();
        File file = new File(tempFilePath);
        if (file.exists()) {
            FileUtils.delete(file);
        }
        // The temp path is passed to MediaUtils.scanFile whether or not a file was deleted.
        MediaUtils.scanFile(this, tempFilePath);
    }

    private void finishBrush() {
        // Makes sure the layer exists, then reverts the current brush.
        commitDoodle();
        applyBrushState(false);
    }

    private void finishCrop() {
        // Restores the crop and rotation the helper saved earlier and resets the crop view.
        cropHelper.restoreCropAndRotation(cropHelper.getSavedCrop(), cropHelper.getSavedRotation());
        cropHelper.resetCropView();
    }

    /**
     * when an edit is canceled
     *
     * @param type edit type
     */
    @Override
    public void onEditCanceled(String type) {
        // A brush cancel also removes the layer through clearDoodle; any other type is handled as
        // a crop cancel.
        if ("FragmentBrushType".equals(type)) {
            finishBrush();
            clearDoodle();
        } else {
            finishCrop();
        }
        setEditMode(false);
    }

    /**
     * when an edit is confirmed
     *
     * @param type edit type
     */
    @Override
    public void onEditConfirmed(String type) {
        // Any confirm marks the image as changed. A brush confirm notifies the helper and keeps
        // the layer. A crop confirm sets editing, stops cropping, applies the current crop and
        // rotation, and makes the image non-editable.
        brushChanged = true;
        if ("FragmentBrushType".equals(type)) {
            if (cropHelper != null) {
                cropHelper.onBrushConfirmed();
            }
            commitDoodle();
        } else {
            editing = true;
            stopCropping();
            cropHelper.applyCropAndRotation(cropHelper.getCurrentCrop(), cropHelper.getCurrentRotation());
            if (cropHelper != null) {
                cropHelper.setEditable(false);
            }
        }
        setEditMode(false);
    }

    @Override
    public void onRatioSelected(int ratio) {
        // A ratio of 1 passes 0,0 to setAspectRatio; any other value passes 1,1.
        if (ratio == 1) {
            cropHelper.setAspectRatio(0, 0);
        } else {
            cropHelper.setAspectRatio(1, 1);
        }
    }
}
