/*
 * Builds a full-screen overlay view, added straight to the WindowManager, that draws a centered
 * card with an optional title, message or custom view, a loading layer, up to two buttons and a
 * close button. The constructor sets up the window parameters, inflates the card layout into
 * itself and looks up its parts. The setters then fill and size the card, and show() and dismiss()
 * add and remove the view, guarded by the showing flag. The back key, touches on the dimmed area
 * around the card and a home-key broadcast received while attached can each lead to cancel(),
 * which calls the cancel listener before dismiss(). The nested Builder collects settings and
 * applies them to a new dialog in create().
 */
package com.dorvito.screen.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * 通用的Dialog类
 */
public class CommonDialog extends FrameLayout {
    /**
     * Window parameters for the whole overlay. setWindowType, setDimAmount, setGravity and
     * setWindowAnimations change them and push them through updateLayout(), which only takes
     * effect while the dialog is showing.
     */
    private WindowManager.LayoutParams layoutParams;
    private View containerLayout;
    private TextView titleView;
    private View titlePanel;
    private View loadingView;
    private View quickActionLine;
    private View buttonPanel;
    private TextView messageView;
    private FrameLayout contentPanel;
    private TextView positiveButton;
    private TextView negativeButton;
    private View closeButton;

    /**
     * True from the moment show() starts adding the view until the next dismiss(). show() resets
     * it if addView throws, so a later show() can retry; it also keeps the view from being added
     * twice or removed when absent.
     */
    private boolean showing = false;
    /**
     * Despite its name, this flag also decides whether a back press cancels the dialog; see
     * dispatchKeyEvent.
     */
    private boolean canceledOnTouchOutside;
    private OnCancelListener cancelListener;
    private OnDismissListener dismissListener;
    /**
     * Left margin of the positive button as the layout declares it, read once in initViews. The
     * button setters restore it when both buttons are visible and set it to 0 when the positive
     * button stands alone.
     */
    private int buttonMargin = 0;
    /**
     * When set, replaces the close button's default cancel(); it is called with which = 5.
     */
    private OnButtonClickListener closeListener;

    /**
     * Read by homeKeyReceiver; only when true does a home-key broadcast cancel the dialog.
     */
    private boolean cancelWhenHomeKeyDown;
    protected final WindowManager windowManager;

    public CommonDialog(Context context) {
        super(context);
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Order matters: the window parameters come first, the layout is then inflated into this
        // frame, and initViews can only find its views after that inflation.
        initLayoutParams();
        setContentView(R.layout.durec_dialog);
        initViews();
    }

    private void initViews() {
        containerLayout = findViewById(R.id.container);
        titleView = (TextView) findViewById(R.id.title);
        titlePanel = findViewById(R.id.title_panel);
        loadingView = findViewById(R.id.durec_loading_view);
        closeButton = findViewById(R.id.dialog_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClick(CommonDialog.this, 5);
                } else {
                    cancel();
                }
            }
        });
        messageView = (TextView) findViewById(R.id.message);
        contentPanel = (FrameLayout) findViewById(R.id.content_panel);
        positiveButton = (TextView) findViewById(R.id.pos_btn);
        negativeButton = (TextView) findViewById(R.id.neg_btn);
        buttonPanel = findViewById(R.id.btn_panel);
        quickActionLine = findViewById(R.id.dugame_quickaction_line);
        // The cast assumes the positive button's parent in the layout is a LinearLayout.
        buttonMargin = ((LinearLayout.LayoutParams) positiveButton.getLayoutParams()).leftMargin;
    }

    private void initLayoutParams() {
        // MATCH_PARENT in both directions makes this frame cover the screen, so touches around the
        // centered card reach onTouchEvent. FLAG_DIM_BEHIND with dimAmount 0.5 darkens whatever is
        // behind by half.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.RGBA_8888);
        layoutParams.dimAmount = 0.5f;
        layoutParams.windowAnimations = R.style.durec_common_dialog_anim;
        layoutParams.gravity = Gravity.CENTER;
    }

    /**
     * The window type comes from the current permission guide; subclasses may override this. It is
     * called from the constructor through initLayoutParams, so an override runs before the
     * subclass's own fields are set.
     */
    protected int getWindowType() {
        return PermissionGuideProvider.getCurrentGuide().getWindowType(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        // The receiver is registered on every attach and unregistered on detach, so home-key
        // broadcasts are only handled while the dialog is in a window.
        super.onAttachedToWindow();
        //监听系统假面键（返回桌面的事件）
        registerHomeKeyReceiver();
    }

    private void registerHomeKeyReceiver() {
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getContext().registerReceiver(homeKeyReceiver, homeFilter);
    }

    private void unregisterHomeKeyReceiver() {
        try {
            // unregisterReceiver throws if the receiver is not registered. That error is only
            // logged, so a detach without a matching registration does not crash.
            getContext().unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            Logger.debug("dpdg", "unregisterHomeKeyReceiver error:" + e.getMessage());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterHomeKeyReceiver();
    }

    /**
     * Keeps the view's own FrameLayout params if it already has them; otherwise it uses
     * wrap_content with the outer margin on both sides, and in every case it centers the view. The
     * touch listener consumes every touch on the card, so only touches outside the card reach this
     * frame's onTouchEvent, where they count as outside touches.
     */
    private void setContentView(View view) {
        FrameLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(getResources().getDimensionPixelSize(R.dimen.durec_common_dialog_out_margin),
                    0, getResources().getDimensionPixelSize(R.dimen.durec_common_dialog_out_margin), 0);
        }
        params.gravity = Gravity.CENTER;
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        addView(view, params);
    }

    private void setContentView(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Passing this frame as the parent with attachToRoot false makes the layout's root
        // attributes produce FrameLayout params. setContentView(View) then keeps those params and
        // adds the view exactly once.
        View contentView = inflater.inflate(layoutId, this, false);
        setContentView(contentView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back press while the loading layer is visible only hides that layer and is consumed. A
        // second press can then cancel the dialog if canceledOnTouchOutside is set.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isLoadingShowing()) {
                hideLoading();
                return true;
            }
        }
        // Only ACTION_DOWN is checked, so the matching ACTION_UP does not cancel a second time.
        if (canceledOnTouchOutside &&
                (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            cancel();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While loading, touches outside the card are swallowed and do not cancel.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isLoadingShowing()){

            return true;
        }
        if (canceledOnTouchOutside && event.getAction() == MotionEvent.ACTION_DOWN) {
            cancel();
        }
        // Every touch that reaches the frame is consumed, whether or not it cancelled the dialog.
        return true;
    }

    /**
     * Synchronized, so concurrent callers cannot both pass the showing check and add the view
     * twice.
     */
    public synchronized void show() {
        if (!showing) {
            showing = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                showing = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Order on a real dismiss: remove the view, then call the dismiss listener, then run
     * dismissAction, then call the loading listener's onLoadingCancel. If removeView throws, none
     * of these callbacks run and the error is dropped, while showing stays false.
     */
    public void dismiss() {
        if (showing) {
            showing = false;
            try {
                windowManager.removeView(this);
                if (dismissListener != null) {
                    dismissListener.onDismiss(this);
                }
                if (dismissAction != null) {
                    dismissAction.run();
                }
                if (loadingListener != null) {
                    loadingListener.onLoadingCancel();
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * A no-op while hidden. The parameters set before show() are used by the next addView anyway.
     */
    public void updateLayout() {
        if (showing) {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                Logger.warn("dpdg", "refresh failed: " + e.getMessage());
            }
        }
    }

    /**
     * The cancel listener fires even if the dialog is not showing; dismiss() then does nothing.
     */
    public void cancel() {
        if (cancelListener != null) {
            cancelListener.onCancel(CommonDialog.this);
        }
        dismiss();
    }

    public void setMessage(int id) {
        setMessage(getContext().getString(id));
    }

    public void setMessage(String msg) {
        // Passing null hides the message view, and the next non-null message shows it again.
        if (msg == null) {
            messageView.setVisibility(GONE);
            return;
        }
        if (messageView.getVisibility() != VISIBLE) {
            messageView.setVisibility(VISIBLE);
        }
        messageView.setText(msg);
    }

    public void setTitle(String title) {
        // Passing null hides the whole title panel. A non-null title shows the panel, the title
        // text and quickActionLine together.
        if (title == null) {
            titlePanel.setVisibility(GONE);
            return;
        }
        if (titlePanel.getVisibility() != VISIBLE) {
            titlePanel.setVisibility(VISIBLE);
        }
        titleView.setVisibility(VISIBLE);
        quickActionLine.setVisibility(VISIBLE);
        titleView.setText(title);
    }

    /**
     * 将传入的View显示在对话框的指定位置
     * 同时将msg关闭，View和msg只显示其中一个
     * @param view
     */
    public void setView(View view) {
        // Views accumulate: each call adds one more child to contentPanel. A later setMessage with
        // text makes the message visible again next to them.
        if (view != null) {
            messageView.setVisibility(GONE);
            contentPanel.addView(view);
        }
    }

    public void setPositiveButton(int id, final OnButtonClickListener listener) {
        setPositiveButton(getContext().getString(id), listener);
    }

    public void setPositiveButton(String text, final OnButtonClickListener listener) {
        // Passing null hides the button, and hides the whole panel too if the negative button is
        // also hidden. For example, with the negative button visible the left margin becomes
        // buttonMargin; with it hidden the margin becomes 0, so the lone button is not indented.
        if (text == null) {
            positiveButton.setVisibility(GONE);
            if (negativeButton.getVisibility() != VISIBLE) {
                buttonPanel.setVisibility(GONE);
            }
        } else {
            positiveButton.setVisibility(VISIBLE);
            positiveButton.setText(text);
            ((LinearLayout.LayoutParams) positiveButton.getLayoutParams()).leftMargin = negativeButton.getVisibility() == VISIBLE ? buttonMargin : 0;
            buttonPanel.setVisibility(VISIBLE);
        }
        // A null listener leaves any earlier click handler in place. Unlike the negative button,
        // there is no default action here.
        if (listener == null) {
            return;
        }
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CommonDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    public void setNegativeButton(int id, final OnButtonClickListener listener) {
        setNegativeButton(getContext().getString(id), listener);
    }

    public void setNegativeButton(String text, final OnButtonClickListener listener) {
        // Hiding the negative button while the positive one stays visible sets the positive
        // button's left margin to 0. If neither button is visible, the whole panel is hidden.
        if (text == null) {
            negativeButton.setVisibility(GONE);
            if (positiveButton.getVisibility() == VISIBLE) {
                ((LinearLayout.LayoutParams) positiveButton.getLayoutParams()).leftMargin = 0;
            } else {
                buttonPanel.setVisibility(GONE);
            }
        } else {
            negativeButton.setVisibility(VISIBLE);
            negativeButton.setText(text);
            if(positiveButton.getVisibility() == VISIBLE){
                ((LinearLayout.LayoutParams) positiveButton.getLayoutParams()).leftMargin = buttonMargin;
            }
            buttonPanel.setVisibility(VISIBLE);
        }
        // The click handler is replaced on every call. A null listener makes the button plain
        // dismiss(), which does not call the cancel listener.
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CommonDialog.this, DialogInterface.BUTTON_NEGATIVE);
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setWidth(int width) {
        // Accepts a positive size, MATCH_PARENT (-1) or WRAP_CONTENT (-2); anything else, such as
        // 0 or the Builder's -100, is ignored. The new value is applied at the next layout pass of
        // the card.
        if (width > 0 || width == WindowManager.LayoutParams.MATCH_PARENT || width == WindowManager.LayoutParams.WRAP_CONTENT) {
            containerLayout.getLayoutParams().width = width;
        }
    }

    public void setHeight(int height) {
        if (height > 0 || height == WindowManager.LayoutParams.MATCH_PARENT || height == WindowManager.LayoutParams.WRAP_CONTENT) {
            containerLayout.getLayoutParams().height = height;
        }
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setCloseButtonVisible(boolean visible) {
        closeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnCloseListener(OnButtonClickListener listener) {
        this.closeListener = listener;
    }

    public void setWindowType(int type) {
        // Values of 0 or below are ignored, so the window type cannot be reset to a non-positive
        // value here.
        if (type > 0) {
            layoutParams.type = type;
            updateLayout();
        }
    }

    public void setDimAmount(float amount) {
        // Only amounts above 0 are applied, so this method cannot turn the dim off.
        if (amount > 0) {
            layoutParams.dimAmount = amount;
            updateLayout();
        }
    }

    public void setGravity(int gravity) {
        layoutParams.gravity = gravity;
        updateLayout();
    }

    public void setWindowAnimations(int animId) {
        layoutParams.windowAnimations = animId;
        updateLayout();
    }

    public void removeCardStyle() {
        // The cast assumes the container in the layout is a CardView. The method strips elevation,
        // corner radius and background.
        CardView cardView = (CardView) containerLayout;
        cardView.setCardElevation(0);
        cardView.setPreventCornerOverlap(false);
        cardView.setRadius(0);
        cardView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setPositiveButtonDrawables(int left, int top, int right, int bottom) {
        positiveButton.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public void setCancelWhenHomeKeyDown(boolean cancelWhenHomeKeyDown) {
        this.cancelWhenHomeKeyDown = cancelWhenHomeKeyDown;
    }

    private boolean isLoadingShowing() {
        return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
    }

    /**
     * The listener stays stored after hideLoading(), so a later dismiss() calls onLoadingCancel
     * again.
     */
    public void showLoading(LoadingListener listener) {
        loadingListener = listener;
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        if (loadingListener != null) {
            loadingListener.onLoadingCancel();
        }
    }

    private LoadingListener loadingListener;

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private Runnable dismissAction;

    /** Runs on every dismiss too, after the dismiss listener. */
    public void setDismissAction(Runnable action) {
        // Only one action is held, and setting a new one replaces the old one. It runs only when
        // dismiss() removes a showing dialog without removeView throwing.
        this.dismissAction = action;
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE from the two buttons, or 5 from
     * the close button.
     */
    public interface OnButtonClickListener {
        void onClick(CommonDialog dialog, int which);
    }

    public interface OnCancelListener {
        void onCancel(CommonDialog dialog);
    }

    public interface OnDismissListener {
        void onDismiss(CommonDialog dialog);
    }

    public interface LoadingListener {
        void onLoadingCancel();
    }

    /**
     * Holds settings until create() applies them to a new dialog. The text setters resolve
     * resource ids immediately with the builder's context.
     */
    public static class Builder {
        private Context context;
        private String message;
        private String title;
        private String positiveText;
        private String negativeText;
        private OnButtonClickListener positiveListener;
        private OnButtonClickListener negativeListener;
        private OnCancelListener cancelListener;
        private OnDismissListener dismissListener;
        private boolean closeButtonVisible;
        private boolean canceledOnTouchOutside;

        private int width;
        private int height;
        private int windowType;
        private float dimAmount;
        private int gravity;
        private int windowAnimations;
        private boolean cardTransparent;
        private View view;
        private boolean cancelWhenHomeKeyDown;

        public Builder(Context context) {
            this.context = context;
            canceledOnTouchOutside = false;
            // These are "unset" markers that create() skips. -100 is neither positive nor
            // MATCH_PARENT (-1) nor WRAP_CONTENT (-2), so it fails the width and height checks. A
            // windowType, dimAmount or windowAnimations of -1 fails the "> 0" tests, and a gravity
            // of -1 fails ">= 0".
            width = -100;
            height = -100;
            windowType = -1;
            dimAmount = -1.0f;
            gravity = -1;
            windowAnimations = -1;
            cardTransparent = false;
            cancelWhenHomeKeyDown = false;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int id, OnButtonClickListener listener) {
            // The cast succeeds only when the resource is a plain String; a styled string resource
            // yields another CharSequence type.
            this.positiveText = (String) context.getText(id);
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int id, OnButtonClickListener listener) {
            this.negativeText = (String) context.getText(id);
            this.negativeListener = listener;
            return this;
        }

        public Builder setCloseButtonVisible(boolean visible) {
            this.closeButtonVisible = visible;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCancelWhenHomeKeyDown(boolean cancelWhenHomeKeyDown) {
            this.cancelWhenHomeKeyDown = cancelWhenHomeKeyDown;
            return this;
        }

        public CommonDialog create() {
            return create(context);
        }

        public CommonDialog create(Context ctx) {
            // The dialog is built with ctx, which may differ from the builder's context. Null or
            // unset options leave the layout's defaults, while the touch-outside flag,
            // close-button visibility and home-key flag are applied every time.
            CommonDialog dlg = new CommonDialog(ctx);
            if (message != null) {
                dlg.setMessage(message);
            }
            if (title != null) {
                dlg.setTitle(title);
            }
            if (positiveText != null) {
                dlg.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                dlg.setNegativeButton(negativeText, negativeListener);
            }
            if (view != null) {
                dlg.setView(view);
            }
            dlg.setCanceledOnTouchOutside(canceledOnTouchOutside);
            if (cancelListener != null) {
                dlg.setOnCancelListener(cancelListener);
            }
            if (dismissListener != null) {
                dlg.setOnDismissListener(dismissListener);
            }
            dlg.setCloseButtonVisible(closeButtonVisible);
            if (width > 0 || width == WindowManager.LayoutParams.MATCH_PARENT || width == WindowManager.LayoutParams.WRAP_CONTENT) {
                dlg.setWidth(width);
            }
            if (height > 0 || height == WindowManager.LayoutParams.MATCH_PARENT || height == WindowManager.LayoutParams.WRAP_CONTENT) {
                dlg.setHeight(height);
            }
            if (windowType > 0) {
                dlg.setWindowType(windowType);
            }
            if (dimAmount > 0) {
                dlg.setDimAmount(dimAmount);
            }
            // ">= 0" lets gravity 0 (Gravity.NO_GRAVITY) through, unlike the other numeric
            // options.
            if (gravity >= 0) {
                dlg.setGravity(gravity);
            }
            if (windowAnimations > 0) {
                dlg.setWindowAnimations(windowAnimations);
            }
            if (cardTransparent) {
                dlg.removeCardStyle();
            }
            dlg.setCancelWhenHomeKeyDown(cancelWhenHomeKeyDown);
            return dlg;
        }

        public CommonDialog show() {
            CommonDialog dialog = create();
            try {
                // The dialog is returned whether or not it ended up on screen.
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                //ignore
            }
            return dialog;
        }
    }

    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ACTION_CLOSE_SYSTEM_DIALOGS also fires for other reasons, such as the recent-apps
            // key. Only the "homekey" reason cancels the dialog, and only when
            // cancelWhenHomeKeyDown is set.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (cancelWhenHomeKeyDown && TextUtils.equals(reason, "homekey")) {
                    cancel();
                }
            }
        }
    };
}
