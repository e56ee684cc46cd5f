/*
 * Groups manifest permission names into arrays that can be passed in one call to methods taking
 * permission arrays, such as RequestBuilder.setPermissions.
 */
package com.dorvito.capturefree.recorder.base.andpermission;

import android.Manifest;

/**
 * <p>Permissions group.</p>
 */
public final class Permissions {


    /**
     * STORAGE holds both read and write external storage, so a check over it needs both.
     */
    public static final class Group {

        /**
         * CAMERA Permission.
         */
        public static final String[] CAMERA = {
                Manifest.permission.CAMERA,
        };

        /**
         * RECORD_AUDIO Permission.
         */
        public static final String[] RECORD_AUDIO = {
                Manifest.permission.RECORD_AUDIO,
        };

        /**
         * STORAGE Permission.
         */
        public static final String[] STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };





    }


}
