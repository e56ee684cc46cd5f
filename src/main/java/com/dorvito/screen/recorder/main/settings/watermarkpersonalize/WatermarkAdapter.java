/*
 * Feeds a RecyclerView with watermark items and picks a row layout by each item's concrete class.
 * getItemViewType maps TextItemInfo to 0 and ImageItemInfo to 1, and the same keys select the
 * factory in factories that inflates the row and builds its holder. onBindViewHolder hands the
 * item and the current listener to the holder. The holder's base bind wires the delete and edit
 * buttons to that listener, and its subclass fills in the text, or a thumbnail and file name. The
 * list is kept by reference, so rows show whatever the caller's list holds when they are bound.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;

import java.io.File;
import java.util.List;
import java.util.Objects;

class WatermarkAdapter extends RecyclerView.Adapter<WatermarkAdapter.BaseItemViewHolder> {

    /**
     * Kept as given, not copied; getItemCount and bind read it live, so changes made by the caller
     * appear only when rows are bound again.
     */
    private final List<WatermarkItem> items;
    /**
     * May be null until setListener is called; the click handlers check for null and then do
     * nothing.
     */
    private ItemActionListener listener;
    /**
     * Keys are the view types returned by getItemViewType; a key added here needs a matching
     * branch there, and the reverse.
     */
    private SparseArray<ViewHolderFactory> factories = new SparseArray<>();

    public WatermarkAdapter(List<WatermarkItem> items) {
        // Fails at construction on a null list instead of later in getItemCount.
        Objects.requireNonNull(items);
        this.items = items;

        initFactories();
    }

    private void initFactories() {
        factories.put(0, new TextViewHolderFactory());
        factories.put(1, new ImageViewHolderFactory());
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Only 0 and 1 are registered, so any other view type gets null here and throws when
        // createViewHolder is called on it.
        return factories.get(viewType).createViewHolder(parent);
    }

    public void bindItemViewHolder(BaseItemViewHolder holder, int position) {
        // The holder is a raw type, so the item is passed unchecked; this works because
        // getItemViewType chose the factory whose holder expects this item's class. The listener
        // is captured now, so a later setListener reaches a row only when it is bound again.
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemViewType(int position) {
        WatermarkItem item = items.get(position);

        // Any WatermarkItem that is neither text nor image throws here, so a new subtype needs a
        // type number, a factory and a holder.
        if (item instanceof TextItemInfo) {
            return 0;
        } else if (item instanceof ImageItemInfo) {
            return 1;
        } else {
            throw new RuntimeException("no this type");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }


    interface ItemActionListener {
        void onDelete(WatermarkItem item);

        void onEdit(WatermarkItem item);
    }

    interface ViewHolderFactory {
        BaseItemViewHolder createViewHolder(ViewGroup parent);
    }

    /**
     * As an inner class it supplies the adapter instance that the inner TextItemViewHolder needs
     * to be constructed.
     */
    class TextViewHolderFactory implements ViewHolderFactory {
        @Override
        public BaseItemViewHolder createViewHolder(ViewGroup parent) {
            // With parent given and attachToRoot false, the row gets layout params from the
            // RecyclerView but is not added to it; the RecyclerView attaches it itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_item_personalize_text_watermark, parent, false);
            return new TextItemViewHolder(view);
        }
    }

    class ImageViewHolderFactory implements ViewHolderFactory {
        @Override
        public BaseItemViewHolder createViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_item_personalize_image_watermark, parent, false);
            return new ImageItemViewHolder(view);
        }
    }

    /**
     * Row for a text watermark; its layout must contain the text, delete and edit views.
     */
    class TextItemViewHolder extends BaseItemViewHolder<TextItemInfo> {
        private final TextView textView;

        public TextItemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void bind(final TextItemInfo item, ItemActionListener listener) {
            // The super call wires delete and edit before the text is set.
            super.bind(item, listener);
            textView.setText(item.text);
        }
    }

    class ImageItemViewHolder extends BaseItemViewHolder<ImageItemInfo> {
        private final ImageView imageView;
        private final TextView nameView;

        public ImageItemViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.thumb);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }

        @Override
        public void bind(final ImageItemInfo item, ItemActionListener listener) {
            super.bind(item, listener);
            // Used only for the last path component shown as the label; the thumbnail is loaded
            // from the raw path string.
            File file = new File(item.path);

            ImageLoader.with(imageView).load(item.path).into(imageView);
            nameView.setText(file.getName());
        }
    }


    /**
     * Common holder for both row kinds; T fixes which item class a subclass's bind accepts.
     */
    public abstract static class BaseItemViewHolder<T extends WatermarkItem> extends RecyclerView.ViewHolder {

        public BaseItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Every row layout must contain views with the ids delete and edit, or findViewById
         * returns null and setting the listener throws. Click handlers are replaced on each bind,
         * so a recycled row reports the item it currently shows.
         */
        public void bind(final T item, final ItemActionListener listener) {
            itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(item);
                    }
                }
            });

            itemView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEdit(item);
                    }
                }
            });
        }
    }

}
