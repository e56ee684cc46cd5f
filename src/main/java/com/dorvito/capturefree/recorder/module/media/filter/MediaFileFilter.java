/*
 * File filter for a media listing: it rejects lost+found, hidden and unreadable entries, lets
 * other directories through, and keeps regular files only when their lowercased extension is in
 * the list chosen by type.
 */
package com.dorvito.capturefree.recorder.module.media.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class MediaFileFilter implements FileFilter {
    private static final String[] VIDEO_EXTENSIONS = new String[] { "mp4"};
    private static final String[] IMAGE_EXTENSIONS = new String[] { "jpg", "png", "gif" };

    private ArrayList<String> extensions;

    public MediaFileFilter(int fileType){
        if (extensions == null) {
            extensions = new ArrayList<String>();
        }

        // Type 0 lists mp4, type 1 jpg, png and gif; any other type leaves the list empty, so only
        // directories pass.
        if(fileType == 0) {
            Collections.addAll(extensions, VIDEO_EXTENSIONS);
        } else if(fileType == 1) {
            Collections.addAll(extensions, IMAGE_EXTENSIONS);
        }

    }

    @Override
    public boolean accept(File file) {
        // main phone storage: filter out system subdir
        if (file.isDirectory()
                && ("lost+found".equals(file.getName()))) {
            return false;
        }

        // skip hidden and unreadable files
        if (file.getName().startsWith(".") || !file.canRead()) {
            return false;
        }

        // Anything that is not a regular file and survived the checks above is accepted.
        if (!file.isFile()) {
            return true;
        }

        String name = file.getName();
        // With no dot, lastIndexOf gives -1, so the whole name is used; "Clip.MP4" gives "mp4".
        String extension = name.substring(Math.min(name.length(), name.lastIndexOf('.') + 1)).toLowerCase();

        if(extension.contains("gif")){
            if(file.length() <= 1024){
                return false;
            }
        }

        return extensions.contains(extension);
    }
}
