/*
 * RecyclerView adapter that turns a list of CommentInfo rows into four kinds of view, picking the
 * holder from each row's own type value. Taps on normal and reply rows all go to one shared
 * ReplyActionListener. That listener may log in or fetch the channel first, and then calls back
 * into showOptionsDialog. Look-up taps go straight to the CommentActionListener given to
 * setListener. The options dialog is built once and reused, and its buttons pass reply and delete
 * choices to that same listener. The list is held by reference, so the caller must notify the
 * adapter after changing it.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter {
    /**
     * View types. Each CommentInfo carries one of these in getType(), and getItemViewType returns
     * it unchanged. Any value other than 0, 2 or 3 falls through to the normal comment layout.
     */
    public static final int HEAD_ITEM = 0;
    public static final int NORMAL_ITEM = 1;
    public static final int LOOKUP_ITEM = 2;
    public static final int REPLY_ITEM = 3;
    /**
     * Shared with the caller rather than copied; adapter positions index straight into it.
     */
    private List<CommentInfo> comments;
    private LayoutInflater inflater;

    /**
     * Package-visible so ReplyActionListener and YoutubeReplyCallback can reach it. It must be set
     * through setListener before any row or dialog button is tapped, because every use here calls
     * it without a null check.
     */
    CommentActionListener listener;


    /**
     * These dialog views are found once, when the dialog is first built, and reused on every later
     * show.
     */
    private View replyButton;
    private View dividerLine;
    private View deleteButton;
    /**
     * Created lazily on the first showOptionsDialog call and kept for as long as the adapter
     * lives.
     */
    private CustomDialog dialog;
    /**
     * Set by disableActions. Once true, ReplyActionListener ignores row taps, and nothing in this
     * class sets it back to false.
     */
    boolean detached;
    Context context;

    /**
     * Forwards clicks on the look-up row from the {@link LookUpViewHolder}
     * to the {@link CommentActionListener} and reports them.
     */
    private LookUpClickListener positionClickListener = new LookUpClickListener() {

        @Override
        public void onLookUpClick(CommentInfo comment, int position) {
            listener.onItemClick(comment, position);
            LiveReport.reportCommentMore();
        }
    };
    /**
     * One instance is shared by every normal and reply holder. It keeps this adapter so it can
     * read detached, context and listener, and open the dialog.
     */
    private CommentClickListener actionListener = new ReplyActionListener(this);

    public CommentAdapter(Context context, List<CommentInfo> comments) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.comments = comments;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // HEAD, LOOKUP and REPLY each get their own layout. Every other view type, NORMAL
        // included, falls through to the normal layout and a CommentViewHolder.
        if (viewType == HEAD_ITEM) {
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_head_item, parent, false);
            return new HeadViewHolder(view);
        }
        if (viewType == LOOKUP_ITEM) {
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_lookup_item, parent, false);
            LookUpViewHolder holder = new LookUpViewHolder(view);
            holder.setListener(positionClickListener);
            return holder;
        }

        if (viewType == REPLY_ITEM) {
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_reply_item, parent, false);
            ReplyViewHolder holder = new ReplyViewHolder(view);
            holder.setClickListener(actionListener);
            return holder;
        }
        View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_normal_item, parent, false);
        CommentViewHolder holder = new CommentViewHolder(view);
        holder.setListener(actionListener);
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below rely on onCreateViewHolder having made the matching holder for the same
        // type, so both methods must keep the same fallback for unknown types.
        int type = getItemViewType(position);
        if (type == HEAD_ITEM) {
            HeadViewHolder headViewHolder = (HeadViewHolder) holder;
            headViewHolder.bind();
        } else if (type == LOOKUP_ITEM) {
            LookUpViewHolder lookUpViewHolder = (LookUpViewHolder) holder;
            lookUpViewHolder.bind(comments.get(position));
        } else if (type == REPLY_ITEM) {
            ReplyViewHolder replyViewHolder = (ReplyViewHolder) holder;
            replyViewHolder.bind(comments.get(position));
        } else {
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            commentViewHolder.bind(comments.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type is read on every call, so after changing a row's type the caller must notify
        // the adapter for the right holder to be created.
        return comments.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public void setListener(CommentActionListener commentListener) {
        listener = commentListener;
    }

    /**
     * Cannot be undone from this class; after this call, row taps no longer lead to reply or
     * delete.
     */
    public void disableActions() {
        detached = true;
    }

    /**
     * Shows the bottom sheet for one comment. deleteEnabled shows or hides the divider and the
     * delete button together.
     */
    final void showOptionsDialog(final CommentInfo comment, boolean deleteEnabled) {
        // Builds and styles the dialog only once; later calls just rebind the button listeners
        // below.
        if (dialog == null) {
            dialog = new CustomDialog(context);
            dialog.setShowTitle(false);
            dialog.setShowButtons(false);
            dialog.setGravity(Gravity.BOTTOM);
            dialog.setAnimationStyle(R.style.durec_bottom_dialog_anim);
            dialog.setDimAmount(0.7f);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            View view = LayoutInflater.from(context).inflate(R.layout.durec_live_detail_playback_comment_dialog_layout, null);
            replyButton = view.findViewById(R.id.reply_btn);
            dividerLine = view.findViewById(R.id.divider_line);
            deleteButton = view.findViewById(R.id.delete_btn);
            View dialogView = view.findViewById(R.id.root_view);
            // A minimum width equal to the screen width makes the bottom sheet span the whole
            // display.
            dialogView.setMinimumWidth(DeviceRomUtils.getScreenWidth(context));
            dialog.setContentView(view);
        }

        // The listeners are replaced on every call so they capture the comment now being shown,
        // not the one from the first call.
        replyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A top-level comment is answered by its own id and a reply by its parent id, so
                // both land in the same thread. Any other type sends no reply but still dismisses
                // the dialog and reports.
                if (comment.getType() == NORMAL_ITEM) {
                    listener.onReply(comment.getId(), comment.getAuthorDisplayName());
                } else if (comment.getType() == REPLY_ITEM) {
                    listener.onReply(comment.getParentId(), comment.getAuthorDisplayName());
                }

                dialog.dismiss();
                LiveReport.reportCommentReply();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDelete(comment);
                dialog.dismiss();
                LiveReport.reportCommentDelete();
            }
        });
        // With deleteEnabled false, only the reply button stays visible.
        dividerLine.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
        dialog.show();
    }

    /**
     * Receives the actions chosen on the comment rows and the loading state
     * of the channel lookup.
     */
    public interface CommentActionListener {
        /** User tapped "Reply". */
        void onReply(String targetId, String targetName);

        /** User tapped "Delete". */
        void onDelete(CommentInfo comment);

        /** User tapped the look-up row. */
        void onItemClick(CommentInfo comment, int position);

        /** Called before the current channel is fetched. */
        void onLoadStart();

        /** Called after the channel fetch completes (success or failure). */
        void onLoadFinished();
    }

    /**
     * Hook for click events on a normal or reply comment row.
     */
    public interface CommentClickListener {
        void onCommentClick(CommentInfo comment);
    }

    /**
     * Receives a look-up row tap together with the row's adapter position at the moment of the
     * tap.
     */
    public interface LookUpClickListener {
        void onLookUpClick(CommentInfo comment, int position);
    }

}
