/*
 * Supplies ViewPager pages for a list of media paths, picking the page kind from the file
 * extension: jpg and png get a zoomable tiled image view, gif gets a frame with a still image and
 * a play button, and anything else an empty ImageView. Still images are measured and decoded on a
 * background thread and handed to the view on the UI thread. Only one gif is tracked as playing:
 * the play button or the initial page records its views and position, reloadCurrent turns it back
 * into a still frame, and destroyItem forgets it when that page goes away.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrevel.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.screen.recorder.main.picture.picker.widget.ZoomImageView;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.media.util.Size;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {
    /**
     * Views of the gif page now playing; null when none plays or that page was destroyed.
     */
    private ImageView currentImage;
    private ImageView currentPlayButton;
    private int activePosition;

    /**
     * Page whose gif starts playing on creation; reloadCurrent sets it to -1, which paths.indexOf
     * never returns for a listed path, so recreated pages stay still.
     */
    private int initialPosition;

    private List<String> paths = new ArrayList<>();

    private View.OnClickListener itemClickListener;

    public PreviewPagerAdapter(List<String> paths) {
        this.paths = paths;
    }

    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private Object createImageView(ViewGroup container, final String path) {
        final Context context = container.getContext();
        // Paths starting with http become parsed URIs for the tile source; anything else is
        // treated as a local file.
        final Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));

        final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) LayoutInflater.from(context).inflate(R.layout.abc_capital_off, container, false);
        // Decode off the main thread, then hand the result to the view on the UI thread
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final float scale = computeFitScale(context, path);
                final float[] displaySize = computeDisplaySize(context, path);

                // Goes on only when the image has a positive fitted size and positive bounds;
                // otherwise nothing is set on the view and the page stays empty.
                if (displaySize[0] > 0 && displaySize[1] > 0) {
                    final ImageSource source = ImageSource.uri(uri);
                    int[] size = readImageBounds(path);
                    if (size[0] > 0 && size[1] > 0) {
                        source.dimensions(size[0], size[1]);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The preview bitmap is subsampled against the screen size, so a large
                        // photo is decoded smaller for the preview while the full image loads from
                        // the source.
                        options.inSampleSize = BitmapUtils.computeInSampleSize(new Size(size[0], size[1]), DeviceRomUtils.getScreenWidth(context), DeviceRomUtils.getScreenHeight(context));
                        // decodeFile reads a file path, so this preview needs a local file; a null
                        // result leaves the page empty.
                        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        if (bitmap != null) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (imageView != null) {
                                        // Scale is screen width over image width: a 540 px wide
                                        // image on a 1080 px screen gives 2, so zoom runs from 1
                                        // to 2, while a 4320 px image gives 0.25 and keeps the
                                        // view's own limits.
                                        if (scale > 1) {
                                            imageView.setMinimumScaleType(3);
                                            imageView.setMinScale(1);
                                            imageView.setMaxScale(scale);
                                        }
                                        int orientation = FileHelper.getImageRotation(path);
                                        imageView.setOrientation(orientation);

                                        imageView.setDoubleTapZoomScale(scale);
                                        // The subsampled bitmap is shown as the preview while the
                                        // view loads the full source with the dimensions set
                                        // above.
                                        imageView.setImage(source, ImageSource.bitmap(bitmap));
                                        // Once loaded, the view animates to the fit-width scale
                                        // centered on source point (0, 0), the image's top-left
                                        // corner.
                                        if (scale != 0) {
                                            imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
                                                @Override
                                                public void onImageLoaded() {
                                                    imageView.animateScaleAndCenter(scale, new PointF(0, 0)).start();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // Attached right away, before the background decode ends; itemClickListener is read at
        // click time, so a later setter still applies.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(v);
                }
            }
        });

        return imageView;
    }

    private Object createGifView(ViewGroup container, final String path, final int position) {
        final Context context = container.getContext();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(-1, -1);
        // A fit-center zoom view and a centered play button share one frame, and that frame is the
        // page object.
        final ZoomImageView zoomView = new ZoomImageView(context);
        imageParams.gravity = Gravity.CENTER;
        zoomView.setZoomType(ZoomImageView.ZoomType.FIT_CENTER);
        root.addView(zoomView, imageParams);

        final ImageView playButton = new ImageView(context);
        playButton.setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_media_controller_play_selector);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the most recently started gif is tracked; the fields of an earlier one are
                // simply replaced.
                activePosition = position;
                setCurrentViews(zoomView, playButton);
                playButton.setVisibility(View.GONE);
                showImage(context, zoomView, path);
            }
        });
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(-2, -2);
        buttonParams.gravity = Gravity.CENTER;
        root.addView(playButton, buttonParams);

        // The gif opened first starts playing right away; others show a still frame and a play button
        if (paths.indexOf(path) == initialPosition && path.lastIndexOf(".gif") > 0) {
            activePosition = initialPosition;
            setCurrentViews(zoomView, playButton);
            playButton.setVisibility(View.GONE);
            showImage(context, zoomView, path);
        } else {
            zoomView.setImageDrawable(createDrawable(context, path));
            playButton.setVisibility(View.VISIBLE);
        }

        zoomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(v);
                }
            }
        });

        return root;
    }

    private void showImage(Context context, ImageView target, String path) {
        // The still frame serves as placeholder until the gif is ready.
        loadImageInto(context, path, createDrawable(context, path), target);
    }

    private void loadImageInto(final Context context, final String path, final Drawable placeholder, final ImageView target) {
        // Posted to the UI thread and checked there, since the activity may have finished in the
        // meantime.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isContextAlive(context)) {
                    return;
                }
                // With a placeholder, it stays shown until the gif loads; without one, an error
                // drawable is set instead; both cache only the source data on disk.
                if (placeholder != null) {
                    ImageLoader.with(context)
                            .asGif()
                            .load(path)
                            .apply(new RequestOptions().placeholder(placeholder).diskCacheStrategy(DiskCacheStrategy.DATA))
                            .into(target);
                } else {
                    ImageLoader.with(context)
                            .asGif()
                            .load(path)
                            .apply(new RequestOptions().error(appstacks.message.R.drawable.action_menu_presenter).diskCacheStrategy(DiskCacheStrategy.DATA))
                            .into(target);
                }
            }
        });
    }

    private boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }

        return true;
    }

    private Drawable createDrawable(Context context, String path) {
        // Decodes the file at full size through the path constructor, unlike the subsampled
        // preview in createImageView.
        BitmapDrawable drawable = new BitmapDrawable(path);
        drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        return drawable;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String path = paths.get(position);
        String extension = getExtension(path).toLowerCase();

        View view;
        // getExtension drops the dot, so a.JPG gives jpg and ".jpg".lastIndexOf("jpg") is 1;
        // clip.gif fails both image tests and picks the gif page; x.jpeg matches nothing and gets
        // an empty ImageView.
        if (".jpg".lastIndexOf(extension) > 0 || ".png".lastIndexOf(extension) > 0) {
            view = (View) createImageView(container, path);
        } else if (".gif".lastIndexOf(extension) > 0) {
            view = (View) createGifView(container, path, position);
        } else {
            view = new ImageView(container.getContext());
        }
        // The page view is both added to the pager and returned as its key, which isViewFromObject
        // relies on.
        container.addView(view);
        return view;
    }

    private String getExtension(String path) {
        String extension = "";
        try {
            // Takes the text after the last dot; with no dot lastIndexOf is -1, so the whole path
            // comes back lowercased.
            extension = path.substring(path.lastIndexOf(".") + 1, path.length());
        } catch (IndexOutOfBoundsException ignored) {
        }
        return extension.toLowerCase();
    }

    private float computeFitScale(Context context, String imagePath) {
        int[] imageSize = readImageBounds(imagePath);
        // A zero width or height gives 0 instead of dividing by zero.
        if (imageSize[0] == 0 || imageSize[1] == 0) {
            return 0;
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService("window");
        wm.getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        // Only width counts: a 1080 px screen and a 2160 px wide image give 0.5.
        return (float) sw / imageSize[0];
    }

    private float[] computeDisplaySize(Context context, String imagePath) {
        int[] imageBounds = readImageBounds(imagePath);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService("window");
        wm.getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;

        if (imageBounds[0] == 0 || imageBounds[1] == 0) {
            return new float[]{0, 0};
        }

        // Fits the whole image on screen: 2000x1000 on 1080x1920 gives min(0.54, 1.92) = 0.54, so
        // 1080x540; createImageView only tests the result for positive values.
        float scale = Math.min((float) sw / imageBounds[0], (float) sh / imageBounds[1]);

        return new float[]{imageBounds[0] * scale, imageBounds[1] * scale};
    }

    private int[] readImageBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header for the size, allocating no pixels; the result is the stored size,
        // before the rotation set through setOrientation.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        Glide.with(container.getContext()).clear(view);

        // Dropping the references when the playing page goes makes reloadCurrent do nothing until
        // another gif starts.
        if (position == activePosition) {
            currentImage = null;
            currentPlayButton = null;
        }
    }

    private void setCurrentViews(ImageView currentImage, ImageView currentPlayButton) {
        this.currentImage = currentImage;
        this.currentPlayButton = currentPlayButton;
    }

    public void reloadCurrent(Context context) {
        // Acts only while a gif plays, shown by a hidden play button: it stops the load, puts back
        // the still frame and the button, and turns off autoplay for recreated pages.
        if (currentImage != null && currentPlayButton != null && currentPlayButton.getVisibility() == View.GONE) {
            Glide.with(context).clear(currentImage);
            initialPosition = -1;
            currentPlayButton.setVisibility(View.VISIBLE);
            currentImage.setImageDrawable(createDrawable(currentImage.getContext(), paths.get(activePosition)));
        }
    }

}
