/*
 * Forwards each list value emitted to it to LocalPromotionVideoAdapter.setVideos, and is created
 * through a static factory that keeps the constructor private.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo;

import android.arch.lifecycle.Observer;

import com.dorvito.capturefree.recorder.module.receivead.myvideo.adapter.LocalPromotionVideoAdapter;

import java.util.List;

final class PromotionVideoListObserver implements Observer {
    private final LocalPromotionVideoAdapter adapter;

    private PromotionVideoListObserver(LocalPromotionVideoAdapter adapter) {
        this.adapter = adapter;
    }

    static Observer create(LocalPromotionVideoAdapter adapter) {
        return new PromotionVideoListObserver(adapter);
    }

    @Override
    public void onChanged(Object o) {
        // The raw value is cast to List, so a non-List value would throw ClassCastException.
        adapter.setVideos((List) o);
    }
}
