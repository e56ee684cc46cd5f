/*
 * Deletes one recorded video or a list of them after the user confirms in a dialog, then reports
 * the outcome. The confirm button calls deleteVideo, which picks the single or batch path by which
 * constructor filled its fields. File removal, the VideoPersistence delete and the AttachTracker
 * cleanup run inside a Runnable given to ThreadUtils.execute. The broadcast, toast and listener
 * callbacks are handed to ThreadUtils.post. A file that is already missing counts as deleted, so
 * its record and attach data are still cleared.
 */
package com.dorvito.screen.recorder.main.videos;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.config.attach.AttachTracker;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoDeleter {
    private String path;
    private Context context;
    private SingleDeleteListener singleListener;
    private BatchDeleteListener batchListener;
    private ArrayList<String> paths;

    public VideoDeleter(Context context, String path){
        this.context = context;
        this.path = path;
    }

    public VideoDeleter(Context context, ArrayList<String> paths){
        this.context = context;
        this.paths = paths;
    }

    /**
     * A non-Activity context cannot host the dialog window directly, so the same builder is passed
     * to DialogActivity.launch instead of being shown here.
     */
    public void showConfirmDialog() {
        View content = LayoutInflater.from(context)
                .inflate(R.layout.durec_emoji_dialog_layout, null);
        content.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) content.findViewById(R.id.emoji_icon))
                .setImageResource(R.drawable.durec_delete_dialog_icon);
        content.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) content.findViewById(R.id.emoji_message))
                .setText(io.reactivex.android.messaging.R.string.Theme_IAPTheme);
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context)
                .setTitle(null)
                .setView(content)
                .setCancelable(true)
                .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Body2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVideo();
                        dialog.dismiss();
                    }
                }).setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null);
        if (context instanceof Activity) {
            builder.create(context).show();
        } else {
            DialogActivity.launch(context, builder, true, false, null, "删除本地视频对话框");
        }
    }

    /**
     * The single path wins whenever it is non-empty, even if a list was also set. If neither is
     * usable, only the single listener hears of the failure; the batch listener gets no
     * onDeleteStart or onDeleteFinished.
     */
    private void deleteVideo() {
        if (!TextUtils.isEmpty(path)) {
            deleteSingleFile();
        } else if (paths != null && paths.size() > 0) {
            deleteFiles();
        }else {
            notifyNoneDeleted();
        }
    }

    /**
     * synchronized only guards the scheduling, because the work runs later in the Runnable after
     * the lock is released.
     */
    private synchronized void deleteSingleFile(){
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                // Deletion fails only when the file exists and FileHelper cannot remove it. A path
                // whose file is already gone falls through to the success branch.
                if (file.exists() && !FileHelper.deleteFile(file)) {
                    notifyNoneDeleted();
                } else {
                    VideoPersistence.deleteByPath(path);
                        // clearAttachInfo issues five removals, so it is wrapped in
                        // beginBatch/endBatch like the batch loop.
                        AttachTracker.getInstance(DuRecorderApplication.getAppContext()).beginBatch();
                        clearAttachInfo(path);
                        AttachTracker.getInstance(DuRecorderApplication.getAppContext()).endBatch();
                        finishSingleDelete(path);
                }
            }
        });
    }

    /**
     * onDeleteStart fires on the calling thread before any work is scheduled, so a UI can show
     * progress straight away.
     */
    private synchronized void deleteFiles() {

        if (batchListener != null) {
            batchListener.onDeleteStart();
        }

        // Iterating a copy keeps the loop unaffected by later changes to the caller's list.
        final ArrayList<String> pathList = new ArrayList<String>(paths);
        //开启子线程删除文件
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // One success is enough for the overall result. For example, with three paths
                // where one delete fails and two files are missing, isSuccess ends true and the
                // failure is not reported separately.
                boolean isSuccess = false;
                AttachTracker.getInstance(DuRecorderApplication.getAppContext()).beginBatch();
                for(final String item : pathList){
                    // Empty entries are skipped silently and do not count as failures.
                    if(!TextUtils.isEmpty(item)){
                        File file = new File(item);
                        if (!file.exists() || FileHelper.deleteFile(file)) {
                            isSuccess = true;
                            clearAttachInfo(item);
                            VideoPersistence.deleteByPath(item);
                            // Each deleted item gets its own broadcast as soon as it is done,
                            // rather than one broadcast after the loop.
                            ThreadUtils.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendDeleteBroadcast(item);
                                }
                            });
                        }
                    }
                }

                // endBatch is reached only if nothing in the loop throws, because there is no
                // finally block.
                AttachTracker.getInstance(DuRecorderApplication.getAppContext()).endBatch();
                if (isSuccess) {
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(appstacks.message.R.string.Theme_Design_Light_NoActionBar);
                            if (batchListener != null) {
                                batchListener.onDeleteFinished(true);
                            }
                        }
                    });
                } else {
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(appstacks.message.R.string.Theme_Design_Light_BottomSheetDialog);
                            if (batchListener != null) {
                                batchListener.onDeleteFinished(false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The broadcast goes out before the toast and the listener, so receivers see the delete no
     * later than the caller's callback.
     */
    private void finishSingleDelete(final String filePath){
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                sendDeleteBroadcast(filePath);
                ToastUtils.show(appstacks.message.R.string.Theme_Design_Light_NoActionBar);
                // singleListener is read when the Runnable runs, so a listener set after
                // showConfirmDialog is still called.
                if(singleListener != null){
                    singleListener.onDeleteSuccess();
                }
            }
        });
    }

    /**
     * Five AttachTracker entries are keyed by the video path, and each must be removed so no stale
     * data stays behind for a deleted file.
     */
    private void clearAttachInfo(String path){
        AttachTracker.getInstance(DuRecorderApplication.getAppContext()).remove(path, "attach_classname_");
        AttachTracker.getInstance(DuRecorderApplication.getAppContext()).remove(path, "attach_pkgname_");
        AttachTracker.getInstance(DuRecorderApplication.getAppContext()).remove(path, "attach_appname_");
        AttachTracker.getInstance(DuRecorderApplication.getAppContext()).remove(path, "attach_app_first");
        AttachTracker.getInstance(DuRecorderApplication.getAppContext()).remove(path, "attach_app_last");
    }

    /**
     * Shared by the empty-input case and a failed single delete. It shows the same toast the batch
     * failure branch uses.
     */
    private void notifyNoneDeleted() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(appstacks.message.R.string.Theme_Design_Light_BottomSheetDialog);
                if(singleListener != null){
                    singleListener.onDeleteFailure();
                }
            }
        });
    }

    /**
     * LocalBroadcastManager keeps the intent inside this process. Receivers must match this action
     * string and read the path from "key_video_path".
     */
    private void sendDeleteBroadcast(String path) {
        Intent intent = new Intent("com.dorvito.screen.recorder.action.DELETE_VIDEO");
        intent.putExtra("key_video_path", path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public interface SingleDeleteListener{
        void onDeleteSuccess();
        void onDeleteFailure();
    }

    /**
     * onDeleteFinished(true) means at least one path was removed or already absent, not that all
     * of them were.
     */
    public interface BatchDeleteListener{
        void onDeleteStart();
        void onDeleteFinished(boolean success);
    }

    public void setSingleListener(SingleDeleteListener l){
        singleListener = l;
    }

    public void setBatchListener(BatchDeleteListener l){
        batchListener = l;
    }
}
