/*
 * Displays the durec_no_network_view layout and forwards clicks on its refresh text to a single
 * OnRefreshListener; setTitle changes the message text.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public class DuReTryView extends RelativeLayout {
    private OnRefreshListener refreshListener;
    private TextView messageView;

    public DuReTryView(Context context) {
        this(context, null);
    }

    public DuReTryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.durec_no_network_view, this);
        TextView refreshView = (TextView) findViewById(R.id.refresh);
        messageView = (TextView) findViewById(R.id.msg);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click before a listener is set, or after it is set to null, does nothing.
                if (null != refreshListener) {
                    refreshListener.onRefresh();
                }
            }
        });
    }

    public void setTitle(String message) {
        messageView.setText(message);
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnRefreshClickListener(OnRefreshListener l) {
        refreshListener = l;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
