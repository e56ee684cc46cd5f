/*
 * Placeholder view with an icon, a message and an action button, inflated from one layout and
 * filled in through setters.
 */
package com.dorvito.capturefree.recorder.base.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public class NoPermissionView extends ConstraintLayout {

    /**
     * Kept so that setMessage(int) can resolve string resources.
     */
    private Context context;
    private ImageView iconView;
    private TextView messageView;
    private TextView actionButton;

    public NoPermissionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public NoPermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NoPermissionView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * All three constructors call this after super. inflate attaches the layout's children to this
     * view, which must happen before the lookups. Every setter relies on the child views cached
     * here.
     */
    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.durec_no_permission_view, this);
        iconView = findViewById(R.id.no_permission_icon);
        messageView = findViewById(R.id.no_permission_message);
        actionButton = findViewById(R.id.no_permission_function_btn);
    }

    public void setIcon(int resourceId) {
        iconView.setImageResource(resourceId);
    }

    public void setIcon(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    public void setMessage(int resourceId) {
        setMessage(context.getString(resourceId));
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}
