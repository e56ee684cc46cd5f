/*
 * Lists the device's storage volumes as StorageVolumeInfo wrappers. create() fetches the
 * StorageManager system service. getVolumes uses the public getStorageVolumes on API 24 and later
 * and a reflective getVolumeList call below that, and it returns an empty list when the service is
 * missing.
 */
package com.dorvito.capturefree.recorder.base.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeManager {

    public static StorageVolumeManager create(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        return new StorageVolumeManager(storageManager);
    }

    private StorageManager storageManager;

    private StorageVolumeManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public List<StorageVolumeInfo> getVolumes() {
        List<StorageVolumeInfo> infos;
        // A null system service yields an empty list, not null.
        if (storageManager == null) {
            return new ArrayList<>();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            infos = getVolumesApi24();
        } else {
            infos = getVolumesLegacy();
        }
        return infos;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public List<StorageVolumeInfo> getVolumesApi24() {
        List<StorageVolumeInfo> list = new ArrayList<>();
        for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {
            list.add(new StorageVolumeInfo(storageVolume));
        }
        return list;
    }

    public List<StorageVolumeInfo> getVolumesLegacy() {
        List<StorageVolumeInfo> list = new ArrayList<>();
        try {
            // getVolumeList is called by reflection and its result is expected to be an array;
            // Array.getLength throws if it is not.
            Object value = storageManager.getClass().getMethod("getVolumeList").invoke(storageManager);
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                Object object = Array.get(value, i);
                list.add(new StorageVolumeInfo(object));
            }
        } catch (Throwable ignored) {

        }
        // Any failure is swallowed, so the list holds whatever volumes were wrapped before the
        // failure, possibly none.
        return list;
    }

}
