/*
 * Shows an icon and a message from the durec_empty_view layout, which is inflated into this frame
 * when the view is created; the setters only change those two child views.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public class DuEmptyView extends FrameLayout {

    private Context context;
    private ImageView iconView;
    private TextView messageView;

    public DuEmptyView(Context context) {
        this(context, null);
    }

    public DuEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflating with this view as root attaches the layout as a child; the lookups that follow
        // depend on these ids existing in that layout, otherwise the setters would act on null
        // views.
        inflate(context, R.layout.durec_empty_view, this);
        iconView = (ImageView) findViewById(R.id.durec_empty_icon);
        messageView = (TextView) findViewById(R.id.durec_empty_message);
    }

    public void setIcon(int drawableId) {
        iconView.setImageResource(drawableId);
    }

    public void setIcon(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    public void setMessage(int messageId) {
        // Resolves the string resource with the constructor's context, then goes through the
        // String overload.
        setMessage(context.getString(messageId));
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

}
