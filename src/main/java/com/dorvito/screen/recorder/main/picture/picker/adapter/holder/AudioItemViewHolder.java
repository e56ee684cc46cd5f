/*
 * Shows one local audio entry in a RecyclerView row and passes its play and add taps to a
 * MusicActionListener. bind stores the item, its index and its position, wires the click
 * listeners, and sets the play and loading views from the item's playback state. onClick sends a
 * tap on either button to the listener with isOnline set to false. Play taps are throttled through
 * a static timestamp, so the 300 ms window is shared by every instance of this holder.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.loader.AudioItem;
import com.dorvito.screen.recorder.utils.Logger;

public class AudioItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private AudioItem musicItem;
    private int index;
    private int position;
    /**
     * Null until setListener is called; until then, the null checks in onAddClicked and
     * onPlayClicked drop taps without any error.
     */
    private MusicActionListener listener;

    private TextView nameView;
    private ImageView playButton;
    private ImageView addButton;
    private ProgressBar loadingView;

    public void setListener(MusicActionListener listener) {
        this.listener = listener;
    }

    public AudioItemViewHolder(View itemView) {
        super(itemView);

        nameView = (TextView) itemView.findViewById(R.id.audio_name);
        playButton = (ImageView) itemView.findViewById(R.id.audio_play);
        addButton = (ImageView) itemView.findViewById(R.id.audio_add);
        loadingView = (ProgressBar) itemView.findViewById(R.id.audio_play_loading);
    }

    public void bind(AudioItem musicItem, int index, int position) {
        // A tap anywhere on the row becomes a play-button click, so it goes through the same
        // throttle and listener path as the button.
        itemView.setOnClickListener(v -> playButton.performClick());
        this.musicItem = musicItem;
        this.index = index;
        this.position = position;
        nameView.setText(this.musicItem.getAlbumArt());

        // The holder handles both buttons itself; onClick tells them apart by comparing the view's
        // identity.
        playButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        updatePlayState(this.musicItem);
    }

    /**
     * PREPARED shows the spinner in place of the play button; PLAYING and STOPPED/ERROR hide the
     * spinner and show the pause or play icon. Any other state changes nothing.
     */
    private void updatePlayState(AudioItem audioItem) {
        if (audioItem.getState() == AudioItem.PlaybackState.PREPARED) {
            toggleVisibility(playButton, loadingView, true);
        } else if (audioItem.getState() == AudioItem.PlaybackState.PLAYING) {
            toggleVisibility(playButton, loadingView, false);
            playButton.setImageResource(R.drawable.durec_music_select_pause_selector);
        } else if (audioItem.getState() == AudioItem.PlaybackState.STOPPED || audioItem.getState() == AudioItem.PlaybackState.ERROR) {
            toggleVisibility(playButton, loadingView, false);
            playButton.setImageResource(R.drawable.durec_music_select_play_selector);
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
            listener.onAddClick(false, position, index, musicItem);
        }
    }

    /**
     * Static, so all AudioItemViewHolder instances share one timestamp. It starts at 0, so the
     * first play tap always passes.
     */
    private static long lastClickTime;

    // Ignores play clicks that come within 300 ms of the previous one
    private void onPlayClicked() {
        long now = System.currentTimeMillis();
        // Example: taps at 1000 ms and 1250 ms are 250 ms apart, so the second is dropped and
        // lastClickTime stays 1000. A tap at 1400 is 400 ms after it and passes.
        if (now - lastClickTime < 300) {
            Logger.d("LocalMusic", "click frequently!");
            return;
        }
        lastClickTime = now;
        if (listener != null) {
            listener.onPlayClick(false, position, index, musicItem);
        }
    }
}
