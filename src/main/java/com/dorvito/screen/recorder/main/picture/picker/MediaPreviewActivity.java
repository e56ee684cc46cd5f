/*
 * Shows a full-screen, swipeable preview of one or more images and works in one of two modes read
 * from the intent. In mode 0 it offers image info, share, delete and edit actions. In mode 1 it
 * lets the user pick images up to a maximum count and returns the picked list when finishing.
 * onCreate gathers paths, either from a PathListStore entry named by the intent or from an image
 * URI in the intent data, resolving the URI off the main thread. It then builds the toolbar,
 * option bar and MediaPreviewFragment on the main thread. The fragment's page listener keeps
 * currentPath, the GIF-dependent options and the selection badge in step, and taps on the fragment
 * toggle both bars with a slide animation.
 */
package com.dorvito.screen.recorder.main.picture.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;
import com.dorvito.capturefree.recorder.module.rate.RateGuard;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.DeleteCallbacks;
import com.dorvito.screen.recorder.main.picture.picker.adapter.PathListStore;
import com.dorvito.screen.recorder.main.picture.picker.music.MediaPreviewFragment;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A preview page for image.
 */
public class MediaPreviewActivity extends BaseActivity {
    /**
     * Static, so every instance shares it; each onCreate refreshes it from the toolbar dimension,
     * and it is the distance both bars slide when hidden or shown.
     */
    private static float toolbarHeight;
    private Toolbar toolbar;
    private TextView titleView;
    private LinearLayout optionLayout;
    private MediaPreviewFragment previewFragment;
    private String currentPath;
    /**
     * 0 shows the info button and option bar, 1 shows the selection toggle; it comes from the
     * "mode" extra and defaults to 0.
     */
    private int mode;
    /**
     * Set only in mode 1, from the "paths" extra. The select toggle mutates it, and finish()
     * returns it as "pathList".
     */
    private ArrayList<String> selectedPaths;
    private TextView selectView;
    private int maxCount;
    private View toolbarLayout;
    /**
     * The "from" extra; onDestroy checks it against "notification" and "pictureEdit".
     */
    private String fromSource;

    @Override
    protected void onStart() {
        super.onStart();
        AppConfig.inPreview = true;
        showSettings();
    }

    private void showSettings() {
        // Float windows 2 and 126 are always hidden; window 8 is hidden only when
        // AppConfig.allowBrush is false.
        GlobalFloatWindowManager.hide(2);
        if (!AppConfig.allowBrush) {
            GlobalFloatWindowManager.hide(8);
        }
        GlobalFloatWindowManager.hide(126);
    }

    @Override
    protected void onStop() {
        // Clears the preview flag; window 126 is shown again only when
        // DuRecorderModules.allReady() returns false.
        super.onStop();
        AppConfig.inPreview = false;
        if (DuRecorderModules.allReady()) {
            return;
        }
        unregisterQuitReceiver();
    }

    private void unregisterQuitReceiver() {
        // Despite its name, this shows float window 126 with open_menu set to false and brush_type
        // set to "drag"; nothing is unregistered here.
        Bundle options = new Bundle();
        options.putBoolean("open_menu", false);
        options.putString("brush_type", "drag");
        GlobalFloatWindowManager.show(
                MediaPreviewActivity.this,
                126,
                options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is added before super.onCreate so the window starts without the
        // status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // A path list can be handed over through PathListStore under a key. It is copied and then
        // removed from the store, so each key is consumed only once.
        final String pathKey = getIntent().getStringExtra("preview_path_list_key");
        final ArrayList<String> cachedPaths = new ArrayList<>();
        if (!TextUtils.isEmpty(pathKey)) {
            final ArrayList<String> list = PathListStore.getPathList(pathKey);
            if (list != null) {
                cachedPaths.addAll(list);
                PathListStore.removePathList(pathKey);
            }
        }

        toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.durec_main_tool_bar_height);

        setContentView(R.layout.durec_picture_preview);

        Intent intent = getIntent();

        final int initItem = intent.getIntExtra("current_item", 0);

        // Resolving a content URI to a file path can query the MediaStore, so it runs in the
        // background. The UI is built back on the main thread once the result is known.
        ThreadUtils.executeAsync(new Runnable() {
            @Override
            public void run() {
                final List<String> intentPaths = loadIntentPaths();
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been closed while the lookup ran; building
                        // fragments then would touch a dead activity.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // A path resolved from the intent data wins over the PathListStore list;
                        // with neither there is nothing to show, so the page closes.
                        List<String> list = intentPaths != null ? intentPaths : cachedPaths;
                        if (list == null || list.isEmpty()) {
                            finish();
                            return;
                        }
                        if (mode == 1) {
                            selectedPaths = MediaPreviewActivity.this.getIntent().getStringArrayListExtra("paths");
                            maxCount = MediaPreviewActivity.this.getIntent().getIntExtra("maxCount", 0);
                        }
                        setupFragment(list, initItem);
                    }
                });
            }
        });

        fromSource = getIntent().getStringExtra("from");

        mode = getIntent().getIntExtra("mode", 0);
    }

    /**
     * Toolbar and option bar are set up first, because the page listener calls setOptionVisibility
     * and syncSelection, which need optionLayout and selectView. The fragment is created only
     * once.
     */
    private void setupFragment(List<String> list, int initItem) {
        initToolbar();
        initOptionLayout();
        if (previewFragment == null) {
            final List<String> paths = list;
            previewFragment = MediaPreviewFragment.newInstance(paths, initItem);
            previewFragment.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetView();
                }
            });

            previewFragment.setPageListener(new MediaPreviewFragment.PageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // currentPath is updated only here. The select toggle adds or removes this
                    // value, so it follows page changes rather than getCurrentPath().
                    currentPath = paths.get(position);
                    updateGifOption(currentPath);
                    syncSelection(currentPath);
                }
            });
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, previewFragment)
                    .commit();
            // Runs the add transaction at once so the fragment is attached before any later call
            // reads its position or paths.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * A path counts as a GIF when ".gif" occurs after index 0; for example "a.gif" has it at 1.
     * GIFs hide only the edit button; other paths show all three.
     */
    private void updateGifOption(String path) {
        if (TextUtils.isEmpty(path) || path.lastIndexOf(".gif") <= 0) {
            setOptionVisibility(
                    View.VISIBLE, View.VISIBLE, View.VISIBLE);
        } else {
            setOptionVisibility(
                    View.VISIBLE, View.VISIBLE, View.GONE);
        }
    }

    /**
     * Returns a one-element list only when the intent's MIME type contains "image", it carries a
     * data URI, and MediaStoreHelper maps that URI to a path; in any other case it returns null.
     */
    private List<String> loadIntentPaths() {
        Intent intent = getIntent();

        if (intent != null) {
            String dataType = intent.getType();
            if (!TextUtils.isEmpty(dataType)) {
                if (dataType.contains("image")) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        String path = MediaStoreHelper.getPathFromUri(this, uri);
                        if (path != null) {
                            List<String> list = new ArrayList<>();
                            list.add(path);
                            return list;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.remove("android:support:fragments");
        }
    }

    @Override
    public String getActivityAlias() {
        return "图片预览页面";
    }

    private void initToolbar() {
        toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.show_gallery_loading_height);
        titleView = (TextView) toolbar.findViewById(R.id.title);
        View backView = toolbar.findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Mode 0 shows the info button, which opens a dialog for the page currently visible in the
        // fragment.
        if (mode == 0) {
            View infoView = toolbar.findViewById(R.id.image_info);
            infoView.setVisibility(View.VISIBLE);
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageInfo(getCurrentPath());
                    reportInfoClick();
                }
            });
        } else if (mode == 1) {
            selectView = (TextView) toolbar.findViewById(R.id.select);
            selectView.setVisibility(View.VISIBLE);
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle's selected state says whether currentPath is already picked.
                    // Deselecting clears the badge; selecting numbers the new item size + 1. With
                    // maxCount 9 and 9 paths picked, 9 + 1 > 9, so a toast is shown and nothing
                    // changes.
                    boolean isSelected = selectView.isSelected();
                    if (isSelected) {
                        updateSelectIndex(false, -1);
                    } else {
                        if (selectedPaths.size() + 1 > maxCount) {
                            ToastUtils.showLong(getString(R.string.__picker_over_max_count_tips, maxCount));
                            return;
                        }
                        updateSelectIndex(true, selectedPaths.size());
                    }
                    // The list is changed only after the badge is updated, because the new badge
                    // number is read from the size before the add.
                    if (isSelected) {
                        selectedPaths.remove(currentPath);
                    } else {
                        selectedPaths.add(currentPath);
                    }
                    reportCheckboxClick(isSelected);
                }
            });
        }
    }

    /**
     * Lights the select badge when the path is in selectedPaths, numbered by its position. With
     * selectedPaths [a, b] and path b, index 1 shows "2". It does nothing outside mode 1 or before
     * the toolbar exists.
     */
    private void syncSelection(String path) {
        if (mode != 1 || selectedPaths == null || selectView == null) {
            return;
        }
        boolean isSelected = false;
        int index = -1;
        for (String selectedPath : selectedPaths) {
            if (TextUtils.equals(selectedPath, path)) {
                index = selectedPaths.indexOf(path);
                isSelected = true;
                break;
            }
        }
        updateSelectIndex(isSelected, index);
    }

    private void updateSelectIndex(boolean isSelected, int index) {
        if (selectView == null) {
            return;
        }
        if (isSelected) {
            // The badge is 1-based, so index 0 shows "1".
            selectView.setText(String.valueOf(index + 1));
        } else {
            selectView.setText("");
        }
        selectView.setSelected(isSelected);
    }

    private void showImageInfo(String path) {
        // A null or vanished file gets an error toast instead of an info dialog.
        if (path == null || !new File(path).exists()) {
            ToastUtils.showLong(this, R.string.durec_image_info_error);
            return;
        }
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this);
        builder.setTitle(R.string.durec_image_info);
        TextView textView = new TextView(this);
        textView.setTextSize(13);
        textView.setText(buildImageInfo(path));
        textView.setGravity(Gravity.LEFT);
        builder.setContentView(textView);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);
        builder.show();
    }

    /**
     * Builds lines of "label: value" for the path, the pixel size as width x height, and the file
     * size from FormatUtils with "M" appended. Entries are separated by a blank line.
     */
    private String buildImageInfo(String path) {
        StringBuilder sb = new StringBuilder();
        Size size = BitmapUtils.getImageSize(path);
        String fileSize = FormatUtils.formatSize(new File(path).length()) + "M";
        // LinkedHashMap keeps the three entries in insertion order, so the dialog lists path, size
        // and file size in that order.
        final Map<String, String> map = new LinkedHashMap<String, String>();
        map.put(getString(R.string.durec_image_info_path), path);
        map.put(getString(R.string.durec_image_info_size), size.getWidth() + "x" + size.getHeight());
        map.put(getString(R.string.durec_image_info_file_size), fileSize);

        for (String key : map.keySet()) {
            sb.append(key).append(": ").append(map.get(key)).append("\n").append("\n");
        }

        // Each entry ends in two newlines; the last two are cut so the text does not end in a
        // blank line.
        if (sb.length() > 2) {
            sb.replace(sb.length() - 2, sb.length(), "");
        }
        return sb.toString();
    }

    /**
     * Only mode 0 has an option bar; in mode 1 optionLayout stays null, and every later use of it
     * is guarded by a mode == 0 check.
     */
    private void initOptionLayout() {
        if (mode == 0) {
            optionLayout = (LinearLayout) findViewById(R.id.durec_option_layout);
            optionLayout.setVisibility(View.VISIBLE);
            optionLayout.findViewById(R.id.durec_picture_share).setOnClickListener(shareClickListener);
            optionLayout.findViewById(R.id.durec_picture_delete).setOnClickListener(deleteClickListener);
            optionLayout.findViewById(R.id.durec_picture_edit).setOnClickListener(editClickListener);
        }
    }

    private void setOptionVisibility(int share, int delete, int edit) {
        if (mode == 0) {
            optionLayout
                    .findViewById(R.id.durec_picture_share)
                    .setVisibility(share);
            optionLayout
                    .findViewById(R.id.durec_picture_delete)
                    .setVisibility(delete);
            optionLayout
                    .findViewById(R.id.durec_picture_edit)
                    .setVisibility(edit);
        }
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String path = getCurrentPath();
            // Uses the same test as updateGifOption: a GIF is shared with sharePicture, any other
            // image with shareImage.
            boolean gif = !TextUtils.isEmpty(path) && path.indexOf(".gif") > 0;
            if (gif) {
                MediaLauncher.sharePicture(MediaPreviewActivity.this,
                        path, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShared(String pkgName,
                                         String startActivity, String screen) {
                        // The analytics key is "preview_" plus the package, plus "_" and the
                        // activity when one is given. For package "pkg" and activity "Main" it is
                        // "preview_pkg_Main".
                        final String finalKeyName =
                                "preview_" + pkgName + (TextUtils.isEmpty(startActivity) ?
                                        "" : "_" + startActivity);
                        MediaPreviewActivity.this.reportShareGif(finalKeyName);
                    }

                    @Override
                    public String transformPath(String path, String pkgName) {
                        return ShareTextResolver.transformPath(this, path, pkgName);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                Analytics.logKeyValue("record_details", "share_gif_click", "preview");
            } else {
                MediaLauncher.shareImage(MediaPreviewActivity.this,
                        path, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShared(String pkgName,
                                         String startActivity, String screen) {
                        final String finalKeyName =
                                "preview_" + pkgName + (TextUtils.isEmpty(startActivity) ?
                                        "" : "_" + startActivity);
                        MediaPreviewActivity.this.reportShareImage(finalKeyName);
                    }

                    @Override
                    public String transformPath(String path, String pkgName) {
                        return ShareTextResolver.transformPath(this, path, pkgName);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String path = getCurrentPath();
            // The GIF flag is worked out before the delete starts, so the later success and fail
            // reports describe the file that was tapped.
            final boolean isGif = !TextUtils.isEmpty(path) && path.indexOf(".gif") > 0;
            MediaLauncher.deletePhoto(MediaPreviewActivity.this,
                    getCurrentPath(), new DeleteCallbacks.DeleteListener() {
                @Override
                public void onDeleteSuccess() {
                    if (!isFinishing() && !isDestroyed()) {
                        // Deleting the last remaining image closes the preview. Otherwise the
                        // current entry is removed from the fragment's own path list and the pager
                        // adapter is told to redraw.
                        if (previewFragment.getPaths().size() <= 1) {
                            finish();
                        } else {
                            previewFragment.getPaths().remove(previewFragment.getCurrentPosition());
                            previewFragment.getViewPager().getAdapter().notifyDataSetChanged();
                        }
                        reportDeleteSuccess(isGif);
                    }
                }

                @Override
                public void onDeleteFail() {
                    reportDeleteFail(isGif);
                }
            });
            // The click is reported right after the delete request is handed to MediaLauncher.
            reportDeleteClick(isGif);
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the editor for the visible image with a flag of 0 and closes this preview.
            MediaLauncher.openPictureEditActivity(MediaPreviewActivity.this,
                    getCurrentPath(), 0);
            reportEditClick();
            finish();
        }
    };

    /**
     * Reads the fragment's live list and position, so it reflects deletions. An empty or null list
     * yields "" rather than null.
     */
    private String getCurrentPath() {
        int position = previewFragment.getCurrentPosition();
        if (previewFragment.getPaths() != null && previewFragment.getPaths().size() > 0) {
            return previewFragment.getPaths().get(position);
        } else {
            return "";
        }
    }

    /**
     * Sets the toolbar title to the file name without its folder or extension; for example
     * "/pics/shot.png" gives "shot". If the last dot comes before the last slash, as in
     * "/a.b/file", substring throws and the title is left unchanged.
     */
    public void applyStoredLocale() {
        String path = getCurrentPath();
        if (!TextUtils.isEmpty(path)) {
            try {
                String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                titleView.setText(name);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Called on each tap in the fragment; it toggles both bars based on whether the toolbar is
     * currently visible.
     */
    public void resetView() {
        if (toolbarLayout.getVisibility() == View.VISIBLE) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    private void hideToolbar() {
        AnimatorSet set = new AnimatorSet();
        // The toolbar slides up by its own height while the option bar slides down by the same
        // distance. Both are set to GONE only when their animation ends, so they stay visible
        // while moving.
        Animator toolbarAnimator = createSlideAnimator(toolbarLayout, 0, -toolbarHeight);
        toolbarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                toolbarLayout.setVisibility(View.GONE);
            }
        });
        if (mode == 0) {
            Animator optionLayoutAnimator = createSlideAnimator(optionLayout, 0, toolbarHeight);
            optionLayoutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    optionLayout.setVisibility(View.GONE);
                }
            });
            set.playTogether(toolbarAnimator, optionLayoutAnimator);
        } else {
            set.playTogether(toolbarAnimator);
        }
        set.start();
    }

    private void showToolbar() {
        AnimatorSet set = new AnimatorSet();

        // Here the views are made visible at the start of the animation, so they can be seen
        // sliding back to a translation of 0.
        Animator toolbarAnimator = createSlideAnimator(toolbarLayout, -toolbarHeight, 0);
        toolbarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                toolbarLayout.setVisibility(View.VISIBLE);
            }
        });
        if (mode == 0) {
            ObjectAnimator optionLayoutAnimator = createSlideAnimator(optionLayout, toolbarHeight, 0);
            optionLayoutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            });
            set.playTogether(toolbarAnimator, optionLayoutAnimator);
        } else {
            set.playTogether(toolbarAnimator);
        }
        set.start();
    }

    private ObjectAnimator createSlideAnimator(View view, float start, float end) {
        // Moves only translationY, so the layout position stays fixed and both directions take 300
        // ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, start, end);
        animator.setDuration(300);
        return animator;
    }

    @Override
    public void finish() {
        // In mode 1 the picked list goes back to the caller as "pathList" with RESULT_OK; this
        // covers the back button and every other finish() call.
        if (mode == 1 && selectedPaths != null) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("pathList", selectedPaths);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (previewFragment != null) {
            // The fragment's click listener is cleared so it no longer holds this activity.
            previewFragment.setClickListener(null);
        }
        super.onDestroy();
        // When the page was opened from a notification or from picture editing,
        // RateGuard.isRateBlocked is called with this activity and its result is ignored.
        if (TextUtils.equals(fromSource, "notification")
                || TextUtils.equals(fromSource, "pictureEdit")) {
            RateGuard.isRateBlocked(this);
        }
    }

    private void reportInfoClick() {
        Analytics.logKeyValue("local_images", "info_image", null);
    }

    private void reportEditClick() {
        Analytics.logKeyValue("local_images", "edit_image", "local");
    }

    private void reportCheckboxClick(boolean isSelected) {
        // A checkbox that was not selected before the tap logs "checkbox_click"; one that was
        // selected logs "checkbox_cancel".
        Analytics.logKeyValue("image_edit", !isSelected ? "checkbox_click" : "checkbox_cancel", "preview");
    }

    private void reportDeleteClick(boolean isGif) {
        Analytics.logKeyValue("local_images", isGif ? "gif_delete" : "delete_image", "preview");
    }

    private void reportDeleteSuccess(boolean isGif) {
        Analytics.logKeyValue("local_images", isGif ? "gif_delete_success" : "delete_image_success", "preview");
    }

    private void reportDeleteFail(boolean isGif) {
        Analytics.logKeyValue("local_images", isGif ? "gif_delete_fail" : "delete_image_fail", "preview");
    }

    private void reportShareGif(String keyName) {
        Analytics.logKeyValue("record_details", "share_gif", keyName);
    }

    private void reportShareImage(String keyName) {
        Analytics.logKeyValue("local_images", "share_image", keyName);
    }

}
