/*
 * Lets the user size and swap an image watermark on the inherited preview. It opens either for a
 * new image path, adding an item scaled to at most a third of the screen's shorter side, or for an
 * existing item id, restoring that item's scale. A seek bar holds scale factors times 100000,
 * offset by progressMin, and each user move resizes the item as fractions of screen width and
 * height. Picking a new image removes the current item and recreates it at the same index with the
 * same id. Screen size is cached in onCreate before any of this arithmetic runs.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.BaseWatermarkActivity;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettings;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class WatermarkStyleEditActivity extends BaseWatermarkActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private TextView saveButton;
    private TextView nameView;
    private ImageView changeImageButton;
    private ImageView imagePreview;
    private SeekBar sizeSeekBar;
    private TextView minSizeLabel;
    private TextView maxSizeLabel;
    /**
     * The item being edited; it stays null when the id names no image item or there is no preview
     * view, and the picker result and seek bar then do nothing.
     */
    private ImageItemInfo currentItem;
    /**
     * progressMin, lastProgress and progressMax are scale factors times 100000; seek bar progress
     * is the factor minus progressMin.
     */
    private int progressMin;
    private int lastProgress;
    private int progressMax;
    /**
     * Pixel size of the image at path and its longer side, refreshed by exitFullscreen whenever
     * the path is used.
     */
    private Size originSize;
    private String path;
    private int originMax;
    /**
     * -1 when opened by startForImage, which means a new item is added instead of an existing one
     * being restored.
     */
    private int itemId;
    private int screenWidth;
    private int screenShortest;
    private int screenHeight;

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // resetView comes from the base class and runs before the screen closes.
            resetView();
            finish();
        }
    };

    @Override
    public String getActivityAlias() {
        return "图片水印编辑页面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image path arrives under extra_text; when the screen is opened for an existing id it
        // is absent and is filled in from the stored item.
        path = getIntent().getStringExtra("extra_text");
        itemId = getIntent().getIntExtra("extra_id", -1);
        // Caches the screen size; this must run before setupSizeSeekBar or setPreviewSize, which
        // divide by these values.
        unregisterQuitReceiver();
        afterSave();

        View view = new View(this);
        // A 24 dp empty spacer used as the top view.
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, WindowGeometry.dpToPx(this, 24.0f));
        view.setLayoutParams(topParams);
        addTopView(view);

        setTopAreaVisible(true);

        // Inflates the edit panel and assigns the name, thumbnail and seek bar fields that later
        // size updates write to.
        addBottomView(onPreviewChanged());
        setBottomAreaVisible(true);

        Logger.log("wtrmrkstyledtctvty", "platform = " + WatermarkSettings.getMode());
        Logger.log("wtrmrkstyledtctvty", "platform = " + WatermarkSettings.getOrientation());
        Logger.log("wtrmrkstyledtctvty", "path = " + path);
    }

    @Override
    protected void onWatermarksLoaded(List<WatermarkItem> watermarks) {
        super.onWatermarksLoaded(watermarks);

        // A new image is sized and added; the -1 pair makes setPreviewSize append rather than
        // insert.
        if (itemId < 0) {
            setPreviewSize(-1, -1);
        } else {
            WatermarkItem item = previewView.getItem(itemId);

            // An id that names a text item, or no item, leaves currentItem null, and nothing is
            // selected.
            if (item instanceof ImageItemInfo) {
                currentItem = (ImageItemInfo) item;
                path = currentItem.path;
                restoreItem(currentItem);
            }
        }

        if (currentItem != null) {
            previewView.selectItem(currentItem.id);
        }
    }

    private void unregisterQuitReceiver() {
        screenWidth = DeviceRomUtils.getRealScreenWidth(this);
        screenHeight = DeviceRomUtils.getRealScreenHeight(this);
        screenShortest = Math.min(screenWidth, screenHeight);
    }

    private void afterSave() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.durec_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_image_Watermark);
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back button differs from the system back key: for an active item it
                // calls showSettings instead of closing.
                if (currentItem != null && isWatermarkActive(currentItem.id)) {
                    showSettings();
                } else {
                    finish();
                }
            }
        });
        saveButton = (TextView) findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu);
        saveButton.setOnClickListener(saveClickListener);
    }

    private View onPreviewChanged() {
        View view = LayoutInflater.from(this).inflate(R.layout.durec_layout_image_watermark_edit_layout, null);
        nameView = (TextView) view.findViewById(R.id.tv_image_watermark_edit_name);
        changeImageButton = (ImageView) view.findViewById(R.id.iv_image_watermark_change_image_icon);
        changeImageButton.setOnClickListener(this);
        imagePreview = (ImageView) view.findViewById(R.id.iv_image_watermark_image);
        sizeSeekBar = (SeekBar) view.findViewById(R.id.image_watermark_edit_size_seek_bar);
        sizeSeekBar.setOnSeekBarChangeListener(this);
        minSizeLabel = (TextView) view.findViewById(R.id.tv_image_watermark_size_min);
        maxSizeLabel = (TextView) view.findViewById(R.id.tv_image_watermark_size_max);
        return view;
    }

    private void setPreviewSize(int index, int id) {
        exitFullscreen();
        enterFullscreen();

        // A copy, so scaling here leaves originSize as the unscaled base for the seek bar.
        Size image = new Size(originSize.getWidth(), originSize.getHeight());
        float ratio = 1f;
        int actualMax = originMax;
        int expectedMax = screenShortest / 3;

        // if the longest dimension of the image is longer than expectedMax,
        // we need to scale the image
        if (actualMax > expectedMax) {
            // Example: a shorter side of 1080 gives expectedMax 360; a 1200x600 image gives ratio
            // 1080/3/1200 = 0.3 and a 360x180 item, stored as 360/1080 of screen width and
            // 180/screenHeight of screen height.
            ratio = screenShortest * 1f / 3 / originMax;
            image.setWidth((int) (image.getWidth() * ratio));
            image.setHeight((int) (image.getHeight() * ratio));
        }

        setupSizeSeekBar(ratio);

        if (index < 0 || id < 0) {
            // A negative index or id appends a new item; otherwise the item goes back at index
            // with its old id.
            createItem(path, toWidthRatio(image.getWidth()), toHeightRatio(image.getHeight()));
        } else {
            createItemAt(path, toWidthRatio(image.getWidth()), toHeightRatio(image.getHeight()), index, id);
        }
    }

    private void exitFullscreen() {
        originSize = BitmapUtils.getImageSize(path, false);
        originMax = Math.max(originSize.getWidth(), originSize.getHeight());

        // A zero size falls back to the shorter screen side, so the divisions by originMax stay
        // finite.
        if (originMax == 0) {
            originMax = screenShortest;
        }

        Logger.log("wtrmrkstyledtctvty", "origin w = " + originSize.getWidth() + ", origin h = " + originSize.getHeight());
        Logger.log("wtrmrkstyledtctvty", "screen shortest = " + screenShortest);
    }

    private void setupSizeSeekBar(float ratio) {
        // The range runs from the factor that makes the longer side one eighth of the shorter
        // screen side (or 1 if the image is already that small) up to the factor that makes it
        // equal to that side. With originMax 1200 and a shorter side of 1080, min is 11250, max is
        // 90000, progressMax is 78750, and ratio 0.3 sets progress to 30000 - 11250 = 18750.
        int copyRatio = (int) (ratio * 100000);
        float minRatio = screenShortest * 1f / originMax;
        float actualMinRatio = originMax > screenShortest / 8 ? screenShortest * 1f / 8 / originMax : 1;
        int min = (int) (actualMinRatio * 100000);
        int max = (int) (minRatio * 100000);
        // The clamp keeps progressMax from going negative.
        max = max < min ? min : max;

        this.progressMax = max - min;
        progressMin = min;
        sizeSeekBar.setMax(progressMax);

        // setProgress called from code reaches onProgressChanged with fromUser false, so the item
        // is not resized here.
        sizeSeekBar.setProgress(copyRatio - progressMin);
    }

    private void restoreItem(ImageItemInfo item) {
        if (item == null) {
            return;
        }

        // The order differs from setPreviewSize; either order works, since enterFullscreen needs
        // only path and exitFullscreen just has to run before the width read below.
        enterFullscreen();
        exitFullscreen();

        int w = originSize.getWidth();
        // Inverts toWidthRatio: a stored widthRatio of 360/1080 on a 1080-wide screen with a 1200
        // px image gives back 0.3. Only the width is used to recover the factor.
        float ratio = item.widthRatio * screenWidth / w;
        setupSizeSeekBar(ratio);
    }

    private void enterFullscreen() {
        // Shows the current path's file name and thumbnail in the panel.
        nameView.setText(getFileName(path));
        ImageLoader.with(this).load(path).into(imagePreview);
    }

    private float toWidthRatio(int w) {
        // Width and height are divided by different screen dimensions, so the two fractions differ
        // even for a square image.
        return w * 1f / screenWidth;
    }

    private float toHeightRatio(int h) {
        return h * 1f / screenHeight;
    }

    private void createItemAt(String path, float w, float h, int index, int id) {
        if (previewView != null) {
            // currentItem becomes the returned item and no longer refers to any removed one.
            currentItem = previewView.insertImageItem(path, w, h, index, id);
        }
    }

    private void createItem(String path, float w, float h) {
        if (previewView != null) {
            currentItem = previewView.addImageItem(path, w, h);
        }
    }

    private void applyScale(float w, float h, int id) {
        if (previewView != null) {
            previewView.resizeItem(w, h, id);
        }
    }

    private int findItemIndex(int id) {
        if (previewView != null) {
            // Removes the item from the preview and returns removeItem's result, which
            // onActivityResult uses as the reinsertion index; without a preview view it returns
            // -1, which sends setPreviewSize down the append path.
            return previewView.removeItem(id);
        }
        return -1;
    }

    private String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        // Takes the text after the last character with code 47; no such character, or one at the
        // very end, gives an empty label rather than the whole path.
        int start = path.lastIndexOf(47);
        if (start < 0 || start >= path.length() - 1) {
            return "";
        }

        return path.substring(start + 1);
    }

    @Override
    public void onBackPressed() {
        // setShareGuideEnabled is told whether the item is active, then super finishes as usual.
        if (currentItem != null) {
            boolean accepted = isWatermarkActive(currentItem.id);
            setShareGuideEnabled(accepted);
        }
        super.onBackPressed();
    }

    public static void startForImage(Activity activity, String path, int requestCode) {
        // An empty path launches nothing, so the caller gets no result for its request code.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        Intent intent = new Intent(activity, WatermarkStyleEditActivity.class);
        intent.putExtra("extra_text", path);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForItem(Activity activity, int id, int requestCode) {
        Intent intent = new Intent(activity, WatermarkStyleEditActivity.class);
        // No path is sent; onWatermarksLoaded reads it from the stored item with this id.
        intent.putExtra("extra_id", id);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        if (v == changeImageButton) {
            openImagePicker();
            // Reported when the picker opens, whether or not an image is then chosen.
            WatermarkReporter.reportImageEdit(getPlatformTag());
        }
    }

    private String getPlatformTag() {
        return WatermarkSettings.isLive() ? "live" : "record";
    }

    private void openImagePicker() {
        // Picks one image with no camera, GIF or video; request code 512 is what onActivityResult
        // checks for.
        MediaPicker.newBuilder()
                .setShowCamera(false)
                .setMediaType(2)
                .setMaxCount(1)
                .setShowGif(false)
                .setShowVideo(false)
                .start(this, 512);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of -1 with data for request 512 is handled; any other result leaves
        // the item as it was.
        if (requestCode == 512 && resultCode == -1 && data != null) {
            List<ImageItem> medias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (medias != null && medias.size() > 0) {
                ImageItem image = medias.get(0);
                if (!TextUtils.isEmpty(image.getName())) {
                    if (currentItem != null) {
                        WatermarkReporter.reportImageChoose(getPlatformTag());
                        // The picked item's getName value is used as the new file path.
                        path = image.getName();
                        // The current item is removed first; decrementIndex then lowers the shared
                        // counter before setPreviewSize rebuilds the item at the same index with
                        // the same id, sized for the new image.
                        int index = findItemIndex(currentItem.id);
                        WatermarkSettings.decrementIndex();
                        setPreviewSize(index, currentItem.id);
                    }
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Converts back to the absolute factor times 100000.
        int copy = progress + progressMin;

        if (currentItem != null && fromUser) {
            // Compared with lastProgress to highlight the max label while growing and the min
            // label while shrinking.
            boolean isForward = copy > lastProgress;

            if (isForward) {
                maxSizeLabel.setTextColor(getResources().getColor(com.calrevel.R.color.tooltip_frame_dark));
                minSizeLabel.setTextColor(getResources().getColor(appstacks.message.R.color.design_snackbar_padding_horizontal));
            } else {
                maxSizeLabel.setTextColor(getResources().getColor(appstacks.message.R.color.design_snackbar_padding_horizontal));
                minSizeLabel.setTextColor(getResources().getColor(com.calrevel.R.color.tooltip_frame_dark));
            }

            lastProgress = copy;
            float ratio = copy * 1f / 100000;
            // Rounds to whole pixels: with progress 18750 and progressMin 11250 the factor is 0.3,
            // so 1200x600 gives 360.5 and 180.5, cut to 360 and 180.
            int w = (int) (originSize.getWidth() * ratio + 0.5);
            int h = (int) (originSize.getHeight() * ratio + 0.5);
            Logger.log("wtrmrkstyledtctvty", "onProgressChanged : w = " + w + "  h = " + h);
            float rawW = toWidthRatio(w);
            applyScale(rawW, toHeightRatio(h), currentItem.id);
            Logger.log("wtrmrkstyledtctvty", "onProgressChanged : widthRatio = " + rawW);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // kept in the same offset scale as onProgressChanged compares against
        lastProgress = seekBar.getProgress() + progressMin;
        WatermarkReporter.reportImageSize(getPlatformTag());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Both labels go back to one color when the drag ends.
        maxSizeLabel.setTextColor(getResources().getColor(appstacks.message.R.color.design_snackbar_padding_horizontal));
        minSizeLabel.setTextColor(getResources().getColor(appstacks.message.R.color.design_snackbar_padding_horizontal));
    }
}
