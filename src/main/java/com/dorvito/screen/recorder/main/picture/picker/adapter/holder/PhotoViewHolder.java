/*
 * Builds the fixed header cell of the picker grid. It reuses the image cell's views, hides the
 * selection badge, shows one centered drawable, and reports any tap on the cell to an
 * OnHeaderClickListener.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.adapter.ImageGridAdapter;

public class PhotoViewHolder extends RecyclerView.ViewHolder {

    public PhotoViewHolder(View view, final ImageGridAdapter.OnHeaderClickListener listener) {
        super(view);
        final ImageView imageView = (ImageView) view.findViewById(R.id.iv_photo);
        final TextView selectedBadge = (TextView) view.findViewById(R.id.v_selected);
        selectedBadge.setVisibility(View.GONE);
        // CENTER draws the drawable unscaled in the middle of the view instead of stretching it to
        // fill the cell.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(com.facebook.ads.R.drawable.notification_template_big_media_narrow_custom);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; the tap is then ignored.
                if(listener != null) {
                    listener.onHeaderClick();
                }
            }
        });
    }
}
