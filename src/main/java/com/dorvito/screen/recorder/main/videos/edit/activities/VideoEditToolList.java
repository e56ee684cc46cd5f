/*
 * Builds the edit tool tabs as maps keyed "id", "icon" and "title", in the order they are shown.
 * Each call returns a new mutable list of new maps, so a caller can change it without affecting
 * later results.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities;

import com.dorvito.capturefree.recorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoEditToolList {
    /**
     * Declares no constants; no map built below carries a "new_func_id" key, so the adapter's
     * red-dot lookup never runs for these tools.
     */
    public enum NewFuncId {
        ;
    }

    /**
     * List order is the tab order and differs from id order, e.g. ids 1009 and 1008 sit before
     * 1004; the adapter passes the id, not the position, to its click listener as the item id.
     * HashMap rounds the initial capacity of 3 up to 4, whose resize threshold of 3 holds the
     * three entries without growing.
     */
    public static List<Map<String, Object>> createToolItems() {
        List<Map<String, Object>> items = new ArrayList<>();

        Map<String, Object> trim = new HashMap<>(3);
        trim.put("id", 1000);
        trim.put("icon", R.drawable.durec_edit_video_trim_selector);
        trim.put("title", appstacks.message.R.string.TextAppearance_MaterialComponents_Caption);
        items.add(trim);

        Map<String, Object> removeMid = new HashMap<>(3);
        removeMid.put("id", 1001);
        removeMid.put("icon", R.drawable.durec_edit_video_remove_middle_selector);
        removeMid.put("title", R.string.durec_remove_middle);
        items.add(removeMid);

        Map<String, Object> musicTool = new HashMap<>(3);
        musicTool.put("id", 1002);
        musicTool.put("icon", R.drawable.durec_edit_video_add_music_selector);
        musicTool.put("title", appstacks.message.R.string.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog);
        items.add(musicTool);

        Map<String, Object> captionTool = new HashMap<>(3);
        captionTool.put("id", 1003);
        captionTool.put("icon", R.drawable.durec_edit_video_add_caption_selector);
        captionTool.put("title", appstacks.message.R.string.Base_Widget_AppCompat_ButtonBar_AlertDialog);
        items.add(captionTool);

        Map<String, Object> textTool = new HashMap<>(3);
        textTool.put("id", 1009);
        textTool.put("icon", R.drawable.durec_edit_video_add_picture_selector);
        textTool.put("title", appstacks.message.R.string.Base_Widget_AppCompat_Button_Borderless_Colored);
        items.add(textTool);

        Map<String, Object> introTool = new HashMap<>(3);
        introTool.put("id", 1008);
        introTool.put("icon", R.drawable.durec_edit_video_intro_outro_selector);
        introTool.put("title", appstacks.message.R.string.ThemeOverlay_MaterialComponents_ActionBar);
        items.add(introTool);

        Map<String, Object> bgImageTool = new HashMap<>(3);
        bgImageTool.put("id", 1004);
        bgImageTool.put("icon", R.drawable.durec_edit_video_add_background_image_selector);
        bgImageTool.put("title", appstacks.message.R.string.Base_Widget_AppCompat_PopupMenu_Overflow);
        items.add(bgImageTool);

        Map<String, Object> trim360 = new HashMap<>(3);
        trim360.put("id", 1005);
        trim360.put("icon", R.drawable.durec_edit_video_crop_selector);
        trim360.put("title", appstacks.message.R.string.TextAppearance_AppCompat_Body1);
        items.add(trim360);

        Map<String, Object> speedTool = new HashMap<>(3);
        speedTool.put("id", 1007);
        speedTool.put("icon", R.drawable.durec_edit_video_speed_selector);
        speedTool.put("title", appstacks.message.R.string.ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox);
        items.add(speedTool);

        Map<String, Object> rotateTool = new HashMap<>(3);
        rotateTool.put("id", 1006);
        rotateTool.put("icon", R.drawable.durec_edit_video_rotate_selector);
        rotateTool.put("title", appstacks.message.R.string.TextAppearance_Compat_Notification);
        items.add(rotateTool);

        return items;
    }
}
