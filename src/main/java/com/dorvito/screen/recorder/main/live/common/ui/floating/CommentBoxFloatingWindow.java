/*
 * Shows incoming live chat in an overlay window that takes no touch or focus until its history
 * overflows. It has two RecyclerViews over separate lists: a live strip keeps the latest five
 * comments and fades each one out, and a history list holds every comment added. addComment sets
 * each message's status from the per-type enabled flags, appends the same object to both lists and
 * hides the first-use prompt. Status 2 inflates a hidden item layout and any other status a text
 * row. setHistoryVisible swaps which list shows, and once the history content overflows the
 * window, the touch-blocking window flags are cleared so the history can be scrolled.
 */
package com.dorvito.screen.recorder.main.live.common.ui.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.CenteredImageSpan;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentBoxFloatingWindow extends FloatingWindow {
    /**
     * Holds at most five messages, because addLiveComment drops index 0 before it appends a sixth.
     */
    private List<ChatMessage> liveComments;
    private RecyclerView liveRecyclerView;
    private LinearLayoutManager liveLayoutManager;
    private LiveCommentAdapter liveAdapter;

    /**
     * Grows without limit and holds the same ChatMessage objects as liveComments, so a status
     * change made through one list also shows in the other.
     */
    private List<ChatMessage> historicalComments;
    private RecyclerView historicalRecyclerView;
    private LinearLayoutManager historicalLayoutManager;
    private HistoricalCommentAdapter historicalAdapter;

    private TextView firstPromptView;
    /**
     * Filled from DeviceRomUtils.getStatusBarHeight and used as the top offset of the window when
     * landscapeLeft is false.
     */
    private int screenHeight;
    private int historicalPanelHeight;
    private int windowX;
    private int windowY;
    private int chatInputToPanelDistance;
    /**
     * Zero until setChatInputShown(true) reads the chat input dimension; updateLayout shifts the
     * window by this height.
     */
    private int chatInputHeight;
    /**
     * True while setHistoryVisible has the history list shown; the overflow checks clear the
     * window flags only in that state.
     */
    private boolean showingHistory = false;
    private ObjectAnimator scaleAnimator;
    /**
     * While true, each new historical comment scrolls the history to its last item; the scroll
     * listener and setHistoryVisible set it.
     */
    private boolean autoScrollEnabled = true;
    private boolean multicastEnabled = true;
    private boolean youtubeEnabled = true;
    private boolean twitchEnabled = true;
    /**
     * Sticky result of checkHistoryOverflow: it is never reset, so once true, later checks skip
     * the height measurement.
     */
    private boolean historyScrolledToEnd = false;
    /**
     * Turns auto-scroll back on only when the user stops with the last item visible; stopping
     * anywhere else turns it off, so new comments don't pull the reader away.
     */
    private RecyclerView.OnScrollListener historyScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            int totalItemCount = recyclerView.getAdapter().getItemCount();
            boolean empty = layoutManager.getChildCount() <= 0;
            // With no items, findLastVisibleItemPosition gives -1 and totalItemCount - 1 is also
            // -1, so without the child-count check an empty list would count as scrolled to the
            // end.
            if (lastVisibleItemPosition == (totalItemCount - 1) && !empty) {
                autoScrollEnabled = true;
            } else {
                autoScrollEnabled = false;
            }
        }
    };
    /**
     * True when the screen was narrower than tall at construction, later set by setLandscapeLeft;
     * it picks the window corner, the list direction and the prompt edge.
     */
    private boolean landscapeLeft;

    /**
     * Holder for status-2 messages; it only carries the hidden item layout and is never given
     * text.
     */
    private static class HiddenItemViewHolder extends RecyclerView.ViewHolder {
        public HiddenItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds historicalComments, using the message status as the view type, so status 2 gets the
     * hidden layout.
     */
    class HistoricalCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View view = LayoutInflater.from(context).inflate(R.layout.durec_live_hide_item, parent, false);
                return new HiddenItemViewHolder(view);
            }
            View view = LayoutInflater.from(context).inflate(R.layout.durec_live_comment_box_recycler_view_item, parent, false);
            return new HistoricalCommentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatMessage chatMessage = historicalComments.get(position);
            if (chatMessage == null) {
                return;
            }
            // Text is set only for status 1 rows.
            if (chatMessage.status == 1 && holder instanceof HistoricalCommentViewHolder) {
                ((HistoricalCommentViewHolder) holder).textView.
                        setText(buildMessageText(chatMessage), TextView.BufferType.SPANNABLE);
            }
        }

        @Override
        public int getItemCount() {
            return historicalComments.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries report type 1, so they get a text row that onBindViewHolder then leaves
            // untouched.
            ChatMessage chatMessage = historicalComments.get(position);
            if (chatMessage != null) {
                return chatMessage.status;
            }
            return 1;
        }

        class HistoricalCommentViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            public HistoricalCommentViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.live_recycler_item);
            }
        }
    }

    /**
     * Binds liveComments the same way as the history adapter and also starts a one-time fade for
     * each message.
     */
    class LiveCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View view = LayoutInflater.from(context).inflate(R.layout.durec_live_hide_item, parent, false);
                return new HiddenItemViewHolder(view);
            }
            View view = LayoutInflater.from(context).inflate(R.layout.durec_live_comment_box_recycler_view_item, parent, false);
            return new LiveCommentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatMessage chatMessage = liveComments.get(position);
            if (chatMessage == null) {
                return;
            }
            if (chatMessage.status == 1 && holder instanceof LiveCommentViewHolder) {
                LiveCommentViewHolder viewHolder = (LiveCommentViewHolder) holder;
                viewHolder.textView.setText(buildMessageText(chatMessage));
                // Clearing visible on the first bind means a later rebind of the same message, for
                // example from refreshAdapters, does not restart the fade.
                if (chatMessage.visible) {
                    chatMessage.visible = false;
                    viewHolder.startFade();
                }
            }
        }

        @Override
        public int getItemCount() {
            return liveComments.size();
        }

        @Override
        public int getItemViewType(int position) {
            ChatMessage chatMessage = liveComments.get(position);
            if (chatMessage != null) {
                return chatMessage.status;
            }
            return 1;
        }

        class LiveCommentViewHolder extends RecyclerView.ViewHolder {
            ValueAnimator fadeAnimator;
            TextView textView;

            public LiveCommentViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.live_recycler_item);
                // Counts from 0 to 700 over 7000 ms; the value is only a progress scale. The
                // formula below maps 600..700 to alpha 1..0; for example, value 650 gives (700 -
                // 650) / 100 = 0.5.
                fadeAnimator = ValueAnimator.ofInt(0, 7000 / 10).setDuration(7000);
                // Fades the text out during the last 100 units of the animation
                fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (int) valueAnimator.getAnimatedValue();
                        // Up to value 600 the alpha is left where startFade set it.
                        if (value > 600) {
                            float alpha = (600 + 100 - value) / 100.0f;
                            textView.setAlpha(alpha);
                        }
                    }
                });
            }

            /**
             * Alpha is reset to opaque first because a recycled holder may still be transparent
             * from an earlier fade.
             */
            void startFade() {
                if (fadeAnimator != null) {
                    textView.setAlpha(1.0f);
                    fadeAnimator.start();
                }
            }
        }
    }

    /**
     * Order matters: the lists must exist before createView attaches adapters that read them.
     * updateScrollDirection needs the layout managers that createView builds, and updateLayout
     * needs the dimensions.
     */
    public CommentBoxFloatingWindow(Context context) {
        super(context);
        setWidth(this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_width));
        setHeight(this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_height));
        landscapeLeft = DeviceRomUtils.getScreenWidth(this.context) < DeviceRomUtils.getScreenHeight(this.context);
        initDimensions();
        initLists();
        setContent(createView());
        updateScrollDirection();
        updateLayout();
        applyWindowFlags();
    }

    /**
     * Reads the pixel dimensions that updateLayout combines; screenHeight receives the status bar
     * height here.
     */
    private void initDimensions() {
        windowY = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_y);
        screenHeight = DeviceRomUtils.getStatusBarHeight(context);
        historicalPanelHeight = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_comment_panel_height);
        windowX = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_x);
        chatInputToPanelDistance = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_chat_input_to_panel_dist);
    }

    /**
     * Places the window to leave room for the historical panel, the chat input when shown and the
     * gap between them. For landscapeLeft with screen height 1920, window height 300, windowY 40,
     * panel 600, input 0 and gap 20, Y = 1920 - 300 - 40 - 600 - 0 - 20 = 960.
     */
    private void updateLayout() {
        if (landscapeLeft) {
            setX(windowX);
            int top = DeviceRomUtils.getScreenHeight(context) - getHeight() - windowY - historicalPanelHeight - chatInputHeight - chatInputToPanelDistance;
            setY(top);
        } else {
            // Otherwise the window sits windowX in from the right edge, and its top lies below the
            // status-bar offset plus the panel, input and gap heights.
            setX(DeviceRomUtils.getScreenWidth(context) - getWidth() - windowX);
            int top = screenHeight + historicalPanelHeight + chatInputHeight + chatInputToPanelDistance;
            setY(top);
        }
    }

    /**
     * refresh pushes the recomputed position to the window.
     */
    public void setChatInputShown(boolean chatInputShown) {
        if (chatInputShown) {
            chatInputHeight = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_chat_input_height);
        } else {
            chatInputHeight = 0;
        }
        updateLayout();
        refresh();
    }

    /**
     * Shown only while no comment has arrived. The prompt aligns to the edge where new items
     * appear: bottom for landscapeLeft, top otherwise.
     */
    public void showPrompt() {
        if (historicalComments.size() > 0) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) firstPromptView.getLayoutParams();
        if (landscapeLeft) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        firstPromptView.setLayoutParams(layoutParams);
        firstPromptView.setVisibility(View.VISIBLE);
    }

    private void hidePrompt() {
        if (firstPromptView.getVisibility() == View.VISIBLE) {
            firstPromptView.setVisibility(View.GONE);
        }
    }

    /**
     * Both lists stack from the end. The live list has no item animator, so evictions and inserts
     * apply at once, and its layout manager refuses user scrolling.
     */
    private View createView() {
        RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.durec_live_comment_box_floating_window, null);

        liveRecyclerView = (RecyclerView) rootView.findViewById(R.id.live_display_comment_recycler_view);
        liveLayoutManager = createLayoutManager(context);
        liveRecyclerView.setLayoutManager(liveLayoutManager);
        liveLayoutManager.setStackFromEnd(true);
        liveRecyclerView.setItemAnimator(null);
        liveAdapter = new LiveCommentAdapter();
        liveRecyclerView.setAdapter(liveAdapter);

        historicalRecyclerView = (RecyclerView) rootView.findViewById(R.id.live_historical_comment_recycler_view);
        historicalLayoutManager = new LinearLayoutManager(context);
        historicalLayoutManager.setStackFromEnd(true);
        historicalRecyclerView.setLayoutManager(historicalLayoutManager);

        // After each insert animation in the shown history, checks overflow again so the window
        // becomes touchable as soon as the history fills it.
        historicalRecyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAddFinished(RecyclerView.ViewHolder viewHolder) {
                if (showingHistory && hasPendingFlags()) {
                    if (checkHistoryOverflow()) {
                        clearPendingFlags();
                    }
                }
            }
        });

        historicalAdapter = new HistoricalCommentAdapter();
        historicalRecyclerView.setAdapter(historicalAdapter);
        historicalRecyclerView.addOnScrollListener(historyScrollListener);

        firstPromptView = (TextView) rootView.findViewById(R.id.live_comment_first_prompt);
        return rootView;
    }

    /**
     * Returning false stops user drags, while scrollToPositionWithOffset can still move the list
     * from code.
     */
    private LinearLayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    private void initLists() {
        liveComments = new ArrayList<>();
        historicalComments = new ArrayList<>();
    }

    /**
     * Makes the overlay ignore touch and focus so taps reach what lies beneath it; refresh applies
     * the changed params.
     */
    private void applyWindowFlags() {
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        refresh();
    }

    /**
     * True if any of these three flags is still set; FLAG_NOT_FOCUSABLE is not checked and stays
     * on after clearPendingFlags.
     */
    private boolean hasPendingFlags() {
        return (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0 ||
                (params.flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0 ||
                (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0;
    }

    /**
     * Lets the window receive touches so the history can be scrolled; applyWindowFlags sets the
     * flags again when the history is hidden.
     */
    private void clearPendingFlags() {
        if (hasPendingFlags()) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            params.flags &= ~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            refresh();
        }
    }

    /**
     * An empty list scrolls to position 0; offset 0 aligns the item with the layout's start edge.
     */
    private void scrollLiveToBottom() {
        int position = 0;
        if (liveComments.size() > 0) {
            position = liveComments.size() - 1;
        }
        liveLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    private void scrollHistoryToBottom() {
        int position = 0;
        if (historicalComments.size() > 0) {
            position = historicalComments.size() - 1;
        }
        historicalLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * With five shown, the oldest item at index 0 is removed and notified before the new one is
     * appended at index 4.
     */
    private void addLiveComment(ChatMessage chatMessage) {
        if (liveComments.size() >= 5) {
            liveComments.remove(0);
            liveAdapter.notifyItemRemoved(0);
        }
        liveComments.add(chatMessage);
        liveAdapter.notifyItemInserted(liveComments.size() - 1);
        scrollLiveToBottom();
    }

    /**
     * Scrolls only when autoScrollEnabled is true, so a user reading older history is not pulled
     * to the newest item.
     */
    private void addHistoricalComment(ChatMessage chatMessage) {
        historicalComments.add(chatMessage);
        historicalAdapter.notifyItemInserted(historicalComments.size() - 1);
        if (autoScrollEnabled) {
            scrollHistoryToBottom();
        }
    }

    /**
     * assignType runs first so both adapters see the right view type at the first bind.
     */
    public void addComment(ChatMessage chatMessage) {
        assignType(chatMessage);
        addLiveComment(chatMessage);
        addHistoricalComment(chatMessage);
        hidePrompt();
    }

    /**
     * Status is set only when the multicast platform is enabled; otherwise the message keeps the
     * status it arrived with. Types 1, 2 and 3 follow multicastEnabled, youtubeEnabled and
     * twitchEnabled, giving 1 when the flag is on and 2 when it is off; any other type gets 1.
     */
    private void assignType(ChatMessage chatMessage) {
        if (chatMessage != null && LiveController.isPlatformEnabled(LiveController.PlatformType.MULTICAST)
        ) {
            if (chatMessage.type == 1) {
                chatMessage.status = isMulticastEnabled() ? 1 : 2;
            } else if (chatMessage.type == 2) {
                chatMessage.status = isYoutubeEnabled() ? 1 : 2;
            } else if (chatMessage.type == 3) {
                chatMessage.status = isTwitchEnabled() ? 1 : 2;
            } else {
                chatMessage.status = 1;
            }
        }
    }

    /**
     * Null or empty input does nothing. Each message goes through addComment in order, so a null
     * element is still appended to both lists.
     */
    public void addComments(List<ChatMessage> chatMessages) {
        if (chatMessages == null || chatMessages.size() == 0) {
            return;
        }
        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage chatMessage = chatMessages.get(i);
            addComment(chatMessage);
        }
    }

    /**
     * A full rebind makes the adapters read changed statuses as new view types.
     */
    public void refreshAdapters() {
        liveAdapter.notifyDataSetChanged();
        historicalAdapter.notifyDataSetChanged();
    }

    /**
     * Rewrites the status of every non-null message of the given type; callers refresh the
     * adapters afterwards.
     */
    private void setTypeVisible(List<ChatMessage> chatMessages, int messageType, boolean visible) {
        if (chatMessages == null || chatMessages.isEmpty()) {
            return;
        }
        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage chatMessage = chatMessages.get(i);
            if (chatMessage != null) {
                if (chatMessage.type == messageType) {
                    chatMessage.status = visible ? 1 : 2;
                }
            }
        }
    }

    public boolean isMulticastEnabled() {
        return multicastEnabled;
    }

    /**
     * Does nothing when the value is unchanged; otherwise it re-statuses type 1 messages in both
     * lists and rebinds them.
     */
    public void setMulticastEnabled(boolean multicastEnabled) {
        if (this.multicastEnabled == multicastEnabled) {
            return;
        }
        this.multicastEnabled = multicastEnabled;
        setTypeVisible(liveComments, 1, multicastEnabled);
        setTypeVisible(historicalComments, 1, multicastEnabled);
        refreshAdapters();
    }

    public boolean isYoutubeEnabled() {
        return youtubeEnabled;
    }

    /**
     * Same pattern as setMulticastEnabled, for type 2 messages.
     */
    public void setYoutubeEnabled(boolean youtubeEnabled) {
        if (this.youtubeEnabled == youtubeEnabled) {
            return;
        }
        this.youtubeEnabled = youtubeEnabled;
        setTypeVisible(liveComments, 2, youtubeEnabled);
        setTypeVisible(historicalComments, 2, youtubeEnabled);
        refreshAdapters();
    }

    public boolean isTwitchEnabled() {
        return twitchEnabled;
    }

    /**
     * Same pattern as setMulticastEnabled, for type 3 messages.
     */
    public void setTwitchEnabled(boolean twitchEnabled) {
        if (this.twitchEnabled == twitchEnabled) {
            return;
        }
        this.twitchEnabled = twitchEnabled;
        setTypeVisible(liveComments, 3, twitchEnabled);
        setTypeVisible(historicalComments, 3, twitchEnabled);
        refreshAdapters();
    }

    /**
     * Combined with stackFromEnd, the newest item sits at the bottom when reverse layout is off
     * (landscapeLeft) and at the top when it is on.
     */
    private void updateScrollDirection() {
        if (landscapeLeft) {
            liveLayoutManager.setReverseLayout(false);
            historicalLayoutManager.setReverseLayout(false);
        } else {
            liveLayoutManager.setReverseLayout(true);
            historicalLayoutManager.setReverseLayout(true);
        }
    }

    /**
     * Showing makes the history visible and the live strip invisible, jumps to the newest item
     * with auto-scroll on, and grows the history by scaleY from 0 to 1 over 500 ms. The callback
     * runs as soon as the animation starts, not when it ends. Hiding restores the live strip and
     * sets the non-touchable flags again.
     */
    public void setHistoryVisible(boolean historyVisible, ShowCallback showCallback) {
        showingHistory = historyVisible;
        hidePrompt();
        if (showingHistory) {
            historicalRecyclerView.setVisibility(View.VISIBLE);
            liveRecyclerView.setVisibility(View.INVISIBLE);
            scrollHistoryToBottom();
            autoScrollEnabled = true;
            // The animator is built once and reused, so pivot X is set only on the first show.
            if (scaleAnimator == null) {
                scaleAnimator = ObjectAnimator.ofFloat(historicalRecyclerView, "scaleY", new float[]{0, 1});
                scaleAnimator.setDuration(500);
                historicalRecyclerView.setPivotX(0);
            }
            if (landscapeLeft) {
                historicalRecyclerView.setPivotY(historicalRecyclerView.getMeasuredHeight());
            } else {
                historicalRecyclerView.setPivotY(0);
            }
            scaleAnimator.start();
            scaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the grow animation ends the history has its full size, so the overflow
                    // check can make the window touchable.
                    if (showingHistory && hasPendingFlags()) {
                        if (checkHistoryOverflow()) {
                            clearPendingFlags();
                        }
                    }
                }
            });
            if (showCallback != null) {
                showCallback.onShown();
            }
        } else {
            scrollLiveToBottom();
            liveRecyclerView.setVisibility(View.VISIBLE);
            historicalRecyclerView.setVisibility(View.INVISIBLE);
            applyWindowFlags();
        }
    }

    // Once the history content fills enough of the window, it stays marked as overflowing
    private boolean checkHistoryOverflow() {
        // Sums the measured heights of attached children only. The history overflows when that sum
        // exceeds the window height, or exceeds two thirds of it with more than one item. With
        // height 300 the limits are 300 and 2 * 300 / 3 = 200, so two rows totalling 210 count,
        // but a single row of 250 does not.
        if (!historyScrolledToEnd) {
            int totalHeight = 0;
            int count = 0;
            RecyclerView recyclerView = historicalRecyclerView;
            if (recyclerView != null) {
                int childCount = historicalLayoutManager.getChildCount();
                count = historicalLayoutManager.getItemCount();
                for (int i = 0; i < childCount; i++) {
                    View childView = historicalLayoutManager.getChildAt(i);
                    if (childView != null) {
                        totalHeight += childView.getMeasuredHeight();
                    }
                }
            }
            if (totalHeight > getHeight() || (totalHeight > 2 * getHeight() / 3 && count > 1)) {
                historyScrolledToEnd = true;
            }
        }
        return historyScrolledToEnd;
    }

    /**
     * Builds "[platform icon] [robot icon] author : message", with each icon an image span over
     * placeholder text and the author colored; a null message gives an empty builder. With
     * multicast on, "mul " is appended and its span covers indices 0 to 3. startIndex then becomes
     * 4, so the robot span covers "icon" at 4 to 8; without multicast it starts at 0.
     */
    private SpannableStringBuilder buildMessageText(ChatMessage chatMessage) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (chatMessage == null) {
            return stringBuilder;
        }
        String nickName = chatMessage.author;
        String text = chatMessage.message;
        String channelId = chatMessage.id;
        int iconIndex = chatMessage.type;

        int startIndex = 0;
        if (LiveController.isPlatformEnabled(LiveController.PlatformType.MULTICAST)) {
            stringBuilder.append("mul").append(" ");
            int icon = iconForPlatform(iconIndex);
            CenteredImageSpan imageSpan =
                    new CenteredImageSpan(DuRecorderApplication.getAppContext(), icon, 1);
            stringBuilder.setSpan(imageSpan, startIndex, (startIndex + "mul".length() + 1) - 1, 1);
            startIndex += ("mul".length() + 1) - 1;
            startIndex++;
        }

        if (isRobotMessage(channelId)) {
            stringBuilder.append("icon").append(" ");
            CenteredImageSpan imageSpan =
                    new CenteredImageSpan(DuRecorderApplication.getAppContext(), R.drawable.durec_robot_message_icon, 1);
            stringBuilder.setSpan(imageSpan, startIndex, (startIndex + "icon".length() + 1) - 1, 1);
        }

        SpannableString spannablenickName = new SpannableString(nickName);
        spannablenickName.setSpan(new ForegroundColorSpan(context.getResources().getColor(appstacks.message.R.color.design_tab_max_width)), 0, spannablenickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append(spannablenickName);

        stringBuilder.append(" : ");
        stringBuilder.append(text);
        return stringBuilder;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null id matches when the stored robot
     * channel id is also null.
     */
    private boolean isRobotMessage(String channelId) {
        boolean isRobotMessage = false;
        if (TextUtils.equals(channelId,
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .getRobotChannelId(true))) {
            isRobotMessage = true;
        }
        return isRobotMessage;
    }

    @Override
    protected String getTag() {
        return "LiveCommentBoxFloatingWindow";
    }

    /**
     * Applies the list direction and window position for the new orientation.
     */
    public void setLandscapeLeft(boolean landscapeLeft) {
        this.landscapeLeft = landscapeLeft;
        updateScrollDirection();
        updateLayout();
        refresh();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Types 1, 2 and 3 map to their own icons; any other type falls back to the type 1 icon.
     */
    private int iconForPlatform(int messageType) {
        if (messageType == 1) {
            return R.drawable.durec_multi_live_chat_icon_ytb;
        }
        if (messageType == 2) {
            return R.drawable.durec_multi_live_chat_icon_fb;
        }
        if (messageType == 3) {
            return R.drawable.durec_multi_live_chat_icon_twitch;
        }
        return R.drawable.durec_multi_live_chat_icon_ytb;
    }

    /**
     * Called by setHistoryVisible right after the history grow animation starts.
     */
    @FunctionalInterface
    public interface ShowCallback {
        void onShown();
    }
}
