/*
 * Shows one corrupted recording, a FileVideoLoader.FileItem, in a list row named from its
 * last-modified time, and lets the user repair or delete it. Repair state is kept in the item's
 * kind field, and progress in its index field. startRepair registers an anonymous listener in the
 * adapter's static cloudVideoMap, and each callback finds its item there, updates those fields and
 * asks the adapter to rebind that row by path. When hasViMarker is false, a dialog first asks for
 * a vertical or horizontal repair. On success the repaired file is saved, the old path is
 * broadcast for deletion, and LocalVideoHolder.repairPending is set so a later bind there may show
 * its guide.
 */
package com.dorvito.screen.recorder.main.videos.holder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.videos.VideoDeleter.SingleDeleteListener;
import com.dorvito.screen.recorder.main.videos.loader.FileVideoLoader;
import com.dorvito.screen.recorder.main.videos.local.VideoListAdapter;
import com.dorvito.screen.recorder.main.videos.local.LocalReporter;
import com.dorvito.screen.recorder.main.videos.loader.CardItem;
import com.dorvito.screen.recorder.main.videos.repair.VideoRepairer;
import com.dorvito.screen.recorder.main.videos.repair.RecordingRepairer;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

public class RepairVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context context;
    private View container;
    private TextView nameView;
    private TextView sizeView;
    private TextView repairButton;
    private TextView deleteButton;
    private VideoListAdapter adapter;
    private VideoListAdapter.RepairVideoListener listener;
    /**
     * No locale is given, so the default locale is used. Names come out as "Corrupted_" followed
     * by eight date digits, an underscore and six time digits.
     */
    private SimpleDateFormat dateFormat;
    private View selectLayout;
    /**
     * Replaced on every bind. Repair callbacks use their own entry in cloudVideoMap, not this
     * field, so rebinding the holder does not redirect them.
     */
    private FileVideoLoader.FileItem videoItem;
    private View progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private ImageView closeButton;


    public RepairVideoHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);
        this.context = itemView.getContext();
        this.adapter = adapter;
        container = itemView.findViewById(R.id.durec_video_container);
        nameView = itemView.findViewById(R.id.repair_video_name);
        sizeView = itemView.findViewById(R.id.repair_video_size);
        repairButton = itemView.findViewById(R.id.repair_video_btn);
        deleteButton = itemView.findViewById(R.id.delete_repair_video_btn);
        repairButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        container.setOnClickListener(this);
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Any nonzero kind counts as busy, so long presses are ignored for waiting,
                // repairing and repaired items. The press is reported in every case.
                if (videoItem != null && listener != null && !isProcessing()) {
                    listener.onRepairLongClick(getAdapterPosition(), videoItem);
                }
                LocalReporter.reportVideoPress();
                return false;
            }
        });

        selectLayout = itemView.findViewById(R.id.video_select_layout);
        progressLayout = itemView.findViewById(R.id.repair_progress_layout);
        progressBar = itemView.findViewById(R.id.repair_progress);
        progressBar.setMax(100);
        progressText = itemView.findViewById(R.id.repair_text);
        closeButton = itemView.findViewById(R.id.repair_close);
        closeButton.setOnClickListener(this);

        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    }

    /**
     * The card's data must be a FileItem. repairIfNeeded may set kind 2, and the progress and
     * selection updates that follow read that state in this same bind.
     */
    public void bind(CardItem item, int position) {
        videoItem = (FileVideoLoader.FileItem) item.getData();
        String fileName = "Corrupted_" + dateFormat.format(videoItem.lastModified);
        nameView.setText(fileName);
        sizeView.setText(context.getString(R.string.durec_video_size, FormatUtils.formatFileSize(videoItem.size)));

        repairIfNeeded();
        updateRepairProgress();
        updateSelectionState();
    }

    /**
     * In edit mode only idle items show the selection box. Items in every other state, including
     * repaired ones, keep the repair and delete buttons.
     */
    private void updateSelectionState() {
        if (!isProcessing() && adapter.isEditMode()) {
            repairButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.INVISIBLE);
            selectLayout.setSelected(videoItem.selected);
            selectLayout.setVisibility(View.VISIBLE);
        } else {
            repairButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.GONE);
        }
    }

    private void repairIfNeeded() {
        // There is no repaired check here: any idle item that the repairer still lists as queued
        // gets a new listener, with no orientation chosen.
        if (!isProcessing() && VideoRepairer.getInstance(context).isQueued(videoItem.path)) {
            startRepair(null);
        }
    }

    /**
     * For example, kind 1 with index 40 fills the bar to 40 of 100 and formats 40 into the label.
     * Kind 2 shows an empty bar with fixed text, and kinds 0 and 3 hide the layout.
     */
    private void updateRepairProgress() {
        if (videoItem.kind == 1) {
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setProgress(videoItem.index);
            progressText.setText(context.getString(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse, videoItem.index));
        } else if (videoItem.kind == 2) {
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setText(appstacks.message.R.string.TextAppearance_MaterialComponents_Subtitle2);
            progressBar.setProgress(0);
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            onItemClicked();
        } else if (v == repairButton) {
            onRepairClicked();
        } else if (v == deleteButton) {
            onDeleteClicked();
        } else if (v == closeButton) {
            // The close button on the progress bar cancels the repair of this path.
            onCloseClicked();
        }
    }

    private void onItemClicked() {
        if (listener != null && videoItem != null && adapter != null) {
            // Row taps matter only in edit mode for idle items, where they go to onRepairClick;
            // outside edit mode a row tap does nothing.
            if (adapter.isEditMode() && !isProcessing()) {
                listener.onRepairClick(getAdapterPosition(), videoItem);
            }
        }
    }

    private void onRepairClicked() {
        // A repaired item (kind 3) is not repaired again.
        if (videoItem == null || videoItem.kind == 3) {
            return;
        }
        if (TextUtils.isEmpty(videoItem.path)) {
            ToastUtils.show(R.string.durec_video_not_found);
            return;
        }
        // Without hasViMarker, the user must pick an orientation first. The click is reported
        // right away, even before a choice is made or if the dialog is dismissed.
        if (videoItem.hasViMarker) {
            startRepair(null);
        } else {
            showResolutionDialog();
        }
        LocalReporter.reportRepairClick();
    }

    private void startRepair(Boolean isVertical) {
        // null gives Orientation.NONE, true gives Vertical and false gives Horizontal. Kind 2 is
        // set first so that updateRepairProgress at the end shows the waiting state at once,
        // without a rebind.
        videoItem.kind = 2;

        //支持选择横屏和竖屏修复
        RecordingRepairer.Orientation orientation = isVertical == null ? RecordingRepairer.Orientation.NONE :
                isVertical ? RecordingRepairer.Orientation.Vertical : RecordingRepairer.Orientation.Horizontal;

        VideoRepairer.RepairListener repairListener = new VideoRepairer.RepairListener() {
            @Override
            public void onStart() {
                FileVideoLoader.FileItem item = VideoListAdapter.cloudVideoMap.get(this);
                if (item == null) {
                    return;
                }
                item.kind = 1;
                int position = adapter.findItemPosition(item.path);
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onProgress(int progress) {
                FileVideoLoader.FileItem item = VideoListAdapter.cloudVideoMap.get(this);
                if (item == null) {
                    return;
                }
                item.kind = 1;
                item.index = progress;
                int position = adapter.findItemPosition(item.path);
                // When the adapter reports isRecyclerComputingLayout, the rebind is skipped. The
                // stored index still shows on the next bind.
                if (position != -1 && !adapter.isRecyclerComputingLayout()) {
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onStop(String resPath) {
                // Success sets kind 3, so the item can't be repaired again, and broadcasts its
                // path for deletion. The repairPending flag, the save of resPath, the toast and
                // the report all happen even if the map entry was missing.
                FileVideoLoader.FileItem item = VideoListAdapter.cloudVideoMap.get(this);
                if (item != null) {
                    item.kind = 3;
                    item.index = 0;
                    int position = adapter.findItemPosition(item.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                    Intent intent = new Intent("com.dorvito.screen.recorder.action.DELETE_VIDEO");
                    intent.putExtra("key_video_path", item.path);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                LocalVideoHolder.repairPending = true;
                RecordingUtils.saveVideo(context, resPath, false, true);
                ToastUtils.showLong(context, R.string.durec_video_repair_success);
                VideoListAdapter.cloudVideoMap.remove(this);
                LocalReporter.reportRepairFinish();
            }

            @Override
            public void onCancel() {
                FileVideoLoader.FileItem info = VideoListAdapter.cloudVideoMap.get(this);
                if (info != null) {
                    // Cancel and error both return the item to kind 0 with zero progress, so the
                    // repair can be tried again.
                    info.kind = 0;
                    info.index = 0;
                    int position = adapter.findItemPosition(info.path);
                    if (position != -1) {
                        adapter.notifyItemChanged(position);
                    }
                }
                VideoListAdapter.cloudVideoMap.remove(this);
            }

            @Override
            public void onError(Exception e) {
                FileVideoLoader.FileItem item = VideoListAdapter.cloudVideoMap.get(this);
                if (item != null) {
                    item.kind = 0;
                    item.index = 0;
                    int position = adapter.findItemPosition(item.path);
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
                VideoListAdapter.cloudVideoMap.remove(this);
                LocalReporter.reportRepairFail("repair", e);
            }
        };
        // The map entry is put in before repair() is called, so a callback that fires during that
        // call finds its item.
        VideoListAdapter.cloudVideoMap.put(repairListener, videoItem);
        VideoRepairer.getInstance(context).repair(videoItem.path, false, orientation, repairListener);
        updateRepairProgress();
    }

    private void showResolutionDialog() {
        // Shows a dialog with no title or buttons. Each choice starts the repair with its
        // orientation, closes the dialog and reports the choice. Touching outside the dialog
        // closes it without starting a repair.
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setShowButtons(false);
        dialog.setShowTitle(false);
        View resolutionDialog = LayoutInflater.from(context).inflate(R.layout.durec_select_resolution_dialog_layout, null);
        resolutionDialog.findViewById(R.id.vertical_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRepair(true);
                dialog.dismiss();
                LocalReporter.reportRepairVertical();
            }
        });
        resolutionDialog.findViewById(R.id.horizontal_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRepair(false);
                dialog.dismiss();
                LocalReporter.reportRepairHorizontal();
            }
        });
        dialog.setCustomView(resolutionDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onDeleteClicked() {
        if (videoItem == null) {
            return;
        }
        // Deletion is done by MediaLauncher. Success and failure are reported from its callback,
        // while the two click reports are sent immediately.
        MediaLauncher.deleteVideo(context, videoItem.path, new SingleDeleteListener() {
            @Override
            public void onDeleteSuccess() {
                LocalReporter.reportDeleteSuccess();
            }

            @Override
            public void onDeleteFailure() {
                LocalReporter.reportDeleteFail();
            }
        });
        LocalReporter.reportRepairDelete();
        LocalReporter.reportCorruptedDelete();
    }

    private void onCloseClicked() {
        if (videoItem == null) {
            return;
        }
        // Cancels the repair queued or running for this path; nothing happens when no item is
        // bound.
        VideoRepairer.getInstance(context).cancel(videoItem.path);
        LocalReporter.reportRepairCancel();
    }

    // Item state: 0 idle, 1 repairing, 2 waiting, 3 repaired
    private boolean isProcessing() {
        // Repaired items (kind 3) also count as processing, so they are excluded from selection,
        // long presses and automatic requeueing.
        return videoItem != null && videoItem.kind != 0;
    }

    /**
     * Stores the callbacks for row clicks and long clicks; until this is called those taps are
     * ignored.
     */
    public void setListener(VideoListAdapter.RepairVideoListener listener) {
        this.listener = listener;
    }

}
