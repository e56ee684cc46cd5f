/*
 * Stitches the pictures it is started with into one tall picture. It scales every decodable
 * picture to a shared width, stacks them in order on a white canvas, and then shows the result.
 * The stitching runs on a background thread and hands the bitmap back to the UI thread. Saving
 * writes a JPEG into the edit folder, registers it through RecordingUtils, opens it in
 * ImagePreview, and finishes this activity.
 */
package com.dorvito.screen.recorder.main.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.picture.picker.ImagePreview;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stitches the picked pictures top to bottom, in the order given, into one picture of a common
 * width, shows it, and saves it as a JPEG into the edited-pictures folder.
 */
public class PictureCompositionActivity extends BaseActivity implements View.OnClickListener {
    /** Width of the stitched picture, unless the widest source is narrower. */
    private static final int MAX_WIDTH = 1080;
    /** Pixel budget of the stitched picture; taller results are drawn narrower. */
    private static final long MAX_PIXELS = 24L * 1024 * 1024;

    /**
     * These are the paths from the start intent, in the top-to-bottom order of the result.
     */
    private ArrayList<String> paths;
    private String source;
    /**
     * Null until stitching succeeds; save() does nothing without it.
     */
    private Bitmap stitched;
    private ImageView imageView;
    private TextView saveView;
    private View loadingView;
    /**
     * Set while a save is running, so a second click does not start a second write.
     */
    private boolean saving;

    public static void start(Context context, ArrayList<String> paths, String source) {
        Intent intent = new Intent(context, PictureCompositionActivity.class);
        intent.putStringArrayListExtra("paths", paths);
        intent.putExtra("source", source);
        // NEW_TASK lets callers start this activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paths = getIntent().getStringArrayListExtra("paths");
        source = getIntent().getStringExtra("source");
        if (paths == null || paths.isEmpty()) {
            ToastUtils.show(R.string.durec_picture_not_found);
            finish();
            return;
        }
        setContentView(R.layout.durec_picture_composition);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_picture_composition);
        findViewById(R.id.durec_back).setOnClickListener(this);
        saveView = findViewById(R.id.durec_save);
        saveView.setOnClickListener(this);
        // Saving stays disabled until onStitched has a bitmap to save.
        saveView.setEnabled(false);
        imageView = findViewById(R.id.durec_picture_composition_image);
        loadingView = findViewById(R.id.durec_loading_view);
        loadingView.setVisibility(View.VISIBLE);
        ThreadUtils.runInBackground(() -> {
            Bitmap bitmap = stitch(paths);
            ThreadUtils.runOnUiThread(() -> onStitched(bitmap));
        });
    }

    private void onStitched(Bitmap bitmap) {
        // If the activity is already finishing when stitching ends, the bitmap is dropped without
        // being shown.
        if (isFinishing()) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        if (bitmap == null) {
            ToastUtils.show(R.string.durec_picture_not_found);
            finish();
            return;
        }
        stitched = bitmap;
        imageView.setImageBitmap(bitmap);
        saveView.setEnabled(true);
    }

    /**
     * Pictures that cannot be decoded are left out; null when none can be.
     */
    static Bitmap stitch(List<String> paths) {
        // sizes and readable are parallel lists: index i in one belongs to index i in the other.
        List<int[]> sizes = new ArrayList<>();
        List<String> readable = new ArrayList<>();
        int width = 0;
        for (String path : paths) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are read here, so no pixels are decoded for pictures that will be
            // skipped.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                readable.add(path);
                sizes.add(new int[]{options.outWidth, options.outHeight});
                width = Math.max(width, options.outWidth);
            }
        }
        if (readable.isEmpty()) {
            return null;
        }
        // For example, pictures of 1440x2560 and 720x1280 give a widest width of 1440, capped to
        // 1080. Each is then scaled to 1080 wide, which makes each 1920 tall.
        width = Math.min(width, MAX_WIDTH);
        double height = 0;
        for (int[] size : sizes) {
            // Each height is scaled by the same ratio as its width, so the aspect ratio is kept.
            height += (double) size[1] * width / size[0];
        }
        if (height * width > MAX_PIXELS) {
            // Both sides shrink by the square root, so the area falls to about MAX_PIXELS. For
            // example, 1080 x 30000 is 32,400,000 pixels; the factor is about 0.881, and the width
            // becomes 951.
            double shrink = Math.sqrt(MAX_PIXELS / (height * width));
            width = (int) (width * shrink);
        }
        int[] heights = new int[sizes.size()];
        int total = 0;
        for (int i = 0; i < sizes.size(); i++) {
            // Every picture keeps at least one row, however extreme its aspect ratio.
            heights[i] = Math.max(1, Math.round((float) sizes.get(i)[1] * width / sizes.get(i)[0]));
            total += heights[i];
        }
        Bitmap result = Bitmap.createBitmap(width, total, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // A picture that decoded its bounds but fails the full decode leaves a white band of its
        // height.
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int top = 0;
        for (int i = 0; i < readable.size(); i++) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // inSampleSize doubles while the halved width would still reach the target. For
            // example, a 4320-wide source with a target of 1080 ends at 4 and decodes 1080 wide,
            // while a 1440-wide source stays at 1.
            while (sizes.get(i)[0] / (options.inSampleSize * 2) >= width) {
                options.inSampleSize *= 2;
            }
            Bitmap part = BitmapFactory.decodeFile(readable.get(i), options);
            if (part != null) {
                canvas.drawBitmap(part, null, new Rect(0, top, width, top + heights[i]), paint);
                // Each part is recycled right after drawing, so only one decoded source is held at
                // a time.
                part.recycle();
            }
            // The row advances even when the decode failed, so the pictures below stay in their
            // computed places.
            top += heights[i];
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.durec_back) {
            onBackPressed();
        } else if (v == saveView) {
            save();
        }
    }

    private void save() {
        String dir = RecordingPaths.RecordMasterPaths.getRecordMasterEditDir();
        // A missing edit folder shows the failure toast. A save already running, or no bitmap yet,
        // returns silently.
        if (saving || stitched == null || dir == null) {
            if (dir == null) {
                ToastUtils.show(R.string.durec_picture_save_fail);
            }
            return;
        }
        saving = true;
        loadingView.setVisibility(View.VISIBLE);
        final Bitmap bitmap = stitched;
        final String path = dir + File.separator
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_rmstitched.jpg";
        ThreadUtils.runInBackground(() -> {
            boolean saved = false;
            try (FileOutputStream out = new FileOutputStream(path)) {
                // compress() returns false when encoding fails. That false, like an IOException,
                // reaches onSaved as a failure.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                saved = false;
            }
            final boolean ok = saved;
            ThreadUtils.runOnUiThread(() -> onSaved(ok, path));
        });
    }

    private void onSaved(boolean ok, String path) {
        saving = false;
        loadingView.setVisibility(View.GONE);
        Analytics.logKeyValue("image_edit", ok ? "stitch_save_success" : "stitch_save_fail", source);
        if (!ok) {
            ToastUtils.show(R.string.durec_picture_save_fail);
            return;
        }
        ToastUtils.show(R.string.durec_picture_save_success);
        // Only a saved file is registered and opened in the preview, and this activity then
        // finishes.
        RecordingUtils.saveImage(this, path, false);
        ArrayList<String> list = new ArrayList<>();
        list.add(path);
        ImagePreview.builder().setPathList(list).setCurrentItem(0).setFrom("pictureComposition").start(this);
        finish();
    }

    @Override
    public String getActivityAlias() {
        return "pictureComposition";
    }
}
