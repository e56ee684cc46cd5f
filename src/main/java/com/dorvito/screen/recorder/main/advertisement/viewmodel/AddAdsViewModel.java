package com.dorvito.screen.recorder.main.advertisement.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.p;

public class AddAdsViewModel extends ViewModel {

    /**
     * Created once in the constructor; getAdState always returns this same instance.
     */
    private p<String> adState;

    public AddAdsViewModel(){
        if (adState == null) {
            adState = new p<>();
        }
    }

    public p<String> getAdState() {
        return adState;
    }
}
