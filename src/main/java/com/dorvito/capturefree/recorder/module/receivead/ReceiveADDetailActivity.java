/*
 * Shows an account screen for earning money from ads in videos: login state, revenue, withdrawable
 * amount, promotion-content state and promoted-video count. Lifecycle view models feed these
 * values into the text views that bindViews sets up. Most entries pass through
 * runAfterYoutubeLogin, so their action runs only once a YouTube login exists or completes. A
 * per-channel blocked flag in ReceiveAdConfig is set when the blocked dialog is dismissed and
 * cleared when validity comes back valid. isAccountBlocked reads that flag, and the
 * promotion-content entry is refused while it is set. Returning from the promotion content screen
 * with request code 16 can show one of two first-time dialogs.
 */
package com.dorvito.capturefree.recorder.module.receivead;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.Group;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.reward.ListingResponse;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.receivead.util.AdTimeValidChecker;
import com.dorvito.capturefree.recorder.module.receivead.content.PromotionContentActivity;
import com.dorvito.capturefree.recorder.module.receivead.dialog.FirstSelectGuideDialog;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.RevenueActivity;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.repository.RevenueRepository;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.viewmodel.RevenueViewModel;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.WithdrawalActivity;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.data.WithdrawalRepository;
import com.dorvito.capturefree.recorder.module.receivead.money.withdrawal.viewmodel.WithdrawalViewModel;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.MyPromotionVideoActivity;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.repository.VideoRepository;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.viewmodel.MyPromotionVideoViewModel;
import com.dorvito.capturefree.recorder.module.receivead.rules.RulesActivity;
import com.dorvito.capturefree.recorder.module.receivead.validity.repository.ValidityRepository;
import com.dorvito.capturefree.recorder.module.receivead.validity.viewmodel.ValidityViewModel;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.account.model.AccountInfo;
import com.dorvito.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.RoundedBitmapTransform;
import com.dorvito.screen.recorder.main.settings.DUFAQActivity;
import com.dorvito.screen.recorder.main.settings.SettingChangeNotifier;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.List;

public class ReceiveADDetailActivity extends BaseActivity implements View.OnClickListener {

    private View revenueClickView;
    private View withdrawalClickView;
    private View promotionContentClickView;
    private View livePromotionDot;
    private View myPromotionVideoClickView;
    private View ruleClickView;
    private Group loginGroup;
    private ImageView userIcon;
    private TextView userName;
    private TextView revenueValue;
    private TextView withdrawalValue;
    private TextView promotionContentState;
    private TextView loginButton;
    private TextView myPromotionVideoCount;
    private View faqClickView;
    private View channelMenuAnchor;
    /**
     * Created on the first showChannelMenu call and reused after that; onPause dismisses it.
     */
    private PopupWindow popupWindow;
    /**
     * Guide overlay for the promotion-content entry; initGuide may replace it, and onBackPressed
     * hides it before the back press can close the screen.
     */
    private HighlightGuideView guideView;


    /**
     * Opens this screen only when ReceiveAdConfig.isFirstShown() is true; otherwise the rules
     * screen opens in its variant with a button.
     */
    public static void start(Context context) {
        if (ReceiveAdConfig.getInstance(context).isFirstShown()) {
            Intent intent = new Intent(context, ReceiveADDetailActivity.class);
            context.startActivity(intent);
        } else {
            RulesActivity.startWithButton(context);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: bindViews must run before observeViewModels, because every observer
        // writes into fields that bindViews assigns.
        setContentView(R.layout.durec_withdrawal_history_item);
        initTitleBar();
        bindViews();
        observeViewModels();
        ReceiveAdReport.reportDetailShow();
    }

    private void initGuide() {
        // The guide is built only while the preference is false; the hide listener sets it to
        // true, so the guide is shown until it is first dismissed.
        boolean contentPraISet = AppPreferences.getInstance(this).isPgvsEnabled();
        if (!contentPraISet) {
            // updateLoginState calls this on every login change, so an earlier guide is hidden
            // before a new one takes its place.
            if (guideView != null) {
                guideView.hide();
            }
            // The overlay is attached to the window's decor view, which is cast to FrameLayout
            // here.
            guideView = new HighlightGuideView((FrameLayout) getWindow().getDecorView());
            guideView.setTargetView(promotionContentClickView);
            // Tapping the highlighted target opens the same flow as a normal tap on the entry,
            // then hides the guide, which also sets the preference.
            guideView.setOnTargetViewClickListener(v -> {
                startPromotionContent();
                guideView.hide();
            });
            guideView.setOnGuideViewHideListener(() -> {
                AppPreferences.getInstance(ReceiveADDetailActivity.this).setPgvsEnabled(true);
            });
            guideView.show();
        }
    }

    private void initTitleBar() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_receive_ad_detail_title);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
    }


    private void observeViewModels() {
        // Login changes go to updateLoginState, which toggles the login views and may start an
        // automatic login.
        ViewModelProviders.of(this, new LoginInfoViewModel.LoginInfoViewModelFactory(AccountLoginManager.getInstance(this)))
                .get(LoginInfoViewModel.class)
                .observeFirst(this, this::updateLoginState);

        RevenueViewModel revenueViewModel =
                ViewModelProviders.of(this, new RevenueViewModel.Factory(RevenueRepository.getInstance()))
                        .get(RevenueViewModel.class);
        // A non-null revenue shows its offset as a formatted USD amount.
        revenueViewModel.getRevenue().observe(this, r -> {
            if (r != null) {
                String text = getString(R.string.durec_common_usd_string, FormatUtils.formatMoney(r.getOffset()));
                revenueValue.setText(text);
            } else {
                // When the value is null and a YouTube account is logged in, a toast reports the
                // failure only if the view model has not finished loading; otherwise the current
                // text stays. When logged out, the amount is reset to 0.00.
                if(YouTubeLoginManager.getInstance(this).isLoggedIn()) {
                    if (!revenueViewModel.isLoaded()) {
                        ToastUtils.showLong(R.string.durec_failed_update_revenue_data);
                    }
                }else{
                    String text = getString(R.string.durec_common_usd_string, "0.00");
                    revenueValue.setText(text);
                }
            }
        });
        WithdrawalViewModel withdrawalViewModel =
                ViewModelProviders.of(this, new WithdrawalViewModel.WithdrawalViewModelFactory(
                        WithdrawalRepository.getInstance())).get(WithdrawalViewModel.class);
        // A null withdrawal record shows 0.00 instead of the available amount.
        withdrawalViewModel.getWithdrawals().observe(this, withdrawal -> {
            String text = withdrawal != null
                    ? getString(R.string.durec_common_usd_string, FormatUtils.formatMoney(withdrawal.getAvailableAmount()))
                    : getString(R.string.durec_common_usd_string, "0.00");
            withdrawalValue.setText(text);
        });

        observeMyVideoCount();
        observeValidity();
    }

    private void observeMyVideoCount() {
        MyPromotionVideoViewModel viewModel =
                ViewModelProviders.of(this, new MyPromotionVideoViewModel.ViewModelFactory(VideoRepository.getInstance()))
                        .get(MyPromotionVideoViewModel.class);
        viewModel.getVideoCount().observe(this, count -> {
            if (count != null) {
                // The count is turned into text by string concatenation, so a count of 3 shows as
                // "3"; a null count clears the label.
                myPromotionVideoCount.setText(count + "");
            } else {
                myPromotionVideoCount.setText("");
            }
        });
    }

    private void observeValidity() {
        ViewModelProviders.of(this, new ValidityViewModel.ValidityViewModelFactory(ValidityRepository.getInstance()))
                .get(ValidityViewModel.class)
                .observeStatus(this, vs -> {
                    // A null status is ignored, so the blocked flag and the dialogs stay as they
                    // are.
                    if (vs == null) {
                        return;
                    }
                    if (vs.valid) {
                        // If this channel was marked blocked, the unlocked dialog is shown before
                        // the flag is cleared a few lines below.
                        if (isAccountBlocked()) {
                            showAccountUnlockedDialog();
                        }

                        // The violation warning is built only when more than one violated video is
                        // reported; a list of exactly one gives no warning here.
                        if (vs.violatedVideos != null
                                && !vs.violatedVideos.isEmpty() && vs.violatedVideos.size() > 1) {
                            warnViolatedVideos(vs.violatedVideos);
                        }
                        String channelId = YouTubeLiveSettings
                                .getInstance(this).getLiveChatId();
                        // Clears the blocked flag for the current channel id.
                        // showAccountBlockedDialog sets the same flag.
                        ReceiveAdConfig.getInstance(this).setYtbAdAblEnabled(channelId, false);
                    } else {
                        // An invalid status shows the blocked dialog, and dismissing it sets the
                        // channel's blocked flag.
                        showAccountBlockedDialog();
                    }
                });
    }


    private void bindViews() {
        revenueClickView = findViewById(R.id.user_revenue_click_view);
        revenueClickView.setOnClickListener(this);
        withdrawalClickView = findViewById(R.id.user_withdrawal_click_view);
        withdrawalClickView.setOnClickListener(this);
        promotionContentClickView = findViewById(R.id.promotion_content_click_view);
        promotionContentClickView.setOnClickListener(this);
        livePromotionDot = findViewById(R.id.live_promotion_dot);
        // The dot on the promotion-content entry follows a stored flag; tapping the entry clears
        // that flag and hides the dot.
        livePromotionDot.setVisibility(ReceiveAdConfig.getInstance(this)
                .isSpcDtShown() ? View.VISIBLE : View.GONE);
        myPromotionVideoClickView = findViewById(R.id.my_promotion_video_click_view);
        myPromotionVideoClickView.setOnClickListener(this);
        ruleClickView = findViewById(R.id.rule_click_view);
        ruleClickView.setOnClickListener(this);
        loginGroup = findViewById(R.id.login_group);
        userIcon = findViewById(R.id.user_icon);
        userName = findViewById(R.id.user_name);
        revenueValue = findViewById(R.id.user_revenue_value);
        // Fake bold is set on the Paint, so the money values are drawn bold whatever typeface the
        // layout gives them.
        revenueValue.getPaint().setFakeBoldText(true);
        withdrawalValue = findViewById(R.id.user_withdrawal_value);
        withdrawalValue.getPaint().setFakeBoldText(true);
        promotionContentState = findViewById(R.id.promotion_content_state);
        loginButton = findViewById(R.id.receive_add_detail_login_button);
        loginButton.setOnClickListener(this);
        myPromotionVideoCount = findViewById(R.id.my_promotion_video_count);
        faqClickView = findViewById(R.id.faq_click_view);
        faqClickView.setOnClickListener(this);
        channelMenuAnchor = findViewById(R.id.user_channel_menu_anchor);
        channelMenuAnchor.setOnClickListener(this);
        // Both amounts start at 0.00 so the labels are filled before any view model delivers data.
        String text = getString(R.string.durec_common_usd_string, "0.00");
        revenueValue.setText(text);
        text = getString(R.string.durec_common_usd_string, "0.00");
        withdrawalValue.setText(text);
    }

    private void updateLoginState(AccountInfo info) {
        // A null AccountInfo means no login; the login group and the login button always have
        // opposite visibility.
        boolean loginSuccess = (info != null);
        loginGroup.setVisibility(loginSuccess ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(loginSuccess ? View.GONE : View.VISIBLE);
        initGuide();
        // An automatic login is tried only when none is in progress, a stored account exists and
        // its session is not stale. The method then returns early without filling the avatar or
        // name, because a later login change calls this method again.
        if (!loginSuccess && !YouTubeLoginManager.getInstance(this).isLoggingIn() &&
                YouTubeLoginManager.getInstance(this).hasAccount() && !YouTubeLoginManager.getInstance(this).isSessionStale()) {
            YouTubeLoginManager.getInstance(this).login(new ResultListener() {
                @Override
                public void onComplete() {
                    ReceiveAdReport.reportRefreshLoginSuccess();
                }

                @Override
                public void onFailure(int errorCode, String reason) {
                    ReceiveAdReport.reportRefreshLoginFail(reason);
                }
            });
            return;
        }
        if (loginSuccess) {
            // The avatar is loaded with a rounding transform and shows a placeholder until it
            // arrives.
            ImageLoader.with(this)
                    .load(info.getAvatarUrl())
                    .transform(new RoundedBitmapTransform(this, true))
                    .placeholder(R.drawable.durec_live_default_icon_small)
                    .into(userIcon);
            userName.setText(info.getNickName());
            // Registers the video-count observer again after a successful login.
            observeMyVideoCount();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so returning from the promotion content screen refreshes
        // the label. It reads "selected" only when the check interval is nonzero and
        // AdTimeValidChecker reports a valid time.
        if (ReceiveAdConfig.getInstance(this).getAdCheckInterval() != 0 && AdTimeValidChecker.isAdTimeValid()) {
            promotionContentState.setText(R.string.durec_common_selected);
        } else {
            promotionContentState.setText(R.string.durec_common_not_set);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed here so the channel menu is not left showing when the screen leaves the
        // foreground.
        if(popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void startPromotionContent() {
        runAfterYoutubeLogin(() -> {
            ReceiveAdReport.reportPromotionContentClick();
            // The blocked check runs after the login has completed, since it reads the flag for
            // the current channel id.
            if (isAccountBlocked()) {
                ToastUtils.showLong(R.string.durec_account_blocked_toast);
            } else {
                // Request code 16 is the one onActivityResult checks to decide on the first-time
                // dialogs.
                startActivityForResult(
                        new Intent(this, PromotionContentActivity.class),
                        16);
            }
        }, "promotion_content");
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view identity. Revenue, withdrawal, promotion content and my
        // videos require a YouTube login; rules, FAQ and the channel menu do not.
        if (v == revenueClickView) {
            runAfterYoutubeLogin(() -> {
                RevenueActivity.start(ReceiveADDetailActivity.this);
                ReceiveAdReport.reportRevenueClick();
            }, "revenue");
        } else if (v == withdrawalClickView) {
            runAfterYoutubeLogin(() -> {
                // The string argument tags where the withdrawal screen was opened from.
                WithdrawalActivity.start(ReceiveADDetailActivity.this,
                        "receiver_ad_detail");
                ReceiveAdReport.reportWithdrawalClick();
            }, "withdrawal");
        } else if (v == promotionContentClickView) {
            // Hides the dot, clears the stored dot and notify flags and disables the settings
            // change notifier before the promotion flow starts, whether or not the user then
            // finishes logging in.
            livePromotionDot.setVisibility(View.GONE);
            ReceiveAdConfig.getInstance(this).setNotifyPncChecked(false);
            ReceiveAdConfig.getInstance(this).setSpcDtShown(false);
            SettingChangeNotifier.getInstance().setEnabled(false);
            startPromotionContent();
        } else if (v == myPromotionVideoClickView) {
            runAfterYoutubeLogin(() -> {
                MyPromotionVideoActivity.start(ReceiveADDetailActivity.this);
                ReceiveAdReport.reportMyPromotionClick();
            }, "my_promotion_video");
        } else if (v == ruleClickView) {
            RulesActivity.start(ReceiveADDetailActivity.this);
            ReceiveAdReport.reportRuleClick();
        } else if (v == loginButton) {
            // A null listener means no follow-up action; the login state still reaches this screen
            // through the login view model observer.
            YouTubeLoginManager.getInstance(this).login(null);
            ReceiveAdReport.reportLoginClick("login_btn");
        } else if (v == faqClickView) {
            ReceiveAdReport.reportFaqClick();
            DUFAQActivity.openUrl(this,
                    "https://help.example/faq/FAQ.html");
        } else if (v == channelMenuAnchor) {
            // The popup is anchored to the user name, not to the view that was tapped.
            showChannelMenu(userName);
        }
    }

    private void bindPopupMenuActions(View popupContent) {
        View changeChannelLayout = popupContent.findViewById(R.id.durec_menu_change_channel_layout);
        // Both menu entries first dismiss the popup and then refuse to act while isLiveStreaming()
        // is true, showing a warning toast instead.
        changeChannelLayout.setOnClickListener(v -> {
            ReceiveAdReport.reportChangeChannelClick();
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            if (isLiveStreaming()) {
                ToastUtils.show(R.string.durec_opt_channel_warn);
                return;
            }
            // Only a failed channel selection gives feedback to the user; a success is only
            // reported.
            YouTubeLoginManager.getInstance(this).selectChannel(new ResultListener() {
                @Override
                public void onComplete() {
                    ReceiveAdReport.reportChangeChannelSuccess();
                }

                @Override
                public void onFailure(int errorCode, String reason) {
                    ToastUtils.show(R.string.durec_fail_to_choose_channel);
                }
            });
        });
        View updateLayout = popupContent.findViewById(R.id.durec_menu_logout_layout);
        updateLayout.setOnClickListener(v -> {
            ReceiveAdReport.reportLogoutClick();
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            if (isLiveStreaming()) {
                ToastUtils.show(R.string.durec_can_not_logout_warn);
                return;
            }
            // Logout is not done right away; it goes through a confirmation dialog.
            showLogoutDialog();
        });
    }

    private void showLogoutDialog() {
        CustomDialog dlg = new CustomDialog(this);
        // The dialog's own title is cleared; the inflated view supplies an icon and a message, and
        // its title view is hidden.
        dlg.setTitle((String) null);
        dlg.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(this)
                .inflate(R.layout.durec_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView imageView = view.findViewById(R.id.emoji_icon);
        imageView.setImageResource(R.drawable.durec_delete_dialog_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView message = view.findViewById(R.id.emoji_message);
        message.setText(R.string.durec_log_out_prompt);
        dlg.setView(view);
        // Confirming reports the click, logs out of YouTube and closes the dialog. Cancel uses a
        // null listener, so it only closes the dialog.
        dlg.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReceiveAdReport.reportLogoutConfirmClick();
                YouTubeLoginManager.getInstance(ReceiveADDetailActivity.this).logout();
                dialog.dismiss();
            }
        });
        dlg.setNegativeButton(R.string.durec_common_cancel, null);
        dlg.show();
    }

    private boolean isLiveStreaming() {
        // With live features off, this is always false, so channel change and logout are never
        // blocked.
        if (!AppConfig.LIVE_ENABLED) {
            return false;
        }
        boolean streaming = false;
        // Selecting the YouTube platform alone counts as streaming. For multicast, the answer
        // comes from MulticastState.isEnabled(1) when the current stream info is a MulticastState,
        // and is false otherwise.
        if (LiveController.isSelected(LiveController.PlatformType.YOUTUBE)) {
            streaming = true;
        } else if (LiveController.isSelected(LiveController.PlatformType.MULTICAST)) {
            StreamInfo streamInfo = LiveController.getCurrent();
            if (streamInfo instanceof MulticastState) {
                MulticastState multicastState = (MulticastState) streamInfo;
                return multicastState.isEnabled(1);
            }
        }
        return streaming;
    }

    private void showChannelMenu(View anchor) {
        View popupContent = LayoutInflater.from(this)
                .inflate(R.layout.durec_receive_ad_detail_activity, null);
        bindPopupMenuActions(popupContent);
        // The PopupWindow is focusable, given a background and an elevation, and built only once;
        // later calls show the same window again below the anchor.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(
                    popupContent,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(getDrawable(R.drawable.durec_local_video_menu_bg));
            int elevation = getResources()
                    .getDimensionPixelSize(R.dimen.durec_local_video_popup_window_elevation);
            popupWindow.setElevation(elevation);
        }
        // The vertical offset comes from a dimension resource, so the menu sits that many pixels
        // below the anchor.
        popupWindow.showAsDropDown(anchor,
                0,
                getResources().getDimensionPixelOffset(R.dimen.durec_promotion_channel_menu_y_off));
    }


    private boolean isAccountBlocked() {
        // The blocked state is stored per channel id, so switching channels changes what this
        // returns.
        String cid = YouTubeLiveSettings.getInstance(this).getLiveChatId();
        return ReceiveAdConfig.getInstance(this).isYtbAdAblEnabled(cid);
    }

    private void runAfterYoutubeLogin(Runnable run, String from) {
        // When logged out, the source tag is reported and a login starts. The action runs only
        // from onComplete, so a failed or cancelled login drops it.
        if (!YouTubeLoginManager.getInstance(this).isLoggedIn()) {
            ReceiveAdReport.reportLoginClick(from);
            YouTubeLoginManager.getInstance(this).login(new ResultListener() {
                @Override
                public void onComplete() {
                    run.run();
                }

                @Override
                public void onFailure(int errorCode, String reason) {

                }
            });
        } else {
            run.run();
        }
    }

    private void showAccountBlockedDialog() {
        // The channel id is read when the dialog is built, so the blocked flag is set for the
        // channel that was current at that time, even if it changes before dismissal.
        final String channelId = YouTubeLiveSettings.getInstance(this).getLiveChatId();
        new CustomDialog.DialogBuilder(this)
                .setTitle((String) null)
                .setMessage(R.string.durec_account_blocked_notify)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_confirm, null)
                .setOnDismissListener((DialogInterface.OnDismissListener) dialog -> {
                    ReceiveAdConfig.getInstance(this).setYtbAdAblEnabled(channelId, true);
                }).show();
    }

    private void showAccountUnlockedDialog() {
        new CustomDialog.DialogBuilder(this)
                .setTitle((String) null)
                .setMessage(R.string.durec_account_unlocked_tips)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_confirm, null).show();
    }

    /**
     * Builds comma-joined id and title lists. The dialog appears only if at least one url is still
     * enabled according to isYtbAdSvsShown.
     */
    private void warnViolatedVideos(List<ListingResponse.ListingItem> violatedVideos) {
        // For urls a and b with titles X and Y, the loops give "a,b," and "X,Y,"; the trailing
        // comma is then removed, giving "a,b" and "X,Y".
        StringBuilder sbId = new StringBuilder();
        StringBuilder sbTitle = new StringBuilder();
        boolean addToEnable = false;
        for (ListingResponse.ListingItem item : violatedVideos) {
            // The dialog appears if any one video is still flagged as shown; every video is still
            // added to both lists either way.
            if (ReceiveAdConfig.getInstance(this).isYtbAdSvsShown(item.url)) {
                addToEnable = true;
            }
            sbId.append(item.url).append(",");
            sbTitle.append(item.title).append(",");
        }
        try {
            // On an empty list lastIndexOf returns -1, replace throws
            // StringIndexOutOfBoundsException, and the catch leaves both builders empty.
            sbId.replace(sbId.lastIndexOf(","), sbId.length(), "");
            sbTitle.replace(sbTitle.lastIndexOf(","), sbTitle.length(), "");
        } catch (StringIndexOutOfBoundsException e) {
            //ignore
        }
        if (addToEnable) {
            showViolationDialog(sbTitle.toString(), sbId.toString());
        }
    }

    private void showViolationDialog(String titles, final String ids) {
        // The joined titles are cut to at most 60 characters and "..." is always appended, so
        // "X,Y" becomes "X,Y...". The result is then put in quotes in the formatted warning.
        String title = titles.substring(0, Math.min(60, titles.length())) + "...";
        String text = getString(R.string.durec_multi_video_violates_wanning, "\"" + title + "\"");
        new CustomDialog.DialogBuilder(this)
                .setTitle((String) null)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_confirm, null)
                .setOnDismissListener((DialogInterface.OnDismissListener) dialog -> {
                    // On dismiss, each comma-separated url is passed to disableYtbAdSvs on a
                    // background thread, so those videos do not trigger the dialog again. Any
                    // exception is swallowed.
                    ThreadUtils.execute(() -> {
                        try {
                            for (String s : ids.split(",")) {
                                ReceiveAdConfig.getInstance(ReceiveADDetailActivity.this)
                                        .disableYtbAdSvs(s);
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                    });
                })
                .show();
    }

    @Override
    public String getActivityAlias() {
        return "ReceiveADDetailActivity";
    }

    @Override
    public void onBackPressed() {
        // While the guide is showing, back only hides it, and hiding it also sets its preference;
        // otherwise back behaves as usual.
        if (guideView != null && guideView.isShowing()) {
            guideView.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the promotion content screen, which was started with code
        // 16, is handled.
        if (requestCode == 16
                && resultCode == RESULT_OK) {
            String adxControl = ReceiveAdConfig.getInstance(this).getAdCategory();
            // The impression dialog needs both its one-time flag and the category "IMPRESSION";
            // the product guide needs its own flag and "SALE". Each flag is cleared right after
            // its dialog is shown, so each dialog appears at most once per flag being set.
            if (ReceiveAdConfig.getInstance(this).isFsPromoAdsShown() && "IMPRESSION".equals(adxControl)) {
                showImpressionRewardDialog();

                // update the shown status
                ReceiveAdConfig.getInstance(this).setFsPromoAdsShown(false);

            } else if (ReceiveAdConfig.getInstance(this).isFsProductAdsShown() &&
                    "SALE".equals(adxControl)) {
                FirstSelectGuideDialog dialog = new FirstSelectGuideDialog(this);
                dialog.show();

                // update the shown status
                ReceiveAdConfig.getInstance(this).setFsProductAdsShown(false);
            }
        }
    }

    private void showImpressionRewardDialog() {
        // The button closes the dialog, sets the guide show count to 1, opens the home screen on
        // the local videos tab and finishes this screen.
        new PromotionGuideDialog(ReceiveADDetailActivity.this, 1, (dialog, which) -> {
            dialog.dismiss();
            ReceiveAdConfig.getInstance(ReceiveADDetailActivity.this).setGuideShowCount(1);
            HomeActivity.startWithTab(ReceiveADDetailActivity.this, "localVideos");
            finish();
        }).show();
    }
}
