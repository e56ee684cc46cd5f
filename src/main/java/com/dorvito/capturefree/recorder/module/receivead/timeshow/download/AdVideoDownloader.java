/*
 * Downloads a batch of ad video files into one directory, and finds earlier downloads by an
 * MD5-derived file name. startDownloads starts one tagged DownloadTask per map entry. Its per-task
 * listeners share counters, a path list and a progress map, so they can report combined progress
 * and a single success for the batch. cancelDownloads cancels every request carrying the same
 * "AdManager" tag.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.download;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.dorvito.capturefree.recorder.base.download.AudioDownloadRequest;
import com.dorvito.capturefree.recorder.base.download.DownloadTask;
import com.dorvito.capturefree.recorder.base.download.RequestQueueHolder;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 管理广告文件的下载、缓存的类
public class AdVideoDownloader {
    /**
     * taskIndex, completedCount and downloadedPaths are reset by each startDownloads call and
     * shared by all listeners created in that call.
     */
    private int taskIndex = 0;
    private int completedCount = 0;
    private List<String> downloadedPaths = new ArrayList<>();
    private String saveDir;

    private static AdVideoDownloader instance;

    public static AdVideoDownloader getInstance() {
        if (instance == null) {
            synchronized (AdVideoDownloader.class) {
                if (instance == null) {
                    instance = new AdVideoDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * urlMap maps a file name inside directoryPath to the URL to fetch. An empty map starts no
     * task, so no listener callback fires.
     */
    public void startDownloads(String directoryPath, Map<String, String> urlMap, DownloadListener listener) {
        this.saveDir = directoryPath;
        taskIndex = 0;
        completedCount = 0;
        downloadedPaths.clear();
        final int totalTasks = urlMap.size();
        // Each task contributes up to 100, so for 3 tasks the total is 300.
        final int totalProgress = 100 * totalTasks;
        final ArrayMap<Integer, Integer> progressMap = new ArrayMap<>();
        for (Map.Entry<String, String> entry : urlMap.entrySet()) {
            taskIndex++;
            String savePath = directoryPath + File.separator + entry.getKey();
            String url = entry.getValue();

            final AudioDownloadRequest.DownloadListener requestListener = new AudioDownloadRequest.DownloadListener() {
                // The field initializer copies the current taskIndex, so the tasks are numbered 1
                // to n in iteration order even though taskIndex keeps changing.
                private int taskNo = taskIndex;

                @Override
                public void onStart() {
                    if (listener != null) {
                        Logger.debug("AdManager", "AdManager onDownloadStart " + ", taskNo = " + taskNo);
                        listener.onDownloadStart();
                    }
                }

                @Override
                public void onProgress(int overallProgress) {
                    Logger.debug("AdManager", "AdManager onProgressUpdate " + overallProgress + " taskNo = " + taskNo);
                    // Keyed by task number, so a task's newer value replaces its older one instead
                    // of adding to it.
                    progressMap.put(taskNo, overallProgress);
                    if (listener != null) {
                        listener.onProgress(calculateProgress(progressMap, totalProgress));
                    }
                }

                @Override
                public void onSuccess(String filePath) {
                    Logger.debug("AdManager", "AdManager onDownloadSuccess " + filePath);
                    downloadedPaths.add(filePath);
                    progressMap.put(taskNo, 100);
                    completedCount++;
                    // Failures are not counted, so onDownloadSuccess fires only after totalTasks
                    // successes, and it receives the shared path list.
                    if (listener != null && completedCount == totalTasks) {
                        completedCount = 0;
                        listener.onDownloadSuccess(downloadedPaths);
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    Logger.debug("AdManager", "AdManager onDownloadFailed " + errorMessage);
                    if (listener != null) {
                        listener.onDownloadFailed(errorMessage);
                    }
                }

                @Override
                public void onComplete() {
                    Logger.debug("AdManager", "AdManager onCancel ");
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            };

            // The "AdManager" tag is what cancelDownloads matches.
            DownloadTask downloadRequest = new DownloadTask(savePath, url, "AdManager", requestListener);
            downloadRequest.start();
        }
    }

    /**
     * Sums the latest value of each task that has reported and divides by 100 per task; tasks that
     * have not reported yet count as 0. Example: with 2 tasks at 50 and 100, the sum is 150 of
     * 200, the ratio is 0.75 and the result is 75.
     */
    private int calculateProgress(ArrayMap<Integer, Integer> progressMap, int totalProgress) {
        int progress = 0;
        for (Integer taskProgress : progressMap.values()) {
            progress += taskProgress;
        }
        float ratio = (float) progress / (float) totalProgress;// 占总任务进度的比例
        return (int) (ratio * 100);
    }


    // 通用方法用来拼接目录和文件名
    public File resolveFile(String directory, String fileName) {
        // An empty directory yields a path made of the file name alone.
        return TextUtils.isEmpty(directory) ? new File(fileName) : new File(directory + File.separator + fileName);
    }

    public boolean hasCachedVideo(String downloadUrl) {
        String path = getCachedVideoPath(downloadUrl);
        return !TextUtils.isEmpty(path);
    }

    /**
     * Returns the first existing file across the production video directories, skipping empty
     * directory entries. Returns null when the URL is empty or no directory holds the file.
     */
    public String getCachedVideoPath(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return null;
        }
        for (String dir : RecordingPaths.ProductionVideoPaths.listProductionVideoDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                File f = new File(dir + File.separator + getVideoFileName(downloadUrl));
                if (f.exists()) {
                    return f.getPath();
                }
            }
        }
        return null;
    }

    public String getVideoFileName(String downloadUrl) {
        return md5Name(downloadUrl, ".mp4");
    }

    public void cancelDownloads() {
        RequestQueueHolder.getRequestQueue(DuRecorderApplication.getAppContext()).cancelAll("AdManager");
    }


    /**
     * Empty input returns an empty string without the suffix. The hex text comes from a positive
     * BigInteger, so leading zero digits are dropped and the name can be shorter than 32
     * characters. If MD5 is unavailable, only the suffix is returned.
     */
    public static String md5Name(String input, String suffix) {
        String result = "";
        if (TextUtils.isEmpty(input)) {
            return result;
        }
        try {
            // 创建MessageDigest实例，选择MD5算法
            // 将输入字符串转换为byte数组，并计算其md5摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();

            // 将得到的md5摘要转换为16进制字符串
            BigInteger bigInt = new BigInteger(1, digest);
            result = bigInt.toString(16);
        } catch (NoSuchAlgorithmException e) {
            Logger.error("AdManager", e.getMessage());
        }
        return result + suffix;
    }

    /**
     * Callback for a whole batch: onProgress gets the combined 0 to 100 value, while
     * onDownloadFailed and onCancel are forwarded once per task.
     */
    public interface DownloadListener {
        void onDownloadStart();

        void onProgress(int overallProgress);

        void onDownloadFailed(String errorMessage);

        void onDownloadSuccess(List<String> downloadedPaths);

        void onCancel();
    }
}
