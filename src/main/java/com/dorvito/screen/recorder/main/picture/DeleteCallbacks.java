/*
 * Shows a confirmation dialog for deleting pictures. When the user confirms, a background task
 * removes each file, its media store row and its stored entry. Each removed path is broadcast as
 * it goes, and one toast plus one listener call report the result for the whole batch. configure()
 * must be called before show(), because the dialog text, the paths and the toasts all come from
 * it.
 */
package com.dorvito.screen.recorder.main.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for confirmation, then deletes pictures (file, media store row and stored entry) off the
 * main thread. Each removed path is broadcast as REMOVE_IMAGE; the listener hears once, on the UI
 * thread.
 */
public class DeleteCallbacks {
    private final Context context;
    /**
     * Empty until configure() runs; delete() works on a copy of this list.
     */
    private List<String> paths = new ArrayList<>();
    private DeleteListener listener;
    private int messageRes;
    private int deletedToastRes;

    public DeleteCallbacks(Context context) {
        this.context = context;
    }

    public void configure(List<String> paths, DeleteListener listener, int messageRes, int deletedToastRes) {
        // The list is copied, so later changes to the caller's list do not change what gets
        // deleted.
        this.paths = new ArrayList<>(paths);
        this.listener = listener;
        this.messageRes = messageRes;
        this.deletedToastRes = deletedToastRes;
    }

    public void show() {
        View content = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        content.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) content.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        ((TextView) content.findViewById(R.id.emoji_message)).setText(messageRes);
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context)
                .setTitle(null)
                .setView(content)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_picture_delete, (dialog, which) -> {
                    delete();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.durec_common_cancel, null);
        // A dialog needs an activity window. From any other context, the dialog is shown through
        // DialogActivity instead.
        if (context instanceof Activity) {
            builder.create(context).show();
        } else {
            DialogActivity.launch(context, builder, true, false, null, "delete pictures");
        }
    }

    /**
     * A missing file counts as deleted; the batch succeeds when at least one path was removed.
     */
    void delete() {
        // Snapshots the paths at confirmation time, because the background loop must not see a
        // later configure().
        final List<String> pathList = new ArrayList<>(paths);
        ThreadUtils.execute(() -> {
            boolean success = false;
            for (final String path : pathList) {
                // Null or empty paths are skipped and never count toward success.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File file = new File(path);
                // For example, with paths [a (deleted), b (already gone), c (deletion fails)], a
                // and b count as removed and get their broadcasts, c does not, and the batch
                // reports success.
                if (!file.exists() || FileHelper.deleteFile(file)) {
                    success = true;
                    // The media store row and the stored entry are removed only for paths whose
                    // file is gone.
                    MediaStoreHelper.deleteFile(context, path);
                    VideoPersistence.deleteByPath(path);
                    // Each broadcast is posted separately, so listeners hear about each path as
                    // soon as its file has been handled.
                    ThreadUtils.post(() -> sendRemoveBroadcast(path));
                }
            }
            final boolean deleted = success;
            // This is posted after the loop finishes, so the toast and the listener call come once
            // for the whole batch.
            ThreadUtils.post(() -> {
                if (deleted) {
                    ToastUtils.show(deletedToastRes);
                    if (listener != null) {
                        listener.onDeleteSuccess();
                    }
                } else {
                    ToastUtils.show(R.string.durec_picture_delete_fail);
                    if (listener != null) {
                        listener.onDeleteFail();
                    }
                }
            });
        });
    }

    private void sendRemoveBroadcast(String path) {
        // Sent through LocalBroadcastManager, so only receivers in this process get it; the path
        // travels in "key_image_path".
        Intent intent = new Intent("com.dorvito.screen.recorder.action.REMOVE_IMAGE");
        intent.putExtra("key_image_path", path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public interface DeleteListener {
        void onDeleteSuccess();

        void onDeleteFail();
    }
}
