/*
 * Shows a full-screen what's-new page: text built from a string array, a button, an icon and a
 * gradient background view. The page closes, with a slide-out animation and an analytics event, on
 * the button, on back, or on a leftward fling. After the first layout pass, the background
 * gradient's vertical center is moved to two thirds of the way down the icon.
 */
package com.dorvito.screen.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.Logger;

public class WhatIsNewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WhatIsNewActivity";
    private static boolean firstLaunch = true;

    private TextView textView;
    private Button goButton;
    private WhatIsNewView backgroundView;
    private ImageView iconView;
    private boolean useTextFormat = false;

    private GestureDetector gestureDetector;

    /**
     * Returns false for every context, so callers that gate on it never start the page.
     */
    public static boolean canShow(Context context) {
        return false;
    }

    /**
     * Starts the page for a result only when the context is an Activity; any other context does
     * nothing. The new-start-window preference is cleared after the start call.
     */
    public static void start(Context context, int requestCode) {
        if(context instanceof Activity){
            Intent intent = new Intent(context, WhatIsNewActivity.class);
            ((Activity) context).startActivityForResult(intent, requestCode);

            AppPreferences.getInstance(context).setNewStartWindowShown(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_what_is_new);

        textView = findViewById(R.id.durec_what_is_new_text);
        // useTextFormat is false, so the text comes from applyStoredLocale, which joins the array
        // entries unchanged.
        textView.setText(useTextFormat ? resetView() : applyStoredLocale());

        goButton = findViewById(R.id.durec_what_go_it_btn);
        backgroundView = findViewById(R.id.durec_what_bg);
        iconView = findViewById(R.id.imageView);
        gestureDetector = new GestureDetector(this, gestureListener);

        goButton.setOnClickListener(this);

        // Must come after iconView is assigned, because the listener is attached to the icon's
        // tree observer.
        unregisterQuitReceiver();

        reportEvent("newpage_show");
    }

    @Override
    public String getActivityAlias() {
        return "What's New页面";
    }

    /**
     * Joins the array entries with newlines and drops the trailing one. Example: [a, b] builds
     * a\nb\n and returns a\nb; an empty array returns an empty string.
     */
    private String applyStoredLocale() {
        String[] strings = getResources().getStringArray(com.calrevel.R.array.abc_config_actionMenuItemAllCaps);
        StringBuilder builder = new StringBuilder();
        for (String string: strings) {
            builder.append(string).append("\n");
        }

        if (builder.length() > 0) {
            int index = builder.lastIndexOf("\n");
            if (index >= 0 && index < builder.length()) {
                builder.deleteCharAt(index);
            }
        }

        return builder.toString();
    }

    /**
     * Works the same way as applyStoredLocale, except that the entry at index 2 goes through
     * String.format with the app name string as its one argument.
     */
    private String resetView(){
        String[] strings = getResources().getStringArray(com.calrevel.R.array.abc_config_actionMenuItemAllCaps);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            String string = strings[i];
            if (i == 2) {
                builder.append(String.format(string,
                        getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
            } else {
                builder.append(string);
            }
            builder.append("\n");
        }

        if (builder.length() > 0) {
            int index = builder.lastIndexOf("\n");
            if (index >= 0 && index < builder.length()) {
                builder.deleteCharAt(index);
            }
        }
        return builder.toString();
    }

    /**
     * Every touch goes to the gesture detector; only a qualifying fling is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        if (view == goButton) {
            showSettings();
        }
    }

    /**
     * Closes the page with no enter animation and a slide-out exit, then logs newpage_end. The
     * button and back both end up here.
     */
    private void showSettings() {
        finish();
        overridePendingTransition(0, R.anim.durec_slide_out_left);
        reportEvent("newpage_end");
    }

    @Override
    public void onBackPressed() {
        showSettings();
    }

    /**
     * The pre-draw listener removes itself on its first call, so it runs once, when the icon
     * already has its laid-out position. The math uses integers: a 90-pixel icon at y 400 gives
     * 400 + 180/3 = 460.
     */
    private void unregisterQuitReceiver() {
        iconView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                iconView.getViewTreeObserver().removeOnPreDrawListener(this);
                float centerY = iconView.getY() + iconView.getHeight() * 2 / 3;
                if (backgroundView != null) {
                    backgroundView.setCenterY(centerY);
                }
                return true;
            }
        });
    }

    private void reportEvent(String event) {
        Analytics.logKeyValue("record_details", event, null);
    }

    /**
     * Only onFling can return true; every other callback leaves the event unconsumed.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener(){
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
        @Override
        public void onShowPress(MotionEvent e) {
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
        @Override
        public void onLongPress(MotionEvent e) {
        }
        // Closes on a leftward fling whose horizontal travel exceeds the touch slop. Example: with
        // a slop of 24, moving from x 300 to 200 travels 100 > 24, and with a negative velocity
        // the page closes; a rightward fling does not. A null start or end event is ignored.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(e1!=null && e2!=null){
                Logger.log(TAG, "the velocityX  = " + velocityX);
                int scrollX = ViewConfiguration.get(WhatIsNewActivity.this).getScaledTouchSlop();
                if (Math.abs(e1.getX() -e2.getX() ) > scrollX && velocityX < 0) {
                    showSettings();
                    return true;
                }
            }
            return false;
        }
    };
}
