/*
 * Shows online music grouped into categories, with a horizontal category strip above a vertical
 * track list. loadOnlineMusic reads a JSON string from DataPipeProvider with id 4 and parses it
 * into buckets. Index 0 is a combined bucket of every kept track, followed by one bucket per
 * recognized category id. Tracks already saved locally are marked checked and point at their local
 * file. The categories list is shared with MusicItemAdapter as its folders. A click in the strip
 * changes the adapter's folderIndex, records the bucket id in the static selectedCategoryId and
 * broadcasts a new title through LocalBroadcastManager.
 */
package com.dorvito.screen.recorder.main.picture.picker.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.picture.picker.adapter.SelectableAdapter;
import com.dorvito.screen.recorder.main.picture.picker.adapter.holder.MusicActionListener;
import com.dorvito.screen.recorder.main.picture.picker.adapter.holder.OnlineMusicViewHolder;
import com.dorvito.screen.recorder.main.picture.picker.loader.AudioItem;
import com.dorvito.screen.recorder.main.picture.picker.loader.MusicTypeNames;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.picture.picker.util.DescendingKeyComparator;
import com.dorvito.screen.recorder.main.picture.picker.util.OnlineMusicFileManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMusicFragment extends BaseFragment {

    /**
     * Static and reset to false in onDestroy. Other classes reach it through the class.
     */
    public static boolean hasLoaded;
    private RecyclerView musicList;
    private MusicItemAdapter musicAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Static, so it outlives the fragment. It is written whenever a category row binds as selected
     * or is clicked.
     */
    public static String selectedCategoryId;
    private List<Bucket> categories;
    private ViewStub emptyStub;
    private boolean showEmpty = false;
    private MusicActionListener itemListener;
    private String currentTitle;

    public void loadOnlineMusic() {

        if (getActivity() == null) {
            return;
        }

        // Pipe id 4 supplies the JSON array of categories, each with cId, priority and a music
        // array.
        String json = DataPipeProvider.getInstance(getContext()).getPipeId(4);

        Logger.log("OnlineMusic", "online music json:" + json);

        List<Bucket> items = parseCategories(json);

        // A null result covers a missing JSON string and an empty array. A result holding only the
        // combined bucket still takes this branch, even if that bucket has no tracks.
        if (items != null && items.size() > 0) {

            Logger.log("OnlineMusic", "online music category size:" + items.size());

            // When called from onCreate the view does not exist yet, so this only records the
            // flag. onViewCreated applies it.
            showEmptyView(false);

            // categories is the same list the music adapter uses as its folders, so it is refilled
            // in place.
            categories.clear();
            categories.addAll(items);

            musicAdapter.setFolderIndex(0);
            musicAdapter.notifyDataSetChanged();

            // The coverPath field holds the category's display name here, and index 0 is the
            // combined bucket.
            currentTitle = items.get(0).getCoverPath();
            updateTitle();
        } else {
            showEmptyView(true);
        }

    }

    public void updateTitle() {
        Intent intent = new Intent("com.dorvito.capturefree.recorder.action.SET_TITLE");
        String title = currentTitle;
        // An empty or null title falls back to a fixed string resource.
        if (TextUtils.isEmpty(currentTitle)) {
            title = getString(R.string.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog);
        }
        intent.putExtra(Intent.EXTRA_TITLE, title);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Returns null for a null JSON string or an empty array, and an empty list when the string is
     * not a valid JSON array. A category is skipped if it is not an object, lacks an int cId, has
     * a cId unknown to MusicTypeNames, lacks a music array or yields no usable tracks.
     */
    private List<Bucket> parseCategories(String json) {
        if (json == null) {
            return null;
        }

        List<Bucket> items = new ArrayList<>();

        // The first bucket collects the tracks of every category
        Bucket<AudioItem> all = new Bucket<>();
        // Tracks are added to the combined list before each category's own sort, and the combined
        // list is sorted once at the end.
        List<AudioItem> allMusic = new ArrayList<>();
        all.setBucketId(String.valueOf(0));
        all.setCoverPath(getString(MusicTypeNames.getMusicTypeName(0)));

        JSONArray categories;
        try {
            categories = new JSONArray(json);
        } catch (JSONException e) {
            return items;
        }

        if (categories.length() <= 0) {
            return null;
        }

        int validCount = 0;
        for (int i = 0; i < categories.length(); i++) {

            JSONObject category;
            int cId;
            try {
                category = categories.getJSONObject(i);
                cId = category.getInt("cId");
            } catch (JSONException e) {
                continue;
            }

            if (!MusicTypeNames.getMusicTypeNames().containsKey(cId)) {
                continue;
            }

            int priority = category.optInt("priority");

            JSONArray musicArray;
            try {
                musicArray = category.getJSONArray("music");
            } catch (JSONException e) {
                continue;
            }

            // This counter rises only for categories that are kept. The first such
            // category gets 1, which fits its slot once the combined bucket is inserted at index
            // 0. indexInCategory reads it back as a position in the category list.
            List<AudioItem> musics = parseMusicItems(cId, validCount + 1, musicArray);

            if (musics.size() <= 0) {
                continue;
            }

            // musics is non-empty at this point, so the array had entries and this branch is taken
            // for every kept category.
            if (musicArray != null && musicArray.length() > 0) {
                validCount++;
            }

            Bucket<AudioItem> item = new Bucket<>();
            item.setBucketId(String.valueOf(cId));
            item.setCoverPath(getString(MusicTypeNames.getMusicTypeName(cId)));
            // The priority defaults to 0 when absent, through optInt.
            item.setRank(priority);

            allMusic.addAll(musics);
            Collections.sort(musics, new DescendingKeyComparator());
            item.setItems(musics);
            items.add(item);

        }

        Collections.sort(allMusic, new DescendingKeyComparator());
        all.setItems(allMusic);

        Logger.log("OnlineMusic", "online all music category size:" + all.getItems().size());

        // The combined bucket is inserted last at index 0, which shifts the kept categories to 1,
        // 2 and so on, matching the group index they were given.
        items.add(0, all);

        return items;
    }

    /**
     * Builds one AudioItem per array entry that is an object with a non-empty link. Entries
     * without these are skipped. Each item records categoryId as its album id and categoryIndex as
     * its group index, so it can be found again in its category bucket.
     */
    private List<AudioItem> parseMusicItems(int categoryId, int categoryIndex, JSONArray array) {

        List<AudioItem> items = new ArrayList<>();

        JSONObject musicObject;
        for (int j = 0; j < array.length(); j++) {
            AudioItem item = new AudioItem();
            try {
                musicObject = array.getJSONObject(j);
            } catch (JSONException e) {
                continue;
            }

            String path;
            try {
                path = musicObject.getString("link");
                Logger.log("OnlineMusic", "music link:" + path);

                if (!TextUtils.isEmpty(path)) {

                    String name = musicObject.optString("name");
                    // The track name is used as the key to find an already-saved file.
                    String localPath = OnlineMusicFileManager.getInstance().getFilePathForLink(name);
                    if (localPath != null) {
                        // For a saved track the name field holds the local path and the item
                        // starts checked. The duration is read from the file itself.
                        item.setChecked(true);
                        item.setName(localPath);
                        item.setTimestamp(OnlineMusicFileManager.getInstance().getDurationOf(localPath));
                        long duration = FileHelper.getVideoDuration(localPath);
                        item.setDuration(duration);
                    } else {
                        // For a track that is not saved, the name holds the remote link, the
                        // timestamp is 0 and the item is unchecked.
                        item.setName(path);
                        item.setTimestamp(0L);
                        item.setChecked(false);
                    }
                    // The album-art field holds the track name from the JSON.
                    item.setAlbumArt(name);
                    item.setSize(musicObject.optLong("size"));
                    item.setId(musicObject.optInt("mId"));
                    item.setType(MediaItem.MediaType.AUDIO);
                    item.setRank(musicObject.optInt("priority"));
                    item.setAlbumId(categoryId);
                    item.setGroupIndex(categoryIndex);
                    items.add(item);
                }

            } catch (JSONException e) {
                continue;
            }
        }
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categories = new ArrayList<>();
        // The adapter takes itemListener at construction, so setItemListener must be called before
        // onCreate for the adapter to receive it.
        musicAdapter = new MusicItemAdapter(categories, itemListener);

        // Loading runs before any view exists. The category adapter does not exist yet either, and
        // it reads categories.size() once the header is built.
        loadOnlineMusic();

    }

    private RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(com.dorvito.capturefree.recorder.R.layout.durec_music_list_layout, container, false);
        musicList = (RecyclerView) root.findViewById(com.dorvito.capturefree.recorder.R.id.rv_list);
        musicList.setLayoutManager(createLayoutManager(getContext()));
        musicList.setAdapter(musicAdapter);
        musicList.setItemAnimator(new DefaultItemAnimator());
        musicList.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(com.dorvito.capturefree.recorder.R.dimen.durec_picker_recyclerview_pb));

        // The header is a vertical LinearLayout holding the horizontal category strip and a
        // 1-pixel divider line below it.
        FrameLayout view = (FrameLayout) root.findViewById(com.dorvito.capturefree.recorder.R.id.header_view);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(createHeaderView());
        View split = new View(getContext());
        split.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        split.setBackgroundColor(Color.parseColor("#e3e2e2"));
        linearLayout.addView(split);

        view.addView(linearLayout);

        musicList.setPadding(0, 0, 0, 0);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showEmptyView(showEmpty);

    }

    private View createHeaderView() {
        RecyclerView view = new RecyclerView(getContext());
        // categoryAdapter is created only here, during onCreateView.
        categoryAdapter = new CategoryAdapter();
        view.setAdapter(categoryAdapter);
        view.setBackgroundColor(Color.WHITE);
        view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        return view;
    }

    /**
     * Works the same way as the picker base class, but with fixed no-music icon and message.
     */
    protected void showEmptyView(boolean show) {
        showEmpty = show;
        if (show) {
            if (emptyStub == null) {
                View layout = getView();
                if (layout != null) {
                    emptyStub = (ViewStub) layout.findViewById(com.dorvito.capturefree.recorder.R.id.durec_empty_view);
                    DuEmptyView emptyView = (DuEmptyView) emptyStub.inflate();
                    emptyView.setIcon(com.dorvito.capturefree.recorder.R.drawable.durec_no_music);
                    emptyView.setMessage(com.dorvito.capturefree.recorder.R.string.durec_no_available_music);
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

    public void setItemListener(MusicActionListener listener) {
        itemListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared file manager's cache and resets the static loaded flag when this
        // fragment is destroyed.
        OnlineMusicFileManager.getInstance().clearCache();
        hasLoaded = false;
    }

    public MusicItemAdapter getMusicAdapter() {
        return musicAdapter;
    }

    /**
     * Lists the tracks of the bucket at folderIndex within folders, both of which are inherited
     * from SelectableAdapter. Because folders is the fragment's categories list, refilling that
     * list followed by notifyDataSetChanged is enough to update it.
     */
    public static class MusicItemAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

        private MusicActionListener itemListener;

        public MusicItemAdapter(List<Bucket> categories, MusicActionListener listener) {
            folders = categories;
            itemListener = listener;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((OnlineMusicViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public OnlineMusicViewHolder createHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(com.calrevel.R.layout.abc_action_bar_up_description, parent, false);
            return new OnlineMusicViewHolder(root);
        }

        public void bindViewHolder(OnlineMusicViewHolder holder, int position) {
            MediaItem item = (MediaItem) folders.get(folderIndex).getItems().get(position);
            holder.bind(item, position, folderIndex);
            holder.setListener(itemListener);
        }

        @Override
        public int getItemCount() {
            // With no folders loaded, the list shows nothing instead of indexing an empty list.
            if (folders != null && folders.size() > 0) {
                return folders.get(folderIndex).getItems().size();
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every parsed item has type AUDIO, so all rows share one view type.
            return ((AudioItem) folders.get(folderIndex).getItems().get(position)).getType().value;
        }

        /**
         * Chooses which position to redraw by the folder on screen. For example, with the combined
         * bucket shown (folderIndex 0) it refreshes positionInAll. With any category shown it
         * refreshes positionInCategory.
         */
        public void refreshItem(int positionInAll, int positionInCategory) {
            if (folderIndex == 0) {
                notifyItemChanged(positionInAll);
            } else {
                notifyItemChanged(positionInCategory);
            }
        }

        /**
         * Returns -1 when the item is not in the combined bucket. Matching uses AudioItem.equals.
         */
        public int indexInAll(AudioItem item) {
            return folders.get(0).getItems().indexOf(item);
        }

        /**
         * Uses the group index set during parsing as a direct index into folders, which relies on
         * the combined bucket being at 0.
         */
        public int indexInCategory(AudioItem item) {
            return folders.get(item.getGroupIndex()).getItems().indexOf(item);
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter {

        /**
         * Starts at 0, which highlights the combined bucket until a category is clicked.
         */
        private int selectedIndex;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((CategoryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(com.dorvito.capturefree.recorder.R.layout.durec_music_category_item, null);

            return new CategoryViewHolder(root);
        }

        public void bindViewHolder(CategoryViewHolder holder, int position) {
            holder.bind(position, selectedIndex);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        /**
         * Redraws every row, because both the old and the new selected row change state.
         */
        public void selectIndex(int folderIndex) {
            selectedIndex = folderIndex;
            notifyDataSetChanged();
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int position;
        private TextView nameView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(com.dorvito.capturefree.recorder.R.id.music_category_name);

        }

        /**
         * The position is kept for onClick. Binding the selected row also updates the static
         * selectedCategoryId.
         */
        public void bind(int position, int index) {
            this.position = position;
            String name = categories.get(position).getCoverPath();
            nameView.setText(name);
            if (position == index) {
                selectedCategoryId = categories.get(position).getBucketId();
                nameView.setSelected(true);
            } else {
                nameView.setSelected(false);
            }
            itemView.setOnClickListener(this);
        }

        /**
         * Highlights the row, switches the track list to that bucket, updates and broadcasts the
         * title, then records the id. The analytics value joins position and bucket id, so
         * position 2 with bucket id "5" logs "2_5".
         */
        @Override
        public void onClick(View v) {
            categoryAdapter.selectIndex(position);
            musicAdapter.setFolderIndex(position);
            musicAdapter.notifyDataSetChanged();
            String name = categories.get(position).getCoverPath();
            currentTitle = name;
            updateTitle();
            selectedCategoryId = categories.get(position).getBucketId();

            Analytics.logKeyValue("trim_details", "music_tab", position + "_" + selectedCategoryId);

        }
    }

    @Override
    public String getPageName() {
        return "在线音乐选择页面";
    }
}
