/*
 * Shows an image watermark as the view's background and sizes the view from its parent. The
 * constructor records the screen width, reads the image's size and caps its longer side at 60% of
 * that width. It then has ImageLoader decode the file at the capped size. Measuring ignores the
 * image's own size: width and height come from the item's ratios times the parent's measured size.
 * The axes are swapped unless the view is landscape and not live.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettings;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;

/**
 * 图片效果展示Item
 */
public class WatermarkImageView extends WatermarkItemView<ImageItemInfo> {
    /**
     * Real screen width in pixels, read once in the constructor and used only to cap the decode
     * size.
     */
    private int maxSize;

    public WatermarkImageView(@NonNull Context context, @NonNull ImageItemInfo imageItemInfo,
                              @NonNull WatermarkPersonalizeView parentView) {
        super(context, imageItemInfo, parentView);
        maxSize = DeviceRomUtils.getRealScreenWidth(context);
        loadImage(imageItemInfo.path);
    }

    private void loadImage(String path) {
        // An empty path or missing file is logged and skipped, so no background is set. The view
        // is still sized by onMeasure.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            Logger.log("mgwtrmrk", "the file you load is not exist!!");
            return;
        }

        // fitToMaxSize shrinks the Size in place, and override makes the loader decode at those
        // pixels rather than at full resolution.
        Size imageSize = BitmapUtils.getImageSize(path, false);
        fitToMaxSize(imageSize);
        ImageLoader.with(getContext()).load(path)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(imageSize.getWidth(), imageSize.getHeight())
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        // The drawable becomes the background, so it stretches to whatever size
                        // onMeasure gives the view.
                        setBackground(drawable);
                    }
                });
    }

    private void fitToMaxSize(@NonNull Size imageSize) {
        // Cap is 60% of the screen width, rounded: 1080 gives 648.5, cast to 648.
        int size = (int) (maxSize * 0.6f + 0.5f);
        boolean landscape;
        int largeSize;
        // When width equals height, the portrait branch runs and height is treated as the long
        // side.
        if (imageSize.getWidth() > imageSize.getHeight()) {
            landscape = true;
            largeSize = imageSize.getWidth();
        } else {
            landscape = false;
            largeSize = imageSize.getHeight();
        }

        // Only larger images are shrunk; smaller ones keep their size.
        if (largeSize > size) {
            int other;
            if (landscape) {
                // 压宽
                other = (int) (size * (imageSize.getHeight() * 1.0f / imageSize.getWidth()) + 0.5f);
                imageSize.setWidth(size);
                imageSize.setHeight(other);
            } else {
                // 压高
                other = (int) (size * (imageSize.getWidth() * 1.0f / imageSize.getHeight()) + 0.5f);
                imageSize.setWidth(other);
                imageSize.setHeight(size);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the parent's current measured size instead of the incoming measure specs.
        int pWidth = parentView.getMeasuredWidth();
        int pHeight = parentView.getMeasuredHeight();
        Logger.log("mgwtrmrk", "pWidth = " + pWidth + " , pHeight = " + pHeight);
        Size imageSize = computeSize(pWidth, pHeight);

        // EXACTLY specs force the computed size no matter what the parent allows.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(imageSize.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageSize.getHeight(), MeasureSpec.EXACTLY));

        // clampToParent runs only when both preview and live mode are off.
        if (!WatermarkSettings.isPreviewEnabled() && !WatermarkSettings.isLive()) {
            clampToParent();
        }
    }

    private Size computeSize(int pWidth, int pHeight) {
        // 计算图片width和height
        int width, height;
        // Example with ratios 0.2/0.1 and a 1000x500 parent: the landscape branch gives 200x50,
        // the swapped branch 0.2*500 by 0.1*1000 = 100x100. Casts truncate.
        if(isLandscape() && !WatermarkSettings.isLive()) {
            width  = (int) (info.widthRatio * pWidth);
            height = (int) (info.heightRatio * pHeight);
        } else {
            width  = (int) (info.widthRatio * pHeight);
            height = (int) (info.heightRatio * pWidth);
        }
        return new Size(width,height);
    }

    /**
     * Re-runs onMeasure so a new ratio, orientation or mode takes effect.
     */
    public void refreshLayout() {
        requestLayout();
    }
}
