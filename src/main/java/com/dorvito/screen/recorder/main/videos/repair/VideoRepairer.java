/*
 * Repairs broken recordings one at a time through a process-wide queue. repair adds a task for
 * each path, or reuses the one already queued, and a started task runs a RecordingRepairer off the
 * main thread. The output goes to a new time-stamped file in the repaired directory. The shared
 * repairing flag decides whether a call starts work or only queues. Each repairer outcome removes
 * the task, clears the flag and starts the queue head, and listener callbacks are posted to the
 * main thread.
 */
package com.dorvito.screen.recorder.main.videos.repair;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class VideoRepairer {
    
    /**
     * Double-checked locking needs volatile so that another thread never sees a half-built
     * instance.
     */
    private static volatile VideoRepairer instance;
    
    private Context context;
    /**
     * Holds the waiting tasks and the running one; a task keeps its place while it runs and is
     * removed only when it ends or is dropped.
     */
    private LinkedList<RepairTask> queue = new LinkedList<>();
    /**
     * Set when a task is started and cleared when its outcome arrives; while it is set, repair
     * only queues.
     */
    private boolean repairing = false;
    /**
     * Time of the last generated output name; newOutputPath uses it so two names never fall into
     * the same second.
     */
    private long lastTime = 0;
    
    private VideoRepairer(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }
    
    public static VideoRepairer getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoRepairer.class) {
                if (instance == null) {
                    instance = new VideoRepairer(context);
                }
            }
        }
        return instance;
    }
    
    public void repair(String path, boolean overwrite, RecordingRepairer.Orientation options, RepairListener listener) {
        Logger.log("vdrm", "repair:" + path);
        // find or create the task object
        RepairTask newTask = findTask(path);
        if (newTask == null) {
            newTask = new RepairTask();
            newTask.path = path;
            newTask.overwrite = overwrite;
            newTask.options = options;
            // put the task into queue
            queue.add(newTask);
        }
        // set listener
        newTask.setListener(listener);
        // start the task
        if (repairing) {
            Logger.log("vdrm", "Repairing: return");
            // progress starts at -1, so a new caller of a running task is given the last progress
            // at once, while a task that has not reported yet sends nothing.
            if (newTask.progress >= 0)
                newTask.notifyProgressCurrent();
        } else {
            newTask.start();
        }
    }
    
    public void cancel(String path) {
        Logger.log("vdrm", "cancel:" + path);
        RepairTask task = findTask(path);
        if (task != null) {
            task.cancelTask();
        }
    }
    
    public boolean isQueued(String path) {
        RepairTask task = findTask(path);
        return task != null;
    }
    
    /**
     * Scans the whole queue and returns the last task whose path matches; TextUtils.equals also
     * treats two null paths as a match.
     */
    private RepairTask findTask(String path) {
        RepairTask existTask = null;
        for (RepairTask task : queue) {
            if (TextUtils.equals(task.path, path))
                existTask = task;
        }
        return existTask;
    }
    
    private void repairNext() {
        // Peeks instead of polling: the task has to stay queued while it runs so that cancel and
        // isQueued can still find it.
        RepairTask task = queue.peekFirst();
        if (task == null) {
            Logger.log("vdrm", "next is null");
            return;
        }
        
        Logger.log("vdrm", "repairNext:" + task.path);
        task.start();
    }
    
    private String newOutputPath() {
        String parent = RecordingPaths.VideoEditPaths.getRepairedDir();
        // Without a repaired directory there is no output path; doStart reports that as an error.
        if (parent == null) return null;
        long current = System.currentTimeMillis();
        // keep names unique when two outputs fall into the same second
        if(current / 1000 == lastTime / 1000)
            current += 1000;
        // Stores the time after any bump. For example, a previous name at 10:15:07.200 and now
        // 10:15:07.900 share second 07, so now becomes 10:15:08.900 and the name ends in _101508.
        lastTime = current;
        
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String name = "Repaired_" + format.format(new Date(current)) + ".mp4";
        String newVideoName = parent + File.separator + name;
        
        Logger.log("vdrm", "newVideoName:" + newVideoName);
        return newVideoName;
    }
    
    /**
     * Each running repairer has its listener set to null before stop, then the queue is emptied
     * and the flag cleared; the singleton instance itself is kept.
     */
    public static void release() {
        if (instance == null)
            return;
        
        synchronized (VideoRepairer.class) {
            // clear queue
            LinkedList<RepairTask> queue = instance.queue;
            for (RepairTask task : queue) {
                RecordingRepairer repairer = task.repairer;
                if(repairer != null){
                    repairer.setListener(null);
                    repairer.stop();
                }
            }
            queue.clear();
        }
        instance.repairing = false;
    }
    
    public interface RepairListener {
        void onStart();
        
        void onProgress(int progress);
        
        void onError(Exception e);
        
        void onStop(String outputPath);
        
        void onCancel();
    }
    
    private class RepairTask {
        
        private String path;
        private boolean overwrite;
        /**
         * Stays -1 until the first progress event; repair checks this to tell whether there is a
         * value to replay.
         */
        private int progress = -1;
        private RecordingRepairer.Orientation options;

        private RepairListener listener;
        /**
         * Set only after doStart has built it; cancelTask uses its presence to tell a started task
         * from a waiting one.
         */
        private RecordingRepairer repairer;
        
        private void setListener(RepairListener listener) {
            this.listener = listener;
        }
        
        private void notifyStart() {
            // The listener is read when the runnable runs, so a listener swapped in by a later
            // repair call receives the event.
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    Logger.log("vdrm", "notifyListenerOnStart:" + path);
                    if (listener != null)
                        listener.onStart();
                }
            });
        }
        
        private void notifyProgress(final int progress) {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Written on the main thread, the same thread on which notifyProgressCurrent
                    // reads it.
                    RepairTask.this.progress = progress;
                    if (listener != null)
                        listener.onProgress(progress);
                }
            });
        }
        
        private void notifyProgressCurrent() {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onProgress(progress);
                }
            });
        }
        
        private void notifyStop(final String outputPath) {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    Logger.log("vdrm", "notifyListenerOnStop:" + outputPath);
                    if (listener != null)
                        listener.onStop(outputPath);
                }
            });
        }
        
        private void notifyError(final Exception e) {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    Logger.log("vdrm", "notifyListenerOnError:" + path);
                    if (listener != null)
                        listener.onError(e);
                }
            });
        }
        
        private void notifyCancel() {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    Logger.log("vdrm", "notifyListenerOnCancel:" + path);
                    if (listener != null)
                        listener.onCancel();
                }
            });
        }
        
        private void start() {
            // Set before the hand-off to the background thread, so a repair call that arrives in
            // the meantime only queues instead of starting a second task.
            repairing = true;
            ThreadUtils.runAsync(() -> doStart());
        }

        private void doStart() {
            // A missing source fails only this task: it is dropped, the error is reported and the
            // next queued task is tried.
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                queue.remove(this);
                notifyError(new FileNotFoundException("The broken video <" + path + "> is not exists"));
                repairing = false;
                repairNext();
                return;
            }
            
            String outputPath = newOutputPath();
            if (outputPath == null) {
                queue.remove(this);
                // Reported with a null exception, so listeners must accept onError(null).
                notifyError(null);
                repairing = false;
                repairNext();
                return;
            }
            
            Logger.log("vdrm", "repairer start.");
            // start repair
            repairing = true;
            // Prevents a second RecordingRepairer from being built if start runs again for the
            // same task.
            if (repairer == null) {
                RecordingRepairer newRepairer = new RecordingRepairer(context);
                newRepairer.setListener(new RepairCallback(this));
                newRepairer.setBrokenPath(path);
                newRepairer.setRepairedPath(outputPath);
                newRepairer.setOrientation(options);
                newRepairer.start(overwrite);
                repairer = newRepairer;
            }
        }
        
        private void cancelTask() {
            // A running repair is only asked to stop here; RepairCallback removes the task from
            // the queue when the repairer reports back.
            if (repairer != null) {
                repairer.stop();
            } else {    // not started
                // A task that has not started is reported as cancelled and removed at once.
                notifyCancel();
                queue.remove(this);
            }
        }
        
        /**
         * Tasks are equal by path, and queue.remove relies on this; a task with a null path equals
         * nothing.
         */
        @Override
        public boolean equals(Object o) {
            if (path == null)
                return false;
            if (!(o instanceof RepairTask))
                return false;
            return this.path.equals(((RepairTask) o).path);
        }
        
        @Override
        public int hashCode() {
            return path == null ? 0 : path.hashCode();
        }
    }
    
    private class RepairCallback implements RecordingRepairer.RepairListener {
        
        RepairTask task;
        
        RepairCallback(RepairTask task) {
            this.task = task;
        }
        
        @Override
        public void onStarted(RecordingRepairer repairer) {
            repairing = true;
            task.notifyStart();
        }
        
        @Override
        public void onProgress(RecordingRepairer repairer, int progress) {
            task.notifyProgress(progress);
        }
        
        /**
         * On success the broken source file is deleted before the listener gets the new path, and
         * then the queue moves on to the next task.
         */
        @Override
        public void onRepaired(RecordingRepairer repairer, String repairedPath) {
            // delete broken video
            FileHelper.deleteFile(new File(task.path));
            // call stop with new repaired path
            task.notifyStop(repairedPath);
            // remove task
            queue.remove(task);
            // change flag
            repairing = false;
            repairNext();
        }
        
        @Override
        public void onError(RecordingRepairer repairer, Exception error) {
            task.notifyError(error);
            queue.remove(task);
            repairing = false;
            repairNext();
        }
        
        /**
         * Handled as a cancellation: it is reported through onCancel, and then the queue moves on.
         */
        @Override
        public void onFinished(RecordingRepairer repairer) {
            task.notifyCancel();
            queue.remove(task);
            repairing = false;
            repairNext();
        }
        
    }
    
}
