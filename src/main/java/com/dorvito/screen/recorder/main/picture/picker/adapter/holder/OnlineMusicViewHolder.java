/*
 * Shows one online music entry with play and add buttons, each paired with its own spinner, plus a
 * download progress bar. bind resets the row, then sets the play controls from the item's playback
 * state and the add controls from its download state. Taps reach the MusicActionListener with
 * isOnline set to true. As in the local holder, play taps are throttled by a static timestamp
 * shared by all instances.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.loader.AudioItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.utils.Logger;

public class OnlineMusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private AudioItem musicItem;
    private int index;
    private int position;
    /**
     * Null until setListener is called; until then, the null checks drop taps.
     */
    private MusicActionListener listener;

    private TextView nameView;
    private ImageView playButton;
    private ImageView addButton;
    private ProgressBar playLoading;
    private ProgressBar addLoading;
    private ProgressBar downloadProgress;

    public OnlineMusicViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.audio_name);
        playButton = (ImageView) itemView.findViewById(R.id.audio_play);
        addButton = (ImageView) itemView.findViewById(R.id.audio_add);
        playLoading = (ProgressBar) itemView.findViewById(R.id.audio_play_loading);
        addLoading = (ProgressBar) itemView.findViewById(R.id.audio_add_loading);
        downloadProgress = (ProgressBar) itemView.findViewById(R.id.audio_download);
    }

    /**
     * Takes a MediaItem and casts it to AudioItem, so an argument that is not an AudioItem throws
     * ClassCastException here.
     */
    public void bind(MediaItem musicItem, int index, int position) {
        itemView.setOnClickListener(v -> playButton.performClick());
        this.musicItem = (AudioItem) musicItem;
        this.index = index;
        this.position = position;

        // Shows the progress bar at 0 and hides the add spinner first, so a recycled row starts
        // from a known state before updateDownloadState changes it.
        this.downloadProgress.setVisibility(View.VISIBLE);
        this.downloadProgress.setProgress(0);
        this.nameView.setText(this.musicItem.getAlbumArt());
        this.addLoading.setVisibility(View.GONE);
        this.playButton.setOnClickListener(this);
        this.addButton.setOnClickListener(this);
        updatePlayState(this.musicItem);
        // Playback state and download state are handled separately: one drives playButton and
        // playLoading, the other drives addButton, addLoading and downloadProgress.
        updateDownloadState();
    }

    private void updatePlayState(AudioItem audioItem) {
        if (audioItem.getState() == AudioItem.PlaybackState.PREPARED) {
            toggleVisibility(playButton, playLoading, true);
        } else if (audioItem.getState() == AudioItem.PlaybackState.PLAYING) {
            toggleVisibility(playButton, playLoading, false);
            playButton.setImageResource(R.drawable.durec_music_select_pause_selector);
        } else if (audioItem.getState() == AudioItem.PlaybackState.STOPPED || audioItem.getState() == AudioItem.PlaybackState.ERROR) {
            toggleVisibility(playButton, playLoading, false);
            playButton.setImageResource(R.drawable.durec_music_select_play_selector);
        }
    }

    /**
     * PREPARED replaces the add button with its spinner. DOWNLOADING shows the add button and sets
     * the bar from getMediaId(). COMPLETED shows the add button and sets the bar to 0. Any other
     * state keeps the reset done in bind.
     */
    private void updateDownloadState() {
        if (musicItem.getDownloadState() == AudioItem.DownloadState.PREPARED) {
            toggleVisibility(addButton, addLoading, true);
        } else if (musicItem.getDownloadState() == AudioItem.DownloadState.DOWNLOADING) {
            toggleVisibility(addButton, addLoading, false);
            downloadProgress.setProgress(musicItem.getMediaId());
        } else if (musicItem.getDownloadState() == AudioItem.DownloadState.COMPLETED) {
            toggleVisibility(addButton, addLoading, false);
            downloadProgress.setProgress(0);
        }

    }

    /**
     * Shows exactly one of the two views: the loading view when showLoading is true, otherwise the
     * action view.
     */
    private void toggleVisibility(View playView, View loadingView, Boolean showLoading) {
        loadingView.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        playView.setVisibility(!showLoading ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onClick(View v) {
        if (v == addButton) {
            onAddClicked();
        } else if (v == playButton) {
            onPlayClicked();
        }
    }

    private void onAddClicked() {
        if (listener != null) {
            listener.onAddClick(true, position, index, musicItem);
        }
    }

    /**
     * Separate from AudioItemViewHolder's timestamp, so local and online taps do not throttle each
     * other, but all online rows share this one.
     */
    private static long lastClickTime;

    // Ignores play clicks that come within 300 ms of the previous one
    private void onPlayClicked() {
        long now = System.currentTimeMillis();
        // Example: taps at 5000 ms and 5299 ms are 299 ms apart, so the second is dropped; a tap
        // at 5300 is exactly 300 ms later and passes.
        if (now - lastClickTime < 300) {
            Logger.d("OnlineMusicViewHolder", "click frequently!");
            return;
        }
        lastClickTime = now;
        if (listener != null) {
            listener.onPlayClick(true, position, index, musicItem);
        }
    }

    public void setListener(MusicActionListener listener) {
        this.listener = listener;
    }
}
