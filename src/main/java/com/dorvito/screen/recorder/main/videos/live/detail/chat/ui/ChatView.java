/*
 * Live chat panel. It switches between an empty or loading state and a RecyclerView list. It keeps
 * the list at the newest message while the user is at the bottom and shows a scroll-down button
 * otherwise. Clicking a message passes through login, network and author checks to a bottom dialog
 * whose delete button calls the ItemDeleteListener. autoScroll mirrors the button's visibility.
 * updateScrollButton keeps it current on scroll state changes and after each showMessages.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.chat.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.List;

public class ChatView extends FrameLayout {
    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private View scrollDownButton;
    private DuEmptyView emptyView;
    private View loadingView;
    /**
     * Created along with the dialog and re-bound on every opening, so it acts on the message that
     * was last tapped.
     */
    View deleteButton = null;

    /**
     * True while the scroll-down button is invisible. showMessages scrolls to the end only then.
     */
    private boolean autoScroll = true;
    /**
     * The previous scroll state, used to detect a second SETTLING event in a row.
     */
    private int lastScrollState = 0;

    private ItemDeleteListener deleteListener;
    private CustomDialog optionsDialog;

    public ChatView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.durec_live_detail_comment_layout, this);
        emptyView = (DuEmptyView) findViewById(R.id.playback_comment_empty_view);
        emptyView.setIcon(R.drawable.durec_no_comment_icon);
        emptyView.setMessage(R.string.durec_say_something_to_live);

        loadingView = findViewById(R.id.durec_live_chat_loading_view);

        recyclerView = (RecyclerView) findViewById(R.id.durec_live_chat_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateScrollButton(newState);
            }
        });

        scrollDownButton = findViewById(R.id.durec_recycle_view_slide_down_button);
        scrollDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount());
            }
        });

        adapter = new ChatAdapter();
        adapter.setItemClickListener(new ChatAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final ChatMessage message) {
                // The options dialog opens only when the author's channel id equals the id from
                // YouTubeLiveSettings.getLiveChatId(). Without a network a toast is shown instead.
                if (YouTubeLoginManager.getInstance(getContext()).isLoggedOut()) {
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        if (TextUtils.equals(message.authorChannelId, YouTubeLiveSettings.getInstance(getContext()).getLiveChatId())) {
                            showOptionsDialog(message);
                        }
                    } else {
                        ToastUtils.showLong(R.string.durec_network_error);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.e("LiveChatView", "onLayoutChange: " + bottom);
                // Whenever the bottom edge moves, for example when the view is resized, the list
                // jumps to the last row so the newest message stays in view.
                if (bottom != oldBottom) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });
    }

    /**
     * Returns early when nothing is laid out, because the position is -1. When showScrollButton is
     * true, meaning the last row is visible or the list is hidden, the button is hidden once
     * scrolling is idle. Otherwise the button appears on any non-settling state, or on a second
     * SETTLING in a row. A user dragging up away from the last row makes the button visible. A
     * fling shows it only on its second SETTLING event.
     */
    private void updateScrollButton(int newState) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        if (lastVisiblePosition == -1){
            return;
        }
        int count = layoutManager.getItemCount();
        boolean lastVisible = (count - 1) == lastVisiblePosition;

        boolean showScrollButton = true;
        if (recyclerView.isShown() && !lastVisible) {
            showScrollButton = false;
        }

        if (showScrollButton) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollDownButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (!showScrollButton && newState != RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_SETTLING && lastScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                scrollDownButton.setVisibility(View.VISIBLE);
            }
        }
        lastScrollState = newState;
        // Because autoScroll tracks the button, new messages scroll the list only while the user
        // is at the bottom.
        autoScroll = scrollDownButton.getVisibility() == INVISIBLE;
    }

    /**
     * The dialog is built once and reused. Reply and divider are hidden so only delete remains,
     * and the root is at least the screen width. The click handler is replaced on each call to
     * capture the current message. It calls the listener, then dismisses the dialog.
     */
    private void showOptionsDialog(final ChatMessage message){
        if (optionsDialog == null) {
            optionsDialog = new CustomDialog(getContext());
            optionsDialog.setTitleEnabled(false);
            optionsDialog.setCloseEnabled(false);
            optionsDialog.setGravity(Gravity.BOTTOM);
            optionsDialog.setAnimationStyle(R.style.durec_bottom_dialog_anim);
            optionsDialog.setDimAmount(0.7f);
            optionsDialog.setCancelable(true);
            optionsDialog.setCanceledOnTouchOutside(true);
            View optionsView = LayoutInflater.from(getContext()).inflate(R.layout.durec_live_detail_playback_comment_dialog_layout, null);
            optionsView.findViewById(R.id.reply_btn).setVisibility(GONE);
            optionsView.findViewById(R.id.divider_line).setVisibility(GONE);

            deleteButton = optionsView.findViewById(R.id.delete_btn);
            View rootView = optionsView.findViewById(R.id.root_view);
            rootView.setMinimumWidth(DeviceRomUtils.getScreenWidth(getContext()));
            optionsDialog.setContentView(optionsView);
        }
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onItemDelete(message);
                }
                optionsDialog.dismiss();
            }
        });

        optionsDialog.show();
    }

    /**
     * Loading is shown through the empty view with a progress message. The loading view, the list
     * and the button are all hidden.
     */
    public void showLoading() {
        loadingView.setVisibility(INVISIBLE);
        recyclerView.setVisibility(INVISIBLE);
        scrollDownButton.setVisibility(INVISIBLE);

        emptyView.setMessage(appstacks.message.R.string.Base_Widget_AppCompat_ProgressBar);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void showEmpty() {
        loadingView.setVisibility(INVISIBLE);
        recyclerView.setVisibility(INVISIBLE);
        scrollDownButton.setVisibility(INVISIBLE);

        emptyView.setMessage(R.string.durec_no_comments);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * autoScroll is checked before the posted updateScrollButton runs, so it reflects the scroll
     * position from before these messages arrived. The post lets that update run after the new
     * rows are laid out.
     */
    public void showMessages(List<ChatMessage> messages){
        emptyView.setVisibility(INVISIBLE);
        loadingView.setVisibility(INVISIBLE);
        recyclerView.setVisibility(VISIBLE);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateScrollButton(RecyclerView.SCROLL_STATE_IDLE);
            }
        });
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();

        if (autoScroll) {
            recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount());
        }
    }

    public void setOnChatItemItemDeleteListener(ItemDeleteListener listener){
        this.deleteListener = listener;
    }

    public interface ItemDeleteListener {
        void onItemDelete(ChatMessage message);
    }

}
