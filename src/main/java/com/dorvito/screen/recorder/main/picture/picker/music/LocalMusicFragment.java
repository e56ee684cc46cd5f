/*
 * Shows the device's audio tracks grouped into folders, lets the user switch folder from a popup,
 * and lets the user pick any audio file through the system chooser, returning the chosen track to
 * the host activity as its result. Loading starts in onCreate through MediaLoader, whose callback
 * refills the shared folders list that both adapters read. MusicAdapter shows the items of the
 * selected folder plus one trailing footer row that opens the chooser. Loading can finish before
 * or after onCreateView, so the dataLoaded and viewCreated flags let whichever step runs second
 * apply the folder selector and the bottom-of-list state.
 */
package com.dorvito.screen.recorder.main.picture.picker.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.picture.picker.adapter.FolderAdapter;
import com.dorvito.screen.recorder.main.picture.picker.adapter.SelectableAdapter;
import com.dorvito.screen.recorder.main.picture.picker.adapter.holder.AudioItemViewHolder;
import com.dorvito.screen.recorder.main.picture.picker.adapter.holder.MusicActionListener;
import com.dorvito.screen.recorder.main.picture.picker.loader.AudioItem;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.picture.picker.util.DescendingKeyComparator;
import com.dorvito.screen.recorder.main.picture.picker.util.MediaLoader;
import com.dorvito.screen.recorder.main.videos.edit.VideoEditReporter;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implements View.OnClickListener only to handle taps on the folder selector button.
 */
public class LocalMusicFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LocalMusicFragment";
    /**
     * Used both as the request code for the chooser and as the view type of the footer row in
     * MusicAdapter.
     */
    private static final int REQ_FILE_PICK = 153;

    private RecyclerView recyclerView;
    private ViewStub emptyStub;
    private MusicAdapter adapter;
    private FolderAdapter folderAdapter;
    /**
     * Handed to both adapters in onCreate; loadLocalMusic refills it with clear and addAll instead
     * of replacing it, so MusicAdapter, which stores this reference, sees the new folders.
     */
    protected List<Bucket> folders;
    private View folderSelectBtn;
    private TextView folderNameView;
    private View shadowView;
    private ListPopupWindow folderPopup;

    /**
     * Remembers whether the empty view should show, so a rebuilt view can restore that state.
     */
    private boolean emptyShown = false;
    /**
     * Set when the list is already at the bottom right after loading; while true, the scroll
     * listener does not report the footer again.
     */
    private boolean loadingMore = false;
    /**
     * dataLoaded and viewCreated form a handshake between the async load and view creation;
     * whichever finishes last applies the loading state.
     */
    private boolean dataLoaded = false;
    private boolean viewCreated = false;

    private MusicActionListener selectionListener;
    private String currentFolderName;

    public static LocalMusicFragment newInstance(Bundle arg) {
        LocalMusicFragment fragment = new LocalMusicFragment();
        if (arg != null) {
            fragment.setArguments(arg);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps its loaded folders across configuration changes; only the
        // views are rebuilt, which is why emptyShown and emptyStub are restored and reset around
        // the view lifecycle.
        setRetainInstance(true);
        folders = new ArrayList<>();
        // The adapter copies selectionListener's current value here, so setSelectionListener must
        // be called before onCreate for the rows to receive it.
        adapter = new MusicAdapter(folders, selectionListener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
                VideoEditReporter.reportNotFindMessageClick();
            }
        });
        folderAdapter = new FolderAdapter(getContext(), folders, appstacks.message.R.string.Base_AlertDialog_AppCompat_Light, appstacks.message.R.string.Base_AlertDialog_AppCompat, R.drawable.durec_dir_no_video);
        // Loading starts without waiting for the view; the callback checks viewCreated before
        // touching view state.
        loadLocalMusic();
    }

    /**
     * Gives every AudioItem the index of its folder counted among non-empty folders only; for
     * folders [A with 3 items, B with 0, C with 2], A's items get 0 and C's items get 1, and B
     * uses no index.
     */
    private void assignFolderIndexes(List<Bucket> folders) {
        int index = 0;
        for (int i = 0; i < folders.size(); i++) {
            Bucket folder = folders.get(i);
            if (folder.getItems() != null && folder.getItems().size() > 0) {
                for (int j = 0; j < folder.getItems().size(); j++) {
                    ((AudioItem) folder.getItems().get(j)).setGroupIndex(index);
                }
                index++;
            }
        }
    }

    private void loadLocalMusic() {
        if (getActivity() == null) {
            return;
        }

        // The callback returns early if the fragment is no longer added, so results that arrive
        // after detachment are dropped.
        MediaLoader.loadAudio(getActivity(), new MediaLoader.MediaLoadCallback() {
            @Override
            public void onMediaLoaded(List result) {
                if (!isAdded()) {
                    return;
                }
                // On a non-empty result the tracks are sorted, the shared list is refilled and the
                // adapter is reset to the first folder before the selector is updated.
                if (result != null && result.size() > 0) {
                    setEmptyVisible(false);
                    sortTracks(result);
                    folders.clear();
                    assignFolderIndexes(result);
                    folders.addAll(result);
                    adapter.setFolderIndex(0);
                    adapter.notifyDataSetChanged();
                    showFolders(folders);
                } else {
                    // With no folders, the empty view shows and passing null hides the folder
                    // selector.
                    setEmptyVisible(true);
                    showFolders(null);
                }

                // The logged value is the number of folders in the result, or 0 when the result is
                // null.
                Analytics.logKeyValue("trim_details", "music_number", result == null ? String.valueOf(0) : String.valueOf(result.size()));

                dataLoaded = true;
                // If the view is not created yet, onCreateView calls updateLoadingState once it
                // sees dataLoaded.
                if (viewCreated) {
                    updateLoadingState();
                }
            }
        });
    }

    /**
     * Sorts each bucket's items in place; newList is the same list object as oldList, so setItems
     * gets back the list it already holds.
     */
    private void sortTracks(List<Bucket> lists) {
        if (lists == null || lists.size() <= 0) {
            return;
        }
        List<MediaItem> newList;
        List<MediaItem> oldList;
        for (Bucket list : lists) {
            oldList = list.getItems();
            newList = oldList;
            Collections.sort(newList, new DescendingKeyComparator());
            list.setItems(newList);
        }
    }

    /**
     * Because the adapter always ends with the footer, this is true exactly when the footer row is
     * visible; with 4 tracks, itemCount is 5 and the footer is position 4. Returns false before
     * the view exists.
     */
    private boolean isAtBottom() {
        if (recyclerView == null) {
            return false;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        return layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1;
    }

    private RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.durec_music_list_layout, container, false);
        recyclerView = (RecyclerView) parent.findViewById(R.id.rv_list);
        shadowView = parent.findViewById(R.id.shadow_cover);
        // The layout manager must be a LinearLayoutManager, because isAtBottom casts to it.
        recyclerView.setLayoutManager(createLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.durec_picker_recyclerview_pb));
        initFolderSelector(parent);
        recyclerView.addOnScrollListener(scrollListener);

        viewCreated = true;
        // Data that arrived before the view is applied here; null is passed when the empty view is
        // up, so the selector stays hidden.
        if (dataLoaded) {
            showFolders(emptyShown ? null : folders);
            updateLoadingState();
        }
        return parent;
    }

    /**
     * Reports the footer as shown once if the list is at the bottom right after loading, and
     * records that in loadingMore. Nothing else resets loadingMore.
     */
    private void updateLoadingState() {
        if (isAtBottom()) {
            loadingMore = true;
            VideoEditReporter.reportNotFindMessageShow();
        } else {
            loadingMore = false;
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Reports each time scrolling settles with the footer visible, unless the footer was
            // already reported at load time.
            if (!loadingMore && newState == RecyclerView.SCROLL_STATE_IDLE && isAtBottom()) {
                VideoEditReporter.reportNotFindMessageShow();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyVisible(emptyShown);
    }

    @Override
    public void onDestroyView() {
        // The listener is removed because the RecyclerView belongs to the view being destroyed.
        recyclerView.removeOnScrollListener(scrollListener);
        super.onDestroyView();
        // The stub belongs to the old view; clearing it makes setEmptyVisible look the stub up
        // again in the new view.
        emptyStub = null;
    }

    /**
     * The first visible call inflates the stub and sets its icon, message and picker button; later
     * calls only toggle visibility. If there is no view yet, only emptyShown is recorded and
     * onViewCreated applies it. After inflation, setVisibility on a ViewStub applies to the
     * inflated view.
     */
    private void setEmptyVisible(boolean visible) {
        emptyShown = visible;
        if (visible) {
            if (emptyStub == null) {
                View parent = getView();
                if (parent != null) {
                    emptyStub = (ViewStub) parent.findViewById(R.id.durec_empty_view);
                    DuEmptyView emptyView = (DuEmptyView) emptyStub.inflate();
                    emptyView.setIcon(R.drawable.durec_no_music);
                    emptyView.setMessage(R.string.durec_no_available_music);
                    addNoMusicButton(emptyView);
                    emptyStub.setVisibility(View.VISIBLE);
                }
            } else {
                emptyStub.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyStub != null) {
                emptyStub.setVisibility(View.GONE);
            }
        }
    }

    private void addNoMusicButton(final View emptyView) {
        View emptyText = emptyView.findViewById(R.id.durec_empty_message);
        // The cast requires the message's parent to be a LinearLayout; the button is appended
        // after the message inside it.
        LinearLayout parent = (LinearLayout) emptyText.getParent();
        View noMusicBtn = LayoutInflater.from(getActivity()).inflate(R.layout.durec_no_find_music_layout, null, false);
        noMusicBtn.setBackgroundResource(com.calrevel.R.drawable.notification_bg_low_normal);
        noMusicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
                VideoEditReporter.reportNotFindMessageClick();
            }
        });
        parent.addView(noMusicBtn);
    }

    /**
     * A null list hides the selector. A non-null list shows it and sets the title to the first
     * folder's cover path, or to a default string when the list is empty, and broadcasts that
     * title. Does nothing before initFolderSelector has run. The parameter hides the field of the
     * same name.
     */
    public void showFolders(List<Bucket> folders) {
        if (folders != null && folderSelectBtn != null) {
            folderSelectBtn.setVisibility(View.VISIBLE);
            folderAdapter.notifyDataSetChanged();
            if (folders.size() > 0) {
                Bucket folder = folders.get(0);
                folderNameView.setText(folder.getCoverPath());
                currentFolderName = folder.getCoverPath();
                sendTitleBroadcast();
            } else {
                folderNameView.setText(appstacks.message.R.string.Base_Widget_AppCompat_DrawerArrowToggle_Common);
                currentFolderName = getString(appstacks.message.R.string.Base_Widget_AppCompat_DrawerArrowToggle_Common);
                sendTitleBroadcast();
            }
            // Resizes the popup to the new folder count.
            updateFolderPopupHeight();
        } else if (folderSelectBtn != null) {
            folderSelectBtn.setVisibility(View.GONE);
        }

    }

    private void initFolderSelector(View parent) {
        folderSelectBtn = parent.findViewById(R.id.dir_select_btn);
        folderSelectBtn.setVisibility(View.VISIBLE);
        folderNameView = (TextView) folderSelectBtn.findViewById(R.id.file_dir);
        folderNameView.setText(appstacks.message.R.string.Base_Widget_AppCompat_DrawerArrowToggle_Common);
        folderPopup = new ListPopupWindow(getActivity());
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the popup spans the anchor's width.
        folderPopup.setWidth(-1);
        folderPopup.setAnchorView(folderSelectBtn);
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setModal(true);
        folderPopup.setBackgroundDrawable(new BitmapDrawable());
        folderPopup.setDropDownGravity(Gravity.BOTTOM);
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                folderPopup.dismiss();
                // The tapped position is used both as the index into folders and as the adapter's
                // folder index.
                Bucket folder = folders.get(position);
                folderNameView.setText(folder.getCoverPath());
                currentFolderName = folder.getCoverPath();
                sendTitleBroadcast();
                adapter.setFolderIndex(position);
                adapter.notifyDataSetChanged();

                Analytics.logKeyValue("trim_details", "video_select", null);
            }
        });
        folderSelectBtn.setOnClickListener(this);
        // The shadow shown in onClick is hidden whenever the popup closes, by tap, item pick or
        // outside touch.
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setShadowVisible(false);
            }
        });
    }

    /**
     * Uses LocalBroadcastManager, so only receivers registered in this app's process get the
     * title. An empty or null folder name falls back to a default string.
     */
    public void sendTitleBroadcast() {
        Intent intent = new Intent("com.dorvito.capturefree.recorder.action.SET_TITLE");
        String title = currentFolderName;
        title = TextUtils.isEmpty(title) ? getString(appstacks.message.R.string.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog) : title;
        intent.putExtra(Intent.EXTRA_TITLE, title);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setShadowVisible(boolean visible) {
        shadowView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateFolderPopupHeight() {
        if (folderAdapter == null) {
            return;
        }
        // The popup height is the folder count capped at 5 rows times the row dimension; 8 folders
        // give 5 rows, 3 give 3, and 0 gives a height of 0.
        int realHeight = folderAdapter.getCount();
        realHeight = realHeight >= 5 ? 5 : realHeight;
        if (folderPopup != null) {
            folderPopup.setHeight(realHeight * getResources().getDimensionPixelOffset(com.facebook.ads.R.dimen.cancel_button_image_alpha));
        }
    }

    @Override
    public void onClick(View v) {
        // Toggles the popup; it opens only while the activity is alive and not finishing. The
        // analytics event is logged on every tap, whether the popup opens or closes.
        if (v == folderSelectBtn) {
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                updateFolderPopupHeight();
                setShadowVisible(true);
                folderPopup.show();
            }
            Analytics.logKeyValue("trim_details", "folder_click", "music");
        }
    }

    private void openFilePicker() {
        // Asks for any openable audio content through a chooser; any exception from starting it,
        // such as no app able to handle the intent, shows a toast instead.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, ""), REQ_FILE_PICK);
        } catch (Exception e) {
            ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_ListMenuView);
        }
    }

    public void setSelectionListener(MusicActionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Every request code is handled the same way. The path from the Uri must be non-empty and end
     * in a listed extension; for example "/sdcard/my.folder/track" has its last dot in the folder
     * name, so its extension is "folder/track" and it is rejected. These early returns leave the
     * activity open so the user can try again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent resultIntent = null;
        if (resultCode == Activity.RESULT_OK) { // success
            Uri fileUri = data.getData();
            Logger.log(TAG, "uri=" + fileUri);
            String filePath = MediaStoreHelper.getPathFromUri(getActivity(), fileUri);
            Logger.log(TAG, "path=" + filePath);
            if (TextUtils.isEmpty(filePath)) {
                ToastUtils.show(R.string.durec_nonsupport_music);
                return;
            }
            int lastDotIndex = filePath.lastIndexOf(".");
            if (lastDotIndex == -1) {
                ToastUtils.show(R.string.durec_nonsupport_music);
                return;
            }
            String ext = filePath.substring(lastDotIndex + 1).toLowerCase(Locale.ROOT);
            // The extension is lower-cased before the match, so "MP3" and "mp3" both pass.
            if (isUnsupportedAudio(ext)) {
                ToastUtils.show(R.string.durec_nonsupport_music);
                return;
            }
            // check if selected media is exist in mediastore
            AudioItem track = findTrackByPath(filePath);
            if (track == null) {
                // A file not yet in MediaStore is inserted and then read back through the Uri the
                // insert returns.
                Uri audioUri = MediaStoreHelper.insertAudio(filePath);
                Logger.log(TAG, "audio uri=" + audioUri);
                track = findTrackByUri(audioUri);
            }
            if (track != null) {
                VideoEditReporter.reportUserSelectedMusicPath(filePath);
                resultIntent = buildResultIntent(track);
            }
        } else {
            Logger.log(TAG, "result code=" + resultCode);
        }

        // finish activity
        if (getActivity() != null && !getActivity().isDestroyed()) {
            // The result is set only when a track was found, but the activity is finished in every
            // case that reaches here, including a cancelled pick.
            if (resultIntent != null) {
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
            }
            getActivity().finish();
        }
    }

    private boolean isUnsupportedAudio(String ext) {
        // Extensions are matched exactly against this lower-case list; anything else counts as
        // unsupported.
        final List<String> supportExtList = Arrays.asList("aac", "mp3", "mp4", "m4a", "3gp", "wav", "ogg", "wma", "webm", "mkv");
        return !supportExtList.contains(ext);
    }

    /**
     * Wraps the single track in a one-item list under the "SELECTED_MEDIAS" extra.
     */
    private Intent buildResultIntent(AudioItem track) {
        ArrayList<AudioItem> audioItemList = new ArrayList<>();
        audioItemList.add(track);

        Intent resultIntent = new Intent();
        resultIntent.putParcelableArrayListExtra("SELECTED_MEDIAS", audioItemList);
        return resultIntent;
    }

    /**
     * Matches the file's path against MediaStore's DATA column. Any exception, including
     * readTrack's failure on a null cursor or a missing column, is swallowed and yields null. The
     * finally block closes the cursor even after the return.
     */
    private AudioItem findTrackByPath(String filePath) {
        Cursor cursor = null;
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = DuRecorderApplication.getAppContext().getContentResolver().query(uri, null,
                    MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{filePath}, null);
            return readTrack(cursor);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    private AudioItem findTrackByUri(Uri uri) {
        Cursor cursor = null;
        try {
            // Queries the single row that the insert returned, with no selection.
            cursor = DuRecorderApplication.getAppContext().getContentResolver().query(uri, null, null, null, null);
            return readTrack(cursor);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads only the first row; getColumnIndexOrThrow throws if a column is absent, and both
     * callers turn that into null. The returned item is marked as checked.
     */
    private AudioItem readTrack(Cursor cursor) {
        AudioItem track = null;
        if (cursor.moveToFirst()) {
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            int albumId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            long dateAdd = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

            Logger.log(TAG, "audio info ," + "duration=" + duration + ",size=" + size + ",path=" + path);
            track = new AudioItem();
            track.setId(id);
            track.setName(path);
            track.setTimestamp(dateAdd);
            track.setType(MediaItem.MediaType.AUDIO);
            track.setSize(size);
            track.setAlbumArt(title);
            track.setDuration(duration);
            track.setAlbumId(albumId);
            track.setChecked(true);
        }
        return track;
    }

    public MusicAdapter getAdapter() {
        return adapter;
    }

    @Override
    public String getPageName() {
        return "本地音乐选择页面";
    }

    /**
     * Rows are the items of folders.get(folderIndex) followed by one footer row; folderIndex and
     * the folders field are inherited from SelectableAdapter.
     */
    public static class MusicAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

        private MusicActionListener selectionListener;
        private View.OnClickListener clickListener;

        public MusicAdapter(List<Bucket> folders, MusicActionListener selectionListener, View.OnClickListener clickListener) {
            this.folders = folders;
            this.selectionListener = selectionListener;
            this.clickListener = clickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // The footer's view type reuses REQ_FILE_PICK; every other type gets an
            // AudioItemViewHolder.
            if (viewType == REQ_FILE_PICK) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_no_find_music_layout, parent, false);
                viewHolder = new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(com.calrevel.R.layout.abc_action_bar_up_description, parent, false);
                viewHolder = new AudioItemViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer needs no binding, because its click listener is attached once in
            // FooterViewHolder's constructor.
            if (getItemViewType(position) != REQ_FILE_PICK) {
                AudioItem audioItem = (AudioItem) folders.get(folderIndex).getItems().get(position);
                AudioItemViewHolder viewHolder = (AudioItemViewHolder) holder;
                viewHolder.bind(audioItem, position, folderIndex);
                viewHolder.setListener(selectionListener);
            }
        }

        @Override
        public int getItemCount() {
            // Item count is the current folder's size plus the footer; 4 tracks give 5 rows, and
            // no folders give only the footer.
            return (folders != null && folders.size() > 0 ? folders.get(folderIndex).getItems().size() : 0) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the footer; other positions return the media type value
            // of their item.
            if (position == getItemCount() - 1) {
                return REQ_FILE_PICK;
            }
            return ((MediaItem) folders.get(folderIndex).getItems().get(position)).getType().value;
        }

        /**
         * When the first folder is shown, oldFirst is refreshed; otherwise innerPosition is
         * refreshed.
         */
        public void notifyFolderChanged(int oldFirst, int innerPosition) {
            if (folderIndex == 0) {
                notifyItemChanged(oldFirst);
            } else {
                notifyItemChanged(innerPosition);
            }
        }


        /**
         * Returns -1 when the item is not in the first folder, following List.indexOf.
         */
        public int indexInFirstFolder(AudioItem item) {
            return folders.get(0).getItems().indexOf(item);
        }


        /**
         * Finds the item's folder through the group index set by assignFolderIndexes, then its
         * position in that folder.
         */
        public int indexInItsFolder(AudioItem item) {
            List<MediaItem> items = folders.get(item.getGroupIndex()).getItems();
            return items.indexOf(item);
        }

        private class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
                // Every footer row opens the chooser through the click listener passed in from the
                // fragment.
                itemView.setOnClickListener(clickListener);
            }
        }
    }
}
