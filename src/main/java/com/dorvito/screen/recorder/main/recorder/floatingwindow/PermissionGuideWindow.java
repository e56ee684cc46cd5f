/*
 * Puts caller content inside a card with a close button and shows it as a full-width floating
 * window of fixed height. setContent always wraps the given view in the inflated guidance layout
 * before passing it to FloatingWindow. show() starts a timer that dismisses the window after 5
 * seconds, and the close button dismisses it earlier. setHint updates a TextView with id hint
 * inside the current content view, if one exists.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.ui.FloatingWindow;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class PermissionGuideWindow extends FloatingWindow {

    public PermissionGuideWindow(Context context) {
        super(context);
        setWidth(-1);
        // The height is a fixed dimension resource and is not measured from the content.
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.durec_usage_permission_guidance_height));
    }

    @Override
    public void setContent(View content) {
        // Every content view is wrapped, so callers pass only their inner view and never build the
        // card themselves.
        super.setContent(wrapInCard(content));
    }

    @Override
    public void show() {
        super.show();
        // This timer is never cancelled. dismiss() still runs after 5 s even if the close button
        // already dismissed the window.
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 5000);
    }

    private View wrapInCard(View content) {
        // Inflated without a parent, so the root's layout params from XML are not applied.
        View guidanceContent = LayoutInflater.from(context).inflate(R.layout.durec_permission_guidance, null);
        CardView guidanceLayout = (CardView) guidanceContent.findViewById(R.id.guidance_layout);
        // The caller's view is appended after any children the card layout already has.
        guidanceLayout.addView(content);
        View close = guidanceContent.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return guidanceContent;
    }

    public void setHint(String text) {
        // contentView is the wrapped layout, so hint may come from the card layout or from the
        // caller's view. When no view has that id, the text is not set.
        TextView hint = (TextView) contentView.findViewById(R.id.hint);
        if (hint != null) {
            hint.setText(text);
        }
    }

    @Override
    protected String getTag() {
        return "使用情况权限引导窗";
    }
}
