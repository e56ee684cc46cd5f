/*
 * Reads a whole file from the "wifitrans" asset folder as text and returns it, or returns "" if
 * opening or reading fails.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import android.content.Context;
import android.content.res.AssetManager;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class AssetLoader {
    private char[] buffer;
    private StringBuilder content;

    public String loadAsset(String fileName) {
        Context context = DuRecorderApplication.getAppContext();
        AssetManager assetManager = context.getAssets();
        String content = "";
        // The buffer and builder are reset on every call, so earlier loads never leak into the
        // result. Concurrent calls on one instance would share them.
        buffer = new char[1024];
        this.content = new StringBuilder();
        try {
            InputStream is = assetManager.open("wifitrans/" + fileName);
            // Decodes the bytes with the platform default charset.
            Reader reader = new InputStreamReader(is);
            int numRead;
            while ((numRead = reader.read(buffer)) != -1) {
                this.content.append(buffer, 0, numRead);
            }
            content = this.content.toString();
            Logger.info("AssetLoader", "FileName:" + fileName);
            // Logs the full file content, so large assets produce large log entries.
            Logger.info("AssetLoader", "Content:" + content);
        } catch (IOException e) {
            Logger.error("AssetLoader", "A IO exception occur when load file " +
                    fileName);
            Logger.error("AssetLoader", "Detail" + e);
        }
        // Still "" when an IOException was caught, even if part of the file had already been read.
        return content;
    }
}
