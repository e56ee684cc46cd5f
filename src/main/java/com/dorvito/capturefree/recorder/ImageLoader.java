/*
 * Wraps Glide behind a fluent chain. with(...) picks a Glide RequestManager for a context,
 * activity, fragment or view; asBitmap, asGif or load then opens an ImageRequest. Chained option
 * calls accumulate in a RequestOptions object that is applied to the builder only when into or
 * preload runs. Listener and thumbnail calls go straight to the underlying RequestBuilder.
 */
package com.dorvito.capturefree.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * The app's entry to Glide: ImageLoader.with(...) starts a load whose request options (placeholder,
 * error, transform, caching...) are set on the same chain as the model and the target.
 */
public class ImageLoader {

    private final RequestManager requestManager;

    private ImageLoader(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * Glide ties the requests to the lifecycle of what is passed in; a plain context uses the
     * application scope.
     */
    public static ImageLoader with(Context context) {
        return new ImageLoader(Glide.with(context));
    }

    public static ImageLoader with(Activity activity) {
        return new ImageLoader(Glide.with(activity));
    }

    public static ImageLoader with(FragmentActivity activity) {
        return new ImageLoader(Glide.with(activity));
    }

    public static ImageLoader with(Fragment fragment) {
        return new ImageLoader(Glide.with(fragment));
    }

    public static ImageLoader with(View view) {
        return new ImageLoader(Glide.with(view));
    }

    /**
     * Decodes as a Bitmap; call load on the returned request to give the model.
     */
    public ImageRequest<Bitmap> asBitmap() {
        return new ImageRequest<>(requestManager.asBitmap());
    }

    public ImageRequest<GifDrawable> asGif() {
        return new ImageRequest<>(requestManager.asGif());
    }

    /**
     * Shortcut for the common case: it decodes as a Drawable and sets the model in one call.
     */
    public ImageRequest<Drawable> load(Object model) {
        return new ImageRequest<>(requestManager.asDrawable()).load(model);
    }

    /**
     * One load: the options gathered on the chain are applied when the target is given.
     */
    public static class ImageRequest<T> {
        private final RequestBuilder<T> builder;
        /**
         * Collects every option call until a terminal call; it starts with Glide's default
         * options.
         */
        private RequestOptions options = new RequestOptions();

        ImageRequest(RequestBuilder<T> builder) {
            this.builder = builder;
        }

        /**
         * Sets the source on the builder itself; it can come before or after the option calls,
         * because options wait until into or preload.
         */
        public ImageRequest<T> load(Object model) {
            builder.load(model);
            return this;
        }

        public ImageRequest<T> apply(RequestOptions requestOptions) {
            // Reassigned on every call, so the result is correct whether RequestOptions returns
            // itself or a new object.
            options = options.apply(requestOptions);
            return this;
        }

        public ImageRequest<T> placeholder(int resourceId) {
            options = options.placeholder(resourceId);
            return this;
        }

        public ImageRequest<T> error(int resourceId) {
            options = options.error(resourceId);
            return this;
        }

        public ImageRequest<T> transform(Transformation<Bitmap> transformation) {
            options = options.transform(transformation);
            return this;
        }

        public ImageRequest<T> circleCrop() {
            options = options.circleCrop();
            return this;
        }

        public ImageRequest<T> centerCrop() {
            options = options.centerCrop();
            return this;
        }

        public ImageRequest<T> diskCacheStrategy(DiskCacheStrategy strategy) {
            options = options.diskCacheStrategy(strategy);
            return this;
        }

        public ImageRequest<T> skipMemoryCache(boolean skip) {
            options = options.skipMemoryCache(skip);
            return this;
        }

        public ImageRequest<T> signature(Key signature) {
            options = options.signature(signature);
            return this;
        }

        public ImageRequest<T> override(int width, int height) {
            options = options.override(width, height);
            return this;
        }

        public ImageRequest<T> format(DecodeFormat format) {
            options = options.format(format);
            return this;
        }

        /**
         * Goes to the builder directly rather than into options, so it does not wait for the
         * terminal call.
         */
        public ImageRequest<T> listener(RequestListener<T> listener) {
            builder.listener(listener);
            return this;
        }

        public ImageRequest<T> thumbnail(float sizeMultiplier) {
            builder.thumbnail(sizeMultiplier);
            return this;
        }

        public Target<T> into(ImageView view) {
            // Applies the collected options here, then starts the load into the view.
            return builder.apply(options).into(view);
        }

        public <Y extends Target<T>> Y into(Y target) {
            return builder.apply(options).into(target);
        }

        public Target<T> preload() {
            // Loads into the cache without a view, using the same collected options.
            return builder.apply(options).preload();
        }
    }
}
