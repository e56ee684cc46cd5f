/*
 * Maps music type ids 0 to 9 to Android string resource ids, building the map lazily on the first
 * call to getMusicTypeNames.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import com.dorvito.capturefree.recorder.R;

import java.util.HashMap;
import java.util.Map;

public class MusicTypeNames {
    /**
     * Public and null until getMusicTypeNames first runs, so read it through that getter.
     */
    public static Map<Integer, Integer> musicTypeNames;

    private static void initMusicTypeNames() {
        musicTypeNames = new HashMap<>();
        musicTypeNames.put(0, appstacks.message.R.string.Base_Widget_AppCompat_DrawerArrowToggle_Common);
        musicTypeNames.put(1, R.string.durec_music_type_sad);
        musicTypeNames.put(2, R.string.durec_music_type_happy);
        musicTypeNames.put(3, R.string.durec_music_type_romantic);
        musicTypeNames.put(4, R.string.durec_music_type_dark);
        musicTypeNames.put(5, R.string.durec_music_type_calm);
        musicTypeNames.put(6, R.string.durec_music_type_pop);
        musicTypeNames.put(7, R.string.durec_music_type_rock);
        musicTypeNames.put(8, R.string.durec_music_type_jazz);
        musicTypeNames.put(9, R.string.durec_music_type_electronic);
    }

    public static Map<Integer, Integer> getMusicTypeNames() {
        if (musicTypeNames == null) {
            initMusicTypeNames();
        }
        return musicTypeNames;
    }

    public static int getMusicTypeName(int typeId) {
        // Only keys 0 to 9 exist; any other id gets null from the map, and unboxing that null to
        // int throws NullPointerException.
        return getMusicTypeNames().get(typeId);
    }
}
