/*
 * Builds a display VideoInfo from a video path or a MediaEntity by copying the entity's fields and
 * adding the file name, title and size. It also sets a classify value chosen by the name of the
 * immediate parent folder. createFromPath goes through MediaScanner.buildEntity first, so a stored
 * record or a MediaStore lookup supplies the time and duration. Both methods return null for a
 * missing file.
 */
package com.dorvito.capturefree.recorder.module.media;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;

import java.io.File;

public class VideoInfoFactory {

    public static VideoInfo createFromPath(Context context, String path) {
        MediaEntity entity = MediaScanner.buildEntity(context, new File(path));
        if (entity == null) {
            return null;
        }
        return createFromEntity(entity);
    }

    public static VideoInfo createFromEntity(MediaEntity entity) {
        String videoPath = entity.getPath();
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            return null;
        }

        String videoName = videoFile.getName();
        // Only the last extension is dropped from the title: "clip.mp4" gives "clip" and "a.b.mp4"
        // gives "a.b".
        int idx = videoName.lastIndexOf(".");
        int x = idx;
        // A name without extension keeps its full text as title
        if (x < 0) {
            x = videoName.length();
        }
        String videoTitle = videoName.substring(0, x);

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setPath(videoPath);
        videoInfo.setFileName(videoName);
        videoInfo.setFileTitle(videoTitle);
        videoInfo.setDurationMs(entity.getDurationMs());
        videoInfo.setFileSize(videoFile.length());
        videoInfo.setCreateTime(entity.getCreateTime());
        videoInfo.setWatermark(entity.isWatermark());
        videoInfo.setRepaired(false);

        File parentFile = videoFile.getParentFile();
        String parentName = parentFile == null ? "" : parentFile.getName();

        videoInfo.setBusinessAttribute(entity.getBusinessAttribute());
        videoInfo.setAdSetId(entity.getAdSetId());
        videoInfo.setAdId(entity.getAdId());
        videoInfo.setAdName(entity.getAdName());
        videoInfo.setAdDesc(entity.getAdDesc());
        videoInfo.setSubmittedPromoteUrl(entity.isSubmittedPromoteUrl());

        // Folder names match exactly and case-sensitively, and a video in any other folder keeps
        // classify 0. Repaired and ProductionVideo share classify 1 with recordmaster; Repaired
        // additionally flips the repaired flag.
        if (TextUtils.equals(File.separator + parentName, "/recordmaster")) {
            videoInfo.setClassify(1);
        } else if (TextUtils.equals(File.separator + parentName, "/VideoEdit")) {
            videoInfo.setClassify(2);
        } else if (TextUtils.equals(File.separator + parentName, "/Repaired")) {
            videoInfo.setClassify(1);
            videoInfo.setRepaired(true);
        } else if (TextUtils.equals(File.separator + parentName, "/ProductionVideo")) {
            videoInfo.setClassify(1);

            // The displayed title and name are replaced while the path stays unchanged. With the
            // entity's default empty adName the title is just "Promotion_for_", and renaming is
            // switched off for these entries.
            String vt = "Promotion_for_" + videoInfo.getAdName();
            videoInfo.setFileTitle(vt);
            String vn = vt + ".mp4";
            videoInfo.setFileName(vn);
            videoInfo.setCanRename(false);
        }
        return videoInfo;
    }

}
