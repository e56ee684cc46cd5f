/*
 * Watches each video edit root directory and deletes the file named by any delete or move event
 * seen there. A lazily created singleton builds one observer per directory path, and startAll and
 * stopAll start or stop the whole set together. The observer set is fixed when the singleton is
 * first created.
 */
package com.dorvito.screen.recorder.media;

import android.os.FileObserver;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.PathUtils;
import com.dorvito.screen.recorder.utils.FileHelper;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Delete the file from disk immediately if an event happened to the video edit root dirs.
 */
public class DirectoryWatcher {

    private static DirectoryWatcher instance;

    private Set<FileObserver> watchers;

    /**
     * Created on the first startAll or stopAll call, so the watched directories are read from
     * RecordingPaths only once per process.
     */
    private static DirectoryWatcher getInstance() {
        if (instance == null) {
            synchronized (DirectoryWatcher.class) {
                if (instance == null) {
                    instance = new DirectoryWatcher();
                }
            }
        }
        return instance;
    }

    private DirectoryWatcher() {

        List<String> list = RecordingPaths.VideoEditPaths.listVideoEditRootDirs();

        watchers = new HashSet<>(list.size());
        for (String p : list) {
            // Empty entries are skipped so that an empty path is never normalized or watched.
            if (TextUtils.isEmpty(p)) {
                continue;
            }
            String path = PathUtils.normalizePath(p);
            File dir = new File(path);
            // A missing directory is created first, so a root that did not exist yet can still be
            // watched; an observer is added only if the path is a real directory afterwards.
            FileHelper.ensureDirectory(dir.getAbsolutePath());
            if (dir.exists() && dir.isDirectory()) {
                watchers.add(new DirectoryObserver(path));
            }
        }
    }

    public static void startAll() {
        for (FileObserver watcher : getInstance().watchers) {
            watcher.startWatching();
        }
    }

    public static void stopAll() {
        for (FileObserver watcher : getInstance().watchers) {
            watcher.stopWatching();
        }
    }

    private class DirectoryObserver extends FileObserver {

        String path;

        DirectoryObserver(String path) {
            // Only deletions and moves out of the directory, or of the directory itself, reach
            // onEvent; creations and writes are not reported.
            super(path, FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVED_FROM | FileObserver.MOVE_SELF);
            this.path = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // The event is masked with ALL_EVENTS so flag bits outside the event mask are left out
            // of the logged number.
            Logger.d("rfdo", "event:" + (event & FileObserver.ALL_EVENTS) + " path:" + path);
            // The event path is relative to the watched directory, so it is joined to this
            // observer's own path before resolving.
            File target = new File(PathUtils.resolvePath(this.path + File.separator + path));
            FileHelper.deleteFile(target, false);
        }
    }
}
