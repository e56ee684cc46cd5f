/*
 * Shows one image, given by an intent's content URI and image MIME type, in full screen, and
 * offers info, share, delete and edit actions. onCreate checks the intent and then reads the real
 * MIME type on a background thread. The main thread then picks a presenter: GifPreview for GIFs,
 * SubsamplingPreview for everything else. loadPreview then resolves a file path. If it finds one,
 * the presenter loads the file by path. If not, it gets a bitmap decoded from the URI at screen
 * size. PreviewPresenter holds the toolbar, the option buttons and the info dialog that both
 * presenters share.
 */
package com.dorvito.screen.recorder.main.picture.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.DeleteCallbacks;
import com.dorvito.screen.recorder.main.picture.PictureEditActivity;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

public class SinglePicturePreviewActivity extends BaseActivity {
    private static final String TAG = "SinglePicturePreview";
    /**
     * Starts as the intent's type, then is replaced by the type decoded from the image header when
     * one is found. Both setupPreview (GIF or not) and the edit intent read it.
     */
    private String mimeType;
    private boolean isGif;
    /**
     * Created on the main thread only after the background MIME check succeeds, so it is null
     * until then. Every later use is queued on the main thread after setupPreview has run.
     */
    private PreviewPresenter preview;
    /**
     * The intent's data URI. It is non-null once onCreate gets past its checks, and it stays fixed
     * for the life of the activity.
     */
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is added before super.onCreate and before setContentView, so the
        // window is fullscreen from its first layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_single_picture_preview);

        if (getIntent() == null) {
            finish();
            return;
        }
        mimeType = getIntent().getType();
        Logger.debug(TAG, "type:" + mimeType);
        // Rejects empty types and any type without "image" in it, such as "video/mp4". The screen
        // then closes without showing anything.
        if (TextUtils.isEmpty(mimeType) || !mimeType.contains("image")) {
            finish();
            return;
        }

        imageUri = getIntent().getData();
        if (imageUri == null) {
            finish();
            return;
        }
        // Opening a descriptor and decoding headers does I/O, so it runs off the main thread.
        // Every outcome, success or failure, is posted back to the main thread.
        ThreadUtils.executeBackground(() -> {
            final ContentResolver contentResolver = getApplicationContext().getContentResolver();
            if (contentResolver == null) {
                ThreadUtils.executeMain(this::finish);
                return;
            }
            try {
                // Any failure here ends in finish(), including an unreadable URI or a null
                // descriptor. The catch below handles it.
                FileDescriptor fileDescriptor = contentResolver.openFileDescriptor(imageUri, "r").getFileDescriptor();
                String type = readMimeType(fileDescriptor);
                if (!TextUtils.isEmpty(type)) {
                    // The header-decoded type is preferred over the intent's, because the intent's
                    // type may be a generic image type. If decoding yields nothing, the intent's
                    // type is kept.
                    mimeType = type;
                }
                ThreadUtils.executeMain(() -> {
                    // setupPreview must run first. loadPreview's callbacks use the preview field
                    // and the views that setupPreview wires.
                    setupPreview();
                    loadPreview();
                });
            } catch (Exception e) {
                ThreadUtils.executeMain(this::finish);
            }
        });
    }

    /**
     * Resolves the URI to a file path in the background, then feeds the presenter on the main
     * thread. Either the presenter gets a path, or, when no path exists, a bitmap decoded straight
     * from the URI.
     */
    private void loadPreview() {
        ThreadUtils.executeBackground(() -> {
            String path = MediaStoreHelper.getPathFromUri(SinglePicturePreviewActivity.this, imageUri);
            if (path == null) {
                final ContentResolver contentResolver = getApplicationContext().getContentResolver();
                if (contentResolver == null) {
                    ThreadUtils.executeMain(this::finish);
                    return;
                }
                try {
                    // The decode budget is the screen's pixel count. For example, a 1080x1920
                    // screen gives 2,073,600 pixels, and BitmapUtils.decodeSampledBitmap is given
                    // that number as its limit.
                    int reqMaxPixel = DeviceRomUtils.getScreenWidth(SinglePicturePreviewActivity.this)
                            * DeviceRomUtils.getScreenHeight(SinglePicturePreviewActivity.this);
                    ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(imageUri, "r");
                    final Bitmap bitmap = BitmapUtils.decodeSampledBitmap(fileDescriptor.getFileDescriptor(), reqMaxPixel);
                    ThreadUtils.executeMain(() -> {
                        // With no file path there is nothing to share or delete by path. So the
                        // option bar is shown, but share and delete are hidden and no title is
                        // set.
                        preview.setOptionsVisible(false);
                        preview.setBitmap(bitmap);
                    });
                } catch (Exception e) {
                    ThreadUtils.executeMain(this::finish);
                }
            } else {
                ThreadUtils.executeMain(() -> {
                    // The title is set from the path before the image loads. Share, delete and
                    // info work on this same path.
                    preview.setTitleFromPath(path);
                    preview.setOptionsVisible(true);
                    preview.setPath(path);
                });
            }
        });
    }

    /**
     * Decodes only the header because inJustDecodeBounds is set, so no pixel memory is allocated.
     * outMimeType is null when the data is not a decodable image.
     */
    private String readMimeType(FileDescriptor fileDescriptor) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        return options.outMimeType;
    }

    private void setupPreview() {
        // A substring test, so "image/gif" counts as GIF. GIFs go to an ImageView through the
        // image loader, and every other type goes to the subsampling view.
        isGif = mimeType.contains("gif");
        Logger.debug(TAG, "is gif:" + isGif);
        if (isGif) {
            preview = new GifPreview(getWindow().getDecorView(), (ImageView) findViewById(R.id.durec_preview_image_gif));
        } else {
            preview = new SubsamplingPreview(getWindow().getDecorView(), (SubsamplingScaleImageView) findViewById(R.id.durec_preview_image_jpg));
        }
        // setupViews must run before setOptionsVisible or setTitleFromPath, because it looks up
        // the option layout and title view that those methods use.
        preview.setupViews();
        preview.showImageView();
    }

    @Override
    public String getActivityAlias() {
        return TAG;
    }

    /**
     * Holds the behaviour both preview kinds share: toolbar, info dialog, option buttons, show and
     * hide animation, and analytics. Subclasses supply only how a path or a bitmap is drawn, plus
     * the share, delete and edit actions. The content set last through setPath or setBitmap is
     * kept in the path and bitmap fields.
     */
    private abstract class PreviewPresenter<T extends View> {
        protected View rootView;
        protected T imageView;
        protected Bitmap bitmap;
        protected String path;

        public PreviewPresenter(View rootView, T imageView) {
            this.rootView = rootView;
            this.imageView = imageView;
        }

        public void setPath(String path) {
            this.path = path;
            showPath(path);
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            showBitmap(bitmap);
        }

        protected abstract void showPath(String path);

        protected abstract void showBitmap(Bitmap bitmap);

        public void setupViews() {
            // The toolbar height is read once here. hideToolbar and showToolbar use it as the
            // distance both bars slide.
            toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.durec_main_tool_bar_height);
            setupToolbar();
            setupOptionButtons();
        }

        private Toolbar toolbar;
        private ConstraintLayout optionLayout;
        private View toolbarContainer;
        private float toolbarHeight;
        private final int animDuration = 300;
        private TextView titleView;

        final void onToolbarClick(View view) {
            toggleToolbar();
        }

        private void setupToolbar() {
            toolbarContainer = rootView.findViewById(R.id.durec_preview_toolbar);
            toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setBackgroundResource(appstacks.message.R.drawable.msc_center_margin_top_empty_text);
            titleView = toolbar.findViewById(com.calrevel.R.id.abc_screen_content_include);
            // This toolbar item closes the activity.
            toolbar.findViewById(com.calrevel.R.id.abc_list_menu_item_checkbox).setOnClickListener(view -> finish());
            View infoButton = toolbar.findViewById(com.calrevel.R.id.abc_popup_menu_header_item_layout);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener(v -> {
                // A decoded bitmap takes precedence over the path. A path is only used if the file
                // still exists on disk. If neither is available, a toast is shown and no analytics
                // event is logged.
                if (bitmap != null || (path != null && new File(path).exists())) {
                    if (bitmap != null) {
                        showInfoDialog(buildInfoText(new BitmapInfo(bitmap)));
                    } else {
                        showInfoDialog(buildInfoText(new FileInfo(path)));
                    }
                    reportInfoClick();
                } else {
                    ToastUtils.showLong(rootView.getContext(), R.string.durec_image_info_error);
                }
            });
        }

        /**
         * Adapts either a bitmap or a file path to the three values the info dialog needs:
         * dimensions, size text and an optional path.
         */
        private abstract class PreviewInfo<T> {
            T value;

            public PreviewInfo(T value) {
                this.value = value;
            }

            abstract Size getSize();

            abstract String getSizeText();

            abstract String getPath();
        }

        private class BitmapInfo extends PreviewInfo<Bitmap> {
            public BitmapInfo(Bitmap bitmap) {
                super(bitmap);
            }

            @Override
            Size getSize() {
                return new Size(value.getWidth(), value.getHeight());
            }

            @Override
            String getSizeText() {
                int byteCount = value.getByteCount();
                // Uses the bitmap's in-memory byte count, not a file size, because a URI-decoded
                // image has no file to measure.
                return FormatUtils.formatSize(byteCount) + "M";
            }

            @Override
            String getPath() {
                // Returning null leaves the path row out of the info text.
                return null;
            }
        }

        private class FileInfo extends PreviewInfo<String> {
            public FileInfo(String path) {
                super(path);
            }

            @Override
            public Size getSize() {
                return BitmapUtils.getImageSize(value);
            }

            @Override
            public String getSizeText() {
                // File.length() returns 0 for a missing file. The info button only builds this
                // after checking that the file exists.
                long fileLength = new File(value).length();
                return FormatUtils.formatSize(fileLength) + "M";
            }

            @Override
            String getPath() {
                return value;
            }
        }

        private String buildInfoText(PreviewInfo info) {
            StringBuilder content = new StringBuilder();
            Size size = info.getSize();
            String sizeText = info.getSizeText();

            // A LinkedHashMap keeps the rows in insertion order: path (if any), dimensions, then
            // size.
            Map<String, String> maps = new LinkedHashMap<>();
            if (!TextUtils.isEmpty(info.getPath())) {
                maps.put(SinglePicturePreviewActivity.this.getString(appstacks.message.R.string.TextAppearance_AppCompat_SearchResult_Subtitle)
                        , info.getPath());
            }
            maps.put(SinglePicturePreviewActivity.this.getString(appstacks.message.R.string.TextAppearance_AppCompat_Widget_PopupMenu_Small),
                    size.getWidth() + "x" + size.getHeight());

            maps.put(SinglePicturePreviewActivity.this.getString(appstacks.message.R.string.TextAppearance_Design_Counter), sizeText);
            for (String key : maps.keySet()) {
                content.append(key);
                content.append(": ");
                content.append(maps.get(key));
                content.append("\n");
                // Each row ends with two newlines, so the rows are separated by a blank line.
                content.append("\n");
            }
            // This drops the last row's two trailing newlines. For example, "A: 1\n\nB: 2\n\n"
            // becomes "A: 1\n\nB: 2". The map always has the dimensions and size rows, so the text
            // is always longer than two characters here.
            if (content.length() > 2) {
                content.replace(content.length() - 2, content.length(), "");
            }
            return content.toString();
        }

        private void showInfoDialog(String content) {
            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(rootView.getContext());
            builder.setTitle(R.string.durec_image_info);
            TextView view = new TextView(rootView.getContext());
            view.setTextSize(13);
            view.setText(content);
            view.setGravity(Gravity.LEFT);
            builder.setView(view);
            builder.setCancelable(true);
            builder.setCanceledOnTouchOutside(true);
            builder.show();
        }

        private void setupOptionButtons() {
            optionLayout = SinglePicturePreviewActivity.this.findViewById(R.id.durec_option_layout);
            optionLayout.findViewById(R.id.durec_picture_share).setOnClickListener(getShareListener());
            optionLayout.findViewById(R.id.durec_picture_delete).setOnClickListener(getDeleteListener());
            optionLayout.findViewById(R.id.durec_picture_edit).setOnClickListener(getEditListener());
        }

        public abstract OnClickListener getShareListener();

        public abstract OnClickListener getDeleteListener();

        public abstract OnClickListener getEditListener();

        /**
         * The parameter only controls share and delete: both are visible when the image came from
         * a file path. The edit button is hidden in both cases. The layout itself is always made
         * visible.
         */
        public void setOptionsVisible(boolean isFile) {
            optionLayout.setVisibility(View.VISIBLE);
            optionLayout.findViewById(R.id.durec_picture_share).setVisibility(isFile ? View.VISIBLE : View.GONE);
            optionLayout.findViewById(R.id.durec_picture_delete).setVisibility(isFile ? View.VISIBLE : View.GONE);
            optionLayout.findViewById(R.id.durec_picture_edit).setVisibility(View.GONE);
        }

        private void toggleToolbar() {
            // The test reads the container's visibility. That only changes to GONE when the hide
            // animation ends, and to VISIBLE when the show animation starts.
            if (toolbarContainer.getVisibility() == View.VISIBLE) {
                hideToolbar();
            } else {
                showToolbar();
            }
        }

        private void hideToolbar() {
            AnimatorSet set = new AnimatorSet();
            // Slides the toolbar up by its own height while the option bar slides down by the same
            // distance. Both run together for animDuration (300 ms).
            Animator hideToolbars = animateTranslation(toolbarContainer, 0.0f, -toolbarHeight);
            hideToolbars.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The views are hidden only after they have slid away, so the slide stays
                    // visible. This also means toggleToolbar sees the new state only once the
                    // animation ends.
                    toolbarContainer.setVisibility(View.GONE);
                }
            });
            Animator hideOptionButtons = animateTranslation(optionLayout, 0.0f, toolbarHeight);
            hideOptionButtons.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    optionLayout.setVisibility(View.GONE);
                }
            });
            set.playTogether(hideToolbars, hideOptionButtons);
            set.start();
        }

        private ObjectAnimator animateTranslation(View view, float from, float to) {
            ObjectAnimator hideToolbars = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                    from, to);
            hideToolbars.setDuration(animDuration);
            return hideToolbars;
        }

        private void showToolbar() {
            AnimatorSet set = new AnimatorSet();
            // This mirrors hideToolbar. Each bar starts from its off-screen offset and is made
            // visible at animation start, so it can be seen while sliding back to 0.
            Animator showToolbars = animateTranslation(toolbarContainer, -toolbarHeight, 0.0f);
            showToolbars.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toolbarContainer.setVisibility(View.VISIBLE);
                }
            });
            Animator hideOptionButtons = animateTranslation(optionLayout, toolbarHeight, 0.0f);
            hideOptionButtons.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    optionLayout.setVisibility(View.VISIBLE);
                }
            });
            set.playTogether(showToolbars, hideOptionButtons);
            set.start();
        }

        public void setTitleFromPath(String path) {
            if (!TextUtils.isEmpty(path)) {
                //remove folder
                try {
                    // Keeps the text between the last slash and the last dot. For example,
                    // "/sdcard/Pictures/shot.png" becomes "shot".
                    path = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                    titleView.setText(path);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }

        public void showImageView() {
            imageView.setVisibility(View.VISIBLE);
        }

        public void reportInfoClick() {
            Analytics.logKeyValue("local_images", "info_image", null);
        }

        public void reportEditClick() {
            Analytics.logKeyValue("local_images", "edit_image", "local");
        }

        /**
         * These report methods log a fixed category and action. The isGif flag picks the GIF or
         * non-GIF action name, so the same calls serve both presenters.
         */
        public void reportDeleteClick(boolean isGif) {
            Analytics.logKeyValue("local_images", isGif ? "gif_delete" : "delete_image", "preview");
        }

        public void reportDeleteResult(boolean isGif) {
            Analytics.logKeyValue("local_images", isGif ? "gif_delete_success" : "delete_image_success", "preview");
        }

        public void reportDeleteFail(boolean isGif) {
            Analytics.logKeyValue("local_images", isGif ? "gif_delete_fail" : "delete_image_fail", "preview");
        }

        public void reportShareGif(String label) {
            Analytics.logKeyValue("record_details", "share_gif", label);
        }

        public void reportShareImage(String label) {
            Analytics.logKeyValue("local_images", "share_image", label);
        }

    }

    private class GifPreview extends PreviewPresenter<ImageView> {

        public GifPreview(View rootView, ImageView imageView) {
            super(rootView, imageView);
        }

        @Override
        public void showPath(String path) {
            // No load is started when the view has no context or its activity is finishing or
            // destroyed, because the activity may close before the load runs.
            if (rootView.getContext() == null) {
                return;
            }
            if (rootView.getContext() instanceof Activity) {
                Activity activity = (Activity) rootView.getContext();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
            }
            // GIFs are loaded by path through the image loader as an animated GIF, with a
            // placeholder shown while loading. DiskCacheStrategy.DATA caches the source data.
            ImageLoader.with(rootView.getContext()).asGif().load(path)
                    .apply(new RequestOptions().placeholder(appstacks.message.R.drawable.action_menu_presenter).diskCacheStrategy(DiskCacheStrategy.DATA))
                    .into(imageView);
        }

        /**
         * A GIF has no bitmap form here. When the URI has no file path, this shows the placeholder
         * drawable in place of the decoded bitmap.
         */
        @Override
        @Deprecated
        public void showBitmap(Bitmap bitmap) {
            (imageView).setImageDrawable(
                    rootView.getContext().getDrawable(appstacks.message.R.drawable.action_menu_presenter));
        }

        @Override
        public OnClickListener getShareListener() {
            return v -> {
                MediaLauncher.shareGif(SinglePicturePreviewActivity.this, path, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShared(String shareVia, String sharePage, String type) {
                        // The share label joins "preview_", the share target and, when present,
                        // the share page. For example, target "x" and page "y" give "preview_x_y",
                        // and an empty page gives "preview_x".
                        String sharePageView = "preview_" + shareVia +
                                (TextUtils.isEmpty(sharePage) ? "" : "_" + sharePage);
                        reportShareGif(sharePageView);
                    }

                    @Override
                    public String transformPath(String shareVia, String sharePage) {
                        return ShareTextResolver.transformPath(this,shareVia,sharePage);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // The click is logged right after shareGif is called. The onShared callback above
                // reports the completed share separately.
                Analytics.logKeyValue("record_details", "share_gif_click", "preview");
            };
        }

        @Override
        public OnClickListener getEditListener() {
            return v -> {
                MediaLauncher.openPictureEditActivity(SinglePicturePreviewActivity.this,
                        path, 0);
                reportEditClick();
                finish();
            };
        }

        @Override
        public OnClickListener getDeleteListener() {
            return v -> {
                MediaLauncher.deletePhoto(SinglePicturePreviewActivity.this, this.path, new DeleteCallbacks.DeleteListener() {
                    @Override
                    public void onDeleteSuccess() {
                        // The delete result may arrive after the screen has begun closing. In that
                        // case it does nothing, so finish is not called twice and no success is
                        // reported.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        finish();
                        reportDeleteResult(true);
                    }

                    @Override
                    public void onDeleteFail() {
                        reportDeleteFail(true);
                    }
                });
                reportDeleteClick(true);
            };
        }
    }

    private class SubsamplingPreview extends PreviewPresenter<SubsamplingScaleImageView> {

        public SubsamplingPreview(View rootView, SubsamplingScaleImageView imageView) {
            super(rootView, imageView);
        }

        @Override
        public void showPath(String path) {
            // Paths starting with "http" are parsed as URIs, and everything else is treated as a
            // local file.
            Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));
            // Reading headers and decoding the preview bitmap run in the background. Only
            // displayBitmap switches back to the main thread.
            ThreadUtils.executeBackground(() -> {
                Context context = rootView.getContext();
                // This is the scale that fits the image width to the screen width. For example, a
                // 540-pixel-wide image on a 1080-pixel screen gives 2.0.
                float scale = computeFitScale(context, path);
                //compute target display size
                float[] size = computeDisplaySize(context, path);
                // The computed size is only checked for being positive. A non-positive value means
                // the image bounds could not be read, so nothing is displayed.
                if (size[0] <= 0 || size[1] <= 0) {
                    return;
                }
                ImageSource imageSource = ImageSource.uri(uri);
                //compute image size
                int[] imageSize = readImageBounds(path);
                if (imageSize[0] <= 0 || imageSize[1] <= 0) {
                    return;
                }
                // SubsamplingScaleImageView needs the full image dimensions when a preview image
                // is supplied alongside the main source. That is why these are set before
                // setImage.
                imageSource.dimensions(imageSize[0], imageSize[1]);

                //sampled size
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The low-resolution preview is decoded with a sample size from BitmapUtils, sized
                // against the screen. The view shows it while it tiles the full-resolution source
                // from the URI.
                options.inSampleSize = BitmapUtils.calculateInSampleSize(new Size(imageSize[0], imageSize[1]),
                        DeviceRomUtils.getScreenWidth(context), DeviceRomUtils.getScreenHeight(context));
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                // A failed decode leaves the view empty rather than passing a null preview to
                // setImage.
                if (bitmap == null) {
                    return;
                }
                displayBitmap(path, scale, bitmap, imageSource);

            });
        }

        /**
         * Applies the scale settings, EXIF rotation and both image sources on the main thread.
         * Every view call must be made there.
         */
        private void displayBitmap(String path, float scale, Bitmap bitmap, ImageSource imageSource) {
            ThreadUtils.executeMain(() -> {
                if (imageView != null) {
                    // Only images narrower than the screen get this setup. The minimum is set to
                    // 1.0 and the maximum to the fit scale, so in the example above zoom ranges
                    // from 1.0 to 2.0.
                    if (scale > 1.0f) {
                        imageView.setMinimumScaleType(3);
                        imageView.setMinScale(1.0f);
                        //when double tap,only scale at the max scale
                        imageView.setMaxScale(scale);
                    }
                    // The orientation is set before setImage so the image is drawn with its stored
                    // rotation from the start.
                    final int rotation = FileHelper.getImageRotation(path);
                    imageView.setOrientation(rotation);
                    imageView.setDoubleTapZoomScale(scale);
                    imageView.setImage(imageSource, ImageSource.bitmap(bitmap));
                    // Once the image has loaded, it animates to the fit scale centred at (0,0). In
                    // the 540-pixel example it zooms to 2.0 and fills the screen width.
                    if (scale != 0) {
                        imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
                            @Override
                            public void onImageLoaded() {
                                imageView.animateScaleAndCenter(scale, new PointF(0, 0)).start();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void showBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            (imageView).setImage(ImageSource.bitmap(bitmap));
        }

        /**
         * Returns 0 when the header reports a zero width or height. Otherwise it returns the
         * screen width divided by the image width.
         */
        private float computeFitScale(Context context, String path) {
            int[] imageSize = readImageBounds(path);
            if (imageSize[0] == 0 || imageSize[1] == 0) {
                return 0;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels / (float) imageSize[0];
        }

        //compute initial display size
        private float[] computeDisplaySize(Context context, String path) {
            int[] imageSize = readImageBounds(path);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            if (imageSize[0] == 0 || imageSize[1] == 0) {
                return new float[]{0, 0};
            }
            int targetWidth = metrics.widthPixels;
            int targetHeight = metrics.heightPixels;
            float pixel = Math.min(targetWidth / (float) imageSize[0], targetHeight / (float) imageSize[1]);
            return new float[]{imageSize[0] * pixel, imageSize[1] * pixel};
        }

        /**
         * Decodes the header only, so it reads only the image bounds. Both computeFitScale and
         * computeDisplaySize call it again for the same path.
         */
        private int[] readImageBounds(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            return new int[]{options.outWidth, options.outHeight};
        }

        @Override
        public OnClickListener getShareListener() {
            return v -> {
                // Shares the file at the stored path, which is set only when the image came from a
                // file path. The label follows the same "preview_" pattern as the GIF share.
                MediaLauncher.shareImage(SinglePicturePreviewActivity.this, path, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShared(String shareVia, String sharePage, String type) {
                        String sharePageView = "preview_" + shareVia +
                                (TextUtils.isEmpty(sharePage) ? "" : "_" + sharePage);
                        reportShareImage(sharePageView);
                    }

                    @Override
                    public String transformPath(String shareVia, String sharePage) {
                        return ShareTextResolver.transformPath(this,shareVia,sharePage);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            };
        }

        @Override
        public OnClickListener getDeleteListener() {
            return v -> {
                MediaLauncher.deletePhoto(SinglePicturePreviewActivity.this, this.path, new DeleteCallbacks.DeleteListener() {
                    @Override
                    public void onDeleteSuccess() {
                        // The screen closes only when the deletion succeeds and the activity is
                        // still open. A failure leaves the preview open and logs a failed delete.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        finish();
                        reportDeleteResult(false);
                    }

                    @Override
                    public void onDeleteFail() {
                        reportDeleteFail(false);
                    }
                });
                reportDeleteClick(false);
            };
        }

        @Override
        public OnClickListener getEditListener() {
            return v -> {
                // With no file path, the editor is opened with the original URI and the resolved
                // MIME type. With a path, it goes through MediaLauncher as the GIF presenter does.
                if (path == null) {
                    Intent intent = new Intent(rootView.getContext(), PictureEditActivity.class);
                    intent.setDataAndType(imageUri,mimeType);
                    startActivity(intent);
                } else {
                    MediaLauncher.openPictureEditActivity(SinglePicturePreviewActivity.this,
                            path, 0);
                }
                reportEditClick();
                // The preview closes after opening the editor, so going back from the editor does
                // not return to this screen.
                finish();
            };
        }
    }
}
