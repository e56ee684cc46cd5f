/*
 * Wraps one storage volume object, taken from either the public list or a reflective one, and
 * derives its path and two flags from it. Every query goes through getPath, which calls the
 * volume's getPath method by reflection and yields null on any failure. The two flags then treat a
 * null path or a missing directory as false.
 */
package com.dorvito.capturefree.recorder.base.storage;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Method;

public class StorageVolumeInfo {

    /**
     * Either a StorageVolume or an element of the reflective volume array; it is kept as Object so
     * that both API paths fit.
     */
    private Object volume;

    public StorageVolumeInfo(Object volume) {
        this.volume = volume;
    }

    public String getPath() {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            path = getPathApi24();
        } else {
            path = getPathLegacy();
        }
        return path;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public String getPathApi24() {
        String ret = null;
        // On API 24 and later, an object that is not a StorageVolume instance gives null here.
        if (volume instanceof StorageVolume) {
            StorageVolume storageVolume = (StorageVolume) volume;
            try {
                Method mid = storageVolume.getClass().getMethod("getPath");
                ret = (String) mid.invoke(storageVolume);
            } catch (Exception e) {
                ret = null;
            }
        }
        return ret;
    }

    public String getPathLegacy() {
        String ret = null;
        if (volume == null) {
            return ret;
        }
        try {
            // The method is looked up on the StorageVolume class by name, so invoking it on an
            // object of another class throws, and null is returned.
            Class clazz = Class.forName("android.os.storage.StorageVolume");
            Method mid = clazz.getMethod("getPath");
            ret = (String) mid.invoke(volume);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    public boolean isRemovable() {
        String path = getPath();
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A missing directory returns false before Environment is asked about the path.
        if (file.exists() == false) {
            return false;
        }
        boolean ret = false;
        try {
            // Environment throws for a path that is not a storage device; that exception, like any
            // other, becomes false.
            ret = Environment.isExternalStorageRemovable(file);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    public boolean isEmulated() {
        String path = getPath();
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.exists() == false) {
            return false;
        }
        boolean ret = false;
        try {
            ret = Environment.isExternalStorageEmulated(file);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

}
