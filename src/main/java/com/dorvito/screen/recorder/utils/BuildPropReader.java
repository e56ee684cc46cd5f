/*
 * Reads the system partition's build.prop into a Properties table once and answers key lookups
 * from it; callers get the shared reader from getInstance, then call getProperty.
 */
package com.dorvito.screen.recorder.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

class BuildPropReader {
    private static BuildPropReader instance;

    private final Properties properties = new Properties();

    private BuildPropReader() throws IOException {
        properties.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * If loading throws, the IOException reaches the caller and instance stays null, so the next
     * call tries again.
     */
    public static BuildPropReader getInstance() throws IOException {
        if (instance == null) {
            synchronized (BuildPropReader.class) {
                if (instance == null) {
                    instance = new BuildPropReader();
                }
            }
        }
        return instance;
    }
}
