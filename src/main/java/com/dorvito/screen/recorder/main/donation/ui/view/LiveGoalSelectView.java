/*
 * A selectable preview tile that shows one goal style filled with sample data, plus a check icon
 * and a state label. Clicking an unchecked tile checks it and reports its style to
 * OnSelectedListener. Clicking a tile that is already checked only shows a toast, so tapping
 * cannot uncheck a tile; unchecking happens only through setChecked.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.ui.ToastUtils;

public class LiveGoalSelectView extends FrameLayout {

    private ImageView selectIcon;
    private TextView checkStateText;
    private LiveGoalViewGroup goalGroupView;

    private int style;

    private OnSelectedListener selectedListener;

    public LiveGoalSelectView(Context context) {
        super(context);

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.durec_donation_setting_activity, this);

        int horizontalPadding = getContext().getResources().getDimensionPixelSize(com.calrevel.R.dimen.parentPanel);
        // Only the horizontal sides get padding, sized from a dimension resource.
        setPadding(horizontalPadding, 0, horizontalPadding, 0);

        goalGroupView = findViewById(R.id.goal_group_view);
        // The handler reads selectIcon, which is assigned further down. That works because the
        // handler runs only on a later click, after initView has finished.
        setOnClickListener(v -> {
            if(selectIcon.isSelected()) {
                ToastUtils.showLong(appstacks.message.R.string.Widget_MaterialComponents_TextInputEditText_OutlinedBox_Dense);
                return;
            }

            // This line is reached only when the tile is unchecked, so it always checks it, and
            // the listener check that follows passes whenever a listener is set.
            setChecked(!selectIcon.isSelected());
            if(selectedListener != null && selectIcon.isSelected()) {
                selectedListener.onSelected(this, style);
            }
        });
        selectIcon = findViewById(R.id.preview_select_icon);
        checkStateText = findViewById(R.id.preview_check_state_text);
    }

    public void setStyle(int style) {
        this.style = style;
        goalGroupView.setStyle(style);

        // In the sample data, type 0 fills the group's second card and type 1 its first, following
        // LiveGoalViewGroup.updateGoal.
        goalGroupView.setVisibility(VISIBLE);
        goalGroupView.updateGoal(0, "$100", "$30", 30);
        goalGroupView.updateGoal(1, "100", "70", 70);
    }

    public boolean isStyle(int style) {
        return this.style == style;
    }

    public void setChecked(boolean checked) {
        // The icon's selected flag is the single source of the checked state, which both the click
        // handler and isSelected callers read.
        selectIcon.setSelected(checked);
        checkStateText.setText(checked ? appstacks.message.R.string.TextAppearance_Compat_Notification_Time :
                appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown_Query);
        checkStateText.setTextColor(checked ?
                getResources().getColor(com.calrevel.R.color.tooltip_frame_dark) : getResources().getColor(appstacks.message.R.color.msc_item_textsize_cta));
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        selectedListener = listener;
    }

    public interface OnSelectedListener {

        void onSelected(LiveGoalSelectView view, int style);

    }
}
