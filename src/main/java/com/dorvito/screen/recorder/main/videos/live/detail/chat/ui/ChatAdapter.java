/*
 * Adapts chat messages for a RecyclerView. Position 0 is always a fixed title row and each message
 * follows it, so message i sits at position i + 1. setMessages rebuilds the rows but does not
 * notify; the caller must call a notify method afterwards. Rows without a messageId get no click
 * handler, and the others pass clicks to the ItemClickListener.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.chat.ui;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ChatItem> items = new ArrayList<ChatItem>();
    /**
     * A single shared instance that every adapter places first, with no data.
     */
    private static final ChatItem titleItem = new ChatItem(ChatItem.TYPE_TITLE, null);
    private ItemClickListener clickListener;

    public ChatAdapter() {
        items.add(titleItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ChatItem.TYPE_TITLE) {
            View titleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_live_chat_title_item, parent, false);
            return new TitleViewHolder(titleView);
        } else {
            View messageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_live_chat_item, parent, false);
            return new MessageViewHolder(messageView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ChatItem item = items.get(position);
        // For the title row the data is null, so msg is null and is used only inside the message
        // branch.
        final ChatMessage msg = (ChatMessage) item.data;
        if (item.viewType == ChatItem.TYPE_MESSAGE) {
            ((MessageViewHolder) holder).bind((ChatMessage) item.data);
            if (clickListener != null) {
                // The listener is cleared on purpose: holders are recycled and may still carry a
                // handler from an earlier binding. Messages without a server id stay unclickable.
                if (TextUtils.isEmpty(msg.messageId)) {
                    holder.itemView.setOnClickListener(null);
                } else {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Looks up the row by the position captured at bind time when the
                            // click happens.
                            clickListener.onItemClick((ChatMessage) items.get(position).data);
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces every row: the title first, then one row per message in list order. The messages
     * are wrapped, not copied.
     */
    public void setMessages(List<ChatMessage> messages) {
        items.clear();
        items.add(titleItem);
        for (ChatMessage chatMessage : messages) {
            items.add(new ChatItem(ChatItem.TYPE_MESSAGE, chatMessage));
        }
    }

    public void setItemClickListener(ItemClickListener l) {
        this.clickListener = l;
    }

    public interface ItemClickListener{
        void onItemClick(ChatMessage message);
    }
}
