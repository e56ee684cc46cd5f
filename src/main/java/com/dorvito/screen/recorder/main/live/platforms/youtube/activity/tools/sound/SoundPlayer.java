/*
 * Plays one of a fixed list of raw sound resources for live-tool events, picking the list index
 * from the user's stored subscribe or donation sound choice. The shared SoundPool and the
 * index-to-resource list are built together on the first playable request and kept for the life of
 * the process. Index 0 means silence and never reaches the pool.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import appstacks.message.R;

import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

import java.util.ArrayList;
import java.util.List;

public class SoundPlayer {
    private static SoundPool soundPool;
    private static List<Integer> soundIds = new ArrayList<>();
    public static int TYPE_ONE = 1;
    public static int TYPE_TWO = 2;
    public static int TYPE_THREE = 3;

    private static void loadSounds() {
        if (soundPool == null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            // Only one stream is allowed, so starting a sound while another is still playing makes
            // the pool drop one of them.
            soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(1).build();

            // index 0 stands for no sound
            soundIds.add(0);
            soundIds.add(R.raw.abc_action_bar_home_description);
            soundIds.add(R.raw.abc_action_bar_up_description);
            soundIds.add(R.raw.abc_action_menu_overflow_description);
            soundIds.add(R.raw.abc_action_mode_done);
            soundIds.add(R.raw.abc_activity_chooser_view_see_all);
            soundIds.add(R.raw.abc_activitychooserview_choose_application);
            soundIds.add(R.raw.abc_font_family_body_1_material);
            soundIds.add(R.raw.abc_font_family_button_material);
        }

    }

    public static void playSound(final Context context, final int selectedIndex) {
        if (selectedIndex == 0) return;

        loadSounds();

        // Any index past the last entry (8) throws IndexOutOfBoundsException. Each call loads the
        // resource again and plays it once, at full volume on both channels, with no loop and at
        // normal rate, after the load completes.
        final int soundId = soundIds.get(selectedIndex);
        final int loadedId = soundPool.load(context, soundId, 2);
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            soundPool.play(loadedId, 1, 1, 0, 0, 1);
        });
    }

    public static void playSoundOfType(Context context, int type) {
        // Type 1 reads the subscribe choice and types 2 and 3 read the donation choice. Any other
        // type keeps 0 and plays nothing. For example, TYPE_TWO with a stored choice of 3 plays
        // the third resource added to the list.
        int selectedIndex = 0;
        if (type == TYPE_ONE) selectedIndex = LiveToolsPrefs.getInstance(context).getNewMsgAudioSubscribe();
        else if (type == TYPE_TWO || type == TYPE_THREE)
            selectedIndex = LiveToolsPrefs.getInstance(context).getNewMsgAudioDonation();
        playSound(context, selectedIndex);
    }
}
