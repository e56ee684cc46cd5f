package com.dorvito.screen.recorder.main.picture.picker.music;

import android.os.Bundle;

public class FragmentFactory {

    // Type 0 is video; anything else (default 2) is treated as images
    public static MediaPickerFragment createFragment(Bundle args) {
        int type = args.getInt("DATA_TYPE", 2);
        return type == 0 ? VideoPickerFragment.newInstance(args) : ImagePickerFragment.newInstance(args);
    }

    /**
     * Uses the same rule as createFragment: only type 0 gives the video tag, and every other value
     * gives the image tag.
     */
    public static String getFragmentTag(int type) {
        return type == 0 ? "video_fragment" : "image_fragment";
    }

}
