/*
 * Exposes a list of time-show items and the shared selected-id LiveData to a UI, and saves the
 * user's per-type ad toggles. getTimeShowItems asks TimeShowRepository for the list once and
 * caches it for the ViewModel's lifetime. applyTimeShowSelection saves the entities and reports
 * which of the four ad types are enabled. When every type is off and the edited id is the one
 * currently selected, it also clears the current ad content and shows a toast.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.content.repository.CurrentAdContentHelper;
import com.dorvito.capturefree.recorder.module.receivead.content.repository.PromotionContentRepository;
import com.dorvito.capturefree.recorder.module.receivead.content.PromotionReporter;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.download.TimeShowRepository;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoEntity;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowItem;
import com.dorvito.screen.recorder.ui.ToastUtils;

import java.util.List;

public class TimeShowViewModel extends ViewModel {

    /**
     * Null until the first getTimeShowItems call, then reused by every later call.
     */
    private LiveData<List<TimeShowItem>> timeShowItems;

    /**
     * Only the first call's selectedId and promoId reach the repository; a later call with a
     * different id still returns the LiveData built for the first one.
     */
    public LiveData<List<TimeShowItem>> getTimeShowItems(long selectedId, String promoId) {
        if (timeShowItems == null) {
            TimeShowRepository repository = TimeShowRepository.getInstance();
            timeShowItems = repository.loadTimeShowItems(selectedId, promoId);
        }
        return timeShowItems;
    }

    /**
     * Fetches the repository's LiveData on each call, so every caller observes the same selected
     * id.
     */
    public MutableLiveData<Long> getTimeLiveData() {
        PromotionContentRepository repository = PromotionContentRepository.getInstance();
        return repository.getSelectedIdLiveData();
    }

    /**
     * A null list returns at once: nothing is saved, reported or cleared.
     */
    public void applyTimeShowSelection(Context appContext, List<TimeShowAdInfoEntity> items, long selectedIdInTimeShow, String selectedPromoIdInTimeShow) {
        if (items == null) {
            return;
        }
        TimeShowRepository.getInstance().saveTimeShowEntities(items);

        // Each flag starts false, so a type absent from items counts as disabled; if a type
        // appears twice, the later entry wins.
        boolean introOutroEnable = false;
        boolean logoEnable = false;
        boolean videoOnVideoEnable = false;
        boolean livePauseEnable = false;
        for (TimeShowAdInfoEntity item : items) {
            String adInfoType = item.getAdInfoType();
            if ("intro_outro".equals(adInfoType)) {
                introOutroEnable = item.isAdInfoEnable();
            } else if ("logo".equals(adInfoType)) {
                logoEnable = item.isAdInfoEnable();
            } else if ("video_on_video".equals(adInfoType)) {
                videoOnVideoEnable = item.isAdInfoEnable();
            } else if ("live_pause".equals(adInfoType)) {
                livePauseEnable = item.isAdInfoEnable();
            }
        }
        PromotionReporter.reportSaveSuccess(selectedPromoIdInTimeShow, introOutroEnable, logoEnable, videoOnVideoEnable, livePauseEnable);

        // Reached only when all four types are disabled.
        if (!(introOutroEnable || logoEnable || videoOnVideoEnable || livePauseEnable)) {
            MutableLiveData<Long> liveData = getTimeLiveData();
            Long oldSelectedId = liveData.getValue();
            // The null check avoids unboxing a null Long; the comparison then unboxes and compares
            // values. Example: selected id 5 and edited id 5 clears the current content; selected
            // 5 and edited 7 leaves it alone.
            if (oldSelectedId != null && oldSelectedId == selectedIdInTimeShow) {
                CurrentAdContentHelper.clearCurrent(appContext);
                ToastUtils.showLong(com.dorvito.capturefree.recorder.R.string.durec_receive_ad_timeshow_not_choice);
            }
        }
    }
}
