/*
 * Builds the dialog's whole view tree in code once in the constructor, with every part hidden.
 * Setters change one part and usually call refresh(). refresh() works out whether the title bar
 * and button row should show from their content, then pushes the stored size, place, dim,
 * animation and type onto the window. show() runs refresh() again so the window gets the stored
 * settings before it appears. Dismissal goes through a wrapper listener that first runs a one-shot
 * ad callback and then the caller's listener. DialogBuilder records each setter as a step and
 * replays the steps in order on a new dialog.
 */
package com.dorvito.screen.recorder.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's dialog: a card with a title bar (title and close button), a message, a custom view and
 * a negative and a positive button, each part shown only when set. Either built directly or
 * through {@link DialogBuilder}. Callers use several names for one setting; each is kept.
 */
public class CustomDialog extends Dialog {

    /** Button clicks reported with the DialogInterface.BUTTON_* constant of the button. */
    public interface OnDialogActionListener extends DialogInterface.OnClickListener {
        /**
         * Gets the same value the platform passes as "which", since onClick below forwards it
         * unchanged.
         */
        void onDialogAction(DialogInterface dialog, int action);

        @Override
        default void onClick(DialogInterface dialog, int which) {
            // The default lets a lambda for onDialogAction be passed wherever a
            // DialogInterface.OnClickListener is expected.
            onDialogAction(dialog, which);
        }
    }

    public interface OnDialogDismissListener extends DialogInterface.OnDismissListener {
    }

    private final LinearLayout card;
    private final LinearLayout header;
    private final TextView titleView;
    private final ImageView closeView;
    private final TextView messageView;
    private final FrameLayout contentView;
    private final LinearLayout footer;
    protected final Button negativeButton;
    protected final Button positiveButton;
    /**
     * Cached for dp(), which the constructor needs before any view is sized.
     */
    private final float density;

    /**
     * Caller's wish for the title bar. The bar also needs a title or a visible close button to
     * show.
     */
    private boolean titleVisible = true;
    /**
     * Caller's wish for the button row. The row also needs a bound button to show.
     */
    private boolean showButtons = true;
    private boolean autoDismiss;
    /**
     * Window width in pixels or a LayoutParams constant, applied by refresh(). Set in the
     * constructor to a default.
     */
    private int width;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int gravity = Gravity.CENTER;
    private float dimAmount = 0.5f;
    private int animationStyle;
    /**
     * Only zero versus non-zero matters to refresh().
     */
    private int layoutType;
    private DialogInterface.OnDismissListener dismissListener;
    private Runnable backPressedCallback;
    private Runnable adClosedCallback;

    /**
     * The window's Dialog style comes from the theme passed to super. Everything inside the card
     * is made here.
     */
    public CustomDialog(Context context) {
        super(context, R.style.DurecTheme_CustomDialog);
        density = context.getResources().getDisplayMetrics().density;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The default width fits the short side of the screen less 24dp a side. At 1080x1920 and
        // density 3 that is 1080 - 144 = 936 px, the same in both orientations.
        width = Math.min(dm.widthPixels, dm.heightPixels) - dp(48);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(16), dp(20), dp(8));
        // Needs density and card to exist already, as it builds a drawable with dp radii.
        setCardStyle(false);

        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#212121"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Width 0 with weight 1 lets the title fill the row and pushes the 32dp close icon to the
        // end.
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // cancel() rather than dismiss(), so a cancel listener also runs before the dialog goes.
        closeView.setOnClickListener(v -> cancel());
        closeView.setVisibility(View.GONE);
        header.addView(closeView, new LinearLayout.LayoutParams(dp(32), dp(32)));
        // Hidden until refresh() finds a title or close button.
        header.setVisibility(View.GONE);
        card.addView(header, new LinearLayout.LayoutParams(-1, -2));

        messageView = new TextView(context);
        messageView.setTextColor(Color.parseColor("#535353"));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setPadding(0, dp(12), 0, dp(8));
        messageView.setVisibility(View.GONE);
        card.addView(messageView, new LinearLayout.LayoutParams(-1, -2));

        contentView = new FrameLayout(context);
        contentView.setVisibility(View.GONE);
        card.addView(contentView, new LinearLayout.LayoutParams(-1, -2));

        footer = new LinearLayout(context);
        footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        negativeButton = newButton(context, Color.parseColor("#757575"));
        positiveButton = newButton(context, Color.parseColor("#E53935"));
        footer.addView(negativeButton);
        footer.addView(positiveButton);
        footer.setVisibility(View.GONE);
        card.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        // Calls super directly because this class overrides setContentView to fill only the
        // content area. Calling its own version would try to put the card inside its own child.
        super.setContentView(card);
    }

    private Button newButton(Context context, int textColor) {
        Button button = new Button(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        // Stays hidden until bindButton gives it text, so an unused button takes no space.
        button.setVisibility(View.GONE);
        return button;
    }

    private int dp(int value) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 5dp at density 2.625 is
        // 13.125, giving 13.
        return (int) (value * density + 0.5f);
    }

    // ---- title ----

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // refresh() re-derives the title bar's visibility. An empty title hides it unless the
        // close button is visible.
        refresh();
    }

    @Override
    public void setTitle(int titleId) {
        // getText keeps any styling in the string resource.
        setTitle(getContext().getText(titleId));
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    /** Shows or hides the title bar (title and close button). */
    public void setTitleVisible(boolean visible) {
        titleVisible = visible;
        refresh();
    }

    public void setShowTitle(boolean visible) {
        setTitleVisible(visible);
    }

    public void setTitleEnabled(boolean visible) {
        setTitleVisible(visible);
    }

    public void setHeaderVisible(boolean visible) {
        setTitleVisible(visible);
    }

    public void setTitleVisibility(int visibility) {
        // INVISIBLE counts as hidden, like GONE.
        setTitleVisible(visibility == View.VISIBLE);
    }

    /** Drawables (resource ids, 0 for none) around the title. */
    public void setIcon(int left, int top, int right, int bottom) {
        // Takes resource ids with 0 for none. The 8dp gap is set even when all four are 0.
        titleView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        titleView.setCompoundDrawablePadding(dp(8));
    }

    public void setCloseButtonVisible(boolean visible) {
        // A visible close button alone is enough for refresh() to show the title bar.
        closeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        refresh();
    }

    public void setCloseVisible(boolean visible) {
        setCloseButtonVisible(visible);
    }

    public void setCloseEnabled(boolean visible) {
        setCloseButtonVisible(visible);
    }

    // ---- message ----

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        // Only null hides the message. An empty string leaves an empty but visible text view with
        // its padding.
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int messageId) {
        // getString returns plain text, so styling in the resource is lost, unlike setTitle(int).
        setMessage(getContext().getString(messageId));
    }

    public void setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    public void setShowMessage(boolean visible) {
        // Leaves the text alone. A later setMessage sets visibility again from the text.
        messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMessageVisible(boolean visible) {
        setShowMessage(visible);
    }

    // ---- custom view ----

    public void setView(View view) {
        // Only one custom view is held at a time. Passing null empties and hides the area.
        contentView.removeAllViews();
        if (view != null) {
            // A view may have only one parent, and addView throws otherwise, so it is first taken
            // out of any layout that holds it.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            contentView.addView(view);
        }
        contentView.setVisibility(view == null ? View.GONE : View.VISIBLE);
    }

    public void setCustomView(View view) {
        setView(view);
    }

    public void setContentLayout(View view) {
        setView(view);
    }

    public void setDialogContent(View view) {
        setView(view);
    }

    public void setContent(View view) {
        setView(view);
    }

    /** The view goes in the content area, as with setView: the title and buttons stay. */
    @Override
    public void setContentView(View view) {
        setView(view);
    }

    public void setContentHeight(int height) {
        // The params exist from the constructor's addView. Height is in pixels or a LayoutParams
        // constant.
        contentView.getLayoutParams().height = height;
        contentView.requestLayout();
    }

    public void setContentViewHeight(int height) {
        setContentHeight(height);
    }

    public void setContentPadding(int padding) {
        setContentPadding(padding, padding, padding, padding);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        contentView.setPadding(left, top, right, bottom);
    }

    /** Padding of the whole card. */
    public void setPadding(int left, int top, int right, int bottom) {
        card.setPadding(left, top, right, bottom);
    }

    /** Space between the title bar and what follows it. */
    public void setMarginTop(int margin) {
        ((LinearLayout.LayoutParams) messageView.getLayoutParams()).topMargin = margin;
        ((LinearLayout.LayoutParams) contentView.getLayoutParams()).topMargin = margin;
        // Changes the top margin of both the message and the content area. These params are edited
        // in place, so requestLayout is needed for them to take effect.
        card.requestLayout();
    }

    /** Rounded white card when set, square corners otherwise. */
    public void setCardStyle(boolean cardStyle) {
        // A new drawable each call. It replaces any background given through setBackground, and
        // the reverse also holds.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(cardStyle ? dp(8) : dp(2));
        card.setBackground(background);
    }

    public void setBackground(Drawable background) {
        card.setBackground(background);
    }

    // ---- buttons ----

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(getContext().getText(textId), listener);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // BUTTON_POSITIVE and BUTTON_NEGATIVE are the DialogInterface constants inherited by
        // Dialog. They are what the listener receives as "which".
        bindButton(positiveButton, text, listener, BUTTON_POSITIVE);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getText(textId), listener);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        bindButton(negativeButton, text, listener, BUTTON_NEGATIVE);
    }

    /** A single button: the positive one. */
    public void setButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(textId, listener);
    }

    public void setNegativeButtonText(int textId) {
        // Changes only the text. It does not show the button or bind a click.
        negativeButton.setText(textId);
    }

    /** Button 1 is the positive button, any other the negative one. */
    public void setButtonEnabled(int which, boolean enabled) {
        // Only the literal 1 picks the positive button. Every other value, including the
        // DialogInterface.BUTTON_* constants, picks the negative one.
        Button button = which == 1 ? positiveButton : negativeButton;
        button.setEnabled(enabled);
        // A disabled button stays visible but is dimmed to 40% opacity.
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    /** A button without a listener dismisses the dialog; with autoDismiss, every button does. */
    private void bindButton(Button button, CharSequence text, DialogInterface.OnClickListener listener, int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // A new listener replaces any earlier one. The caller's listener runs before dismiss(), so
        // it still sees the dialog's views as they were.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
            if (listener == null || autoDismiss) {
                dismiss();
            }
        });
        // Binding a button makes it visible, so refresh() can now show the button row.
        refresh();
    }

    /** Width of the buttons: -1 (match: each button takes an equal share of the row), -2 (wrap). */
    public void setButtonMode(int widthMode) {
        for (Button button : new Button[]{negativeButton, positiveButton}) {
            // Example: -1 gives width 0 with weight 1, so the two buttons split the row evenly. -2
            // gives wrap with weight 0. Any other value is taken as a fixed width in pixels.
            button.setLayoutParams(new LinearLayout.LayoutParams(widthMode == -1 ? 0 : widthMode, -2, widthMode == -1 ? 1 : 0));
        }
    }

    public void setShowButtons(boolean show) {
        // False hides the row even when buttons are bound. They keep their listeners.
        showButtons = show;
        refresh();
    }

    public void setFooterVisible(boolean show) {
        setShowButtons(show);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setDismissible(boolean dismissible) {
        // Goes to Dialog.setCancelable, which covers the back key and, by the platform's rule,
        // touches outside.
        setCancelable(dismissible);
    }

    // ---- window ----

    /** Window width in pixels, or a ViewGroup.LayoutParams constant (-1 match, -2 wrap). */
    public void setWidth(int width) {
        // Stored, then pushed onto the window by refresh(). show() pushes it again.
        this.width = width;
        refresh();
    }

    public void setDialogWidth(int width) {
        setWidth(width);
    }

    public void setHeight(int height) {
        this.height = height;
        refresh();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        refresh();
    }

    public void setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        refresh();
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        refresh();
    }

    /** 0 for an activity's window; any other value shows the dialog over other apps. */
    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
        refresh();
    }

    /** Applies the visibility of the parts and the window's size, place and type. */
    public void refresh() {
        // Example: empty title with the close button visible gives hasTitle true. Empty title with
        // the close button hidden gives false, so the bar stays hidden even when titleVisible is
        // true.
        boolean hasTitle = titleView.getText().length() > 0 || closeView.getVisibility() == View.VISIBLE;
        header.setVisibility(titleVisible && hasTitle ? View.VISIBLE : View.GONE);
        boolean hasButtons = positiveButton.getVisibility() == View.VISIBLE
                || negativeButton.getVisibility() == View.VISIBLE;
        footer.setVisibility(showButtons && hasButtons ? View.VISIBLE : View.GONE);
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // A transparent window lets the card's own drawable, with its round corners, be the only
        // visible edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(width, height);
        window.setGravity(gravity);
        window.setDimAmount(dimAmount);
        // dimAmount has effect only with FLAG_DIM_BEHIND set, so the flag is added every time.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 0 keeps the theme's window animation.
        if (animationStyle != 0) {
            window.setWindowAnimations(animationStyle);
        }
        if (layoutType != 0) {
            // The overlay type for API 26 and later, the older phone type below. Both need the
            // user's draw-over-other-apps permission.
            window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE);
        }
    }

    @Override
    public void show() {
        // Runs here so settings made before the window was shown reach it.
        refresh();
        super.show();
    }

    // ---- listeners ----

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        // Wraps the caller's listener so the ad callback always runs first. The field is read at
        // dismiss time, so the order of setting the two does not matter.
        super.setOnDismissListener(dialog -> {
            if (adClosedCallback != null) {
                Runnable callback = adClosedCallback;
                // Cleared before running, so it fires at most once even if the dialog is shown and
                // dismissed again.
                adClosedCallback = null;
                callback.run();
            }
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        });
    }

    public void setOnDismissListener(OnDialogDismissListener listener) {
        // The cast picks the other overload, which installs the wrapper.
        setOnDismissListener((DialogInterface.OnDismissListener) listener);
    }

    /**
     * Returns the caller's listener, not the installed wrapper.
     */
    public DialogInterface.OnDismissListener getOnDismissListener() {
        return dismissListener;
    }

    /** Replaces the back key's cancel. */
    public void setOnBackPressedCallback(Runnable callback) {
        backPressedCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // The callback replaces the default. The dialog is not cancelled unless the callback
        // cancels or dismisses it.
        if (backPressedCallback != null) {
            backPressedCallback.run();
        } else {
            super.onBackPressed();
        }
    }

    /** Runs once when the dialog goes away after the rewarded ad it offered was asked for. */
    public void setOnAdClosedCallback(Runnable callback) {
        adClosedCallback = callback;
        if (dismissListener == null) {
            // With no dismiss listener yet, nothing would run the callback. Installing the wrapper
            // with a null listener makes sure it fires on dismiss.
            setOnDismissListener((DialogInterface.OnDismissListener) null);
        }
    }

    /** Swaps the dialog's message, view and buttons for a spinner while the ad loads. */
    public void showAdLoadingView() {
        // Hides the message without clearing its text.
        messageView.setVisibility(View.GONE);
        // The spinner replaces any custom view already set.
        setView(new ProgressBar(getContext()));
        // The buttons keep their listeners. Only the row is hidden.
        setShowButtons(false);
    }

    /**
     * Collects the settings and applies them, in call order, to a new CustomDialog on create/build
     * (with the builder's context or another one, e.g. the activity that hosts the dialog).
     */
    public static class DialogBuilder {
        /**
         * One recorded setter call, replayed on a dialog by create.
         */
        private interface Step {
            void apply(CustomDialog dialog);
        }

        private final Context context;
        /**
         * Replayed in the order added, so a later step for the same setting wins.
         */
        private final List<Step> steps = new ArrayList<>();

        public DialogBuilder(Context context) {
            this.context = context;
        }

        private DialogBuilder add(Step step) {
            steps.add(step);
            return this;
        }

        public DialogBuilder setTitle(CharSequence title) {
            // The lambda captures values and object references, not copies. Views and listeners
            // are shared by every dialog built from this builder.
            return add(d -> d.setTitle(title));
        }

        public DialogBuilder setTitle(int titleId) {
            // The resource is resolved when the step runs, with the context of the dialog being
            // built.
            return add(d -> d.setTitle(titleId));
        }

        public DialogBuilder setTitleText(String title) {
            return setTitle(title);
        }

        public DialogBuilder setTitleRes(int titleId) {
            return setTitle(titleId);
        }

        public DialogBuilder setTitleVisible(boolean visible) {
            return add(d -> d.setTitleVisible(visible));
        }

        public DialogBuilder setMessage(CharSequence message) {
            return add(d -> d.setMessage(message));
        }

        public DialogBuilder setMessage(int messageId) {
            return add(d -> d.setMessage(messageId));
        }

        public DialogBuilder setMessageRes(int messageId) {
            return setMessage(messageId);
        }

        public DialogBuilder setMessageGravity(int gravity) {
            return add(d -> d.setMessageGravity(gravity));
        }

        public DialogBuilder setView(View view) {
            // setView detaches the view from its parent. A second dialog built from this builder
            // takes the view away from the first.
            return add(d -> d.setView(view));
        }

        public DialogBuilder setCustomView(View view) {
            return setView(view);
        }

        public DialogBuilder setContentView(View view) {
            return setView(view);
        }

        public DialogBuilder contentView(View view) {
            return setView(view);
        }

        public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return add(d -> d.setPositiveButton(textId, listener));
        }

        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return add(d -> d.setPositiveButton(text, listener));
        }

        public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return add(d -> d.setNegativeButton(textId, listener));
        }

        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return add(d -> d.setNegativeButton(text, listener));
        }

        public DialogBuilder setPositiveBtn(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, listener);
        }

        public DialogBuilder setNegativeBtn(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(textId, listener);
        }

        public DialogBuilder setButton(int textId, DialogInterface.OnClickListener listener) {
            // As in CustomDialog.setButton, this binds the positive button.
            return add(d -> d.setButton(textId, listener));
        }

        public DialogBuilder setButtonMode(int widthMode) {
            return add(d -> d.setButtonMode(widthMode));
        }

        public DialogBuilder setDialogStyle(int widthMode) {
            return setButtonMode(widthMode);
        }

        public DialogBuilder setCloseButtonVisible(boolean visible) {
            return add(d -> d.setCloseButtonVisible(visible));
        }

        public DialogBuilder setShowCloseButton(boolean visible) {
            return setCloseButtonVisible(visible);
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            return add(d -> d.setCancelable(cancelable));
        }

        public DialogBuilder cancelable(boolean cancelable) {
            return setCancelable(cancelable);
        }

        public DialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            return add(d -> d.setCanceledOnTouchOutside(cancel));
        }

        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            // Routed through CustomDialog's override, so the wrapper that runs the ad callback is
            // installed.
            return add(d -> d.setOnDismissListener(listener));
        }

        public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return add(d -> d.setOnCancelListener(listener));
        }

        public DialogBuilder onCancelListener(DialogInterface.OnCancelListener listener) {
            return setOnCancelListener(listener);
        }

        public DialogBuilder setWidth(int width) {
            return add(d -> d.setWidth(width));
        }

        public DialogBuilder width(int width) {
            return setWidth(width);
        }

        public DialogBuilder setContentWidth(int width) {
            return setWidth(width);
        }

        public DialogBuilder gravity(int gravity) {
            return add(d -> d.setGravity(gravity));
        }

        public DialogBuilder animStyle(int animationStyle) {
            return add(d -> d.setAnimationStyle(animationStyle));
        }

        public DialogBuilder background(Drawable background) {
            return add(d -> d.setBackground(background));
        }

        public CustomDialog create(Context context) {
            // Each call makes a new dialog and replays all steps, so one builder can make several
            // dialogs.
            CustomDialog dialog = new CustomDialog(context);
            for (Step step : steps) {
                step.apply(dialog);
            }
            return dialog;
        }

        public CustomDialog create() {
            return create(context);
        }

        public CustomDialog build(Context context) {
            return create(context);
        }

        public CustomDialog build() {
            return create(context);
        }

        public CustomDialog show() {
            // Uses the context given to the builder's constructor.
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
