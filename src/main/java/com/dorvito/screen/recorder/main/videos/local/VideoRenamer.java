/*
 * Renames a local recording through a dialog and keeps the in-memory card list, attach records and
 * stored video paths in step with the new file name. openRenameDialog shows the current title. On
 * confirm, renameVideo checks for a clash with another listed path and renames the file. It then
 * updates the matching type 1 card's VideoInfo and passes that card's index to the callback. The
 * int result chooses the toast, and the dialog stays open only when the name already exists, so
 * the user can enter another.
 */
package com.dorvito.screen.recorder.main.videos.local;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.config.attach.AttachTracker;
import com.dorvito.screen.recorder.main.videos.loader.CardItem;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;

import java.io.File;
import java.util.ArrayList;

public class VideoRenamer {

    public interface RenameCallback {

        void onRenamed(int cardIndex);

    }


    public static void openRenameDialog(Context context, VideoInfo videoInfo, ArrayList<CardItem> cardItems, RenameCallback callback) {
        showRenameDialog(context, videoInfo, cardItems, callback);
    }

    private static void showRenameDialog(Context context, VideoInfo videoInfo, ArrayList<CardItem> cardItems, RenameCallback callback) {
        final RenameDialog dialog = new RenameDialog(context);
        dialog.showName(videoInfo.getFileTitle());
        dialog.setRenameListener(new RenameDialog.RenameListener() {

            @Override
            public void onRenamed(String newName) {
                // A result of 2 keeps the dialog open with a name-exists toast; 0 and 1 show their
                // toast and dismiss it.
                int ret = renameVideo(videoInfo.getPath(), newName, cardItems, callback);
                if (ret == 2) {
                    ToastUtils.show(R.string.durec_rename_video_name_exist);
                } else {
                    if (ret == 1) {
                        ToastUtils.show(R.string.durec_rename_video_failed);
                    } else if (ret == 0) {
                        ToastUtils.show(R.string.durec_rename_video_success);
                    }
                    dialog.dismiss();
                }
                // The confirm event is logged for every attempt, including clashes and unchanged
                // names.
                LocalReporter.reportRenameConfirm();
            }

        });
        dialog.show();
        LocalReporter.reportRename();
    }

    /**
     * Returns 0 on success (or unchanged name), 1 on failure, 2 if the target name already exists.
     */
    private static int renameVideo(String videoPath, String newName, ArrayList<CardItem> cardItems, RenameCallback callback) {
        File oldFile = new File(videoPath);
        // Entering the current title counts as success with no file work; e.g. file clip.mp4 and
        // new name clip returns 0.
        if (TextUtils.equals(oldFile.getName(), newName + ".mp4")) {
            return 0;
        }
        // The new name always gets .mp4 and stays in the same folder; e.g. /dir/a.mp4 renamed to b
        // gives /dir/b.mp4.
        String dst = oldFile.getParent() + File.separator + newName + ".mp4";
        // The clash check looks only at type 1 card paths in cardItems; the file system is not
        // consulted here.
        if (containsPath(dst, cardItems)) {
            return 2;
        }
        if (FileHelper.renameFile(videoPath, dst)) {
            // The lookup uses the old path, so it must run before the VideoInfo path is changed
            // below.
            int index = indexOfPath(videoPath, cardItems);
            // 0 is returned only when a matching type 1 card is found and updated; otherwise
            // control falls through to return 1.
            if (index != -1) {
                CardItem item = cardItems.get(index);
                // type 1: local video item
                if (item.getType() == 1) {
                    // The card's VideoInfo is changed in place, so callers holding cardItems see
                    // the new file name, title and path.
                    VideoInfo vi = (VideoInfo) item.getData();
                    vi.setFileName(newName + ".mp4");
                    vi.setFileTitle(newName);
                    vi.setPath(dst);
                    // The callback runs before the attach records and stored paths are updated.
                    if (callback != null) {
                        callback.onRenamed(index);
                    }
                    Context context = DuRecorderApplication.getAppContext();
                    // flushPending and commitPending wrap the attach updates. The five keys are
                    // first recorded against both the old and new paths, then the single-path
                    // overload is called for the same five keys with the old path.
                    AttachTracker.getInstance(context).flushPending();
                    AttachTracker.getInstance(context).recordAttach(videoPath, dst, "attach_classname_");
                    AttachTracker.getInstance(context).recordAttach(videoPath, dst, "attach_pkgname_");
                    AttachTracker.getInstance(context).recordAttach(videoPath, dst, "attach_appname_");
                    AttachTracker.getInstance(context).recordAttach(videoPath, dst, "attach_app_first");
                    AttachTracker.getInstance(context).recordAttach(videoPath, dst, "attach_app_last");
                    AttachTracker.getInstance(context).recordAttach(videoPath, "attach_classname_");
                    AttachTracker.getInstance(context).recordAttach(videoPath, "attach_pkgname_");
                    AttachTracker.getInstance(context).recordAttach(videoPath, "attach_appname_");
                    AttachTracker.getInstance(context).recordAttach(videoPath, "attach_app_first");
                    AttachTracker.getInstance(context).recordAttach(videoPath, "attach_app_last");
                    AttachTracker.getInstance(context).commitPending();
                    // Stored video records are moved from the old path to dst last, after the card
                    // and attach records.
                    VideoPersistence.updatePath(videoPath, dst);
                    return 0;
                }
            }
        }
        return 1;
    }

    /**
     * Returns the index of the first type 1 card whose path equals path, or -1 for a null list or
     * no match. Other card types are skipped, since their data is not a VideoInfo.
     */
    private static int indexOfPath(String path, ArrayList<CardItem> cardItems) {
        if (cardItems == null) {
            return -1;
        }
        for (int i = 0; i < cardItems.size(); i++) {
            CardItem item = cardItems.get(i);
            if (item.getType() == 1) {
                if (TextUtils.equals(path, ((VideoInfo) item.getData()).getPath())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Uses the same scan as indexOfPath but only reports whether a match exists.
     */
    private static boolean containsPath(String path, ArrayList<CardItem> cardItems) {
        if (cardItems == null) {
            return false;
        }
        for (CardItem item : cardItems) {
            if (item.getType() == 1) {
                if (TextUtils.equals(path, ((VideoInfo) item.getData()).getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

}
