/*
 * Wraps the system clipboard, reached through the application context, to put labelled plain text
 * on it, read the text of its first item, or overwrite it with an empty plain-text clip.
 */
package com.dorvito.screen.recorder.main.scene.promotion;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.dorvito.screen.recorder.DuRecorderApplication;

public class ClipboardHelper {

    public static void copyToClipboard(String label, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) DuRecorderApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, text);
        // A null clipboard service makes the copy a silent no-op.
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    /**
     * Returns null when there is no primary clip or it has zero items; otherwise it returns the
     * first item's text, which is itself null when that item holds no text.
     */
    public static CharSequence getClipboardText() {
        ClipboardManager cmb = (ClipboardManager) DuRecorderApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = cmb.getPrimaryClip();

        if(clipData == null){
            return null;
        }
        // 粘贴板有数据，返回不为null
        ClipData.Item item = null;
        if(clipData.getItemCount() > 0){
            item = clipData.getItemAt(0);
        }

        if(item == null){
            return null;
        }
        return item.getText();
    }

    public static void clearClipboard(){
        ClipboardManager cmb = (ClipboardManager) DuRecorderApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Clearing replaces the primary clip with an empty, unlabelled plain-text clip rather than
        // removing it.
        cmb.setPrimaryClip(ClipData.newPlainText(null,""));
    }
}
