/*
 * Base FrameLayout for the extra-info views. Subclasses set their layout with setContentView, then
 * receive data through setExtraInfoData, which stores it and calls their bindData on the main
 * thread. Taps that subclasses handle are reported back through an optional OnHandledListener.
 */
package com.dorvito.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoData;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public abstract class BaseExtraInfoView extends FrameLayout {
    protected ExtraInfoData extraInfoData;
    protected View contentView;
    private OnHandledListener handledListener;

    public BaseExtraInfoView(Context context) {
        super(context);
    }

    public void setContentView(int layoutId) {
        removeAllViews();
        // View.inflate with this as root attaches the layout and returns this view, so contentView
        // is the frame itself.
        contentView = View.inflate(getContext(), layoutId, this);
    }

    public void setContentView(View contentView) {
        removeAllViews();
        if (contentView != null) {
            addView(contentView);
        }
        this.contentView = contentView;
    }

    protected abstract void bindData(ExtraInfoData data);

    /**
     * The field is set at once, but when called off the main thread bindData is posted, so the
     * views update later. Subclasses must look up their views before this is called.
     */
    public void setExtraInfoData(final ExtraInfoData data) {
        this.extraInfoData = data;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindData(data);
                }
            });

        } else {
            bindData(data);
        }
    }

    public ExtraInfoData getExtraInfoData() {
        return extraInfoData;
    }

    public void setOnHandledListener(OnHandledListener onHandledListener) {
        handledListener = onHandledListener;
    }


    /**
     * Does nothing when no listener is set.
     */
    protected void notifyHandled() {
        if (handledListener != null) {
            handledListener.onHandled(this);
        }
    }

    public interface OnHandledListener {
        void onHandled(BaseExtraInfoView view);
    }
}
