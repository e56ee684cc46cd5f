/*
 * Shows one playable recorded video in a list row and routes its taps. Plain clicks, long clicks
 * and the menu go to the listener set by setListener. Share goes through MediaLauncher, and the
 * promoted-URL button first passes a login check. Repair state and progress are stored on the
 * VideoInfo, not on the holder. startRepair registers an anonymous listener in the adapter's
 * static localVideoMap, and each callback finds its item there, changes its fields and asks the
 * adapter to rebind that row by path. The next bind then draws the new state, and the static
 * repairPending flag lets one later bind show a guide over the repair button.
 */
package com.dorvito.screen.recorder.main.videos.holder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.RapidClickGuard;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareHelper;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.advertisement.viewmodel.AddAdsViewModel;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.scene.subscribe.SubscribeGuide;
import com.dorvito.screen.recorder.main.videos.loader.CardItem;
import com.dorvito.screen.recorder.main.videos.local.LocalReporter;
import com.dorvito.screen.recorder.main.videos.local.VideoListAdapter;
import com.dorvito.screen.recorder.main.videos.repair.VideoRepairer;
import com.dorvito.screen.recorder.main.videos.repair.RecordingRepairer;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.TimeUtil;

import java.io.FileNotFoundException;

public class LocalVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    // Set after a corrupted video was repaired; the repair button guide is shown once afterwards
    public static boolean repairPending = false;

    private Context context;
    private VideoListAdapter adapter;
    /**
     * Null until setListener is called; each use below checks for null, so taps that arrive
     * earlier are ignored.
     */
    private VideoListAdapter.LocalVideoListener listener;

    private View container;
    private ImageView thumbView;
    private TextView durationView;
    private TextView nameView;
    private TextView sizeView;
    private ImageView shareButton;
    private ImageView repairButton;
    private ImageView durecVideoObtainUrl;
    private ImageView menuButton;
    private View buttonContainer;
    private View selectLayout;
    /**
     * Replaced on every bind. Repair callbacks don't read this field; they read their own entry in
     * localVideoMap, because this holder may be rebound to another item while a repair is still
     * running.
     */
    private VideoInfo videoItem;

    private View repairProgressLayout;
    private ProgressBar repairProgress;
    private TextView repairText;
    private ImageView repairCloseButton;

    /**
     * Finds all row views once and wires the handlers. Every button shares the one onClick
     * dispatcher, which tells them apart by object identity.
     */
    public LocalVideoHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);
        context = itemView.getContext();
        this.adapter = adapter;

        container = itemView.findViewById(R.id.durec_video_container);
        thumbView = itemView.findViewById(R.id.video_thumb_view);
        durationView = itemView.findViewById(R.id.video_duration);
        nameView = itemView.findViewById(R.id.durec_video_name);
        sizeView = itemView.findViewById(R.id.durec_video_size);
        shareButton = itemView.findViewById(R.id.durec_video_share);
        repairButton = itemView.findViewById(R.id.durec_video_repair);
        durecVideoObtainUrl = itemView.findViewById(R.id.durec_video_add_promoted_url);
        menuButton = itemView.findViewById(R.id.durec_video_menu);
        buttonContainer = itemView.findViewById(R.id.durec_video_button_container);
        selectLayout = itemView.findViewById(R.id.video_select_layout);

        container.setOnClickListener(this);
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long presses are ignored while the item is waiting or repairing, but the press
                // is reported in every case.
                if (videoItem != null && listener != null && !isProcessing()) {
                    listener.onLocalLongClick(getAdapterPosition(), videoItem);
                }
                LocalReporter.reportVideoPress();
                // Returning false leaves the long press unconsumed, so the view's normal click
                // handling is not suppressed.
                return false;
            }
        });
        shareButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);
        durecVideoObtainUrl.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        repairProgressLayout = itemView.findViewById(R.id.repair_progress_layout);
        repairProgress = itemView.findViewById(R.id.repair_progress);
        // Repair progress values are read as percentages, so the bar's range is 0 to 100.
        repairProgress.setMax(100);
        repairText = itemView.findViewById(R.id.repair_text);
        repairCloseButton = itemView.findViewById(R.id.repair_close);
        repairCloseButton.setOnClickListener(this);
    }

    /**
     * The card's data must be a VideoInfo, or the cast fails. The order of the last steps matters:
     * repairIfNeeded may move the item to state 2, and updateRepairProgress and
     * updateSelectionState then read that state in this same bind, so a queued repair shows its
     * waiting bar and no selection box.
     */
    public void bind(CardItem item, int position) {
        videoItem = (VideoInfo) item.getData();

        // The creation time is used as the cache signature, so the thumbnail is loaded again when
        // that time changes, even though the path is the same.
        ImageLoader.with(context).asBitmap()
                .load(videoItem.getPath())
                .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(videoItem.getCreateTime())))
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(thumbView);

        durationView.setText(TimeUtil.formatDuration(videoItem.getDurationMs()));
        nameView.setText(videoItem.getFileTitle());
        sizeView.setText(context.getString(R.string.durec_video_size, FormatUtils.formatFileSize(videoItem.getFileSize())));

        repairIfNeeded();
        updateRepairProgress();
        updateSelectionState();
        // Only items flagged as repaired show the repair button, and only for them can the pending
        // guide be triggered.
        if (videoItem.isRepaired()) {
            repairButton.setVisibility(View.VISIBLE);
            scheduleRepairHighlight();
        } else {
            repairButton.setVisibility(View.GONE);
        }
        durecVideoObtainUrl.setVisibility(canShowPromotedUrl() ? View.VISIBLE : View.GONE);
    }

    /**
     * All three must hold: the receive-ad config shows the button, the item is marked
     * isRecordMaster, and no promoted URL has been submitted for it yet.
     */
    private boolean canShowPromotedUrl() {
        return ReceiveAdConfig.getInstance(context).isRecvAdVideoShown()
                && videoItem.isRecordMaster()
                && !videoItem.isSubmittedPromoteUrl();
    }

    /**
     * Shows the repair-button guide at most once. The static flag is checked and cleared first, so
     * only one bind uses it. Then the preference is checked and turned off, so the guide does not
     * come back while that preference stays off.
     */
    private void scheduleRepairHighlight() {
        if (!repairPending) {
            return;
        }
        repairPending = false;

        if (!AppPreferences.getInstance(context).isRgceEnabled()) {
            return;
        }
        AppPreferences.getInstance(context).setRgceEnabled(false);

        // The guide is anchored on the button, so it waits for the next global layout. The
        // listener removes itself at once, so it fires only one time.
        repairButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                repairButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (listener != null) {
                    listener.showGuide(repairButton);
                }
            }
        });
    }

    /**
     * In edit mode, idle rows swap their buttons for a selection box. Rows that are waiting or
     * repairing keep the normal buttons and cannot be selected. INVISIBLE keeps the menu's space,
     * while GONE removes the button container from the layout.
     */
    private void updateSelectionState() {
        if (adapter.isEditMode() && !isProcessing()) {
            buttonContainer.setVisibility(View.GONE);
            menuButton.setVisibility(View.INVISIBLE);
            selectLayout.setSelected(videoItem.isSelected());
            selectLayout.setVisibility(View.VISIBLE);
        } else {
            menuButton.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The close button on the repair progress bar goes to onDeleteClicked, which cancels the
        // running repair; it does not delete the file.
        if (v == container) {
            onItemClicked();
        } else if (v == shareButton) {
            onShareClicked();
        } else if (v == menuButton) {
            onMenuClicked();
        } else if (v == repairButton) {
            onRepairClicked();
        } else if (v == durecVideoObtainUrl) {
            onPromotedUrlClicked();
        } else if (v == repairCloseButton) {
            onDeleteClicked();
        }
    }

    private void onItemClicked() {
        if (videoItem != null && listener != null && !isProcessing()) {
            listener.onLocalClick(getAdapterPosition(), videoItem);
        }
    }

    private void onShareClicked() {
        if (videoItem == null) {
            return;
        }

        // RapidClickGuard decides whether this tap follows too closely on an earlier one; if so,
        // neither the share nor its report happens.
        if (RapidClickGuard.isRapidClick()) {
            return;
        }

        shareVideo();
        LocalReporter.reportShareClick();
    }

    /**
     * The share report is "local_" plus the app name, plus "_" and the top package when that is
     * not empty. For example, app "Mail" with package "com.x" gives "local_Mail_com.x", and with
     * an empty package gives "local_Mail". The final lambda posts the video path to the adapter's
     * ads view model when there is one.
     */
    private void shareVideo() {
        MediaLauncher.shareVideo(context, videoItem, new ShareDialog.ShareCallback() {
            @Override
            public void onShared(String appName, String topPkgName, String url) {
                LocalReporter.reportShare("local_" + appName + (TextUtils.isEmpty(topPkgName) ? "" : "_" + topPkgName));
                SubscribeGuide.notifyShareToYoutube(context, url);
                ShareHelper.reportWatermarkState(videoItem.isWatermark());
                ReportEvents.clickVideoShare("home_page_local_video");
            }

            @Override
            public void onCancel() {

            }

            @Override
            public String transformPath(String appName, String alias) {
                // Passes this callback on to ShareTextResolver together with the app name and
                // alias.
                return ShareTextResolver.transformPath(this, appName, alias);
            }
        }, () -> {
            AddAdsViewModel model = adapter.getAdsViewModel();
            if (model != null) {
                model.getAdState().setValue(videoItem.getPath());
            }
        });
    }

    private void onMenuClicked() {
        if (videoItem == null || listener == null) {
            return;
        }
        listener.showLocalMenu(menuButton, videoItem);
    }

    /**
     * Starts another repair on a file that was already repaired. An empty path shows a not-found
     * toast instead. updateRepairProgress is called right after startRepair because startRepair
     * sets state 2 without rebinding the row, so the waiting bar would otherwise not appear until
     * the next bind.
     */
    private void onRepairClicked() {
        if (videoItem == null) {
            return;
        }

        if (TextUtils.isEmpty(videoItem.getPath())) {
            ToastUtils.show(R.string.durec_video_not_found);
            return;
        }

        startRepair();
        updateRepairProgress();

        LocalReporter.reportRepairAgain();
    }

    /**
     * Applies only to items flagged as repaired. If the repairer still lists the path as queued
     * but the item is idle, a new listener is registered so that callbacks reach this item again.
     */
    private void repairIfNeeded() {
        if (videoItem.isRepaired()
                && !isProcessing()
                && VideoRepairer.getInstance(context).isQueued(videoItem.getPath())) {
            startRepair();
        }
    }

    /**
     * Each call creates a new listener and maps it to the current videoItem in the static
     * localVideoMap. Callbacks read the item back through the map. Stop, cancel and error remove
     * the entry, and after that a lookup returns null and the item update is skipped. The map
     * entry and state 2 are set before repair() is called, so a callback that fires during that
     * call already finds its item.
     */
    private void startRepair() {
        VideoRepairer.RepairListener repairListener = new VideoRepairer.RepairListener() {
            @Override
            public void onStart() {
                VideoInfo info = VideoListAdapter.localVideoMap.get(this);
                if (info == null) {
                    return;
                }
                // Start and every progress tick set state 1. The row is rebound through the
                // adapter by path, not through this holder, and a path that is no longer in the
                // list (-1) is skipped.
                info.setRepairState(1);
                int position = adapter.findItemPosition(info.getPath());
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onProgress(int progress) {
                VideoInfo info = VideoListAdapter.localVideoMap.get(this);
                if (info == null) {
                    return;
                }
                info.setRepairState(1);
                info.setRepairProgress(progress);
                int position = adapter.findItemPosition(info.getPath());
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onStop(String resPath) {
                VideoInfo info = VideoListAdapter.localVideoMap.get(this);
                if (info != null) {
                    info.setRepairState(0);
                    info.setRepairProgress(0);
                    int position = adapter.findItemPosition(info.getPath());
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                    Intent intent = new Intent("com.dorvito.screen.recorder.action.DELETE_VIDEO");
                    intent.putExtra("key_video_path", info.getPath());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                RecordingUtils.saveVideo(context, resPath, false, true);
                ToastUtils.showLong(context, R.string.durec_video_repair_success);
                VideoListAdapter.localVideoMap.remove(this);
                LocalReporter.reportRepairFinish();
            }

            @Override
            public void onCancel() {
                VideoInfo info = VideoListAdapter.localVideoMap.get(this);
                if (info != null) {
                    info.setRepairState(0);
                    info.setRepairProgress(0);
                    int position = adapter.findItemPosition(info.getPath());
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
                VideoListAdapter.localVideoMap.remove(this);
            }

            @Override
            public void onError(Exception e) {
                VideoInfo info = VideoListAdapter.localVideoMap.get(this);
                if (info != null) {
                    info.setRepairState(0);
                    info.setRepairProgress(0);
                    int position = adapter.findItemPosition(info.getPath());
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
                // A missing file gets the not-found message; any other exception gets the generic
                // failure message.
                if (e instanceof FileNotFoundException) {
                    ToastUtils.showLong(context, R.string.durec_video_not_found);
                } else {
                    ToastUtils.showLong(context, R.string.durec_video_repair_failed);
                }
                VideoListAdapter.localVideoMap.remove(this);
                LocalReporter.reportRepairFail("local", e);
            }
        };
        VideoListAdapter.localVideoMap.put(repairListener, videoItem);
        videoItem.setRepairState(2);
        // This holder always passes true and Orientation.NONE; RepairVideoHolder passes false and
        // may choose an orientation.
        VideoRepairer.getInstance(context).repair(videoItem.getPath(), true,
                RecordingRepairer.Orientation.NONE, repairListener);
    }

    // Repair state: 0 idle, 1 repairing, 2 waiting
    private boolean isProcessing() {
        // Returns false when no item is bound, so handlers treat an unbound holder as idle.
        return videoItem != null && videoItem.getRepairState() != 0;
    }

    /**
     * For example, state 1 with progress 40 fills the bar to 40 of 100 and formats 40 into the
     * label. State 2 shows an empty bar with fixed text, and any other state hides the layout.
     */
    private void updateRepairProgress() {
        if (videoItem.getRepairState() == 1) {
            repairProgressLayout.setVisibility(View.VISIBLE);
            repairProgress.setProgress(videoItem.getRepairProgress());
            repairText.setText(context.getString(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse, videoItem.getRepairProgress()));
        } else if (videoItem.getRepairState() == 2) {
            repairProgressLayout.setVisibility(View.VISIBLE);
            repairProgress.setProgress(0);
            repairText.setText(appstacks.message.R.string.TextAppearance_MaterialComponents_Subtitle2);
        } else {
            repairProgressLayout.setVisibility(View.GONE);
        }
    }


    /**
     * After the login check, calls the listener's onLocalRename with the current video, if a
     * listener is set.
     */
    private void onPromotedUrlClicked() {
        requireLogin(() -> {
            if (listener != null) {
                listener.onLocalRename(videoItem);
            }
        });
    }

    /**
     * Runs action at once when isLoggedIn() is true. Otherwise it starts a login and runs action
     * only on onComplete; on failure the action is dropped.
     */
    private void requireLogin(Runnable action) {
        if (!YouTubeLoginManager.getInstance(context).isLoggedIn()) {
            YouTubeLoginManager.getInstance(context).login(new ResultListener() {
                @Override
                public void onComplete() {
                    action.run();
                }

                @Override
                public void onFailure(int errorCode, String error) {
                }
            });
        } else {
            action.run();
        }
    }

    /**
     * Cancels the repair of this path; the cancel report is sent even when no item is bound.
     */
    private void onDeleteClicked() {
        if (videoItem != null) {
            VideoRepairer.getInstance(context).cancel(videoItem.getPath());
        }
        LocalReporter.reportRepairCancel();
    }

    /**
     * Stores the callbacks for clicks, long clicks, the menu, renaming and the guide.
     */
    public void setListener(VideoListAdapter.LocalVideoListener listener) {
        this.listener = listener;
    }
}
