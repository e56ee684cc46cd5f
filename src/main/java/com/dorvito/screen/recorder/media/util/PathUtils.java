/*
 * Rewrites a path string into one absolute form by splitting it into segments and folding "." and
 * ".." on a stack.
 */
package com.dorvito.screen.recorder.media.util;

import java.io.File;

/**
 * Path clean-up for the folders the media code watches.
 */
public class PathUtils {

    /**
     * Absolute path without "." or ".." parts, repeated separators or a trailing separator.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        // Backslashes become slashes and runs of slashes split as one. A leading slash yields an
        // empty first part, which is skipped.
        String[] parts = path.replace('\\', '/').split("/+");
        java.util.ArrayDeque<String> stack = new java.util.ArrayDeque<>();
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                // On an empty stack pollLast returns null, so a ".." above the root is dropped:
                // "/../x" becomes "/x". Example: "a//b/./../c" gives a, b, pop b, c, then "/a/c".
                stack.pollLast();
            } else {
                stack.addLast(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : stack) {
            sb.append(File.separator).append(part);
        }
        // No segment left, as for "/" or "..", gives the root separator alone.
        return sb.length() == 0 ? File.separator : sb.toString();
    }

    public static String resolvePath(String path) {
        return normalizePath(path);
    }
}
