/*
 * Shows a list of items as inflated rows in a vertically scrolling dialog and reports row taps to
 * a listener. Callers configure it through the setters and then call show, which clears and
 * rebuilds every row from the current item list. The subclass fills each row in bindItem, and the
 * chosen selection is then marked. A tap is handled 250 ms later, and only while the dialog is
 * still attached to its window; it then passes the row index and item to the listener and
 * dismisses the dialog unless told not to.
 */
package com.dorvito.screen.recorder.main.settings.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.List;

public abstract class ListDialog<T> extends CustomDialog {
    private List<T> items;
    private OnItemClickListener<T> itemClickListener;
    private boolean dismissOnClick = true;
    private int itemLayoutRes;
    /**
     * One LayoutParams instance is shared by every row, so setItemWidth changes the width of all
     * rows built on the next show.
     */
    private final ViewGroup.LayoutParams itemLayoutParams =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

    private ScrollView scrollView;
    private LinearLayout container;
    private int maxHeight;
    /**
     * Compared against each row index in populateItems; -1 never matches because indices start at
     * 0.
     */
    private int selection = -1;
    /**
     * Kept in step with window attachment so that a delayed tap firing after the dialog has left
     * its window is ignored.
     */
    private boolean attached = false;

    public ListDialog(Context context) {
        super(context);

        scrollView = new ScrollView(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);

        setCustomView(scrollView);

        setDismissible(true);
        setCanceledOnTouchOutside(true);
    }

    public ListDialog(Context context, String title) {
        super(context);

        scrollView = new ScrollView(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);


        // A null or empty title gives the same layout as the one-argument constructor; otherwise a
        // small gray label sits above the scroll view in a vertical wrapper.
        if (!TextUtils.isEmpty(title)) {
            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor("#535353"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setText(title);

            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.addView(textView);
            body.addView(scrollView);

            setCustomView(body);
        } else {
            setCustomView(scrollView);
        }

        setDismissible(true);
        setCanceledOnTouchOutside(true);
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    public void setItemClickListener(OnItemClickListener<T> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setItemWidth(int width) {
        itemLayoutParams.width = width;
    }

    /**
     * Marks the row at position as selected when the rows are built; -1 marks none.
     */
    public void setSelection(int position) {
        this.selection = position;
    }

    public void setItemLayoutRes(int layoutRes) {
        this.itemLayoutRes = layoutRes;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * Builds nothing for a null list, and nothing either for an empty one.
     */
    private void populateItems() {
        if (items == null) {
            return;
        }

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.size(); i++) {
            // Inflated without a parent, so the shared itemLayoutParams passed to addView decide
            // the row size.
            final View view = inflater.inflate(itemLayoutRes, null);
            // the view id holds the item's index
            view.setId(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // The tap is acted on after 250 ms; by then the dialog may have been detached,
                    // which the attached check covers.
                    ThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!attached) {
                                Logger.debug("sld", "SettingsListDialog has been detached from window");
                                return;
                            }
                            if (itemClickListener != null) {
                                // The index is read back from the view id and looked up in items
                                // at tap time, so it refers to whichever list is set by then.
                                itemClickListener.onItemClick(v, v.getId(), items.get(v.getId()));
                            }

                            if (dismissOnClick) {
                                dismiss();
                            }
                        }
                    }, 250);
                }
            });
            container.addView(view, itemLayoutParams);
            // bindItem runs after the row is added, and the selection check runs after bindItem,
            // so with selection 1, row 1 ends up selected even if bindItem set it unselected.
            bindItem(view, items.get(i));
            if (i == selection) {
                view.setSelected(true);
            }
        }

        // Zero or less leaves the scroll view's height as it is; a positive value fixes it in
        // pixels.
        if (maxHeight > 0) {
            scrollView.getLayoutParams().height = maxHeight;
        }
    }

    protected abstract void bindItem(View view, T t);

    @Override
    public void show() {
        // Clearing first means each show rebuilds the rows instead of appending a second copy.
        container.removeAllViews();
        populateItems();

        super.show();
    }

    @Override
    public void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }


    public interface OnItemClickListener<T> {
        void onItemClick(View view, int id, T item);
    }
}
