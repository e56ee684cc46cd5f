/*
 * Hands out one Gson instance with default builder settings.
 */
package com.dorvito.capturefree.recorder.base.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Provide a convenience class for GSON creation.
 */
public class GsonProvider {
    
    private static Gson gson;

    /**
     * Created on the first call and reused afterwards.
     */
    public static Gson getGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();

            gson = builder.create();
        }
        return gson;
    }
}
