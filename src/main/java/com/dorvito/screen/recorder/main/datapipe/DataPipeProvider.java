/*
 * Lazily creates one shared instance that holds the application context. Pipe-id lookups and
 * listener setup are forwarded to DataPipeRouter with that context, while the static setup passes
 * its caller's context straight through without using the instance.
 */
package com.dorvito.screen.recorder.main.datapipe;

import android.content.Context;

public class DataPipeProvider {

    private static DataPipeProvider instance;
    private Context appContext;

    /**
     * After the first call, the context argument is ignored and the first instance is returned.
     */
    public static DataPipeProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (DataPipeProvider.class) {
                if (instance == null) {
                    instance = new DataPipeProvider(context);
                }
            }
        }

        return instance;
    }

    private DataPipeProvider(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void register() {
        DataPipeRouter.setup(appContext);
    }

    public String getPipeId(int dataPipeId) {
        return DataPipeRouter.getPipeId(appContext, dataPipeId);
    }

    public static void setup(Context context) {
        DataPipeRouter.setupAfterInit(context);
    }
}
