/*
 * Turns a list of file paths into two parallel strings: one holds hashes of the paths and the
 * other holds their file names, both joined by the same separator.
 */
package com.dorvito.screen.recorder.main.picture.picker.util;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class FileKeyUtils {

    /**
     * Joins the hashes of the lower-cased paths and the file names into two strings,
     * each entry separated by "','".
     */
    public static Pair<String, String> buildKeyPair(List<String> filePaths) {
        String keys = "";
        String values = "";
        // Null or empty entries add nothing. For example, "/A/x.png" and "/b/y.png" give the two
        // path hashes joined by "','", and "x.png','y.png".
        for (int i = 0; i < filePaths.size(); i++) {
            String path = filePaths.get(i);
            if (!TextUtils.isEmpty(path)) {
                File savedFile = new File(path);
                String name = savedFile.getName();
                // Lower-casing the path first gives the same hash to paths that differ only in
                // case.
                keys += path.toLowerCase().hashCode();
                values += name;
                if (i < filePaths.size() - 1) {
                    keys += "','";
                    values += "','";
                }
            }
        }
        return new Pair<String, String>(keys, values);
    }
}
