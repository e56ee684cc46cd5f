/*
 * Keeps one AdMediator per placement for the whole process, created on first request under a
 * static lock. The first call also creates the AdTrigger from the application context, and each
 * new mediator is registered with it to receive network and lifecycle events.
 */
package com.dorvito.screen.recorder.main.advertisement;

import android.content.Context;

import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.HashMap;

public class AdMediatorRegistry {
    private static final Object lock = new Object();
    private static HashMap<AdPlacement, AdMediator> mediators = new HashMap<>();
    private static AdTrigger trigger;

    /**
     * 获取指在广告位的Mediator
     *
     * @param context
     * @param placement
     * @return
     */
    public static AdMediator getAdMediator(Context context, AdPlacement placement) {
        synchronized (lock) {
            //1 创建全局的AdTrigger
            if (trigger == null) {
                trigger = new AdTrigger(context.getApplicationContext());
            }

            //2 如果已经创建了
            if (mediators.containsKey(placement)) {
                // Later calls return the cached mediator whatever context they pass, since the
                // mediator holds only the application context.
                return mediators.get(placement);
            }
            Logger.debug("AdMediator", "getAdMediator Create Mediator for Placement: " + placement.getKey());
            //3 没有就将其创建
            Context applicationContext = context.getApplicationContext();
            // Creation and insertion happen under the lock, so two threads asking for the same
            // placement get the same mediator.
            AdMediator adMediator = new AdMediator(applicationContext, placement);
            mediators.put(placement, adMediator);
            trigger.registerMediator(adMediator);
            return adMediator;
        }
    }
}
