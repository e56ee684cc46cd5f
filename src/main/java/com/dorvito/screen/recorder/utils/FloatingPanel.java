/*
 * Shows a single overlay panel through WindowManager and lets callers add labelled buttons to it.
 * All state is static, so there is one panel per process. show must run first, because
 * toggleLayout and addButton use the window manager and content layout it creates. Tapping the
 * panel switches it between a full-width 250dp strip and a 50dp square.
 */
package com.dorvito.screen.recorder.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;

import java.util.HashMap;
import java.util.Map;

public class FloatingPanel {
    private static WindowManager windowManager;
    private static FrameLayout rootLayout;
    private static LinearLayout contentLayout;
    private static WindowManager.LayoutParams layoutParams;
    private static boolean pending;
    private static Map<String, View> buttons = new HashMap<String, View>();
    /**
     * True means the next toggle widens the panel; it starts true while show makes the panel
     * small.
     */
    private static boolean expanded = true;
    /**
     * Picks the corner for the next collapse: 0 for top-left, 1 for top-right, alternating after
     * each collapse.
     */
    private static int layoutMode;
    private static boolean initialized;

    static void toggleSize() {
        toggleLayout();
    }

    /**
     * Repeated calls return at once after the panel has been added, so the Context from the first
     * call is the one the views are built with.
     */
    public static void show(Context targetContext) {
        if (initialized)
            return;
        windowManager = (WindowManager) targetContext.getSystemService(Context.WINDOW_SERVICE);
        rootLayout = new FrameLayout(targetContext);
        // The same MATCH_PARENT params, with a 25dp top margin and 20dp side margins, are set on
        // the root and reused when adding the content layout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        layoutParams.topMargin = dpToPx(25);
        layoutParams.leftMargin = layoutParams.rightMargin = dpToPx(20);
        rootLayout.setLayoutParams(layoutParams);
        rootLayout.setBackgroundColor(0xb099eeaa);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FloatingPanel.toggleSize();
            }
        });
        contentLayout = new LinearLayout(targetContext);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(contentLayout, layoutParams);

        FloatingPanel.layoutParams = new WindowManager.LayoutParams(-1, -1,
                PermissionGuideProvider.getCurrentGuide().getWindowType(targetContext),
                1288, -2);
        FloatingPanel.layoutParams.width = dpToPx(50);
        FloatingPanel.layoutParams.height = dpToPx(50);
        FloatingPanel.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowManager.addView(rootLayout, FloatingPanel.layoutParams);
        initialized = true;
    }

    /**
     * Trace from the start: the first tap widens to full width by 250dp; the second collapses to
     * top-left and sets layoutMode to 1; the fourth collapses to top-right and sets it back to 0.
     */
    private static void toggleLayout() {
        if (expanded) {
            layoutParams.width = -1;
            layoutParams.height = dpToPx(250);
        } else {
            layoutParams.width = dpToPx(50);
            layoutParams.height = dpToPx(50);
            switch (layoutMode) {
                case 0:
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    break;
                case 1:
                    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    break;
            }
            layoutMode++;
            layoutMode %= 2;
        }
        windowManager.updateViewLayout(rootLayout, layoutParams);
        expanded = !expanded;
    }

    /**
     * A text already present is ignored, so labels act as keys and the first action registered for
     * a label is kept.
     */
    public static void addButton(Context contextProvider, String text, final Runnable action) {
        if (buttons.containsKey(text)) {
            return;
        }
        Button button = new Button(contextProvider);
        button.setText(text);
        button.setTextColor(0xffffffff);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setPadding(dpToPx(20), 0, 0, 0);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action.run();
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = layoutParams.topMargin = dpToPx(10);
        contentLayout.addView(button, layoutParams);
        buttons.put(text, button);
    }

    /**
     * Converts with the application's display metrics and truncates; at density 2.0, 25dp gives
     * 50px.
     */
    private static int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                DuRecorderApplication.getAppContext().getResources().getDisplayMetrics());
    }
}
