/*
 * Builds the on-screen controls for a YouTube live player: a title, subscribe and donate buttons,
 * a watcher count, a live badge, a reload button, a comment input bar and a DanmakuView that
 * scrolls chat messages across the video. Layout is driven by two flags, live and
 * controllerVisible (set by setFullScreen), and refreshControls recomputes each control's
 * visibility from them plus the comment flags. Setters that change one flag either call
 * refreshControls or apply the same condition themselves. Chat arrives through setComments, which
 * feeds messages from a background thread into showDanmaku only while the view is live, visible
 * and the danmaku engine has reported prepared. User actions reach the host through
 * LiveControllerListener.
 */
package com.dorvito.screen.recorder.main.videos.live.player.youtube;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.CenteredImageSpan;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.videos.live.SoftKeyboardDetector;
import com.dorvito.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.main.videos.youtube.controller.YouTubeMediaController;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

public class LiveController extends YouTubeMediaController {
    /**
     * Kept for the LiveToolsPrefs lookup in isChannelOwner.
     */
    private Context context;

    private TextView titleView;
    private View subscribeButton;
    private TextView subscribeText, watcherNumberView;
    private ImageView subscribeIcon;
    private ProgressBar subscribeLoading;
    private View donateButton, timeControlBar, commentControlBar, commentEditPanel, liveIndicator, controlPanel, headPanel, reloadButton;
    private ImageView commentToggleButton, fullScreenButton;
    private EditText commentEditText;
    private DanmakuView danmakuView;
    private View commentSendButton;
    /**
     * controllerVisible is the full-screen flag set by setFullScreen. commentEnabled is the user's
     * on/off toggle and commentFuncEnabled is the host's switch for the whole comment feature.
     * subscribeVisible and donateVisible remember the host's choice so refreshControls can apply
     * it again on every refresh.
     */
    private boolean live = false, controllerVisible = false, commentEnabled = false, commentFuncEnabled = true,
            subscribeVisible, donateVisible;
    private LiveControllerListener controllerListener;

    public LiveController(Context context) {
        super(context);
        this.context = context;
        // The layout must be inflated before initViews, because every findViewById there needs
        // these children.
        setContentLayout(R.layout.durec_youtube_live_player_controller_layout);
        initViews();
        initInputWatcher();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.media_controller_title);
        subscribeButton = findViewById(R.id.media_controller_subscribe_btn);
        subscribeText = (TextView) findViewById(R.id.media_controller_subscribe_text);
        subscribeIcon = (ImageView) findViewById(R.id.media_controller_subscribe_icon);
        subscribeLoading = (ProgressBar) findViewById(R.id.media_controller_sub_loading);
        donateButton = findViewById(R.id.media_controller_donate_btn);
        timeControlBar = findViewById(R.id.media_controller_time_control_bar);
        commentControlBar = findViewById(R.id.media_controller_comment_control_bar);
        watcherNumberView = (TextView) findViewById(R.id.media_controller_watcher_number);
        commentEditPanel = findViewById(R.id.media_controller_comment_edit_panel);
        commentEditText = (EditText) findViewById(R.id.media_controller_comment_edit);
        commentSendButton = findViewById(R.id.media_controller_comment_send);
        commentToggleButton = (ImageView) findViewById(R.id.media_controller_comment_toggle);
        liveIndicator = findViewById(R.id.media_controller_live_indicator);
        fullScreenButton = (ImageView) findViewById(R.id.media_controller_full_screen);
        danmakuView = (DanmakuView) findViewById(R.id.media_controller_comment_panel);
        controlPanel = findViewById(R.id.media_controller_control_panel);
        headPanel = findViewById(R.id.media_controller_head_panel);
        reloadButton = findViewById(R.id.media_controller_reload);

        danmakuView.enableDanmakuDrawingCache(true);
        // prepared fires once the engine has parsed its source. Only then is danmakuReady set,
        // which canShowDanmaku requires, and drawing starts.
        danmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void prepared() {
                Logger.d("yctouollbeou","Danmaku has ready....");
                danmakuReady = true;
                danmakuView.start();
            }

            @Override
            public void drawingFinished() {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }

            @Override
            public void updateTimer(DanmakuTimer timer) {

            }
        });
        // Stroked text with width 3 and a 1.2x scroll speed. SpannedCacheStuffer draws Spanned
        // text, so the robot icon span from buildMessageText renders. Duplicate merging is off, so
        // identical messages each get their own danmaku.
        danmakuConfig = DanmakuContext.create();
        danmakuConfig.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, new float[]{3.0f})
                .setScrollSpeedFactor(1.2f)
                .setCacheStuffer(new SpannedCacheStuffer(), danmakuEventListener)
                .setDuplicateMergingEnabled(false);
        // The parser returns an empty collection, so every danmaku shown comes from addDanmaku at
        // run time.
        danmakuView.prepare(danmakuParser, danmakuConfig);

        reloadButton.setOnClickListener(this);
        commentToggleButton.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        donateButton.setOnClickListener(this);
        commentSendButton.setOnClickListener(this);
        // Shows the send button only for non-blank text and signals interaction on every change.
        // It reports comment entry once each time the field goes from empty to non-blank.
        commentEditText.addTextChangedListener(new TextWatcher() {

            private boolean wasEmpty = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // wasEmpty stays true through whitespace-only edits. For example, typing " " then
                // "a" reports once, when "a" arrives.
                if (commentEditText.getText().toString().length() == 0) {
                    wasEmpty = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyInteract(commentEditText);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                commentSendButton.setVisibility(text.length() > 0 ? VISIBLE : GONE);

                if (wasEmpty && commentEditText.getText().toString().trim().length() > 0) {
                    wasEmpty = false;
                    LiveReport.reportCommentEnter("player");
                }
            }
        });
        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the submit.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitComment();
                }
                return false;
            }
        });
        // When isLoggedOut() returns false, the field starts with TYPE_NULL, so it cannot be typed
        // in. A tap then goes through onClick to prepareCommentInput, which switches it to
        // TYPE_CLASS_TEXT. The cursor stays hidden until the keyboard listener shows it.
        if (!YouTubeLoginManager.getInstance(getContext()).isLoggedOut()) {
            commentEditText.setInputType(InputType.TYPE_NULL);
        }
        commentEditText.setOnClickListener(this);
        commentEditText.setCursorVisible(false);

        // Initial state: live mode, a watcher count of "0" and comments switched on.
        setLiveMode(true);
        setWatcherNumber("0");
        setCommentEnabled(true);

    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The flag is always stored but applied now only when live and full screen; otherwise the next
     * refreshControls applies it. Danmaku plays only if both this flag and the user toggle are on.
     */
    public void setCommentFuncEnabled(boolean enabled) {
        commentFuncEnabled = enabled;
        if (live && controllerVisible) {
            commentControlBar.setVisibility(enabled ? VISIBLE : INVISIBLE);
            setDanmakuPlaying(enabled && commentEnabled);
        }
    }

    public void setCommentEditPanelVisible(boolean visible) {
        commentEditPanel.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setCommentEditViewEnabled(boolean enabled) {
        // TYPE_NULL keeps the field from accepting typed text; TYPE_CLASS_TEXT makes it editable.
        commentEditText.setInputType(enabled ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
    }

    public void setLiveMode(boolean live) {
        this.live = live;
        refreshControls();
    }

    public void setWatcherNumber(String num) {
        watcherNumberView.setText(getContext().getString(R.string.durec_number_watcher, num));
    }

    /**
     * Re-enables the button that onClick disabled for a subscribe tap and ends its loading
     * spinner. The two branches swap the background, icon, text, text colour and spinner tint.
     */
    public void setSubscribed(boolean subscribed) {
        subscribeButton.setEnabled(true);
        if (subscribed) {
            subscribeButton.setBackgroundResource(R.drawable.durec_youtube_live_player_subscribed_bg_selector);
            subscribeIcon.setImageResource(R.drawable.durec_youtube_live_player_subscribed_icon_selector);
            subscribeText.setTextColor(getResources().getColorStateList(appstacks.message.R.color.mtrl_bottomappbar_fab_cradle_vertical_offset));
            subscribeText.setText(appstacks.message.R.string.TextAppearance_MaterialComponents_Body1);
            subscribeLoading.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.text_light_gray), PorterDuff.Mode.SRC_IN);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.durec_youtube_live_player_common_textbtn_bg_selector);
            subscribeIcon.setImageResource(R.drawable.durec_youtube_live_player_subscribe_icon_selector);
            subscribeText.setTextColor(getResources().getColorStateList(appstacks.message.R.color.mtrl_bottomappbar_fab_cradle_rounded_corner_radius));
            subscribeText.setText(appstacks.message.R.string.TextAppearance_Design_Tab);
            subscribeLoading.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(appstacks.message.R.color.msc_item_textsize_cta), PorterDuff.Mode.SRC_IN);
        }
        setSubscribeLoading(false);
    }

    /**
     * The spinner and the icon/text pair are never visible at the same time.
     */
    private void setSubscribeLoading(boolean subscribeLoading) {
        this.subscribeLoading.setVisibility(subscribeLoading ? VISIBLE : GONE);
        this.subscribeIcon.setVisibility(subscribeLoading ? GONE : VISIBLE);
        this.subscribeText.setVisibility(subscribeLoading ? GONE : VISIBLE);
    }

    public void setSubscribeVisible(boolean visible) {
        // Stored for refreshControls, and applied at once only while the controller is visible.
        subscribeVisible = visible;
        if(controllerVisible) {
            subscribeButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setDonateVisible(boolean visible){
        donateVisible = visible;
        if(controllerVisible) {
            donateButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public View getSubscribeView(){
        return subscribeButton;
    }

    public void setTopPadding(int top) {
        // Sets only the top padding; the sides and bottom are reset to 0.
        headPanel.setPadding(0, top, 0, 0);
    }

    @Override
    public void setFullScreen(boolean visible) {
        // The full-screen state doubles as controllerVisible. Keyboard detection runs only while
        // it is true.
        controllerVisible = visible;
        if (visible) {
            keyboardWatcher.start(2);
        } else {
            keyboardWatcher.stop();
        }
        refreshControls();
    }

    /**
     * Yields an empty collection, so nothing is preloaded into the view.
     */
    private BaseDanmakuParser danmakuParser = new BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return new Danmakus();
        }
    };
    private DanmakuContext danmakuConfig;

    /**
     * No-op hooks required by setCacheStuffer.
     */
    private BaseCacheStuffer.Proxy danmakuEventListener = new BaseCacheStuffer.Proxy() {
        @Override
        public void prepareDrawing(BaseDanmaku danmaku, boolean b) {

        }

        @Override
        public void releaseResource(BaseDanmaku danmaku) {

        }
    };
    /**
     * Written by the prepared callback and read through canShowDanmaku by setComments' background
     * loop.
     */
    private boolean danmakuReady = false;

    public void setComments(final List<ChatMessage> comments) {
        // Returns at once for a null or empty list.
        if (comments == null || comments.size() == 0) {
            return;
        }
        // Runs off the UI thread and spaces messages 50 ms apart, so a batch of 20 takes about a
        // second. canShowDanmaku is checked for each message, so leaving full screen or live mode
        // mid-batch drops the rest. The sleep still happens for skipped entries, and an interrupt
        // is printed while the loop carries on.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < comments.size(); i++) {
                    ChatMessage message = comments.get(i);
                    if (message != null && !TextUtils.isEmpty(message.messageText) && canShowDanmaku()) {
                        boolean ownMessage = isOwnMessage(message);
                        boolean channelOwner = isChannelOwner(message);
                        showDanmaku(ownMessage, channelOwner, message.messageText);
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A message counts as the user's own when its authorChannelId equals the id from
     * YouTubeLiveSettings.getLiveChatId. TextUtils.equals also treats two nulls as equal.
     */
    private boolean isOwnMessage(ChatMessage message){
        Logger.d("yctouollbeou","msg = " + message.messageText + " msg.userid = " + message.authorChannelId + " curUserId = " + YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveChatId());
        return TextUtils.equals(message.authorChannelId, YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveChatId());
    }

    private boolean isChannelOwner(ChatMessage message){
        // Messages from the robot channel id stored in LiveToolsPrefs get the robot icon and the
        // channel-owner styling in showDanmaku.
        return TextUtils.equals(message.authorChannelId, LiveToolsPrefs.getInstance(context).getRobotChannelId(true));
    }

    @Override
    public boolean show() {
        // Showing the panel also focuses the comment field.
        controlPanel.setVisibility(VISIBLE);
        commentEditText.requestFocus();
        return true;
    }

    @Override
    public boolean hide() {
        // While live with the keyboard up, hiding is refused by returning false, so the panel
        // stays while the user types.
        if (live && keyboardVisible) return false;
        controlPanel.setVisibility(GONE);
        return true;
    }

    @Override
    public void setPlayButtonVisible(boolean visible) {
        // In live mode, requests to show the play button are ignored. This method and
        // setReloadButtonVisible call each other only with false, so the recursion stops after one
        // step: setReloadButtonVisible(true) calls setPlayButtonVisible(false), which only calls
        // super.
        if (live && visible) {
            return;
        }
        super.setPlayButtonVisible(visible);
        if (visible) {
            setReloadButtonVisible(false);
        }
    }

    public void setReloadButtonVisible(boolean visible) {
        // Showing reload hides play, so the two are never shown together.
        reloadButton.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            setPlayButtonVisible(false);
        }
    }

    private void refreshControls() {
        // Recomputes every control from the current flags. For example, with live, full screen,
        // the feature on and the toggle off, the comment bar and watcher count show, the live
        // badge hides and danmaku is paused.
        boolean fullscreen = controllerVisible;
        boolean live = this.live;
        boolean commentEnabled = this.commentEnabled;
        boolean commentFunc = this.commentFuncEnabled;

        fullScreenButton.setImageResource(fullscreen ? R.drawable.durec_live_player_fullscreen_reverse_selector : R.drawable.durec_live_player_fullscreen_selector);

        titleView.setVisibility(fullscreen ? VISIBLE : GONE);
        subscribeButton.setVisibility(subscribeVisible && fullscreen ? VISIBLE : GONE);
        donateButton.setVisibility(donateVisible && fullscreen ? VISIBLE : GONE);

        if (live) {
            timeControlBar.setVisibility(GONE);
            watcherNumberView.setVisibility(fullscreen ? VISIBLE : GONE);
            commentControlBar.setVisibility(commentFunc && fullscreen ? VISIBLE : GONE);
            // The live badge shows only outside full screen, where the head controls are hidden.
            liveIndicator.setVisibility(fullscreen ? GONE : VISIBLE);

            setDanmakuPlaying(commentFunc && commentEnabled && fullscreen);

            setPlayButtonVisible(false);
        } else {
            timeControlBar.setVisibility(VISIBLE);
            watcherNumberView.setVisibility(GONE);
            commentControlBar.setVisibility(GONE);
            liveIndicator.setVisibility(GONE);

            setDanmakuPlaying(false);

            // Leaving live mode also drops any open keyboard and resets keyboardVisible, so hide()
            // stops blocking.
            hideKeyboard();
        }
    }

    private void setDanmakuPlaying(boolean play) {
        // Every path that changes the comment or display flags resumes or pauses the engine
        // through here.
        if (play) {
            danmakuView.resume();
        } else {
            danmakuView.pause();
        }
    }

    public void setLiveControllerListener(LiveControllerListener l) {
        controllerListener = l;
    }

    private void setCommentEnabled(boolean enabled) {
        // The toggle icon always updates, but playback changes only when live, visible and the
        // feature is on.
        commentEnabled = enabled;
        commentToggleButton.setImageResource(enabled ? R.drawable.durec_live_comment_on_selector : R.drawable.durec_live_comment_off_selector);
        if (live && controllerVisible && commentFuncEnabled) {
            setDanmakuPlaying(enabled);
        }
    }

    private void showDanmaku(boolean ownMessage, boolean channelOwner, String text) {
        // Called from setComments' background thread; creates a right-to-left scrolling danmaku.
        BaseDanmaku danmaku = danmakuConfig.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null || danmakuView == null) {
            return;
        }
        if(TextUtils.isEmpty(text)){
            return;
        }
        danmaku.text = buildMessageText(channelOwner, text);
        danmaku.padding = 5;
        danmaku.isLive = true;
        // Stamped with the view's current time so it enters now.
        danmaku.setTime(danmakuView.getCurrentTime());
        // 25 times how far the density exceeds 0.6. For example, 1.0 gives 10.
        danmaku.textSize = 25 * (danmakuParser.getDisplayer().getDensity() - 0.6f);
        danmaku.textColor = -1;
        // Own messages get priority 1 and a border colour. Channel-owner messages get priority 1,
        // no text shadow and their own text colour. All others get priority 0.
        if (ownMessage) {
            danmaku.priority = 1;
            danmaku.borderColor = -16711936;
        } else {
            if(channelOwner){
                danmaku.textShadowColor = 0;
                danmaku.priority = 1;
                danmaku.textColor = getResources().getColor(com.calrevel.R.color.tooltip_frame_light);
            } else {
                danmaku.priority = 0;
            }
        }
        danmakuView.addDanmaku(danmaku);
    }

    /**
     * For a channel owner with "hi", this yields "icon hi". The span covers indices 0 to 3 (length
     * 5 minus 1, end exclusive), so the image replaces the word and the space stays before the
     * text. The span is created once and cached in robotIcon.
     */
    private SpannableStringBuilder buildMessageText(boolean isChannelOwner, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if(isChannelOwner) {
            String icon = "icon ";
            builder.append(icon);
            if(robotIcon == null) {
                robotIcon = new CenteredImageSpan(getContext(), R.drawable.durec_robot_message_icon,ImageSpan.ALIGN_BASELINE);
            }
            builder.setSpan(robotIcon,0,icon.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        builder.append(text);

        return builder;
    }

    private boolean canShowDanmaku() {
        // All three must hold: live mode, visible controller and a prepared engine.
        return live && controllerVisible && danmakuReady;
    }

    private void submitComment() {
        // The listener receives the EditText itself, so reading and clearing the text is left to
        // it.
        commentSendButton.setVisibility(GONE);
        if (controllerListener != null) {
            controllerListener.onCommentSubmit(commentEditText);
        }
    }

    private void prepareCommentInput() {
        // When isLoggedOut() returns false, a login runs first. Success enables typing and fetches
        // channel info. Only failure codes 1001 and 1005 show a toast and report; other codes do
        // nothing. Otherwise typing is enabled at once, and channel info is fetched only when no
        // live chat id is stored.
        if (!YouTubeLoginManager.getInstance(getContext()).isLoggedOut()) {
            YouTubeLoginManager.getInstance(getContext()).login(new ResultListener() {
                @Override
                public void onComplete() {
                    commentEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    fetchChannelInfo();
                }

                @Override
                public void onFailure(int code, String error) {
                    if (code == 1001 || code == 1005) {
                        ToastUtils.showLong(R.string.durec_need_log_in_to_comment);
                        LiveReport.reportCommentSendFail("player", "Not login");
                    }
                }
            });
        } else {
            commentEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            if (TextUtils.isEmpty(YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveChatId())) {
                fetchChannelInfo();
            }
        }
    }

    private void fetchChannelInfo() {
        // Each outcome is only logged; nothing is stored here.
        LiveAuthManager.fetchChannel(new LiveAuthManager.AuthCallback() {
            @Override
            public void onChannel(LiveAuthManager.ChannelInfo channel) {
                Logger.d("yctouollbeou","get channel info success...");
            }

            @Override
            public void onAuthRejected() {
                Logger.d("yctouollbeou","get channel info failed...");
            }

            @Override
            public void onError(Exception e) {
                Logger.d("yctouollbeou","get channel info exception...");
            }
        });
    }

    private SoftKeyboardDetector keyboardWatcher;
    /**
     * Set by the detector listener and by hideKeyboard, and read by hide().
     */
    private boolean keyboardVisible = false;
    /**
     * Created lazily by buildMessageText.
     */
    private ImageSpan robotIcon;

    private void initInputWatcher() {
        keyboardWatcher = new SoftKeyboardDetector(this);
        // Shows the cursor only while the keyboard is up. Each change is also reported as
        // interaction.
        keyboardWatcher.setListener(new SoftKeyboardDetector.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                keyboardVisible = true;
                commentEditText.setCursorVisible(true);
                notifyInteract(commentEditText);
            }

            @Override
            public void onKeyboardHidden() {
                keyboardVisible = false;
                commentEditText.setCursorVisible(false);
                notifyInteract(commentEditText);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // keyboardVisible and the cursor are updated directly, so hide() stops blocking at once.
        keyboardVisible = false;
        commentEditText.setCursorVisible(false);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own buttons first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.media_controller_comment_toggle:
                setCommentEnabled(!commentEnabled);
                // The report uses the new value: turning comments on sends "hide_show", turning
                // them off sends "show_hide".
                LiveReport.reportCommentShow(commentEnabled ? "hide_show" : "show_hide");
                break;
            case R.id.media_controller_comment_send:
                hideKeyboard();
                submitComment();
                break;
            case R.id.media_controller_comment_edit:
                // A tap on the field is what turns it editable through the login check.
                prepareCommentInput();
                break;
            case R.id.media_controller_reload:
                // Reload hides at once; it shows again only through setReloadButtonVisible(true).
                reloadButton.setVisibility(GONE);
                if (controllerListener != null) {
                    controllerListener.onReloadClick(v);
                }
                break;
            case R.id.media_controller_subscribe_btn:
                // Stays disabled with the spinner showing until setSubscribed is called.
                subscribeButton.setEnabled(false);
                setSubscribeLoading(true);
                if (controllerListener != null) {
                    controllerListener.onSubscribeClick(v);
                }
                break;
            case R.id.media_controller_donate_btn:
                if(controllerListener != null) {
                    controllerListener.onDonateClick(v);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks to the host; each fires only when a listener has been set.
     */
    public interface LiveControllerListener {

        void onCommentSubmit(EditText editText);

        void onReloadClick(View view);

        void onSubscribeClick(View view);

        void onDonateClick(View view);
    }
}
