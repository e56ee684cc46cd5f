/*
 * Stores or clears the currently selected promotion. The id goes through the repository's
 * selected-id LiveData, whose overrides also persist it, and the remaining fields are written one
 * by one into ReceiveAdConfig.
 */
package com.dorvito.capturefree.recorder.module.receivead.content.repository;

import android.content.Context;

import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.content.model.AdContentData;
import com.dorvito.screen.recorder.utils.Logger;

public class CurrentAdContentHelper {
    public static void saveCurrent(Context context, AdContentData content) {
        Logger.d("CurrentAdContent", "CurrentContentHelper save \n" + "currentTime" + System.currentTimeMillis() / 1000L + "\nstartTime:" + content.startTime / 1000L + "\nendTime" + content.endTime / 1000L);
        ReceiveAdConfig config = ReceiveAdConfig.getInstance(context);
        // postValue allows this to run off the main thread. The repository's override writes the
        // id to config at once, while observers only see it on a later main-thread dispatch.
        PromotionContentRepository.getInstance().getSelectedIdLiveData().postValue(content.id);
        config.setAdCategory(content.type);
        config.setAdRegion(content.title);
        config.setRecvDescStartTime(content.startTime);
        config.setRecvDescEndTime(content.endTime);
        config.setRecvDescription(content.imageUrl);
        config.setSelectedVideoDetailShown(content.enabled);
        config.setRecvAdEnabled(true);
    }

    public static void clearCurrent(Context context) {
        ReceiveAdConfig config = ReceiveAdConfig.getInstance(context);
        // Id 0 marks no selection. PromotionContentActivity turns it into RESULT_CANCELED, and
        // syncTimeShow skips validation for it.
        PromotionContentRepository.getInstance().getSelectedIdLiveData().postValue(0L);
        config.setAdCategory("");
        config.setAdRegion("");
        config.setRecvDescStartTime(0L);
        config.setRecvDescEndTime(0L);
        config.setRecvDescription("");
        config.setSelectedVideoDetailShown(false);
        config.setRecvAdEnabled(false);
    }
}
