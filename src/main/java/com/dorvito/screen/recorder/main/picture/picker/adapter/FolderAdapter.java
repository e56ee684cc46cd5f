/*
 * Feeds a list of Bucket folders to an AdapterView, one row per bucket with a cover image, a text
 * label and an item count. getView inflates a row once and tags it with a holder that caches the
 * three child views, then rebinds that holder whenever the row is recycled. Binding loads the
 * cover through ImageLoader with a placeholder and picks a singular or plural format string for
 * the count.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevel.R;
import com.bumptech.glide.request.RequestOptions;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {
    private List<Bucket> folders;
    private Context context;

    /**
     * String resource ids that are formatted with the item count; placeholderRes is shown while
     * the cover loads.
     */
    private int singularFormatRes;
    private int pluralFormatRes;
    private int placeholderRes;

    public FolderAdapter(Context context, List<Bucket> folders, int singularFormatRes, int pluralFormatRes, int placeholderRes) {
        this.folders = new ArrayList<>();
        // Keeps the caller's list itself rather than a copy, so later changes to it reach getCount
        // and getView.
        this.folders = folders;
        this.context = context;
        this.singularFormatRes = singularFormatRes;
        this.pluralFormatRes = pluralFormatRes;
        this.placeholderRes = placeholderRes;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    public Bucket getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return folders.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        // Only a new row is inflated and given a holder; a recycled row carries its holder in the
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.abc_action_mode_done, parent, false);
            holder = new FolderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }
        holder.bind(folders.get(position));
        return convertView;
    }

    private class FolderViewHolder {
        public ImageView coverView;
        public TextView nameView;
        public TextView countView;

        public FolderViewHolder(View view) {
            coverView = (ImageView) view.findViewById(com.dorvito.capturefree.recorder.R.id.iv_dir_cover);
            nameView = (TextView) view.findViewById(com.dorvito.capturefree.recorder.R.id.tv_dir_name);
            countView = (TextView) view.findViewById(com.dorvito.capturefree.recorder.R.id.tv_dir_count);
        }

        /**
         * Treats a null context or a finishing or destroyed activity as dead; any other non-null
         * context counts as alive.
         */
        private boolean isContextAlive(Context context) {
            if (context == null) {
                return false;
            }

            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return false;
                }
            }

            return true;
        }

        public void bind(Bucket folder) {
            // Returning here keeps the image loader from starting a request for a dead activity;
            // the row's views are left as they were.
            if (!isContextAlive(context)) {
                return;
            }
            // Loads getBucketName into the cover view and shows getCoverPath in the label;
            // thumbnail(0.1f) first shows a copy at a tenth of the size.
            ImageLoader.with(context).load(folder.getBucketName()).apply(RequestOptions.placeholderOf(placeholderRes)).thumbnail(0.1f).into(coverView);
            nameView.setText(folder.getCoverPath());
            int count = 0;
            if (folder.getItems() != null) {
                count = folder.getItems().size();
            }
            // A null item list counts as 0; 0 and 1 take the singular format and anything larger
            // the plural, so 3 items give pluralFormatRes formatted with 3.
            if (count <= 1) {
                countView.setText(countView.getContext().getString(singularFormatRes, count));
            } else {
                countView.setText(countView.getContext().getString(pluralFormatRes, count));
            }
        }
    }
}
