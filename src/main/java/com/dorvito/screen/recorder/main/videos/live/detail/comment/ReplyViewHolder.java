/*
 * Shows one reply row: author avatar, author name and reply text, resolved once from the row
 * layout in the constructor and refilled on every bind. bind remembers the reply so a row click
 * can pass it to the listener set through setClickListener.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;

/**
 * View holder of the reply rows of a CommentAdapter
 */
public class ReplyViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private ImageView avatarView;
    private TextView authorNameView;
    private TextView commentTextView;
    private CommentInfo comment;
    private CommentAdapter.CommentClickListener clickListener;

    public ReplyViewHolder(final View itemView) {
        super(itemView);
        // Kept for the image loader calls in bind.
        context = itemView.getContext();
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the first bind are ignored. setClickListener must have been called
                // before a bound row is clicked.
                if (comment != null) {
                    clickListener.onCommentClick(comment);
                }
            }
        });
        // Looked up once here and reused across binds, so recycling the holder needs no further
        // view lookups.
        avatarView = (ImageView) itemView.findViewById(R.id.normal_item_author_image);
        authorNameView = (TextView) itemView.findViewById(R.id.normal_item_author_name);
        commentTextView = (TextView) itemView.findViewById(R.id.normal_item_comment_text);
    }

    /**
     * An empty field leaves its view unchanged, so a recycled holder keeps whatever the previous
     * bind set for that field. The loader shows the default icon while the avatar loads and if
     * loading fails.
     */
    public void bind(CommentInfo comment) {
        // Stored so the click handler reports the reply shown now, not one from an earlier bind.
        this.comment = comment;
        if (!TextUtils.isEmpty(comment.getAuthorProfileImageUrl())) {
            ImageLoader.with(context)
                    .load(comment.getAuthorProfileImageUrl())
                    .placeholder(R.drawable.durec_live_default_icon_big)
                    .error(R.drawable.durec_live_default_icon_big)
                    .into(avatarView);
        }
        if (!TextUtils.isEmpty(comment.getAuthorDisplayName())) {
            authorNameView.setText(comment.getAuthorDisplayName());
        }
        if (!TextUtils.isEmpty(comment.getTextDisplay())) {
            commentTextView.setText(comment.getTextDisplay());
        }
    }

    /**
     * The click handler reads this field at click time, so a later call replaces the listener for
     * all following clicks.
     */
    public void setClickListener(CommentAdapter.CommentClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
