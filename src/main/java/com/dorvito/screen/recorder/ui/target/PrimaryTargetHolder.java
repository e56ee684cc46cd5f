/*
 * Row delegate for a group entry, showing its name and an arrow that rotates with the expanded
 * state. A click on a collapsed row swaps the arrow for a progress bar and hands the name,
 * position and this holder to the listener, leaving the expansion to it. A click on an expanded
 * row toggles at once. The toggle method restores the arrow before the base class toggles.
 */
package com.dorvito.screen.recorder.ui.target;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.ui.adapter.ExpandableDelegate;

public class PrimaryTargetHolder extends ExpandableDelegate {

    private TextView nameView;
    private ImageView arrowView;
    private PrimaryTargetListener primaryTargetListener;
    private PrimaryTarget target;
    private int subCount;
    private ProgressBar progressBar;

    @Override
    public void onViewCreated(View view) {
        // Clicks do nothing until a listener is set.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (primaryTargetListener != null) {
                    if (!getItem().isExpanded()) {
                        arrowView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        primaryTargetListener.onPrimaryTargetClick(v, target.name, getPosition(), PrimaryTargetHolder.this);
                    } else {
                       toggle();
                    }
                }
            }
        });
        nameView = (TextView) view.findViewById(R.id.item_name);
        arrowView = (ImageView) view.findViewById(R.id.item_arrow);
        progressBar = (ProgressBar) view.findViewById(R.id.item_progress_bar);
    }

    @Override
    public void toggle() {
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setVisibility(View.VISIBLE);
        super.toggle();
    }

    /**
     * Hides the progress bar, shows the arrow and resets its drawable, all without toggling.
     */
    public void showLoading() {
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setVisibility(View.VISIBLE);
        onAttached();
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Rotates the arrow from 0 to 180 degrees when expanding and from 180 back to 0 when
        // collapsing, over 300 ms. It animates from the start angle on every call, including the
        // call from bind.
        float start = 180;
        float dest = 0;
        if (expanded) {
            start = 0;
            dest = 180;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(arrowView, View.ROTATION, start, dest);
        animator.setDuration(300L);
        animator.start();
    }

    @Override
    public void onAttached() {
        arrowView.setImageResource(0);
        arrowView.setImageResource(R.drawable.durec_fb_live_primary_target_arrow_down_selector);
    }

    @Override
    public void bind(Object item, int position) {
        // super.bind runs first so getItem returns the new item before its expanded state is read.
        super.bind(item, position);
        onAttached();
        setExpanded(getItem().isExpanded());
        target = (PrimaryTarget) item;
        nameView.setText(target.name);
        // subCount comes from the childCount field, while getSubTargetCount counts the list.
        subCount = target.childCount;
    }

    public int getSubCount() {
        return subCount;
    }

    /**
     * Returns 0 when the subTargets list is null.
     */
    public int getSubTargetCount() {
        return target.subTargets != null ? target.subTargets.size() : 0;
    }

    public void setListener(PrimaryTargetListener listener) {
        this.primaryTargetListener = listener;
    }

    public interface PrimaryTargetListener {
        void onPrimaryTargetClick(View view, String name, int headerPos, PrimaryTargetHolder holder);
    }

    @Override
    public int getLayoutId() {
        return R.layout.durec_live_target_primary_item_layout;
    }
}
