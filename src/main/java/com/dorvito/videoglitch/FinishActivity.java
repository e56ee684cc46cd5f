/*
 * Result screen for one video export: it takes a SaveBean from the launch intent and either starts
 * saving it through the shared SaveManager or shows the finished file, which the user can then
 * play or share. Save progress and completion reach saveListener, which keeps only events for this
 * bean's id and moves saveState from idle to saved or error. The share, save-hint and play actions
 * do nothing until saveState is saved. While the saving mask is visible, back is ignored or turns
 * into a cancel dialog. For non-premium users a native ad from NativeAdLoader is shown between
 * onStart and onStop and released in onDestroy.
 */
package com.dorvito.videoglitch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.dorvito.capturefree.recorder.activities.MainActivity;
import com.dorvito.capturefree.recorder.ad.AdHolder;
import com.dorvito.capturefree.recorder.ad.AdLoadListener;
import com.dorvito.capturefree.recorder.ad.AdManager;
import com.dorvito.capturefree.recorder.ad.NativeAdLoader;
import com.dorvito.capturefree.recorder.application.MyApplication;
import com.dorvito.capturefree.recorder.iab.IabManager;
import com.dorvito.capturefree.recorder.srvideoplay.SRVideoPlayer;
import com.dorvito.capturefree.recorder.widget.ActivityStack;
import com.dorvito.videoglitch.application.AppActivity;
import com.dorvito.videoglitch.edit.save.SaveBean;
import com.dorvito.videoglitch.edit.save.SaveManager;

import galmenix.android.R;
import galmenix.android.view.ad.InterstitialManager;

import unnamed.Analytics;
import unnamed.ImageLoader;
import unnamed.ImageUtils;
import unnamed.PathConverter;
import unnamed.ToastUtils;

public class FinishActivity extends AppActivity implements View.OnClickListener {
    /**
     * Failure reason that, when passed to onFinish, opens a permission dialog instead of simply
     * closing the screen.
     */
    private static final int NO_PERMISSION = 8881;

    /**
     * Only STATE_SAVED unlocks play and share. Idle covers both "saving" and "not yet checked";
     * error is set on failure.
     */
    private static final byte STATE_IDLE = 1;
    private static final byte STATE_SAVED = 2;
    private static final byte STATE_ERROR = 3;

    private ImageView backButton;
    private View savingMask;
    private CircleProgressView progressView;
    private TextView savingText;
    private TextView savedText;
    private ImageView thumbView;
    private View playButton;

    private byte saveState;

    private SaveBean saveBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InterstitialManager.showAdResult();
        setContentView(R.string.abc_searchview_description_query);
        // The same key that start() writes. Without a bean the screen closes before any view is
        // bound, so later code can treat saveBean as non-null.
        saveBean = getIntent().getParcelableExtra("KeuBzAo9");
        if (saveBean == null) {
            finish();
            return;
        }
        backButton = (ImageView) findViewById(com.dorvito.capturefree.recorder.R.id.back);
        backButton.setOnClickListener(this);
        findViewById(com.rateus.lib.R.id.home).setOnClickListener(this);
        findViewById(com.dorvito.capturefree.recorder.R.id.share_other).setOnClickListener(this);
        findViewById(com.dorvito.capturefree.recorder.R.id.share_save).setOnClickListener(this);
        findViewById(com.dorvito.capturefree.recorder.R.id.share_instagram).setOnClickListener(this);
        findViewById(com.dorvito.capturefree.recorder.R.id.share_whatsapp).setOnClickListener(this);
        findViewById(com.dorvito.capturefree.recorder.R.id.share_facebook).setOnClickListener(this);
        findViewById(com.dorvito.capturefree.recorder.R.id.share_messenger).setOnClickListener(this);
        findViewById(com.dorvito.capturefree.recorder.R.id.share_youtube).setOnClickListener(this);
        findViewById(com.dorvito.capturefree.recorder.R.id.share_twitter).setOnClickListener(this);
        savingMask = findViewById(com.dorvito.capturefree.recorder.R.id.saving_mask);
        progressView = (CircleProgressView) findViewById(com.dorvito.capturefree.recorder.R.id.save_progress);
        savingText = (TextView) findViewById(com.dorvito.capturefree.recorder.R.id.tv_saving);
        savedText = (TextView) findViewById(com.dorvito.capturefree.recorder.R.id.tv_saved);
        thumbView = (ImageView) findViewById(com.dorvito.capturefree.recorder.R.id.thumb);
        playButton = findViewById(com.dorvito.capturefree.recorder.R.id.btn_play);
        playButton.setOnClickListener(this);

        // Registered before resolveSaveState so that a save started there reports to this screen.
        // It is removed in onDestroy.
        SaveManager.getInstance().addListener(saveListener);
        resolveSaveState();
        // Premium users never get an ad container, so adContainer stays null and every ad method
        // below returns early.
        if (!IabManager.getInstance().getPurchaseInfo().isPremium()) {
            initAdContainer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with hideAd in onStop; the adShown flag tracks this visible window.
        showAd();
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logPage("FinishPage");
        resumeAd();
        // Created and posted only on the first resume, because the field stays non-null
        // afterwards. One second later it preloads an ad unless the screen is closing or the user
        // is premium.
        if (adCheckTask == null) {
            adCheckTask = () -> {
                if (!isFinishing() && !IabManager.getInstance().getPurchaseInfo().isPremium()) {
                    AdManager.getInstance().preload();
                }
            };
            MyApplication.getHandler().postDelayed(adCheckTask, 1000L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAd();
        if (isFinishing()) {
            // When leaving, the delayed check is dropped and the preload runs right away instead.
            MyApplication.getHandler().removeCallbacks(adCheckTask);
            if (!IabManager.getInstance().getPurchaseInfo().isPremium()) {
                AdManager.getInstance().preload();
            }
        }
    }

    @Override
    public void onBack() {
        // 保存过程中不响应返回
        if (savingMask != null && savingMask.getVisibility() == View.VISIBLE) {
            return;
        }
        super.onBack();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so that no save callback touches views after the activity is
        // destroyed.
        SaveManager.getInstance().removeListener(saveListener);
        releaseAd();
        super.onDestroy();
    }

    /**
     * 检查保存状态，已保存则显示结果，否则开始保存
     */
    private void resolveSaveState() {
        // Reset to idle on each call. If a save for this id is already running or queued, nothing
        // starts, and its result arrives through saveListener.
        saveState = STATE_IDLE;

        if (SaveManager.getInstance().isSaving(saveBean.id) || SaveManager.getInstance().isQueued(saveBean.id)) {
            return;
        }

        // A valid file at the bean's path counts as already saved, which avoids exporting again;
        // otherwise a new save begins.
        if (ImageUtils.isFileValid(saveBean.path, false)) {
            saveState = STATE_SAVED;
            showSavedView();
        } else {
            startSaving();
        }
    }

    /**
     * 开始保存视频
     */
    private void startSaving() {
        // The mask goes up before the save call, so back is blocked from the start. Only
        // showSavedView hides it.
        savingMask.setVisibility(View.VISIBLE);
        SaveManager.getInstance().save(saveBean);
    }

    /**
     * 显示取消保存的Dialog
     */
    private void showCancelDialog() {
        // "Yes" asks SaveManager to cancel; the screen then closes through saveListener.onCancel.
        // "No" only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(com.dorvito.capturefree.recorder.R.string.cancel_save_video_dlg_title)
                .setMessage(com.dorvito.capturefree.recorder.R.string.cancel_save_video_dlg_context)
                .setPositiveButton(com.dorvito.capturefree.recorder.R.string.yes,
                        (dialog, which) -> SaveManager.getInstance().cancel(saveBean))
                .setNegativeButton(com.dorvito.capturefree.recorder.R.string.no, null).show();
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the activity is closing are dropped.
        if (isFinishing()) {
            return;
        }
        switch (v.getId()) {
            case com.dorvito.capturefree.recorder.R.id.back:
                // With no save in progress, back leaves; during a save it asks whether to cancel.
                if (savingMask == null || savingMask.getVisibility() != View.VISIBLE) {
                    Analytics.logEvent("FinishPage", "Back");
                    finish();
                } else {
                    showCancelDialog();
                }
                break;
            case com.dorvito.capturefree.recorder.R.id.share_other:
                Analytics.logEvent("FinishPage", "ShareOther");
                // Analytics is logged on every tap, but the share only happens once saved.
                if (saveState == STATE_SAVED) {
                    PathConverter.shareFile(this, saveBean.path, "video/mp4");
                }
                break;
            case com.dorvito.capturefree.recorder.R.id.share_save:
                Analytics.logEvent("FinishPage", "Save");
                if (saveState == STATE_SAVED) {
                    ToastUtils.show(getString(com.dorvito.capturefree.recorder.R.string.save_success_hint) + saveBean.path);
                }
                break;
            case com.dorvito.capturefree.recorder.R.id.share_instagram:
                shareToApp("com.instagram.android", "Instagram");
                break;
            case com.dorvito.capturefree.recorder.R.id.share_whatsapp:
                shareToApp("com.whatsapp", "WhatsApp");
                break;
            case com.dorvito.capturefree.recorder.R.id.share_facebook:
                shareToApp("com.facebook.katana", "Facebook");
                break;
            case com.dorvito.capturefree.recorder.R.id.share_messenger:
                shareToApp("com.facebook.orca", "Messenger");
                break;
            case com.dorvito.capturefree.recorder.R.id.share_youtube:
                shareToApp("com.google.android.youtube", "YouTube");
                break;
            case com.dorvito.capturefree.recorder.R.id.share_twitter:
                shareToApp("com.twitter.android", "Twitter");
                break;
            // The thumbnail gets this listener only in showSavedView, so it reacts only after a
            // successful save.
            case com.dorvito.capturefree.recorder.R.id.thumb:
            case com.dorvito.capturefree.recorder.R.id.btn_play:
                if (saveState == STATE_SAVED) {
                    playVideo(saveBean.path);
                    Analytics.logEvent("FinishPage", "Play");
                }
                break;
            case com.rateus.lib.R.id.home:
                Analytics.logEvent("FinishPage", "Home");
                // Clears the whole task and starts MainActivity as its new root.
                startActivity(new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                break;
        }
    }

    /**
     * 播放
     *
     * @param videoPath 视频路径
     */
    private void playVideo(String videoPath) {
        // The file name taken from the path is passed along with the path itself.
        SRVideoPlayer.play(this, videoPath, "", PathConverter.getFileName(videoPath),
                1, false, true);
    }

    /**
     * 分享到某个应用
     *
     * @param packageName 包名
     * @param packName    应用名称
     */
    private void shareToApp(String packageName, String packName) {
        Analytics.logEvent("FinishPage", "Share" + packName);
        // The && short-circuits: before the save is done nothing is tried. After that, the toast
        // appears only when shareToPackage returns false, with the display name inserted into the
        // message.
        if (saveState == STATE_SAVED
                && !PathConverter.shareToPackage(packageName, this, saveBean.path,
                "video/mp4")) {
            ToastUtils.show(getString(com.dorvito.capturefree.recorder.R.string.app_not_installed_title, packName));
        }
    }

    /**
     * 保存结果
     */
    private void showSavedResult() {
        // The state is recorded before the lifecycle check, so a saved result is kept even if the
        // views are not updated.
        saveState = STATE_SAVED;

        // isDestroyed is checked as well, because updating views on a destroyed activity must be
        // avoided.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        showSavedView();
    }

    /**
     * 保存失败
     */
    private void onSaveFailed(int reason) {
        saveState = STATE_ERROR;

        if (isFinishing()) {
            return;
        }

        // A missing permission leads to a dialog whose OK restarts MainActivity on a cleared task.
        // Any other reason just closes this screen.
        if (reason == NO_PERMISSION) {
            new AlertDialog.Builder(this)
                    .setMessage(com.dorvito.capturefree.recorder.R.string.request_permission_tip)
                    .setPositiveButton(com.dorvito.capturefree.recorder.R.string.ok, (dialogInterface, i) -> {
                        startActivity(new Intent(FinishActivity.this, MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    })
                    .show();
        } else {
            finish();
        }
    }

    /**
     * SaveManager is shared and reports every task, so the progress and finish callbacks compare
     * the task id with saveBean.id and ignore the rest.
     */
    private SaveManager.SaveListener saveListener = new SaveManager.SaveListener() {
        @Override
        public void onProgress(SaveManager.SaveTask taskInfo) {
            if (isFinishing()) {
                return;
            }
            if (saveBean == null) {
                return;
            }

            if (taskInfo.getId() != saveBean.id) {
                return;
            }
            // The task's progress value goes straight to the circular indicator.
            progressView.setValue(taskInfo.getProgress());
        }

        @Override
        public void onStart(SaveManager.SaveTask taskInfo) {

        }

        @Override
        public void onFinish(SaveManager.SaveTask taskInfo, boolean success, int reason) {

            if (isFinishing()) {
                return;
            }
            if (saveBean == null) {
                return;
            }

            if (taskInfo.getId() != saveBean.id) {
                return;
            }

            if (success) {
                showSavedResult();
            } else {
                onSaveFailed(reason);
            }
        }

        @Override
        public void onCancel(SaveManager.SaveTask taskInfo) {
            if (isFinishing()) {
                return;
            }
            // Cancellation closes the screen unless it is already finishing.
            finish();
        }
    };

    private void showSavedView() {
        // Swaps the saving UI for the result UI. The mask is hidden here, which re-enables normal
        // back handling.
        savingMask.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        savingText.setVisibility(View.GONE);
        backButton.setImageResource(com.dorvito.capturefree.recorder.R.drawable.icon_back);
        thumbView.setOnClickListener(this);
        thumbView.setVisibility(View.VISIBLE);
        savedText.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        // The thumbnail is loaded from the saved video path and center-cropped into the view.
        ImageLoader.with(this).load(saveBean.path).centerCrop().into(thumbView);
    }

    //------------------------------------- 广告相关 ---------------------------------//

    private ViewGroup adContainer;
    /**
     * The ad currently owned by this screen. It is released when replaced or in releaseAd.
     */
    private AdHolder adHolder;
    /**
     * True between showAd and hideAd. adLoadListener displays a newly loaded ad only while this is
     * set.
     */
    private boolean adShown = false;
    private Runnable adCheckTask;

    private void showAd() {
        if (IabManager.getInstance().getPurchaseInfo().isPremium()) {
            return;
        }
        if (adContainer == null) {
            return;
        }
        if (adShown) {
            return;
        }
        // Set before any load request, so that an ad arriving later through adLoadListener is
        // displayed at once.
        adShown = true;
        AdHolder cachedAd = (AdHolder) NativeAdLoader.getInstance().getAd();
        // 有已加载的缓存广告时替换当前的
        if (cachedAd != null && cachedAd.isLoaded()) {
            if (adHolder != cachedAd && adHolder != null) {
                adHolder.release();
            }
            adHolder = cachedAd;
        }
        if (adHolder != null && adHolder.isLoaded()) {
            if (adHolder.isShown()) {
                adHolder.release();
            }
            showAdView(adHolder);
            return;
        }
        // With nothing ready to show, a load is requested. The result comes back through
        // adLoadListener.
        NativeAdLoader.getInstance().load();
    }

    private void pauseAd() {
        // empty
    }

    private void resumeAd() {
        // empty
    }

    /**
     * Returns true only when it actually hid a visible ad.
     */
    private boolean hideAd() {
        if (adContainer == null) {
            return false;
        }
        if (adShown) {
            adContainer.setVisibility(View.GONE);
            adShown = false;
            return true;
        }
        return false;
    }

    private void showAdView(AdHolder holder) {

        if (adContainer == null) {
            return;
        }

        View adView = holder.getAdView();

        if (adView == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) adView.getParent();

        // An Android View can have only one parent. If the ad is already in this container it is
        // simply made visible; if it sits elsewhere it is detached before being added here.
        if (parent != null) {
            if (parent == adContainer) {
                adContainer.setVisibility(View.VISIBLE);
                if (adView.getVisibility() != View.VISIBLE) {
                    adView.setVisibility(View.VISIBLE);
                }
                NativeAdLoader.getInstance().onAdShown(holder);
                return;
            }
            parent.removeView(adView);
        }

        // Clears the container and adds the ad with the holder's own layout params. The loader is
        // then told the ad was shown.
        adContainer.removeAllViews();
        adContainer.addView(adView, holder.getLayoutParams());
        adContainer.setVisibility(View.VISIBLE);
        if (adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
        }

        NativeAdLoader.getInstance().onAdShown(holder);
    }

    private void initAdContainer() {

        // If no container is found, the method returns before registering the listener.
        // releaseAd's own null check then also skips removeListener, which keeps registration and
        // removal paired.
        adContainer = (ViewGroup) findViewById(R.layout.select_dialog_multichoice_material);

        if (adContainer == null) {
            return;
        }

        NativeAdLoader.getInstance().addListener(adLoadListener);

        NativeAdLoader.getInstance().load();
    }

    private void releaseAd() {
        if (adContainer == null) {
            return;
        }
        // Empties the container, releases the owned holder and unregisters the load listener.
        adContainer.removeAllViews();
        if (adHolder != null) {
            adHolder.release();
        }
        adHolder = null;
        NativeAdLoader.getInstance().removeListener(adLoadListener);
    }

    private final AdLoadListener<AdHolder> adLoadListener = new AdLoadListener<AdHolder>() {
        @Override
        public void onAdLoaded(AdHolder holder) {
            if (adContainer == null) {
                return;
            }
            // A new ad is ignored while the current one is visible-ready: the screen is started
            // and the holder is still loading, or loaded but not yet shown.
            if (adShown && adHolder != null && (adHolder.isLoading()
                    || (adHolder.isLoaded() && !adHolder.isShown()))) {
                return;
            }
            // 需要释放旧的
            if (adHolder != null && adHolder != holder) {
                adHolder.release();
            }
            adHolder = holder;
            if (adShown) {
                showAdView(adHolder);
            }
        }
    };

    public static void start(Activity activity, SaveBean saveBean, boolean displayAd) {
        // ActivityStack is asked to finish any existing FinishActivity before the new one
        // launches. The bean goes under the key that onCreate reads.
        ActivityStack.getInstance().finishActivity(FinishActivity.class);
        activity.startActivity(new Intent(activity, FinishActivity.class)
                .putExtra("KeuBzAo9", saveBean)
                .putExtra("SANvHFPq", displayAd));
    }
}
