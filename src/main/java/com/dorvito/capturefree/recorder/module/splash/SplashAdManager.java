/*
 * Decides on a background thread whether to show the splash ad and reports the decision to a
 * callback on the UI thread. The checks run in order: storage permission, the data-pipe config,
 * parsing into SplashAdInfo (which also stores limits), a new-day reset, the daily cap, the
 * minimum interval, and finally a downloaded file. If no file is ready, a download starts and the
 * result is false, so the ad can appear on a later check. Showing launches SplashAdActivity and
 * updates the stored last time and count.
 */
package com.dorvito.capturefree.recorder.module.splash;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.andpermission.AndPermission;
import com.dorvito.capturefree.recorder.base.andpermission.Permissions;
import com.dorvito.capturefree.recorder.base.download.AudioDownloadRequest;
import com.dorvito.capturefree.recorder.base.download.DownloadTask;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.TimeUtil;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAdManager {

    /**
     * The permission check and all later disk and preference work run in the background; the
     * result comes back through notifyResult.
     */
    public static void checkAndShow(Context context, SplashAdCallback callback) {
        // Without storage permission no ad can be read, so none is shown.
        ThreadUtils.executeInBackground(() -> {
            if (AndPermission.checkPermissions(context, Permissions.Group.STORAGE)) {
                doCheckAndShow(context, callback);
            } else {
                notifyResult(callback, false);
            }
        });
    }

    /**
     * Every early return reports false; only the path that reaches showSplashAd reports true.
     */
    private static void doCheckAndShow(Context context, SplashAdCallback callback) {
        String pipeData = DataPipeProvider.getInstance(context)
                .getPipeId(26);
        if (TextUtils.isEmpty(pipeData)) {
            logMessage("未拉取到数据通道数据");
            notifyResult(callback, false);
            return;
        }

        // Parsing also overwrites the stored limits, so new limits already apply to the checks
        // below.
        SplashAdInfo adInfo = parseAdInfo(context, pipeData);
        if (adInfo == null) {
            logMessage("解析数据失败");
            notifyResult(callback, false);
            return;
        }

        long lastDisplayTime = SplashPreferences.getInstance(context).getLastDisplayTime();
        // On a new day the stored count and time are reset, but the local lastDisplayTime keeps
        // the value read earlier. Example: last shown at 23:30, now 00:10, interval 1 hour: the
        // count resets, yet 40 minutes is not more than 1 hour, so the interval check below still
        // rejects the ad.
        if (!TimeUtil.isSameDay(lastDisplayTime, System.currentTimeMillis())) {
            logMessage("不是同一天，将展示次数设置为0,展示时间设置为0");
            SplashPreferences.getInstance(context).setDisplayTimes(0);
            SplashPreferences.getInstance(context).setLastDisplayTime(0L);
        }

        int displayTimes = SplashPreferences.getInstance(context).getDisplayTimes();
        int maxDisplayTimes = SplashPreferences.getInstance(context).getMaxDisplayTimes();
        // Example: maxDisplayTimes 2 and two showings today gives 2 >= 2, so no ad.
        if (displayTimes >= maxDisplayTimes) {
            logMessage("今日展示次数" + displayTimes + "大于最大允许展示次数" + maxDisplayTimes);
            notifyResult(callback, false);
            return;
        }

        // The interval is configured in hours.
        long minDisplayInterval = SplashPreferences.getInstance(context)
                .getMinDisplayInterval() * 3600000L;
        long now = System.currentTimeMillis();
        // Uses <=, so a gap exactly equal to the interval is also rejected; a lastDisplayTime of 0
        // passes whenever now exceeds the interval.
        if (now - lastDisplayTime <= minDisplayInterval) {
            logMessage("距离上次展示的时间间隔为" + (now - lastDisplayTime)
                    + "小于允许的最小时间间隔" + minDisplayInterval);
            notifyResult(callback, false);
            return;
        }

        List<String> splashAdDirs = RecordingPaths.SplashAdPaths.listSplashAdDirs();
        // Example: name "promo" and type "video" give "promo.video"; the same string is the key
        // for the ready flag.
        String adFileName = adInfo.getName() + "." + adInfo.getType();
        String adFilePath = findCachedAdFile(context, splashAdDirs, adFileName);

        if (TextUtils.isEmpty(adFilePath)) {
            logMessage("广告文件不存在，开始下载");
            // Downloads always go to getSplashAdDir, even though the lookup above scans every
            // listed directory.
            String adFilePathForDownload = RecordingPaths.SplashAdPaths.getSplashAdDir()
                    + File.separator + adFileName;
            startDownload(context, adFilePathForDownload, adInfo.getUrl(),
                    adInfo.getName(), adInfo.getType(), adFileName);
            notifyResult(callback, false);
            return;
        }

        showSplashAd(context, callback, adInfo, adFilePath);
        SplashAdReport.reportShow(adInfo.getName(), adInfo.getType());
    }

    /**
     * name, type, url and action are required: if any is missing, JSONException is thrown and null
     * is returned before any limit is stored. The other keys are optional, defaulting to 2
     * showings, 1 hour and 3 seconds; a missing installAppid gives an empty string.
     */
    private static SplashAdInfo parseAdInfo(Context context, String message) {
        try {
            JSONObject messageJson = new JSONObject(message);
            String name = messageJson.getString("name");
            String type = messageJson.getString("type");
            String url = messageJson.getString("url");
            String action = messageJson.getString("action");
            String installAppId = messageJson.optString("installAppid");
            int maxDisplayTimes = messageJson.optInt("maxDisplayTimes", 2);
            int minDisplayInterval = messageJson.optInt("minDisplayInterval", 1);
            int imageDisplayTime = messageJson.optInt("imageDisplayTime", 3);

            SplashPreferences.getInstance(context).setMaxDisplayTimes(maxDisplayTimes);
            SplashPreferences.getInstance(context).setMinDisplayInterval(minDisplayInterval);
            SplashPreferences.getInstance(context).setImageDisplayTime(imageDisplayTime);

            SplashAdInfo adInfo = new SplashAdInfo();
            adInfo.setName(name);
            adInfo.setType(type);
            adInfo.setUrl(url);
            adInfo.setAction(action);
            adInfo.setInstallAppId(installAppId);
            return adInfo;
        } catch (JSONException e) {
            // Do nothing if parse message failed.
        }
        return null;
    }

    /**
     * Blank directory entries are skipped; the first directory, in list order, whose file exists
     * and whose ready flag is not false wins.
     */
    private static String findCachedAdFile(Context context, List<String> dirs, String fileName) {
        for (String entry : dirs) {
            if (TextUtils.isEmpty(entry)) {
                continue;
            }
            String fullPath = entry + File.separator + fileName;
            File adFile = new File(fullPath);
            if (adFile.exists() && SplashPreferences.getInstance(context).isFileReady(fileName)) {
                return adFile.getAbsolutePath();
            }
        }
        return null;
    }

    private static void startDownload(Context context, String path, String url,
            String name, String type, String adFileName) {
        DownloadTask downloadTask = createDownloadTask(context, path, url, name, type,
                adFileName);
        downloadTask.start();
    }

    /**
     * The ready flag is set false when the download starts and true only on success, so a failed
     * download leaves the file marked not ready and it is skipped on later checks.
     */
    private static DownloadTask createDownloadTask(Context context, String path, String url,
            String name, String type, String adFileName) {
        SplashAdReport.reportDownloadStart(name, type);

        return new DownloadTask(path, url, "SplashAdManager",
                new AudioDownloadRequest.DownloadListener() {
                    String fileName = adFileName;

                    @Override
                    public void onStart() {
                        SplashPreferences.getInstance(context).setFileReady(fileName, false);
                    }

                    @Override
                    public void onProgress(int progress) {
                        Logger.d("SplashAdManager", "onProgressUpdate:" + progress);
                    }

                    @Override
                    public void onSuccess(String downloadPath) {
                        Logger.d("SplashAdManager", "onDownloadSuccess:" + downloadPath);
                        SplashAdReport.reportDownloadSuccess(name, type);
                        SplashPreferences.getInstance(context).setFileReady(fileName, true);
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        Logger.d("SplashAdManager", "onDownloadFailed:" + errMsg);
                        SplashAdReport.reportDownloadFail(name, type, errMsg);
                    }

                    @Override
                    public void onComplete() {
                        Logger.d("SplashAdManager", "onDownloadCancel");
                    }
                });
    }

    /**
     * The activity is launched first; then the last display time is set to now and the count is
     * incremented, so the next check sees this showing.
     */
    private static void showSplashAd(Context context, SplashAdCallback callback,
            SplashAdInfo adInfo, String adFilePath) {
        logMessage("展示广告");
        SplashAdActivity.start(context, adInfo, adFilePath);
        SplashPreferences.getInstance(context).setLastDisplayTime(System.currentTimeMillis());
        int displayTimes = SplashPreferences.getInstance(context).getDisplayTimes();
        SplashPreferences.getInstance(context).setDisplayTimes(displayTimes + 1);
        notifyResult(callback, true);
    }

    /**
     * The callback always runs on the UI thread; a null callback is ignored.
     */
    private static void notifyResult(SplashAdCallback callback, boolean showed) {
        ThreadUtils.runOnUiThread(() -> {
            if (callback != null) {
                callback.onResult(showed);
            }
        });
    }

    private static void logMessage(String message) {
    }

    public interface SplashAdCallback {
        void onResult(boolean showed);
    }
}
