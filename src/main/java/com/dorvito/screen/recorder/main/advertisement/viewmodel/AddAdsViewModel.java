/*
 * Holds one string-valued LiveData for ad state. The constructor creates it and the getter hands
 * it out, so callers can observe it or post to it.
 */
package com.dorvito.screen.recorder.main.advertisement.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;

public class AddAdsViewModel extends ViewModel {

    private MutableLiveData<String> adState;

    public AddAdsViewModel(){
        if (adState == null) {
            adState = new MutableLiveData<>();
        }
    }

    public MutableLiveData<String> getAdState() {
        return adState;
    }
}
