/*
 * Holds one normal comment row and shows the author's image, name and comment text. Taps anywhere
 * on the row go to the CommentClickListener that the adapter installs.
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

public class CommentViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set by the adapter right after construction and must be in place before the row can be
     * tapped, because the click handler calls it without a null check.
     */
    private CommentAdapter.CommentClickListener listener;
    private Context context;
    private CommentInfo comment;
    private ImageView authorImage;
    private TextView authorName;
    private TextView commentText;

    public CommentViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();

        // Taps that come before the first bind are ignored, because comment is still null then.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comment != null) {
                    listener.onCommentClick(comment);
                }
            }
        });
        this.authorImage = (ImageView) itemView.findViewById(R.id.normal_item_author_image);
        this.authorName = (TextView) itemView.findViewById(R.id.normal_item_author_name);
        this.commentText = (TextView) itemView.findViewById(R.id.normal_item_comment_text);
    }


    public void bind(CommentInfo comment) {
        this.comment = comment;
        // An empty value is skipped rather than cleared, so that view keeps whatever it showed
        // before for that field.
        if (!TextUtils.isEmpty(comment.getAuthorProfileImageUrl())) {
            // The same default icon is the placeholder while the image loads and the image shown
            // if loading fails.
            ImageLoader.with(context)
                    .load(comment.getAuthorProfileImageUrl())
                    .placeholder(R.drawable.durec_live_default_icon_big)
                    .error(R.drawable.durec_live_default_icon_big)
                    .into(authorImage);
        }
        if (!TextUtils.isEmpty(comment.getAuthorDisplayName())) {
            authorName.setText(comment.getAuthorDisplayName());
        }
        if (!TextUtils.isEmpty(comment.getTextDisplay())) {
            commentText.setText(comment.getTextDisplay());
        }
    }

    public void setListener(CommentAdapter.CommentClickListener listener) {
        this.listener = listener;
    }

}
