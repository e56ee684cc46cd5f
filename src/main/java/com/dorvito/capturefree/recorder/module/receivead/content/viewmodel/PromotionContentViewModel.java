/*
 * Exposes promotion content and the selected promotion id to the UI. The item LiveData is fetched
 * from the repository on the first getItems call and then cached for this ViewModel's lifetime.
 * The selected-id LiveData is taken from the repository afresh on every call.
 */
package com.dorvito.capturefree.recorder.module.receivead.content.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.dorvito.capturefree.recorder.module.receivead.content.repository.PromotionContentRepository;
import com.dorvito.capturefree.recorder.module.receivead.content.model.ContentItem;

import java.util.List;

public class PromotionContentViewModel extends ViewModel {

    private LiveData<List<ContentItem>> items;

    public LiveData<List<ContentItem>> getItems() {
        if (items == null) {
            items = PromotionContentRepository.getInstance().fetchPromotionContent();
        }
        return items;
    }

    public MutableLiveData<Long> getSelectedIdLiveData() {
        return PromotionContentRepository.getInstance().getSelectedIdLiveData();
    }

}
