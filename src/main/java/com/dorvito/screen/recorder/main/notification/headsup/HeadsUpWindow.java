/*
 * Shows a floating, full-width, heads-up-style window. The Builder gathers the id, texts, icon and
 * listeners, and build() resolves the text resources. The window's view is built once, in the
 * constructor. showAtGravity registers the window in ActionWindowRegistry under its id, shows it,
 * and starts a five-second auto-dismiss timer. onDismissed cancels that timer and unregisters the
 * window.
 */
package com.dorvito.screen.recorder.main.notification.headsup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.screen.recorder.ui.FloatingWindow;

/**
 * A floating window at the screen's edge that looks like a heads-up notification: an image, a
 * title and a text, a text button and icon buttons. It closes itself after five seconds, or when
 * the registry is told to close its id.
 */
public class HeadsUpWindow extends FloatingWindow {
    /**
     * Milliseconds from showAtGravity until the window dismisses itself.
     */
    private static final long SHOW_TIME = 5000;

    public static class ActionItem {
        public int iconRes;
        public View.OnClickListener clickListener;
    }

    /**
     * Kept after the view is built because its id is needed again to register and unregister the
     * window.
     */
    private final Builder builder;
    /**
     * Bound to the main looper, so the auto-dismiss runs on the main thread whichever thread
     * showed the window.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the pending
     * auto-dismiss.
     */
    private final Runnable autoDismiss = this::dismiss;

    private HeadsUpWindow(Context context, Builder builder) {
        super(context);
        this.builder = builder;
        setContent(buildView(context));
    }

    @Override
    protected String getTag() {
        return "HeadsUpWindow";
    }

    @Override
    protected int getDefaultWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected int getDefaultHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Converts dp to pixels using the display density. For example, at density 2, dp(12) returns
     * 24.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private View buildView(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // Corners are rounded by 8 dp only when showCorner is set; otherwise the background is a
        // plain rectangle.
        background.setCornerRadius(builder.showCorner ? dp(8) : 0);
        root.setBackground(background);
        // The whole window and the optional text button share one click listener.
        root.setOnClickListener(builder.clickListener);

        FrameLayout iconFrame = new FrameLayout(context);
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Without a bitmap, the app's own launcher icon is shown.
        if (builder.icon != null) {
            icon.setImageBitmap(builder.icon);
        } else {
            icon.setImageResource(context.getApplicationInfo().icon);
        }
        iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(48), dp(48)));
        // The play glyph is 24 dp, centred over the 48 dp picture in the same frame.
        if (builder.showPlay) {
            ImageView play = new ImageView(context);
            play.setImageResource(android.R.drawable.ic_media_play);
            iconFrame.addView(play, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        }
        root.addView(iconFrame);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(10), 0, dp(10), 0);
        texts.addView(newText(context, builder.title, 15, Color.parseColor("#212121")));
        texts.addView(newText(context, builder.content, 13, Color.parseColor("#757575")));
        // Width 0 with weight 1 lets the text column take whatever width the icon and buttons
        // leave.
        root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // A resource id of 0 means no text button is added.
        if (builder.buttonText != 0) {
            TextView button = newText(context, context.getText(builder.buttonText), 14, Color.parseColor("#E53935"));
            button.setPadding(dp(8), dp(8), dp(8), dp(8));
            button.setOnClickListener(builder.clickListener);
            root.addView(button);
        }
        // Each action becomes a 36 dp icon after the text button, with its own listener.
        if (builder.actions != null) {
            for (ActionItem item : builder.actions) {
                ImageView action = new ImageView(context);
                action.setImageResource(item.iconRes);
                action.setPadding(dp(6), dp(6), dp(6), dp(6));
                action.setOnClickListener(item.clickListener);
                root.addView(action, new LinearLayout.LayoutParams(dp(36), dp(36)));
            }
        }
        return root;
    }

    private TextView newText(Context context, CharSequence text, int sp, int color) {
        TextView view = new TextView(context);
        // A title or content left unset is null here, but its TextView is still added.
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        // Long texts stop at two lines and end with an ellipsis.
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /** Shows the window across the screen's top (or bottom) edge. */
    public void showAtGravity(int gravity) {
        // CENTER_HORIZONTAL is added to the gravity, and the window's width is MATCH_PARENT, so it
        // spans the whole top or bottom edge.
        setGravity(gravity | Gravity.CENTER_HORIZONTAL);
        setPosition(0, 0);
        // Registering before show() closes any window already shown under the same id.
        ActionWindowRegistry.getInstance().register(builder.id, this);
        show();
        // Removing the pending callback first restarts the five seconds if the window is shown
        // again.
        handler.removeCallbacks(autoDismiss);
        handler.postDelayed(autoDismiss, SHOW_TIME);
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // The timer is cancelled so that a window closed early is not dismissed a second time.
        handler.removeCallbacks(autoDismiss);
        ActionWindowRegistry.getInstance().unregister(builder.id, this);
    }

    public static class Builder {
        /**
         * Defaults to 0 when never set; the registry then keys the window under 0.
         */
        private int id;
        private Bitmap icon;
        /**
         * title and content are filled only by build(), from titleRes and contentRes.
         */
        private CharSequence title;
        private CharSequence content;
        private int titleRes;
        private int contentRes;
        private View.OnClickListener clickListener;
        private int buttonText;
        private boolean showCorner;
        private boolean showPlay;
        private ActionItem[] actions;

        /** The id that ActionWindowRegistry closes the window by. */
        public Builder setIconRes(int id) {
            this.id = id;
            return this;
        }

        public Builder setIcon(Bitmap icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setContent(int contentRes) {
            this.contentRes = contentRes;
            return this;
        }

        public Builder setClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        public Builder setButtonText(int textRes) {
            this.buttonText = textRes;
            return this;
        }

        public Builder setShowCorner(boolean showCorner) {
            this.showCorner = showCorner;
            return this;
        }

        public Builder setShowPlay(boolean showPlay) {
            this.showPlay = showPlay;
            return this;
        }

        public Builder setActions(ActionItem[] actions) {
            this.actions = actions;
            return this;
        }

        public HeadsUpWindow build(Context context) {
            // A resource id of 0 gives null text, which leaves that line empty.
            title = titleRes != 0 ? context.getText(titleRes) : null;
            content = contentRes != 0 ? context.getText(contentRes) : null;
            return new HeadsUpWindow(context, this);
        }
    }
}
