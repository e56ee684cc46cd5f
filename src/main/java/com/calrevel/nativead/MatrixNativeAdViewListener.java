/*
 * Callbacks that receive each image URL of a native ad together with the ImageView it should be
 * loaded into: banner, icon and ad choice.
 */
package com.calrevel.nativead;

import android.widget.ImageView;

/**
 * Loads the images of a bound native ad; the app decides how (for example with its image loader).
 */
public interface MatrixNativeAdViewListener {
    void loadBanner(String imageUrl, ImageView imageView);

    void loadIcon(String imageUrl, ImageView imageView);

    void loadAdChoice(String imageUrl, ImageView imageView);
}
