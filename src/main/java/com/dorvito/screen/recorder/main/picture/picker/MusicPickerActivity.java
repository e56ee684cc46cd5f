/*
 * Lets the user pick one music track from a two-page pager, with local files on page 0 and online
 * tracks on page 1, and returns it to the caller as the activity result. Both fragments report
 * play and add clicks back through MusicActionListener, and resolvePositions turns each click into
 * a group/child pair that every later row refresh uses. Playback goes through the shared
 * MusicPlayer, whose playerListener updates the item's playback state. Adding a local item checks
 * its format and finishes; adding an online item may first ask for mobile-network consent, then
 * downloads the file and finishes. The downloading flag blocks further clicks until the download
 * path ends, and pendingPositions carries a row to redraw across page switches.
 */
package com.dorvito.screen.recorder.main.picture.picker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;
import com.dorvito.capturefree.recorder.base.download.AudioDownloadRequest;
import com.dorvito.capturefree.recorder.base.download.DownloadTask;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.picture.picker.adapter.holder.MusicActionListener;
import com.dorvito.screen.recorder.main.picture.picker.loader.AudioItem;
import com.dorvito.screen.recorder.main.picture.picker.music.LocalMusicFragment;
import com.dorvito.screen.recorder.main.picture.picker.music.OnlineMusicFragment;
import com.dorvito.screen.recorder.main.picture.picker.util.OnlineMusicFileManager;
import com.dorvito.screen.recorder.main.picture.picker.widget.MusicPlayer;
import com.dorvito.screen.recorder.main.videos.edit.VideoEditReporter;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;
import com.dorvito.screen.recorder.media.util.MediaTypeUtil;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuTabLayout;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for both fragments, so all add and play clicks from either page arrive
 * here.
 */
public class MusicPickerActivity extends BaseActivity implements MusicActionListener {

    private static final String TAG = "MusicPickerActivity";

    private ViewPager viewPager;

    private LocalMusicFragment localFragment;
    private OnlineMusicFragment onlineFragment;

    /**
     * Position of the row bound to playingMusic; playMusic sets both, and playerListener reuses
     * them to redraw that row as the playback state changes.
     */
    private int groupIndex;
    private int childIndex;

    private TextView titleView;

    /**
     * Either "local" or "online", following the selected page; refreshProgress picks the adapter
     * by it, and the report helpers include it in their payloads.
     */
    private String sourceType;

    /**
     * Item whose playback the listener is tracking; it is set only in playMusic and cleared when
     * playback stops, completes or fails, so callbacks that arrive while it is null are ignored.
     */
    private AudioItem playingMusic;
    private MusicPlayer player;

    /**
     * True from the moment an online add starts until the download succeeds, fails or ends, the
     * track is found unsupported, or the consent dialog is declined or cancelled. While it is set,
     * onAddClick and onPlayClick show a toast and do nothing.
     */
    private boolean downloading = false;

    /**
     * Key 0 holds a row to redraw in the local list and key 1 a row for the online list. Leaving a
     * page stores the current groupIndex/childIndex for that page, and returning to it redraws
     * that row and removes the entry.
     */
    private SparseArray<Integer []> pendingPositions = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared player instance; it is stopped on pause and on stop, and released in onDestroy.
        player = MusicPlayer.getInstance();
        sourceType = "local";
        // The layout must be set before the helpers below look up views.
        setContentView(R.layout.durec_music_picker_layout);

        applyStoredLocale();
        resetView();

        // Registers titleReceiver; unregisterQuitReceiver removes it again in onDestroy.
        showSettings();
    }

    /**
     * Wires the back button to finish and caches the title view that titleReceiver writes into.
     */
    private void applyStoredLocale() {
        findViewById(R.id.durec_back).setOnClickListener(v -> {
            finish();
        });
        titleView = (TextView) findViewById(R.id.durec_title);
    }

    private void resetView() {
        viewPager = (ViewPager) findViewById(R.id.durec_view_pager);
        DuTabLayout tabLayout = (DuTabLayout) findViewById(R.id.durec_music_tab_bar);

        // The order of this list fixes position 0 as local and position 1 as online, which
        // onPageSelected relies on.
        localFragment = LocalMusicFragment.newInstance(null);
        localFragment.setSelectionListener(this);
        // The online fragment receives the activity's launch extras as its arguments.
        onlineFragment = ((OnlineMusicFragment) Fragment.instantiate(MusicPickerActivity.this, OnlineMusicFragment.class.getName(), getIntent().getExtras()));
        onlineFragment.setItemListener(this);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(localFragment);
        fragments.add(onlineFragment);
        PickerPagerAdapter adapter = new PickerPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // With a limit of 2, neither fragment's view is torn down when swiping, so their adapters
        // stay usable for refreshes from this activity.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Worked example: with a local item played at group 2, child 5, swiping to page 1
                // stores {2, 5} under key 0 if nothing is there yet; swiping back to page 0 later
                // calls notifyFolderChanged(2, 5) and removes key 0, so the local row is redrawn.
                if (position == 1) {
                    sourceType = "online";
                    onlineFragment.updateTitle();
                    // Only the first pending row is kept; a later switch does not overwrite it
                    // until it has been consumed.
                    if (pendingPositions.get(0) == null) {
                        pendingPositions.put(0, new Integer[] {groupIndex, childIndex});
                    }

                    Integer[] pendingRow = pendingPositions.get(1);
                    if (pendingRow != null) {
                        onlineFragment.getMusicAdapter().refreshItem(pendingRow[0], pendingRow[1]);
                        pendingPositions.remove(1);
                    }
                    reportMusicEvent("online_music");
                } else if (position == 0) {
                    sourceType = "local";
                    localFragment.sendTitleBroadcast();
                    if (pendingPositions.get(1) == null) {
                        pendingPositions.put(1, new Integer[]{groupIndex, childIndex});
                    }

                    Integer[] pendingRow = pendingPositions.get(0);
                    if (pendingRow != null) {
                        localFragment.getAdapter().notifyFolderChanged(pendingRow[0], pendingRow[1]);
                        pendingPositions.remove(0);
                    }
                    reportMusicEvent("local_music");
                }
                // Playback is stopped on every page change, so a preview does not carry over to
                // the other page.
                player.stop();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(R.string.durec_local_music);
        tabLayout.getTabAt(1).setText(R.string.durec_online_music);
        // Logged once at setup, before any page change has happened.
        reportMusicEvent("online_music");
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released after super, and the receiver registered in onCreate is removed
        // here.
        player.release();
        unregisterQuitReceiver();
    }

    private void reportMusicEvent(String eventType) {
        Analytics.logKeyValue("trim_details", eventType, null);
    }

    /**
     * Both lists have two levels, and dataIndex means something different depending on dirIndex.
     * With dirIndex 0 it is taken as the group and the child is looked up from the item; otherwise
     * it is the child and the group is looked up. Example: dirIndex 1 and dataIndex 3 on the
     * online page give childIndex 3 and a groupIndex from indexInAll(item). The returned pair is
     * {group, child}.
     */
    private int[] resolvePositions(boolean isOnline, int dirIndex, int dataIndex, AudioItem musicItem) {
        int groupIndex, childIndex;

        if (dirIndex == 0) {
            groupIndex = dataIndex;
            childIndex = isOnline ? onlineFragment.getMusicAdapter().indexInCategory(musicItem) : localFragment.getAdapter().indexInItsFolder(musicItem);
        } else {
            childIndex = dataIndex;
            groupIndex = isOnline ? onlineFragment.getMusicAdapter().indexInAll(musicItem) : localFragment.getAdapter().indexInFirstFolder(musicItem);
        }

        Logger.d(TAG, "dirIndex=" + dirIndex + ", " + groupIndex + ", " + childIndex);
        return new int[] {
                groupIndex,
                childIndex
        };
    }

    @Override
    public void onAddClick(boolean isOnline, int dirIndex, int dataIndex, AudioItem musicItem) {

        // A running download blocks any new selection.
        if (downloading) {
            ToastUtils.show(appstacks.message.R.string.Theme_MaterialComponents_NoActionBar_Bridge);
            return;
        }
        // Logged before the position lookup, using the raw dataIndex and the current sourceType.
        reportMusicSelect(dataIndex);

        int[] indexs = resolvePositions(isOnline, dirIndex, dataIndex, musicItem);
        if (isOnline) {
            startDownloadOrSelect(indexs[0], indexs[1], musicItem);
        } else {
            checkSupportAndSelect(indexs[0], indexs[1], musicItem);
        }
    }

    /**
     * Puts an ArrayList under SELECTED_MEDIAS that holds the chosen item, or an empty list when
     * the item is null, sets RESULT_OK, then finishes and logs the success event.
     */
    private void finishWithSelection(AudioItem musicItem) {
        ArrayList<Parcelable> mediaInfos = new ArrayList<Parcelable>();
        if (musicItem != null) {
            mediaInfos.add(musicItem);
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra("SELECTED_MEDIAS", mediaInfos);
        setResult(RESULT_OK, data);
        finish();
        reportEventWithMessage("music_select_suc", sourceType);
    }

    private void checkSupportAndSelect(final int groupIndex, final int childIndex, final AudioItem musicItem) {
        // Stops any preview before the file's format is probed.
        player.stop();
        player.checkSupport(musicItem.getName(), (isSupport, type) -> {
            if (isSupport) {
                // Only supported files are marked via markAstTime and returned; an unsupported
                // file stays on the page with a toast and a format error report.
                AppPreferences.getInstance(this).markAstTime(OnlineMusicFileManager.getInstance().getFileName(musicItem.getName()));
                // A duration of 0 is treated as unknown, so it is read from the file itself before
                // the item is returned.
                if (musicItem.getDuration() == 0) {
                    musicItem.setDuration(FileHelper.getVideoDuration(musicItem.getName()));
                }
                finishWithSelection(musicItem);
            } else {
                Logger.d(TAG, "add music,type is not supported.");
                ToastUtils.show(R.string.durec_nonsupport_music);
                // REPORT
                reportMusicError(musicItem.getName(), type);
            }
        });

    }

    /**
     * A checked item skips the network and is selected directly through onDownloadSuccess with its
     * current name; onDownloadSuccess itself marks items as checked and renames them to the saved
     * path.
     */
    private void startDownloadOrSelect(final int groupIndex, final int childIndex, final AudioItem musicItem) {
        if (musicItem.isChecked()) {
            onDownloadSuccess(groupIndex, childIndex, musicItem, musicItem.getName());
            return;
        }
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Set before the consent dialog, so if the user backs out, the negative button or the
            // dialog's cancel listener is what clears it.
            downloading = true;
            // On network type 4 the first download asks for consent; confirming sets the static
            // hasLoaded flag, so later downloads and plays skip the dialog.
            if (NetworkUtils.getNetworkType(this) == 4
                    && OnlineMusicFragment.hasLoaded == false) {
                showNetworkDialog(this, getString(R.string.durec_mobile_network_download_prompt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnlineMusicFragment.hasLoaded = true;
                        dialog.dismiss();
                        startDownload(groupIndex, childIndex, musicItem);
                        reportEventWithMessage("musicdown_nowifi_ok", null);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloading = false;
                        dialog.dismiss();
                        ToastUtils.show(appstacks.message.R.string.Theme_MaterialComponents_NoActionBar);
                    }
                });
                reportEventWithMessage("musicdown_nowifi", null);
            } else {
                startDownload(groupIndex, childIndex, musicItem);
            }
        } else {
            // Without a network nothing is started and downloading stays false.
            ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Light_ActionButton_Overflow);
            reportDownloadFailure(musicItem.getAlbumArt(), "error no network");
        }
    }

    private void startDownload(final int groupIndex, final int childIndex, final AudioItem musicItem) {
        // The row shows PREPARED right away while the format check runs.
        musicItem.setDownloadState(AudioItem.DownloadState.PREPARED);
        onlineFragment.getMusicAdapter().refreshItem(groupIndex, childIndex);
        player.stop();
        // The item's name is probed before anything is downloaded, so an unsupported track is
        // never fetched.
        player.checkSupport(musicItem.getName(), (isSupport, type) -> {
            Logger.d(TAG, musicItem.getName() + " isSupport:" + isSupport);
            if (isSupport) {
                // start download
                DownloadTask downloadTask = createDownloadTask(groupIndex, childIndex, musicItem);
                downloadTask.start();
            } else {
                ToastUtils.show(R.string.durec_nonsupport_music);
                // Puts the row back to COMPLETED and clears downloading so the user can act again.
                musicItem.setDownloadState(AudioItem.DownloadState.COMPLETED);
                onlineFragment.getMusicAdapter().refreshItem(groupIndex, childIndex);
                downloading = false;
            }
        });
    }

    /**
     * The save path is built from the item's album-art value, and the listener keeps the row and
     * the downloading flag in step with the transfer.
     */
    private DownloadTask createDownloadTask(final int groupIndex, final int childIndex, final AudioItem musicItem) {
        String filePath = OnlineMusicFileManager.getInstance().buildFilePath(musicItem.getAlbumArt());
        Logger.d(TAG, "saved file path:" + filePath);
        DownloadTask downloadTask = new DownloadTask(filePath, musicItem.getName(), TAG, new AudioDownloadRequest.DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
                Logger.d(TAG, "download update progress:" + progress + ", pos=" + childIndex + ", " + groupIndex);
                // The progress value is stored through setMediaId and the state is switched to
                // DOWNLOADING before the row is redrawn.
                musicItem.setDownloadState(AudioItem.DownloadState.DOWNLOADING);
                musicItem.setMediaId(progress);
                onlineFragment.getMusicAdapter().refreshItem(groupIndex, childIndex);
            }

            @Override
            public void onSuccess(String pathName) {
                onDownloadSuccess(groupIndex, childIndex, musicItem, pathName);
                // downloading is cleared only after onDownloadSuccess has already finished the
                // activity.
                downloading = false;
            }

            @Override
            public void onFailure(String errInfo) {
                Logger.d(TAG, "download failed.");
                // A failure resets the stored progress to 0 and puts the row back to COMPLETED,
                // then reports with the album-art value as the id.
                musicItem.setMediaId(0);
                musicItem.setDownloadState(AudioItem.DownloadState.COMPLETED);
                onlineFragment.getMusicAdapter().refreshItem(groupIndex, childIndex);
                downloading = false;
                ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Light_ActionButton_Overflow);
                // REPORT
                reportDownloadFailure(musicItem.getAlbumArt(), errInfo);
            }

            @Override
            public void onComplete() {
                // Logged as a cancel; it resets the row and the flag the same way a failure does,
                // but shows no toast and reports nothing.
                Logger.d(TAG, "download cancel");
                musicItem.setMediaId(0);
                musicItem.setDownloadState(AudioItem.DownloadState.COMPLETED);
                onlineFragment.getMusicAdapter().refreshItem(groupIndex, childIndex);
                downloading = false;
            }
        });
        return downloadTask;
    }

    /**
     * Turns the item into a local one: its name becomes the saved path, it is marked checked so a
     * later add skips the download, and its duration is read from the file. It is then marked via
     * markAstTime, returned as the result, and the file is handed to the media store.
     */
    private void onDownloadSuccess(final int groupIndex, final int childIndex, final AudioItem musicItem, String fileName) {
        Logger.d(TAG, "downlaod success, position = " + childIndex + ","  + fileName);

        musicItem.setDownloadState(AudioItem.DownloadState.COMPLETED);
        musicItem.setName(fileName);
        musicItem.setChecked(true);
        musicItem.setDuration(FileHelper.getVideoDuration(fileName));
        onlineFragment.getMusicAdapter().refreshItem(groupIndex, childIndex);

        AppPreferences.getInstance(this).markAstTime(OnlineMusicFileManager.getInstance().getFileName(fileName));
        finishWithSelection(musicItem);
        reportEventWithMessage("music_select_suc", sourceType);
        reportEventWithMessage("musicdown_success", "online");
        // Media-store insertion runs on a worker thread through ThreadUtils, after finish has been
        // called.
        scanFile(fileName);
    }

    private void scanFile(String fileName) {
        ThreadUtils.execute(() -> {
            MediaStoreHelper.insertAudio(fileName);
        });
    }

    @Override
    public void onPlayClick(boolean isOnline, int dirIndex, int dataIndex, AudioItem musicItem) {
        if (downloading) {
            ToastUtils.show(appstacks.message.R.string.Theme_MaterialComponents_NoActionBar_Bridge);
            return;
        }

        if (player.isPlaying(musicItem.getName())) {
            reportPlayStop();
        } else {
            reportPlay(isOnline, dataIndex);
        }

        int[] indexs = resolvePositions(isOnline, dirIndex, dataIndex, musicItem);
        if (isOnline) {
            playWithNetworkCheck(indexs[0], indexs[1], musicItem);
        } else {
            playMusicDirect(indexs[0], indexs[1], musicItem);
        }

    }

    /**
     * Maps player callbacks onto the item in playingMusic and redraws its row at
     * groupIndex/childIndex; the stopped, completed and error callbacks also clear playingMusic.
     */
    private MusicPlayer.PlayerListener playerListener = new MusicPlayer.PlayerListener() {
        @Override
        public void onPrepared() {
            if (playingMusic != null) {
                Logger.d(TAG, "prepared to play : " + playingMusic.getName());
                playingMusic.setState(AudioItem.PlaybackState.PREPARED);
                refreshProgress(groupIndex, childIndex);
            }
        }

        @Override
        public void onPlaying() {
            if (playingMusic != null) {
                playingMusic.setState(AudioItem.PlaybackState.PLAYING);
                refreshProgress(groupIndex, childIndex);
            }
        }

        @Override
        public void onStopped() {
            if (playingMusic != null) {
                playingMusic.setState(AudioItem.PlaybackState.STOPPED);
                refreshProgress(groupIndex, childIndex);
                playingMusic = null;
            }
        }

        @Override
        public void onCompleted() {
            if (playingMusic != null) {
                playingMusic.setState(AudioItem.PlaybackState.STOPPED);
                refreshProgress(groupIndex, childIndex);
                playingMusic = null;
            }
        }

        @Override
        public void onError(String errInfo, int type) {
            if (playingMusic != null) {
                playingMusic.setState(AudioItem.PlaybackState.ERROR);
                refreshProgress(groupIndex, childIndex);
                // Error types 2, 7 and 8 skip the unsupported-music toast, and type 8 shows a
                // separate message instead; every other type shows that toast, and type 10 also
                // sends a format report.
                if (type == 2 || type == 7 || type == 8) {
                    if (type == 8) {
                        ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Light_ActionButton_Overflow);
                    }
                } else {
                    ToastUtils.show(R.string.durec_nonsupport_music);
                    if (type == 10) {
                        reportMusicError(playingMusic.getName(), errInfo);
                    }
                }

                // REPORT
                reportPlayFailure(playingMusic.getAlbumArt(), String.valueOf(type));
                // Both failure reports run for every error type and read playingMusic, so they
                // come before it is cleared.
                reportPlayAudioError("pick music error:" + type + "_" + playingMusic.getName());

                playingMusic = null;
            }
        }
    };

    private void refreshProgress(int groupIndex, int childIndex) {
        // Picks the adapter from sourceType, not from where the item came from, so the row is
        // redrawn in the list of the current page.
        if (sourceType == "local") {
            localFragment.getAdapter().notifyFolderChanged(groupIndex, childIndex);
        } else {
            onlineFragment.getMusicAdapter().refreshItem(groupIndex, childIndex);
        }
    }

    private void playMusic(final int groupIndex, final int childIndex, final AudioItem musicItem) {
        // Album art serves as the item's identity: clicking the playing item stops it, while any
        // other item stops the current one, records its row and starts playback.
        if (playingMusic != null && TextUtils.equals(musicItem.getAlbumArt(), playingMusic.getAlbumArt())) {
            player.stop();
        } else {
            player.stop();
            this.groupIndex = groupIndex;
            this.childIndex = childIndex;
            playingMusic = musicItem;
            player.play(musicItem.getName(), playerListener);
        }
    }

    /**
     * Local files need no network check, so this plays directly.
     */
    private void playMusicDirect(int groupIndex, int childIndex, AudioItem musicItem) {
        playMusic(groupIndex, childIndex, musicItem);
    }

    private void playWithNetworkCheck(int groupIndex, int childIndex, AudioItem musicItem) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Same consent rule as for downloads: on network type 4 with hasLoaded false a dialog
            // asks first, and confirming sets hasLoaded before playing.
            if (NetworkUtils.getNetworkType(this) == 4
                    && OnlineMusicFragment.hasLoaded == false) {
                showNetworkDialog(this, getString(R.string.durec_mobile_network_play_prompt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnlineMusicFragment.hasLoaded = true;
                        playMusic(groupIndex, childIndex, musicItem);
                        dialog.dismiss();
                        reportEventWithMessage("musicplay_nowifi_ok", null);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ToastUtils.show(R.string.durec_play_music_cancel);
                    }
                });
                reportEventWithMessage("musicplay_nowifi", null);
            } else {
                playMusic(groupIndex, childIndex, musicItem);
            }
        } else {
            // With no network nothing plays, and the failure is reported with code 3.
            ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Light_ActionMode_Inverse);
            // report
            reportPlayFailure(musicItem.getAlbumArt(), String.valueOf(3));
        }
    }

    /**
     * Builds the consent dialog from the emoji layout with its title hidden; cancelling the dialog
     * clears downloading, whether it was opened for a download or for a play.
     */
    private void showNetworkDialog(Context context, String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnClickListener negativeListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        ((TextView) contentView.findViewById(R.id.emoji_message)).setText(message);
        new CustomDialog.DialogBuilder(context)
                .setView(contentView)
                .setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, positiveListener)
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, negativeListener)
                .setCancelable(true)
                .setOnCancelListener(dialog -> downloading = false)
                .show();
    }

    /**
     * Serves a fixed fragment list, where the page position equals the list index.
     */
    private class PickerPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public PickerPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Sets the title from EXTRA_TITLE for broadcasts with the SET_TITLE action; a missing extra
     * gives a null title.
     */
    private BroadcastReceiver titleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Logger.d(TAG, "action:" + intent.getAction());
                if (TextUtils.equals(intent.getAction(), "com.dorvito.capturefree.recorder.action.SET_TITLE")) {
                    String newTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
                    titleView.setText(newTitle);
                }
            }
        }
    };

    private void unregisterQuitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(titleReceiver);
    }

    /**
     * The receiver is registered with LocalBroadcastManager, so only broadcasts sent through that
     * manager reach titleReceiver.
     */
    private void showSettings() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorvito.capturefree.recorder.action.SET_TITLE");
        LocalBroadcastManager.getInstance(this).registerReceiver(titleReceiver, filter);
    }

    /**
     * report
     * @param isOnline
     * @param dataIndex
     */
    private void reportPlay(boolean isOnline, int dataIndex) {
        // The ternary covers only the prefix: online plays log "online", while local plays log
        // "local_" plus the index, e.g. "local_4".
        Analytics.logKeyValue("trim_details", "music_select_play",
                isOnline ? "online" : "local_" + dataIndex);
    }

    private void reportPlayStop() {
        Analytics.logKeyValue("trim_details", "music_select_stop", null);
    }

    /**
     * Collects the first track's MIME type (left empty when that format is null), the media type
     * from the path, and the bare file name, then hands them to VideoEditReporter.
     */
    private void reportMusicError(String name, String msg) {
        String mime = "";
        MediaFormat[] formats = MediaTrackUtil.getTrackFormats(name);
        if (formats[0] != null) {
            mime = formats[0].getString(MediaFormat.KEY_MIME);
        }

        String type = MediaTypeUtil.getMediaType(name);
        name = FileHelper.getFileName(name);
        Logger.d(TAG, "name = " + name + ", mime = " + mime + " , type = " + type + ", msg = " + msg);

        VideoEditReporter.reportAddMusicFormatError(name, mime, type, msg);
    }

    private void reportEventWithMessage(String eventType, String ext) {
        Analytics.logKeyValue("trim_details", eventType, ext);
    }

    private void reportPlayFailure(String id, String errorMsg) {
        // The payload joins sourceType, id and message with underscores, e.g. "online_<id>_3".
        reportEventWithMessage("musicplay_fail", sourceType + "_" + id + "_"  + errorMsg);
    }

    private void reportPlayAudioError(String message) {
        Analytics.logKeyValue("trim_details", "play_audio_error", message);
    }

    private void reportMusicSelect(int dataIndex) {
        String info = buildSelectKey(dataIndex);
        Analytics.logKeyValue("trim_details", "music_select", info);
    }

    /**
     * Example: online with selectedCategoryId 7 and dataIndex 3 gives "online_7_3"; local with
     * dataIndex 3 gives "local_3".
     */
    private String buildSelectKey(int dataIndex) {
        boolean isOnline = TextUtils.equals(sourceType, "online");
        return (isOnline ? "online" : "local")
                + (isOnline ? "_" + OnlineMusicFragment.selectedCategoryId : "")
                + "_" + dataIndex;
    }

    private void reportDownloadFailure(String id, String message) {
        // Always built as an online key, since in this class only the online path downloads.
        reportEventWithMessage("musicdown_fail", buildReportKey(true, id) + "_" + message);
    }

    private String buildReportKey(boolean isOnline, String id) {
        return (isOnline ? "online" : "local") + (isOnline ? "_" + OnlineMusicFragment.selectedCategoryId : "") + "_" + id;
    }

    @Override
    public String getActivityAlias() {
        // Returns a fixed label for this screen.
        return "音频选择页面";
    }
}
