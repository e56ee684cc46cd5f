/*
 * Renders one GoalInfo as a short notice with an icon, a name line and a subtitle, choosing the
 * look from the info's type: 0 for ads, 1 for subscriptions and 3 for gifts. The last valid info
 * is kept, so setScreenOrientation can switch between a row and a column and draw it again. The ad
 * layout depends on the current orientation, while the gift layout forces a column. A scale factor
 * sizes each icon and multiplies the text sizes.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;

public class MessageRemindView extends LinearLayout {

    private TextView nameView;
    private TextView subtitleView;
    private GoalInfo message;
    /**
     * This factor sets icon bounds on each draw. setScale also applies it to the text sizes at the
     * moment it is called.
     */
    private float scale = 1.0f;

    public MessageRemindView(Context context) {
        this(context, null);
    }

    public MessageRemindView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageRemindView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this view as root attaches the layout and returns this view, so the
        // lookups below search the whole tree.
        View mainView = inflater.inflate(R.layout.durec_message_remind_layout, this);
        LinearLayoutCompat.LayoutParams layoutParams =
                new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // The view gives itself wrap-content params, so it sizes to its text unless a parent
        // replaces them when adding it.
        setLayoutParams(layoutParams);

        nameView = mainView.findViewById(R.id.user_name);
        subtitleView = mainView.findViewById(com.calrevel.R.id.layout_native_ad_template_dialog_style_1);

        setGravity(Gravity.CENTER);
    }

    public void updateMessage(GoalInfo goalInfo) {
        // Null or invalid info is dropped, and the previously stored message stays.
        if(goalInfo == null || !goalInfo.isValid()) {
            return;
        }

        // The info is stored before the switch, so a valid info of an unhandled type is kept but
        // draws nothing, leaving the earlier content on screen.
        message = goalInfo;
        switch(goalInfo.getType()) {
            case 0:
                showAdMessage(goalInfo);
                break;
            case 1:
                showSubscribeMessage(goalInfo);
                break;
            case 3:
                showGiftMessage(goalInfo);
                break;
        }
    }

    /**
     * In a row, the name and amount share the name line. In a column, the name stands alone in the
     * name line and the amount goes in the subtitle. In both cases the amount is drawn 1.5 times
     * larger.
     */
    private void showAdMessage(GoalInfo goalInfo) {
        String adAmount = goalInfo.formatAmount();
        if(getOrientation() == HORIZONTAL) {
            nameView.setTextColor(Color.WHITE);

            // Set display ad logo
            Drawable adLogoDrawable = getResources().getDrawable(appstacks.message.R.drawable.native_ad_ad_logo);
            // setCompoundDrawables uses the drawable's own bounds, so they are set first. Scale
            // 1.5 on a 20 x 20 minimum size gives 30 x 30.
            adLogoDrawable.setBounds(0, 0, (int) (scale * adLogoDrawable.getMinimumWidth()),
                    (int) (scale * adLogoDrawable.getMinimumHeight()));
            nameView.setCompoundDrawables(adLogoDrawable, null, null, null);
            // This padding is in pixels and does not follow the scale.
            nameView.setCompoundDrawablePadding(8);

            // Display ad message
            String goalUserName = goalInfo.getName();
            int userNameLength = goalUserName.length();
            String goalFormat = getResources().getString(appstacks.message.R.string.Base_V26_Theme_AppCompat_Light, "", adAmount);
            // This is the offset of the amount inside the formatted string, used to place the size
            // span.
            int mainTextBeginIndex = goalFormat.indexOf(adAmount);

            // Create span which combines user name and content
            SpannableStringBuilder builder = new SpannableStringBuilder(goalUserName + " " + goalFormat);
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.5f);
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(com.calrevel.R.color.ic_logo_ad)),
                    0, userNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(relativeSizeSpan, userNameLength + 1 + mainTextBeginIndex,
                    userNameLength + 1 + mainTextBeginIndex + adAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setText(builder, TextView.BufferType.SPANNABLE);

            // The subtitle is cleared so text from an earlier message does not linger under the
            // combined line.
            subtitleView.setText("");
        } else {
            Drawable iconDrawable = getResources().getDrawable(appstacks.message.R.drawable.native_ad_body_view);
            iconDrawable.setBounds(0, 0, (int) (scale * iconDrawable.getMinimumWidth()),
                    (int) (scale * iconDrawable.getMinimumHeight()));
            nameView.setCompoundDrawables(iconDrawable, null, null, null);
            nameView.setCompoundDrawablePadding(8);

            // Display ad message
            String goalFormat = getResources().getString(appstacks.message.R.string.Base_V26_Theme_AppCompat_Light, "", adAmount);
            int mainTextBeginIndex = goalFormat.indexOf(adAmount);

            // Create span which makes the ad main amount larger
            SpannableStringBuilder builder = new SpannableStringBuilder(goalFormat);
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.5f);
            builder.setSpan(relativeSizeSpan, mainTextBeginIndex,
                    mainTextBeginIndex + adAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitleView.setText(builder, TextView.BufferType.SPANNABLE);

            // Display name
            nameView.setText(goalInfo.getName(), TextView.BufferType.SPANNABLE);
            nameView.setTextColor(getResources().getColor(com.calrevel.R.color.ic_logo_ad));
        }
    }

    private void showSubscribeMessage(GoalInfo goalInfo) {
        Drawable subscribeDrawable = getResources().getDrawable(R.drawable.durec_newmsg_like_icon_layer_list);
        subscribeDrawable.setBounds(0, 0, (int) (scale * subscribeDrawable.getMinimumWidth()),
                (int) (scale * subscribeDrawable.getMinimumHeight()));
        nameView.setCompoundDrawables(subscribeDrawable, null, null, null);
        nameView.setCompoundDrawablePadding(8);
        // Subscriptions ignore the orientation: the name always sits next to the icon, with a
        // fixed hint as the subtitle.
        subtitleView.setText(getResources().getString(R.string.durec_subscribe_hint, ""));

        nameView.setTextColor(getResources().getColor(R.color.subscribe_brown));
        nameView.setText(goalInfo.getName(), TextView.BufferType.SPANNABLE);
    }

    private void showGiftMessage(GoalInfo goalInfo) {
        // Gift messages switch the view to a column and leave it that way. Only
        // setScreenOrientation sets it back, and until then a later ad message also uses its
        // column form.
        setOrientation(VERTICAL);

        Drawable giftDrawable = getResources().getDrawable(R.drawable.durec_newmsg_gift_icon_layer_list);
        giftDrawable.setBounds(0, 0, (int) (scale * giftDrawable.getMinimumWidth()),
                (int) (scale * giftDrawable.getMinimumHeight()));
        nameView.setCompoundDrawables(giftDrawable, null, null, null);
        nameView.setCompoundDrawablePadding(8);

        // Display gift message
        String giftFormat = getResources().getString(appstacks.message.R.string.Base_V7_Widget_AppCompat_EditText, "", goalInfo.formatAmount(),
                getResources().getString(R.string.rush_gaming_app_name));
        subtitleView.setText(giftFormat);

        nameView.setTextColor(getResources().getColor(com.calrevel.R.color.ic_logo_ad));
        nameView.setText(goalInfo.getName(), TextView.BufferType.SPANNABLE);
    }

    /**
     * Landscape maps to a row and portrait to a column; other values keep the current orientation.
     * The stored message is then drawn again, which does nothing if none was stored yet.
     */
    public void setScreenOrientation(int orientation) {
        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setOrientation(HORIZONTAL);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setOrientation(VERTICAL);
                break;
        }

        // Refresh display
        updateMessage(message);
    }

    public void setScale(float scale) {
        // Values of 0 or below are ignored. Text sizes are multiplied from their current size, so
        // calls compound: 1.5 then 2 gives 3 times the original text. Icons use only the latest
        // factor, 2 in that case, and only from the next message drawn.
        if(scale > 0) {
            this.scale = scale;
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() * scale);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleView.getTextSize() * scale);
        }
    }
}
