/*
 * Receives play and add taps from music rows; isOnline is false from AudioItemViewHolder and true
 * from OnlineMusicViewHolder.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter.holder;

import com.dorvito.screen.recorder.main.picture.picker.loader.AudioItem;

public interface MusicActionListener {
    void onAddClick(boolean isOnline, int position, int index, AudioItem musicItem);
    void onPlayClick(boolean isOnline, int position, int index, AudioItem musicItem);
}
