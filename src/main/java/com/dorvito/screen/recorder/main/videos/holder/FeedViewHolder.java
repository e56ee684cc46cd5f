/*
 * Binds the feed-entrance card and opens the video feed screen when its container is tapped.
 * bind() keeps the card's FeedCardInfo, loads its thumbnail, fills the title and description from
 * string resources, and switches the covers, frame and text enabled state by the adapter's edit
 * mode. openFeed ignores taps in edit mode or before any bind.
 */
package com.dorvito.screen.recorder.main.videos.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.feed.VideoFeedActivity;
import com.dorvito.screen.recorder.main.videos.local.VideoListAdapter;
import com.dorvito.screen.recorder.main.videos.loader.CardItem;
import com.dorvito.screen.recorder.main.videos.loader.FeedEntranceCardLoader;

public class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context                  context;
    private VideoListAdapter         adapter;
    private View                     container;
    private ImageView                thumbView;
    private View                     thumbCover;
    private TextView                 titleView;
    private TextView                 descView;
    private View                     itemCover;
    private View                     itemFrame;

    private FeedEntranceCardLoader.FeedCardInfo item;

    public FeedViewHolder (View itemView, VideoListAdapter adapter) {

        super(itemView);
        this.context = itemView.getContext();
        this.adapter = adapter;

        container = itemView.findViewById(R.id.feed_container);
        thumbView = itemView.findViewById(R.id.feed_thumb_view);
        thumbCover = itemView.findViewById(R.id.feed_thumb_cover);
        titleView = itemView.findViewById(R.id.feed_title);
        descView = itemView.findViewById(R.id.feed_desc);
        itemCover = itemView.findViewById(R.id.feed_item_cover);
        itemFrame = itemView.findViewById(R.id.feed_item_frame);

        container.setOnClickListener(this);
    }

    @Override
    public void onClick (View v) {
        // Only the container has this listener, so other views never reach here.
        if (v == container) {
            openFeed();
        }
    }

    private void openFeed () {

        if (adapter.isEditMode()) {
            return;
        }
        if (item == null) {
            return;
        }
        // The bound item is not passed on; it only shows that a bind has happened, and the screen
        // is opened with the "homePage" source.
        VideoFeedActivity.start(context, "homePage");
    }

    public void bind (CardItem card, int position) {

        // Unchecked cast: the card data must be a FeedCardInfo.
        item = (FeedEntranceCardLoader.FeedCardInfo) card.getData();

        ImageLoader.with(context).load(item.thumbUrl)
                   .placeholder(R.drawable.durec_local_video_placeholder)
                   .error(R.drawable.durec_local_video_placeholder)
                   .into(thumbView);

        // Title and description come from resources, not from the card; the description is a
        // format string filled with a second string as its argument.
        titleView.setText(context.getString(appstacks.message.R.string.Widget_MaterialComponents_BottomNavigationView));
        String innerName = context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        descView.setText(context.getString(appstacks.message.R.string.Widget_MaterialComponents_BottomAppBar_Colored, innerName));

        // Each view set here is reset in the else branch, since a recycled holder keeps the state
        // of its previous bind.
        if (adapter.isEditMode()) {
            itemCover.setBackgroundColor(context.getResources().getColor(R.drawable.notification_template_icon_low_bg));
            thumbCover.setVisibility(View.VISIBLE);
            itemFrame.setVisibility(View.GONE);
            titleView.setEnabled(false);
            descView.setEnabled(false);
        } else {
            itemCover.setBackgroundResource(R.drawable.wide);
            thumbCover.setVisibility(View.GONE);
            itemFrame.setVisibility(View.VISIBLE);
            titleView.setEnabled(true);
            descView.setEnabled(true);
        }
    }
}
