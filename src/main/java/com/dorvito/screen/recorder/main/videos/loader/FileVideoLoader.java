/*
 * Turns the recording files that MediaScanner lists into type-5 cards, sorted newest first by
 * modification time. The file still being recorded is skipped by matching the current output name,
 * without ".mp4", against each file name. Each remaining file becomes a FileItem with its path,
 * name, size and timestamp. FileItem equality depends on the path alone.
 */
package com.dorvito.screen.recorder.main.videos.loader;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.module.media.MediaScanner;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileVideoLoader {

    public ArrayList<CardItem> load (Context ctx) {

        List<File> files = MediaScanner.listRecordingFiles();
        ArrayList<CardItem> list = new ArrayList<>();
        // Null when there is no output path or the path has no ".mp4", and then no file is
        // skipped.
        String recordingName = getCurrentRecordingName(ctx);
        for (File file : files) {
            // skip the file that is still being recorded
            if (!TextUtils.isEmpty(recordingName) && file.getName().contains(recordingName)) {
                continue;
            }
            CardItem card = new CardItem();
            // card type of a video read from a file
            card.setType(5);
            card.setData(buildFileItem(file));
            list.add(card);
        }

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareCards((CardItem) o1, (CardItem) o2);
            }

            public int compareCards(CardItem o1, CardItem o2) {
                long t1 = ((FileItem) o1.getData()).lastModified;
                long t2 = ((FileItem) o2.getData()).lastModified;
                // The difference is clamped to -1..1 before the int cast, so large millisecond
                // gaps cannot overflow. For example, t1=1000 and t2=5000 give 4000, clamped to 1,
                // so o2 sorts first.
                long diff = Math.max(Math.min(t2 - t1, 1), -1);
                return (int) diff;
            }
        });

        return list;
    }

    private static FileItem buildFileItem (File file) {

        FileItem fileItem = new FileItem();
        fileItem.path = file.getAbsolutePath();
        fileItem.name = file.getName();
        fileItem.size = file.length();
        fileItem.lastModified = file.lastModified();
        // The marker is searched for in the full absolute path, not just the name.
        fileItem.hasViMarker = fileItem.path.contains("_vi_");
        fileItem.kind = 0;
        return fileItem;
    }

    private static String getCurrentRecordingName (Context ctx) {

        String path = ScreenRecordManager.getInstance(ctx).getOutputPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        String name = file.getName();
        // The last ".mp4" is the cut point (case-sensitive), so "clip.mp4" gives "clip".
        int idx = name.lastIndexOf(".mp4");
        if (idx < 0) {
            return null;
        }
        return name.substring(0, idx);
    }

    public static class FileItem {

        public String  path;
        public String  name;
        public long    size;
        public long    lastModified;
        public boolean hasViMarker;
        public int     kind;
        public int     index;

        public boolean selected = false;

        /**
         * Size, time and selection are ignored; two items whose paths are both null also count as
         * equal under TextUtils.equals.
         */
        @Override
        public boolean equals(Object obj) {

            if (!(obj instanceof FileItem)) {
                return false;
            }
            FileItem that = (FileItem) obj;
            return TextUtils.equals(this.path, that.path);
        }
    }
}
