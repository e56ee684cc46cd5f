/*
 * An ImageView that keeps the liked flag only as its selected state, with no field of its own.
 */
package com.dorvito.capturefree.recorder.module.rate.like;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A star that lights up when liked: the liked state is the view's selected state, so a selector
 * drawable shows the lit or the plain star.
 */
public class LikeButton extends ImageView {

    public LikeButton(Context context) {
        super(context);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLiked(boolean liked) {
        // isSelected reads the liked state back, and any other setSelected call changes it too.
        setSelected(liked);
    }
}
