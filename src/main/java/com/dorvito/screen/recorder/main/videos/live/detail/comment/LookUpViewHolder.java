/*
 * Holds the look-up row. Depending on the bound comment's loadingReplies flag, it shows either a
 * clickable text or a loading view. Taps go to the LookUpClickListener together with the current
 * adapter position.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvito.capturefree.recorder.R;

public class LookUpViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private View lookUpText;
    private View loadingView;
    private CommentAdapter.LookUpClickListener listener;
    private CommentInfo comment;

    public LookUpViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        lookUpText = itemView.findViewById(R.id.look_up_text);
        loadingView = itemView.findViewById(R.id.look_up_loading);
        // Only the text view listens for taps, not the whole row. Taps that come before bind are
        // dropped because comment is still null.
        lookUpText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (LookUpViewHolder.this.comment != null) {
                    // getAdapterPosition is read at tap time, so it reflects rows inserted above
                    // this one. It can be RecyclerView.NO_POSITION (-1) while the row is being
                    // removed.
                    listener.onLookUpClick(LookUpViewHolder.this.comment, getAdapterPosition());
                }
            }
        });

    }

    public void setListener(CommentAdapter.LookUpClickListener listener) {
        this.listener = listener;
    }

    public void bind(CommentInfo comment) {
        this.comment = comment;
        // While loading, the text is disabled and made INVISIBLE so it keeps its space and the row
        // height stays the same, and the loading view shows. Otherwise the loading view is GONE.
        if (comment.isLoadingReplies()) {
            lookUpText.setEnabled(false);
            lookUpText.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            lookUpText.setEnabled(true);
            lookUpText.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }


}
