/*
 * Floating comment input for a live stream: an edit box, a send icon and a progress bar, placed
 * next to the historical comment panel or, with the landscape flag set, stretched right above the
 * soft keyboard. A tap on the edit box makes the window focusable and starts a main-thread handler
 * loop. The loop shows the keyboard, then polls its height through a hidden InputMethodManager
 * method, moving the window once the keyboard appears and restoring the default size, position and
 * non-focusable state once it is gone. Sending hands the trimmed text to a ChatInputListener and
 * shows the progress bar until onMessageSent or onSendError is called. Positions come from
 * dimension resources, the status bar height and the screen size, and are recomputed on show and
 * on orientation change.
 */
package com.dorvito.screen.recorder.main.live.common.ui.floating;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorWrapper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ChatInputWindow extends FloatingWindow {
    private ImageView sendIcon;
    private EditText commentEdit;
    private ProgressBar loadingBar;
    private Handler handler;
    /**
     * True when a tap on the edit box may start a new keyboard cycle; the tap clears it, and show
     * or a check that finds the keyboard gone sets it again.
     */
    private boolean canClick;
    private boolean delayNextCheck;
    /**
     * Allows exactly one retry, 650 ms later, when the first check after a tap still reads a zero
     * keyboard height.
     */
    private boolean retryingCheck;
    /**
     * Set by a tap so that only the first check that sees a keyboard moves the window and reports
     * the click; later checks leave the layout alone.
     */
    private boolean pendingShow;
    /**
     * True when screen width is less than height at construction, or as last passed to
     * updateOrientation; it picks both the layout branch and how screen sizes are assigned.
     */
    private boolean landscape;
    private int panelHeight;
    private int distToPanel;
    private int panelWidth;
    private int verticalX;
    private int boxWidth;
    private int verticalY;
    private int horizontalX;
    private int horizontalY;
    private int windowX;
    /**
     * Filled by computeScreenSizes: with landscape true these hold the measured height and width,
     * otherwise the two are swapped.
     */
    private int screenHeight;
    private int screenWidth;
    private int topOffset;
    private int inputHeight;
    private ChatInputListener inputListener;
    private View rootView;



    public ChatInputWindow(Context context) {
        super(context);
        initSizes();
        // initSizes must run first, because computeVerticalY inside loadDimensions reads
        // getHeight(), which is the input height set there.
        landscape = DeviceRomUtils.getScreenWidth(this.context) < DeviceRomUtils.getScreenHeight(this.context);
        loadDimensions(landscape);
        rootView = createInputView();
        setContent(rootView);
        // The window starts non-focusable and becomes focusable only after a tap on the edit box.
        setFocusableAndRefresh(false);

    }

    private Handler createHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Checks whether the soft keyboard is shown and lays the window out accordingly
                    case 0:
                        int height = getKeyboardHeight();
                        Logger.d("lvchtnptwndw", "height = " + height);
                        // A visible keyboard ends the retry, and the loop then keeps polling every
                        // 500 ms for as long as the keyboard stays up.
                        if (height > 0) {
                            retryingCheck = false;
                            if (pendingShow) {
                                pendingShow = false;
                                layoutPanel(height);
                                LiveReport.reportYoutubeCommentInputClick();
                            }
                            handler.sendEmptyMessageDelayed(0, 500);
                        } else {
                            if (retryingCheck) {
                                retryingCheck = false;
                                handler.sendEmptyMessageDelayed(0, 650);
                                Logger.d("lvchtnptwndw", "retry to check input method.");
                            } else {
                                // No keyboard and no retry left: the cycle ends, the window drops
                                // focus and returns to its default size and place through
                                // layoutPanel(0), and a new tap is accepted.
                                canClick = true;
                                setCursorVisible(false);
                                setFocusableAndRefresh(false);
                                layoutPanel(height);
                            }
                        }
                        break;
                    // Focuses the input and brings up the soft keyboard
                    case 1:
                        if (commentEdit != null) {
                            commentEdit.requestFocus();
                            showKeyboard();
                        }
                        Logger.d("lvchtnptwndw", "show input");
                        // The first check after show or an orientation change waits 1000 ms
                        // instead of 650 ms. The flag only covers that one check.
                        handler.sendEmptyMessageDelayed(0, delayNextCheck ? 1000 : 650);
                        delayNextCheck = false;
                        break;
                }
            }
        };
    }

    private void updateSendButton() {
        if (commentEdit != null) {
            String text = commentEdit.getText().toString().trim();
            sendIcon.setEnabled(!TextUtils.isEmpty(text));
        }
    }

    private void clearInput() {
        if (commentEdit != null) {
            commentEdit.setText("");
        }
    }

    private void setLoadingState(boolean loadingState) {
        if (loadingState) {
            loadingBar.setVisibility(View.VISIBLE);
            sendIcon.setVisibility(View.INVISIBLE);
        } else {
            loadingBar.setVisibility(View.INVISIBLE);
            sendIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the visible soft keyboard height through a hidden InputMethodManager method.
     */
    private int getKeyboardHeight() {
        long startTime = System.currentTimeMillis();
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            Class cls = imm.getClass();
            try {
                Method method = cls.getDeclaredMethod("getInputMethodWindowVisibleHeight");
                method.setAccessible(true);
                int result = (Integer) method.invoke(imm);

                long duration = System.currentTimeMillis() - startTime;
                Logger.d("lvchtnptwndw", "running time = " + (duration));
                return result;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        long duration = System.currentTimeMillis() - startTime;
        Logger.d("lvchtnptwndw", "running time = " + (duration));
        // A missing InputMethodManager or any caught reflection failure yields 0, which the
        // handler treats as a hidden keyboard.
        return 0;
    }


    private void initSizes() {
        // Input width is the comment panel width minus the arrow width and both arrow margins,
        // e.g. 300 - 20 - 2 * 8 = 264 px.
        panelWidth = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_comment_panel_width) -
                context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_panel_arrow_width)
                - 2 * context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_panel_arrow_margin);
        inputHeight = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_chat_input_height);
        setWidth(panelWidth);
        setHeight(inputHeight);
    }

    /**
     * Restores the initSizes size after layoutPanel has widened the window to screenWidth.
     */
    private void applyDefaultSize() {
        setWidth(panelWidth);
        setHeight(inputHeight);
    }

    private void layoutPanel(int kbHeight) {
        // Only a visible keyboard with landscape set makes the window span screenWidth and sit on
        // top of the keyboard: screenHeight 2000, keyboard 800 and window height 120 give y = 2000
        // - (800 + 120) = 1080.
        if (kbHeight > 0 && landscape) {
            setWidth(screenWidth);
            setPosition(0, screenHeight - (kbHeight + getHeight()));
        } else {
            applyDefaultSize();
            updateWindowPosition();
        }
        refresh();
    }

    private void loadDimensions(boolean landscape) {
        panelHeight = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_comment_panel_height);
        distToPanel = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_chat_input_to_panel_dist);
        boxWidth = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_width);
        windowX = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_x);
        // Status bar height, used by computeHorizontalY as the top offset.
        topOffset = DeviceRomUtils.getStatusBarHeight(context);
        computeScreenSizes();
        computePositions();
    }

    private void computePositions() {
        // verticalX must be set first, because computeVerticalY and computeHorizontalX both read
        // it.
        computeVerticalX();
        computeVerticalY();
        computeHorizontalY();
        computeHorizontalX();
        Logger.d("lvchtnptwndw", "screenHeight = " + screenHeight);
        Logger.d("lvchtnptwndw", "mVerticalX = " + verticalX);
        Logger.d("lvchtnptwndw", "mVerticalY = " + verticalY);
        Logger.d("lvchtnptwndw", "mHorizontalY = " + horizontalY);
        Logger.d("lvchtnptwndw", "mHorizontalX = " + horizontalX);
        Logger.d("lvchtnptwndw", "mDist2Panel = " + distToPanel);
    }

    private void computeVerticalX() {
        verticalX = windowX;
    }

    private void computeVerticalY() {
        // Measured up from the bottom: screenHeight 2000, verticalX 30, panelHeight 600, window
        // height 120 and distToPanel 10 give y = 2000 - 760 = 1240.
        verticalY = screenHeight - (verticalX + panelHeight + getHeight() + distToPanel);
    }

    private void computeHorizontalX() {
        // Example: screenHeight 2000, boxWidth 400 and verticalX 30 give x = 1570.
        horizontalX = screenHeight - boxWidth - verticalX;
    }

    private void computeHorizontalY() {
        // Stacks the status bar, the panel and the gap, e.g. 60 + 600 + 10 = 670.
        horizontalY = topOffset + panelHeight + distToPanel;
    }

    private void computeScreenSizes() {
        if (landscape) {
            screenHeight = DeviceRomUtils.getScreenHeight(context);
            screenWidth = DeviceRomUtils.getScreenWidth(context);
        } else {
            screenHeight = DeviceRomUtils.getScreenWidth(context);
            screenWidth = DeviceRomUtils.getScreenHeight(context);
        }
    }

    private View createInputView() {
        View inputLayout = LayoutInflater.from(context).inflate(R.layout.durec_live_chat_input_window_layout, null);
        sendIcon = (ImageView) inputLayout.findViewById(R.id.panel_send_icon);
        commentEdit = (EditText) inputLayout.findViewById(R.id.panel_add_comment_et);
        loadingBar = (ProgressBar) inputLayout.findViewById(R.id.panel_send_loading);
        // A send starts only with a listener set and non-empty trimmed text; the progress bar then
        // replaces the icon until onMessageSent or onSendError restores it.
        sendIcon.setOnClickListener(v -> {
            if (inputListener != null) {
                String comment = commentEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(comment)) {
                    setLoadingState(true);
                    inputListener.onSend(comment);
                }
            }
        });
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send icon enabled only while the trimmed text is non-empty.
                updateSendButton();
            }
        });
        // Taps during a running keyboard cycle are ignored, since canClick stays false until the
        // handler sees the keyboard gone. The window is made focusable before the delayed show
        // message so the edit box can take focus.
        commentEdit.setOnClickListener(v -> {
            setCursorVisible(true);
            Logger.d("lvchtnptwndw", "onclick ....canClick = " + canClick);
            if (canClick) {
                canClick = false;
                retryingCheck = true;
                pendingShow = true;
                setFocusableAndRefresh(true);
                handler.sendEmptyMessageDelayed(1, 100);
                if (inputListener != null) {
                    inputListener.onInputClick();
                }
            }
        });
        // Initial state: cursor hidden and, with empty text, the send icon disabled.
        setCursorVisible(false);
        updateSendButton();
        return inputLayout;
    }

    private void setCursorVisible(boolean visible) {
        if (commentEdit != null) {
            commentEdit.setCursorVisible(visible);
        }
    }

    public void onPanelHiddenChanged(boolean hide) {
        setViewVisibility(!hide);
    }


    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && commentEdit != null) {
            imm.showSoftInput(commentEdit, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && commentEdit != null) {
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
        }
    }

    /**
     * Visibility is written only when it changes; hiding uses GONE so the view takes no space.
     */
    private void setViewVisibility(boolean visible) {
        if (rootView == null) {
            return;
        }
        if (visible) {
            if (rootView.getVisibility() != View.VISIBLE) {
                rootView.setVisibility(View.VISIBLE);
            }
        } else {
            if (rootView.getVisibility() == View.VISIBLE) {
                rootView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While FLAG_NOT_FOCUSABLE is set the window cannot take input focus, so the keyboard cannot
     * target the edit box; refresh applies the changed params.
     */
    public void setFocusableAndRefresh(boolean focusable) {
        if (focusable) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        refresh();
    }

    private void updateWindowPosition() {
        // With landscape set the window goes to the spot above the panel; otherwise it uses the
        // position below the status bar offset.
        if (landscape) {
            setPosition(verticalX, verticalY);
        } else {
            setPosition(horizontalX, horizontalY);
        }
    }

    /**
     * Recomputes sizes and positions for the new flag and moves the window, but does not resize
     * it.
     */
    public void updateOrientation(boolean landscape) {
        this.landscape = landscape;
        computeScreenSizes();
        computePositions();
        updateWindowPosition();
        refresh();
        delayNextCheck = true;
    }

    /**
     * Restores the send icon, empties the field and hides the keyboard; the running check loop
     * then reads a zero height and returns the window to its default state.
     */
    public void onMessageSent(ChatMessage message) {
        setLoadingState(false);
        clearInput();
        hideKeyboard();
        LiveReport.reportYoutubeSendMessageSuccess();
    }

    /**
     * The typed text is kept, so it can be sent again; only the loading state is cleared before
     * the toast and the error report.
     */
    public void onSendError(int errorCode, Exception e) {
        setLoadingState(false);
        ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_ListPopupWindow);
        LiveReport.reportYoutubeSendMessageFail(buildErrorText(errorCode, e));
    }

    /**
     * Codes 16 to 19 map to fixed texts and any other code gives an empty string. For 19 a reason
     * or message is appended, e.g. a plain exception with message "timeout" gives
     * "chat_send_error_timeout".
     */
    private String buildErrorText(int errorCode, Exception e) {
        StringBuilder sb = new StringBuilder();
        switch (errorCode) {
            case 18:
                sb.append("result is null");
                break;
            case 16:
                sb.append("need login");
                break;
            case 19:
                sb.append("chat_send_error_");
                if (e instanceof YouTubeJsonResponseException) {
                    sb.append(new YoutubeErrorWrapper((YouTubeJsonResponseException) e).getReason());
                } else {
                    if (e != null)
                        sb.append(e.getMessage());
                    else
                        sb.append("Exception not know because exception is null");
                }
                break;
            case 17:
                sb.append("live chat id is null");
                break;
        }
        return sb.toString();
    }

    @Override
    public void show() {
        super.show();
        // A new handler is made on each show and discarded on dismiss. Handler calls are only
        // valid between show and dismiss.
        handler = createHandler();
        // Sizes and positions are recomputed on every show so a change of screen size while hidden
        // is picked up; canClick re-arms the tap handler.
        computeScreenSizes();
        computePositions();
        updateWindowPosition();
        refresh();
        canClick = true;
        delayNextCheck = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Dropping pending messages stops the keyboard polling loop, which would otherwise keep
        // rescheduling itself.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * May stay null: taps still run the keyboard cycle, but the send click does nothing.
     */
    public void setInputListener(ChatInputListener inputListener) {
        this.inputListener = inputListener;
    }

    public interface ChatInputListener {
        void onSend(String input);

        void onInputClick();
    }

    @Override
    protected String getTag() {
        return "LiveChatInputWindow";
    }
}
