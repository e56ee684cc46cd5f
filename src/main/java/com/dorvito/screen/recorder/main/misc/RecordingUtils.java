/*
 * Static helpers for the recording library. They name new video files, strip characters not
 * allowed in file names, record saved videos and images in VideoPersistence and announce them
 * through local broadcasts, and once every seven local days drop records whose files no longer
 * exist. Video saving runs on a ThreadUtils worker, while image saving runs on the caller's
 * thread.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class RecordingUtils {
    
    /**
     * The timestamp has one-second resolution in the default time zone, so two calls within the
     * same second return the same path. Returns null when the edit root directory is unavailable.
     */
    public static String newVideoPath() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String timestamp = formatter.format(curDate);

        String path = RecordingPaths.VideoEditPaths.getRootDir();
        if (path != null) {
            path = path + File.separator + timestamp + ".mp4";
            return path;
        } else {
            return null;
        }
    }

    public static String sanitizeFileName(String fileName) {
        // Removes each of \ / : * ? < > | and the double quote; for example "a/b:c?.mp4" becomes
        // "abc.mp4".
        return Pattern.compile("[\\\\/:*?<>|\"]").matcher(fileName).replaceAll("");
    }

    public static void saveVideo(Context context, String path, boolean isMark, boolean isPromo) {
        // Passes no ad data: set id 0, null ids and empty strings, so no business attribute is
        // set.
        saveVideoDetailed(context, path, isMark,
                isPromo, 0L, null, "", "", "");
    }

    public static void saveVideoDetailed(Context context, String path, boolean isMark, boolean isPromo, long adSetId,
                                         long[] adIds, String adName, String adDesc, String businessType) {
        // Everything below runs on the worker, so the method returns before the record exists. The
        // duration is read from the file and used for both the MediaStore entry and the record.
        ThreadUtils.execute(() -> {
            MediaEntity me = new MediaEntity();
            me.setPath(path);
            long duration = FileHelper.getVideoDuration(path);
            me.setDurationMs(duration);

            MediaStoreHelper.saveVideo(context, path, duration);

            // Creation time is stored in seconds, not milliseconds.
            long time = System.currentTimeMillis() / 1000;
            me.setCreateTime(time);
            me.setWatermark(isMark);
            // "IMPRESSION" maps to 1 and "SALE" to 2; any other value leaves the attribute unset.
            if (!TextUtils.isEmpty(businessType)) {
                if (TextUtils.equals(businessType, "IMPRESSION")) {
                    me.setBusinessAttribute(1);
                } else if (TextUtils.equals(businessType, "SALE")) {
                    me.setBusinessAttribute(2);
                }
            }
            me.setAdSetId(adSetId);
            me.setAdId(adIds);
            me.setAdName(adName);
            me.setAdDesc(adDesc);

            // Any record stored under this path is removed before saving, which keeps one entry
            // per path when a video is saved again.
            VideoPersistence.deleteByPath(path);
            VideoPersistence.save(me);

            // Broadcast only after persistence, so receivers that read VideoPersistence find the
            // new entry.
            Intent intent = new Intent("com.dorvito.screen.recorder.action.VIDEO_CREATED");
            intent.putExtra("key_video_path", path);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
    }

    public static void saveImage(Context context, String path, boolean isMark) {
        MediaEntity me = new MediaEntity();
        me.setPath(path);
        // A zero duration is stored for images; unlike videos there is no delete-by-path and no
        // MediaStore insert.
        me.setDurationMs(0L);
        long time = System.currentTimeMillis() / 1000;
        me.setCreateTime(time);
        me.setWatermark(isMark);
        VideoPersistence.save(me);

        Intent intent = new Intent("com.dorvito.screen.recorder.action.ADD_NEW_IMAGE");
        intent.putExtra("key_image_path", path);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static void cleanUpVideoData(Context context) {
        long lastTime = AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getLastVideoCleanTime();
        long currentTime = System.currentTimeMillis();
        // Adding the zone offset before dividing puts day boundaries at local midnight. For
        // example, a last clean on local day N and a call on day N+6 give an interval of 6 and
        // return; on day N+7 the cleanup runs.
        long lastDay = (lastTime + TimeZone.getDefault().getOffset(lastTime)) / DateUtils.DAY_IN_MILLIS;
        long currentDay = (currentTime + TimeZone.getDefault().getOffset(currentTime)) / DateUtils.DAY_IN_MILLIS;
        long intervalDay = currentDay - lastDay;
        if (intervalDay < 7) {
            return;
        }
        // Collects the paths of records whose files are missing and deletes them in one call; the
        // list named ids holds paths.
        Thread deleteUselessVideoData = new Thread(() -> {
            List<MediaEntity> list = VideoPersistence.getAll();
            ArrayList<String> ids = new ArrayList<>();
            if (list != null && list.size() > 0) {
                for (MediaEntity entity : list) {
                    String filePath = entity.getPath();
                    File file = new File(filePath);
                    if (!file.exists()) {
                        ids.add(filePath);
                    }
                }
            }
            if (ids.size() > 0) {
                VideoPersistence.deleteAll(ids);
            }
            // Stores the time captured before the thread started, and only after the scan, so a
            // scan that throws leaves the old time and the next call tries again.
            AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setLastVideoCleanTime(currentTime);
        }, "deleteUselessVideoData");
        deleteUselessVideoData.start();
    }
}
