/*
 * Picks DataPipeRegistry or LegacyDataPipeRegistry by asking FlavorHelper.shouldUseChinaFlavor,
 * and does so anew on every call. The choice is never cached, so it follows whatever that check
 * returns at the moment of each call.
 */
package com.dorvito.screen.recorder.main.datapipe;

import android.content.Context;

import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.screen.recorder.main.datapipe.registry.DataPipeRegistry;
import com.dorvito.screen.recorder.main.datapipe.registry.LegacyDataPipeRegistry;

class DataPipeRouter {
    static void setup(Context context) {
        if (FlavorHelper.shouldUseChinaFlavor(context)) {
            DataPipeRegistry.registerListeners();
        } else {
            LegacyDataPipeRegistry.registerListeners();
        }
    }

    static String getPipeId(Context context, int dataPipeId) {
        if (FlavorHelper.shouldUseChinaFlavor(context)) {
            return DataPipeRegistry.getPipeId(dataPipeId);
        } else {
            return LegacyDataPipeRegistry.getPipeId(dataPipeId);
        }
    }

    /**
     * On the legacy path this step does nothing, because LegacyDataPipeRegistry.prepare has an
     * empty body.
     */
    static void setupAfterInit(Context context) {
        if (FlavorHelper.shouldUseChinaFlavor(context)) {
            DataPipeRegistry.initAsync(context);
        } else {
            LegacyDataPipeRegistry.prepare(context);
        }
    }
}
