/*
 * Renders the two goals from GoalDataHelper into a LiveGoalViewGroup and asks its listener to
 * redraw after each change. Slot 0 holds the donation goal and slot 1 the subscriber goal. Each
 * slot is shown only while its option is set in LiveOptionsLimited and, at draw time, not set in
 * LiveOptionsNone. The view is locked while it is updated, measured, laid out or drawn, because
 * data arrives on the helper's update thread.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.dorvito.screen.recorder.main.donation.ui.view.LiveGoalViewGroup;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsLimited;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;

public class GoalOverlay extends BaseOverlay implements GoalDataHelper.GoalDataListener {
    private final LiveGoalViewGroup view;
    private Context context;

    public GoalOverlay(Context context, LiveGoalViewGroup view) {
        super();
        this.view = view;
        this.context = context;
        // Slots whose option is off start cleared, so nothing shows before the first data arrives.
        if (!LiveOptionsLimited.getOptions(context).isAnyOptionSet()) {
            view.clearGoal(0);
        }

        if (!LiveOptionsLimited.getOptions(context).isFourthOptionSet()) {
            view.clearGoal(1);
        }
        GoalDataHelper.getInstance().addListener(this);
    }

    @Override
    public void release() {
        GoalDataHelper.getInstance().removeListener(this);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (view) {
            // Options are checked again on every frame, so turning one off hides its goal at the
            // next draw without waiting for new data.
            if (!LiveOptionsLimited.getOptions(context).isAnyOptionSet()
                    ||
                    LiveOptionsNone.getOptions(context).isAnyOptionSet()
                    ) {
                view.clearGoal(0);
            }

            if (!LiveOptionsLimited.getOptions(context).isFourthOptionSet()
                    ||
                    LiveOptionsNone.getOptions(context).isFourthOptionSet()
                    ) {
                view.clearGoal(1);
            }
            view.invalidate();
            view.draw(canvas);
        }
    }

    @Override
    public void onGoalDataChanged(GoalDataHelper.GoalData current, GoalDataHelper.GoalData target) {
        synchronized (view) {
            // Either argument can be null, as after stopUpdates; a null goal leaves its slot
            // unchanged.
            if (current != null) {
                if (LiveOptionsLimited.getOptions(context).isAnyOptionSet()) {
                    view.updateGoal(current.type, current.targetText, current.label, current.percent);
                } else {
                    view.clearGoal(current.type);
                }
            }

            if (target != null) {
                if (LiveOptionsLimited.getOptions(context).isFourthOptionSet()) {
                    view.updateGoal(target.type, target.targetText, target.label, target.percent);
                } else {
                    view.clearGoal(target.type);
                }
            }

            // Unspecified specs let the group take its natural size, and it is then laid out at
            // the canvas origin.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);

            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        if (listener != null) {
            listener.onOverlayChanged(this, true);
        }
    }
}
