/*
 * Turns a scanned MediaEntity into an ImageInfo by copying its path and creation time, then picks
 * an ImageType from the name of the file's immediate parent folder alone.
 */
package com.dorvito.capturefree.recorder.module.media;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.module.media.model.ImageInfo;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;

import java.io.File;

public class ImageInfoFactory {

    public static ImageInfo create(MediaEntity entity) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPath(entity.getPath());
        imageInfo.setCreateTime(entity.getCreateTime());
        File file = new File(entity.getPath());
        String parentName = file.getParentFile() == null ? "" : file.getParentFile().getName();
        // Prefixing the separator turns each test into an exact, case-sensitive match on the
        // folder name, so "/sdcard/RecordMasterEdit/a.png" becomes EDIT; a file in any other
        // folder, or one with no parent, keeps a null type.
        if (TextUtils.equals(File.separator + parentName, "/RecordMasterScreenshots")) {
            imageInfo.setType(ImageInfo.ImageType.ORIGIN);
        } else if (TextUtils.equals(File.separator + parentName, "/RecordMasterEdit")) {
            imageInfo.setType(ImageInfo.ImageType.EDIT);
        } else if (TextUtils.equals(File.separator + parentName, "/GIF")) {
            imageInfo.setType(ImageInfo.ImageType.GIF);
        }
        return imageInfo;
    }

}
