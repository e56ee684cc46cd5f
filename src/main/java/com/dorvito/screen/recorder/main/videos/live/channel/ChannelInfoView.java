/*
 * A FrameLayout header that shows a channel's avatar twice (once blurred as a backdrop, once
 * plain), its name, a verified badge, a subscriber count, and subscribe and donate buttons. The
 * constructor inflates the layout and caches the child views. setChannelInfo fills everything,
 * while bindChannelInfo refreshes only the subscribe button and the count. A subscribe tap puts
 * the button into a disabled, spinning state that only a later bindChannelInfo or setChannelInfo
 * clears. Both button taps are forwarded to the single registered OnButtonClickListener.
 */
package com.dorvito.screen.recorder.main.videos.live.channel;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrevel.R;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.screen.recorder.main.misc.FilterTransformation;
import com.dorvito.screen.recorder.main.videos.live.model.ChannelInfo;
import com.dorvito.screen.recorder.main.videos.live.model.DonateInfo;

public class ChannelInfoView extends FrameLayout implements View.OnClickListener {

    private ImageView avatarIcon;
    private ImageView blurBackground;
    private View verifiedIcon;
    private TextView nameText;
    private TextView subscribeCount;

    private View subscribeButton;
    private TextView subscribeButtonText;
    private ImageView subscribeButtonIcon;
    private ProgressBar loadingBar;

    private View donateButton;

    /**
     * May be null. Taps then still change the subscribe button's state but notify no one.
     */
    private OnButtonClickListener buttonClickListener;

    /**
     * The shorter constructors chain down to the three-argument one, so inflation and view lookup
     * happen exactly once in every case.
     */
    public ChannelInfoView(Context context) {
        this(context, null);
    }

    public ChannelInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the layout's children to this view, which is
        // what lets initViews find them. It must therefore run before initViews.
        inflate(context, R.layout.search_menu_title, this);
        initViews();
    }

    private void initViews() {
        avatarIcon = findViewById(com.dorvito.capturefree.recorder.R.id.channel_avatar_icon);
        blurBackground = (ImageView) findViewById(com.dorvito.capturefree.recorder.R.id.channel_avatar_blur_bg);
        verifiedIcon = findViewById(com.dorvito.capturefree.recorder.R.id.channel_identity_v_icon);
        nameText = findViewById(com.dorvito.capturefree.recorder.R.id.channel_name);
        subscribeCount = findViewById(com.dorvito.capturefree.recorder.R.id.subscribe_count);

        subscribeButton = findViewById(com.dorvito.capturefree.recorder.R.id.subscribe_btn);
        subscribeButtonText = (TextView) findViewById(com.dorvito.capturefree.recorder.R.id.subscribe_btn_text);
        subscribeButtonIcon = (ImageView) findViewById(com.dorvito.capturefree.recorder.R.id.subscribe_btn_icon);

        donateButton = findViewById(com.dorvito.capturefree.recorder.R.id.donate_btn);
        loadingBar = (ProgressBar) findViewById(com.dorvito.capturefree.recorder.R.id.sub_loading);

        // The count and both buttons start hidden, so a view with no channel bound shows no
        // controls.
        subscribeCount.setVisibility(GONE);
        subscribeButton.setVisibility(GONE);
        donateButton.setVisibility(GONE);

        subscribeButton.setOnClickListener(this);
        donateButton.setOnClickListener(this);
    }

    /**
     * channelInfo must not be null. The same avatarUrl is loaded twice: centre-cropped through a
     * FilterTransformation into the backdrop, and unchanged into the avatar. Each load shows its
     * own drawable while loading and on failure.
     */
    public void setChannelInfo(ChannelInfo channelInfo) {
        Context context = getContext();
        ImageLoader.with(context)
                .load(channelInfo.avatarUrl)
                .placeholder(appstacks.message.R.drawable.title_template)
                .error(appstacks.message.R.drawable.title_template)
                .centerCrop()
                .transform(new FilterTransformation(context, 2, 7))
                .into(blurBackground);

        ImageLoader.with(context)
                .load(channelInfo.avatarUrl)
                .error(com.dorvito.capturefree.recorder.R.drawable.durec_live_default_icon_big)
                .placeholder(com.dorvito.capturefree.recorder.R.drawable.durec_live_default_icon_big)
                .into(avatarIcon);

        verifiedIcon.setVisibility(channelInfo.isVerifiedIdentity() ? VISIBLE : GONE);
        nameText.setText(channelInfo.name);

        // This text is written again by updateSubscriberCount through bindChannelInfo below. That
        // second pass clamps negatives, so a count of -5 ends up displayed as 0.
        if (channelInfo.subscribeHide) {
            subscribeCount.setVisibility(GONE);
        } else {
            subscribeCount.setText(context.getString(com.dorvito.capturefree.recorder.R.string.durec_number_subscriber, String.valueOf(channelInfo.subscribeCount)));
            subscribeCount.setVisibility(VISIBLE);
        }

        bindChannelInfo(channelInfo);
        updateDonateButton(channelInfo.donateInfo);
    }

    /**
     * Public so a caller can refresh after a subscribe result. It also clears the loading state
     * set by onClick.
     */
    public void bindChannelInfo(ChannelInfo info) {
        updateSubscribeButton(info);
        updateSubscriberCount(info);
    }

    public void updateDonateButton(DonateInfo donateInfo) {
        // The button shows only when all three checks pass. A null donateInfo, canDonate false, or
        // an empty or null url each hides it.
        if (donateInfo != null && donateInfo.canDonate && !TextUtils.isEmpty(donateInfo.url)) {
            donateButton.setVisibility(VISIBLE);
        } else {
            donateButton.setVisibility(GONE);
        }
    }

    /**
     * The spinner takes the place of the icon and label, but the button itself stays visible.
     */
    private void setSubscribeLoading(boolean subscribeLoading) {
        loadingBar.setVisibility(subscribeLoading ? VISIBLE : GONE);
        subscribeButtonIcon.setVisibility(subscribeLoading ? GONE : VISIBLE);
        subscribeButtonText.setVisibility(subscribeLoading ? GONE : VISIBLE);
    }

    private void updateSubscribeButton(ChannelInfo channelInfo) {
        // Re-enabling first undoes the disable done in onClick, whichever branch runs next.
        subscribeButton.setEnabled(true);
        // A channel marked isSelf never gets a subscribe button.
        if (channelInfo.isSelf) {
            subscribeButton.setVisibility(GONE);
        } else {
            subscribeButton.setVisibility(VISIBLE);
            subscribeButton.setEnabled(true);
            setSubscribeLoading(false);

            // The subscribed look dims the icon and label to 0.7 alpha, and the unsubscribed look
            // keeps them at 1. The spinner is tinted in each branch so that, when a tap later
            // shows it, it matches the background of the current state.
            if (channelInfo.subscribeState) {
                subscribeButton.setBackgroundResource(appstacks.message.R.drawable.transition_layout_save);
                subscribeButtonIcon.setImageResource(appstacks.message.R.drawable.tv_body_content);
                subscribeButtonIcon.setAlpha(0.7f);
                subscribeButtonText.setAlpha(0.7f);
                subscribeButtonText.setText(appstacks.message.R.string.TextAppearance_MaterialComponents_Body1);
                loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(com.dorvito.capturefree.recorder.R.color.text_light_gray), PorterDuff.Mode.SRC_IN);
            } else {
                subscribeButton.setBackgroundResource(com.dorvito.capturefree.recorder.R.drawable.durec_live_detail_subscribe_btn_bg);
                subscribeButtonIcon.setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_live_detail_subscribe_add_icon);
                subscribeButtonIcon.setAlpha(1f);
                subscribeButtonText.setAlpha(1f);
                subscribeButtonText.setText(appstacks.message.R.string.TextAppearance_Design_Tab);
                loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(appstacks.message.R.color.msc_item_textsize_cta), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateSubscriberCount(ChannelInfo channelInfo) {
        if (channelInfo.subscribeHide) {
            subscribeCount.setVisibility(GONE);
        } else {
            subscribeCount.setVisibility(VISIBLE);
            // Negative counts are shown as 0.
            long count = Math.max(0L, channelInfo.subscribeCount);
            subscribeCount.setText(getContext().getString(com.dorvito.capturefree.recorder.R.string.durec_number_subscriber, String.valueOf(count)));
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are told apart by view id. Any other id is ignored.
        switch (v.getId()) {
            case com.dorvito.capturefree.recorder.R.id.subscribe_btn:
                // The spinner appears and the button is disabled before the callback runs, so
                // further taps cannot fire again until the button is rebound.
                setSubscribeLoading(true);
                subscribeButton.setEnabled(false);
                if (buttonClickListener != null) {
                    buttonClickListener.onSubscribeClick();
                }
                break;
            case com.dorvito.capturefree.recorder.R.id.donate_btn:
                if (buttonClickListener != null) {
                    buttonClickListener.onDonateClick();
                }
                break;
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops notifications.
     */
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        buttonClickListener = listener;
    }

    /**
     * onSubscribeClick fires whatever the current subscribe state is, so the receiver must decide
     * whether to subscribe or unsubscribe. The button stays in the loading state until
     * bindChannelInfo or setChannelInfo is called.
     */
    public interface OnButtonClickListener {
        void onSubscribeClick();
        void onDonateClick();
    }
}
