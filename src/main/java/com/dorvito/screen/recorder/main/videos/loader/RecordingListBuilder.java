/*
 * Loads all media entities, persists them once as two preference flags dictate, and turns each
 * into a type-1 card holding a VideoInfo, sorted newest first by creation time. Entities for which
 * the factory returns null are dropped.
 */
package com.dorvito.screen.recorder.main.videos.loader;

import android.content.Context;

import com.dorvito.capturefree.recorder.module.media.MediaScanner;
import com.dorvito.capturefree.recorder.module.media.VideoInfoFactory;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.capturefree.recorder.module.video.recovery.LegacyVideoRecovery;
import com.dorvito.screen.recorder.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordingListBuilder {

    public ArrayList<CardItem> build (Context ctx) {

        List<MediaEntity> entities = MediaScanner.loadAll(ctx);
        // This runs before the null filter, so it receives every scanned entity.
        persistOnce(ctx, entities);

        ArrayList<CardItem> list = new ArrayList<>();
        for (MediaEntity entity : entities) {
            VideoInfo video = VideoInfoFactory.createFromEntity(entity);
            if (video == null) {
                continue;
            }
            CardItem local = new CardItem();
            // card type of a locally recorded video
            local.setType(1);
            local.setData(video);
            list.add(local);
        }

        // newest first
        Collections.sort(list, ((o1, o2) -> {
            long t1 = ((VideoInfo) o1.getData()).getCreateTime();
            long t2 = ((VideoInfo) o2.getData()).getCreateTime();
            // Clamped to -1..1 so that large time gaps cannot overflow the int cast; the later
            // creation time sorts first.
            long diff = Math.max(Math.min(t2 - t1, 1), -1);
            return (int) diff;
        }));

        return list;
    }

    private void persistOnce (Context ctx, List<MediaEntity> entities) {

        // First run: save everything and set both flags. If only the install flag is set, the
        // report flag is set first, then everything is saved only if legacy recovery returns
        // false. Once both flags are set, nothing happens.
        if (!AppPreferences.getInstance(ctx).isInstallLogCollected()) {
            VideoPersistence.saveAll(entities);
            AppPreferences.getInstance(ctx).setInstallLogCollected(true);
            AppPreferences.getInstance(ctx).setReportLogCollected(true);
        } else if (!AppPreferences.getInstance(ctx).isReportLogCollected()) {
            AppPreferences.getInstance(ctx).setReportLogCollected(true);
            if (LegacyVideoRecovery.recover()) {
                return;
            }
            VideoPersistence.saveAll(entities);
        }
    }
}
