/*
 * Drives a RecyclerView of video cards. Each CardItem's type decides which holder is created and
 * bound, while a separate header list feeds the type-0 header row. Holders report clicks through
 * four inner listeners. These play, edit, delete, rename or promote local videos, track
 * multi-selection in edit mode, and forward sort and cloud clicks to the owning ListListener.
 * Selection is held both as paths in selectedPaths and as a selected flag on each item;
 * toggleSelection and clearSelection keep the two in step. Binding waits until setListener has
 * supplied a ListListener that reports itself enabled.
 */
package com.dorvito.screen.recorder.main.videos.local;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.receivead.PromotionGuideDialog;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdReport;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.MyPromotionVideoActivity;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.PromotionReporter;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.ui.AddPromotionVideoDialog;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.advertisement.viewmodel.AddAdsViewModel;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.videos.VideoDeleter;
import com.dorvito.screen.recorder.main.videos.holder.BannerViewHolder;
import com.dorvito.screen.recorder.main.videos.holder.FeedViewHolder;
import com.dorvito.screen.recorder.main.videos.holder.LocalVideoHolder;
import com.dorvito.screen.recorder.main.videos.holder.RepairVideoHolder;
import com.dorvito.screen.recorder.main.videos.holder.VideoListHolder;
import com.dorvito.screen.recorder.main.videos.holder.VideoViewHolder;
import com.dorvito.screen.recorder.main.videos.loader.CardItem;
import com.dorvito.screen.recorder.main.videos.loader.FileVideoLoader;
import com.dorvito.screen.recorder.main.videos.loader.PagingWindow;
import com.dorvito.screen.recorder.main.videos.repair.VideoRepairer;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoListAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private Context context;
    private GuideBubbleWindow guideHelper;
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * True while the list is in multi-select mode. It is entered by a long press on a local or
     * repair item and left only through clearSelection.
     */
    private boolean editMode;
    private ListListener listener;
    /**
     * Paths of selected items in the order they were selected. getSelectedPaths hands out this
     * same list, so callers see later changes.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private RecyclerView recyclerView;
    private AddAdsViewModel adsViewModel;
    /**
     * sourceItems is the full list searched by clearSelection; displayItems is what positions
     * index into and what getItemCount counts. Both are the caller's lists, kept by reference.
     */
    private ArrayList<CardItem> sourceItems;
    private ArrayList<CardItem> displayItems;
    private ArrayList<PagingWindow> headerItems;
    /**
     * Last sort mode chosen in the header. It starts at 0 and is only stored here; any reordering
     * is left to ListListener.onSortChanged.
     */
    private int sortMode = 0;


    /**
     * Static, so shared by every adapter instance and kept until reset clears them.
     */
    public static Map<VideoRepairer.RepairListener, FileVideoLoader.FileItem> cloudVideoMap = new HashMap<>();
    public static Map<VideoRepairer.RepairListener, VideoInfo> localVideoMap = new HashMap<>();

    public VideoListAdapter(Context context, RecyclerView recyclerView, ArrayList<CardItem> list, ArrayList<CardItem> displayItems,
                            ArrayList<PagingWindow> headerItems) {
        this.context = context;
        this.recyclerView = recyclerView;
        inflater = LayoutInflater.from(context);
        sourceItems = list;
        this.displayItems = displayItems;
        this.headerItems = headerItems;
    }

    public void setAdsViewModel(AddAdsViewModel adsViewModel) {
        this.adsViewModel = adsViewModel;
    }

    public AddAdsViewModel getAdsViewModel() {
        return adsViewModel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View types are 0 header, 3 cloud card, 2 banner, 4 feed entrance and 5 repair item. Any
        // other value, including the 1 that clearSelection treats as a local video, gets a local
        // video holder.
        if (viewType == 0) {
            View headerView = inflater.inflate(R.layout.durec_list_head_item, parent, false);
            VideoListHolder holder = new VideoListHolder(headerView, this, headerItems);
            holder.setListener(sortListener);
            return holder;
        } else if (viewType == 3) {
            View cardView = inflater.inflate(R.layout.durec_cloud_video_card_item, parent, false);
            VideoViewHolder cardHolder = new VideoViewHolder(cardView, this);
            cardHolder.setListener(cloudVideoListener);
            return cardHolder;
        } else if (viewType == 2) {
            View cardView = inflater.inflate(com.calrevel.R.layout.status_bar_notification_info_overflow, parent, false);
            BannerViewHolder holder = new BannerViewHolder(cardView, this);
            holder.setListener(cloudVideoListener);
            return holder;
        } else if (viewType == 4) {
            View cardView = inflater.inflate(R.layout.durec_feed_entrance_card_item, parent, false);
            return new FeedViewHolder(cardView, this);
        } else if(viewType == 5) {
            View cardView = inflater.inflate(R.layout.durec_repair_video_item, parent, false);
            RepairVideoHolder holder = new RepairVideoHolder(cardView, this);
            holder.setListener(repairVideoListener);
            return holder;
        } else{
            View itemView = inflater.inflate(R.layout.durec_local_video_item, parent, false);
            LocalVideoHolder itemHolder = new LocalVideoHolder(itemView, this);
            itemHolder.setListener(localVideoListener);

            return itemHolder;
        }


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Until a ListListener is set and enabled, binding is skipped and a recycled holder keeps
        // whatever it showed before.
        if (!isListenerReady()) return;
        // The header row ignores its position and shows the whole headerItems list. Every other
        // type binds the item at that position in displayItems, and each cast relies on the holder
        // having been created for that same type.
        int type = getItemViewType(position);
        if (type == 0) {
            ((VideoListHolder) holder).setVideos(headerItems);
        } else if (type == 3) {
            ((VideoViewHolder) holder).bind(displayItems.get(position), position);
        } else if (type == 2) {
            ((BannerViewHolder) holder).bind(displayItems.get(position), position);
        } else if (type == 4) {
            ((FeedViewHolder) holder).bind(displayItems.get(position), position);
        }else if(type  == 5) {
            ((RepairVideoHolder) holder).bind(displayItems.get(position), position);
        } else {
            ((LocalVideoHolder) holder).bind(displayItems.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return displayItems.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * Places the popup right-aligned to the screen edge, below the anchor if it fits and above it
     * otherwise. Example: with screen height 2000, anchor top 1700, anchor height 100 and popup
     * height 300, the room below is 2000-1700-100=200, less than 300, so y=1700-300=1400. With
     * anchor top 1500 the room is 400, so y=1500+100=1600.
     */
    private int[] calculatePopupPosition(View view, View popup) {
        int[] result = new int[2];
        int[] main = new int[2];
        view.getLocationOnScreen(main);
        int barHeight = view.getHeight();
        int screenHeight = DeviceRomUtils.getScreenHeight(view.getContext());
        int screenWidth = DeviceRomUtils.getScreenWidth(view.getContext());
        // Measuring with UNSPECIFIED gives the popup's natural size even before it has ever been
        // shown.
        popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupHeight = popup.getMeasuredHeight();
        int popupWidth = popup.getMeasuredWidth();

        boolean limit = screenHeight - main[1] - barHeight < popupHeight;
        if (limit) {
            result[0] = screenWidth - popupWidth ;
            result[1] = main[1] - popupHeight;
        } else {
            result[0] = screenWidth - popupWidth ;
            result[1] = main[1] + barHeight;
        }
        return result;
    }

    /**
     * Delegates to the ListListener, or returns -1 when no listener is set.
     */
    public int findItemPosition(String path) {
        if (null != listener) {
            return listener.getPositionOf(path);
        }
        return -1;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isListenerReady() {
        return listener != null && listener.isListenerEnabled();
    }

    /**
     * Leaves edit mode and clears the selected flag on every source item whose path is selected,
     * reading type 1 items as VideoInfo and type 5 items as FileItem. The scan costs selected
     * paths times source items. onSelectionChanged is not called here, and the full refresh
     * redraws every row out of edit mode.
     */
    public void clearSelection() {
        editMode = false;
        for (String path : selectedPaths) {
            for (CardItem item : sourceItems) {
                if (item.getType() == 1) {
                    VideoInfo source = (VideoInfo) item.getData();
                    if (TextUtils.equals(path, source.getPath())) {
                        source.setSelected(false);
                    }
                }else if(item.getType() == 5) {
                    FileVideoLoader.FileItem fileItem = (FileVideoLoader.FileItem) item.getData();
                    if(TextUtils.equals(path, fileItem.path)){
                        fileItem.selected = false;
                    }
                }
            }
        }
        selectedPaths.clear();
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Only removes the path from the list; the item's own selected flag is left as it is. The
     * count is reported only when the path was present.
     */
    public void deselectPath(String path) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
            if (listener != null) {
                listener.onSelectionChanged(selectedPaths.size());
            }
        }
    }

    public int getSortMode() {
        return sortMode;
    }

    /**
     * The mode is stored before notifying, so getSortMode already returns the new value inside
     * onSortChanged.
     */
    private SortListener sortListener = new SortListener() {
        @Override
        public void onSortSelected(int mode) {
            sortMode = mode;
            if (listener != null) {
                listener.onSortChanged(mode);
            }
        }
    };

    private LocalVideoListener localVideoListener = new LocalVideoListener() {
        // The item last opened in the popup. Every menu action reads it, and each showLocalMenu
        // replaces it.
        private VideoInfo selectedVideo;
        private TextView addAdsView;
        private View deleteLayout;
        private View editLayout;
        private View renameLayout;

        @Override
        public void onLocalClick(int position, VideoInfo info) {
            if (position == -1) return;
            // In edit mode a tap toggles selection instead of playing the video.
            if (editMode) {
                toggleSelection(position, info);
            } else {
                MediaLauncher.playVideo(context, info.getPath(), "localVideo");
                LocalReporter.reportVideoClick();
                ReportEvents.clickVideoPlay("home_page");
            }
        }

        @Override
        public void onLocalLongClick(int position, VideoInfo item) {
            if (position == -1) return;
            // A long press only starts edit mode and does nothing once edit mode is on. The full
            // refresh comes first so all rows redraw for edit mode, then the pressed item becomes
            // the first selection.
            if (!editMode) {
                editMode = true;
                notifyDataSetChanged();
                toggleSelection(position, item);
                if (listener != null) {
                    listener.onEditStarted();
                }
            }
        }

        @Override
        public void showLocalMenu(View view, VideoInfo item) {
            selectedVideo = item;
            // The popup and its menu views are built once and reused. Because bindMenuActions runs
            // only at that point, the add-ads entry's visibility is fixed at the first show, while
            // the rename entry is recomputed on every show.
            if (popupWindow == null) {
                popupView = LayoutInflater.from(context).inflate(R.layout.durec_local_video_menu_item, null);
                bindMenuActions(popupView);
                popupWindow = new PopupWindow(popupView,  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setBackgroundDrawable(context.getDrawable(R.drawable.durec_local_video_menu_bg));
                int elevation = context.getResources().getDimensionPixelSize(R.dimen.durec_local_video_popup_window_elevation);
                popupWindow.setElevation(elevation);
            }
            renameLayout.setVisibility(selectedVideo.canRename() ? View.VISIBLE : View.GONE);
            int[] result = calculatePopupPosition(view, popupView);

            // Shifts the right-aligned position left by a dimension offset, so the menu sits that
            // far in from the screen edge.
            int xOffset = context.getResources().getDimensionPixelSize(R.dimen.durec_local_video_popup_window_x_offset);
            result[0] -= xOffset;
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.START, result[0], result[1]);
            LocalReporter.reportMenuClick();
        }

        private void bindMenuActions(View view) {
            deleteLayout = view.findViewById(R.id.durec_menu_delete_layout);
            editLayout = view.findViewById(R.id.durec_menu_edit_layout);
            renameLayout = view.findViewById(R.id.durec_menu_rename_layout);
            addAdsView = view.findViewById(R.id.durec_menu_add_ads_layout);
            addAdsView.setVisibility(ReceiveAdConfig.getInstance(context).isRecvAdVideoShown() ? View.VISIBLE : View.GONE);
            // Each menu action dismisses the popup first, then returns early when no item was
            // stored.
            deleteLayout.setOnClickListener(v -> {
                popupWindow.dismiss();
                if (selectedVideo == null) {
                    return;
                }
                MediaLauncher.deleteVideo(context, selectedVideo.getPath(), new VideoDeleter.SingleDeleteListener() {
                    @Override
                    public void onDeleteSuccess() {
                        LocalReporter.reportDeleteSuccess();
                    }

                    @Override
                    public void onDeleteFailure() {
                        LocalReporter.reportDeleteFail();
                    }
                });
                LocalReporter.reportLocalDelete();
            });

            editLayout.setOnClickListener(v -> {
                popupWindow.dismiss();
                if (selectedVideo == null) {
                    return;
                }
                MediaLauncher.editVideo(context, selectedVideo.getPath(), "localVideo");
                Analytics.logKeyValue("local_details", "trim_enter", "local");
                ReportEvents.clickVideoEdit("home_page_local_video");
            });

            renameLayout.setOnClickListener(v -> {
                popupWindow.dismiss();
                if (selectedVideo == null) {
                    return;
                }
                // VideoRenamer reports the index of the changed entry in displayItems, and only
                // that row is redrawn.
                VideoRenamer.openRenameDialog(context, selectedVideo, displayItems, index -> {
                    notifyItemChanged(index);
                });
            });

            addAdsView.setOnClickListener(v -> {
                popupWindow.dismiss();
                if (selectedVideo == null) {
                    return;
                }
                // Checks run in order. A YouTube setting tied to the live chat id blocks the
                // action, then videos flagged as record-master or edited are refused, each with a
                // toast. Otherwise the enabled flag chooses between posting the path to the ads
                // view model and showing a guide dialog that opens the detail screen; the entrance
                // report records that flag either way.
                if (ReceiveAdConfig.getInstance(context).isYtbAdAblEnabled(YouTubeLiveSettings.getInstance(context).getLiveChatId())) {
                    ToastUtils.show(appstacks.message.R.string.Base_Widget_AppCompat_ActionButton);
                    return;
                }
                if (selectedVideo.isRecordMaster() || selectedVideo.isVideoEdit()) {
                    ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_Button_Small);
                    return;
                }
                boolean enabled = ReceiveAdConfig.getInstance(context).isRecvAdEnabled();
                if (enabled) {
                    if (adsViewModel != null) {
                        // Skipped silently when no view model was set or reset has cleared it.
                        adsViewModel.getAdState().setValue(selectedVideo.getPath());
                    }
                    ReceiveAdReport.reportGenerateClick("local_video", ReceiveAdConfig.getInstance(context).getAdCategory());
                } else {
                    new PromotionGuideDialog(context, 0,
                            (dialog, which) -> {
                                ReceiveADDetailActivity.start(context);
                                dialog.dismiss();
                            }).show();
                }
                ReceiveAdReport.reportEntranceClick(enabled, "local_video");
            });
        }

        @Override
        public void showGuide(View view) {
            // Only one guide bubble is kept: any earlier one is dismissed before the new one
            // replaces it, and dismissGuide closes the current one.
            if (guideHelper != null) {
                guideHelper.dismiss();
            }
            guideHelper = new GuideBubbleWindow(context);
            GuideBubbleWindow.GuideItem item = new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                    .text(context.getResources().getString(R.string.durec_guide_repair_again))
                    .gravity(Gravity.TOP)
                    .anchor(view)
                    .build();
            guideHelper.addItem(item);
            guideHelper.show();
        }

        @Override
        public void onLocalRename(VideoInfo videoInfo) {
            // Opens the promotion-video dialog for the item's path and ad ids, behind the same
            // YouTube check as the add-ads action.
            if (ReceiveAdConfig.getInstance(context).isYtbAdAblEnabled(YouTubeLiveSettings.getInstance(context).getLiveChatId())) {
                ToastUtils.show(appstacks.message.R.string.Base_Widget_AppCompat_ActionButton);
                return;
            }
            AddPromotionVideoDialog dialog = new AddPromotionVideoDialog(context);
            dialog.setResultListener(success -> {
                // On success with a logged-in YouTube account, opens the promotion video screen
                // and posts the guide 300 ms later.
                if (success && YouTubeLoginManager.getInstance(context).isLoggedIn()) {
                    MyPromotionVideoActivity.start(context);
                    ThreadUtils.postDelayed(() -> showFfUserGuide(), 300);
                }
            });
            dialog.show(videoInfo.getPath(), videoInfo.getAdSetId(), videoInfo.getAdId());
            PromotionReporter.reportFillUrlEntrance("local_video");
        }

        /**
         * Shows the guide dialog while its flag is set; confirming clears the flag.
         */
        private void showFfUserGuide() {
            if (!ReceiveAdConfig.getInstance(context).isFfUserGuideShown()) {
                return;
            }
            new PromotionGuideDialog(context.getApplicationContext(), 4,
                    (dialog, which) -> {
                        dialog.dismiss();
                        ReceiveAdConfig.getInstance(context).setFfUserGuideShown(false);
                    }).show();
        }
        // Flips the item's flag and adds or removes its path to match. As long as flags and list
        // start in step, each selected path appears once. The changed row redraws and the new
        // count goes to the ListListener.
        private void toggleSelection(int position, VideoInfo info) {
            if (info.isSelected()) {
                info.setSelected(false);
                selectedPaths.remove(info.getPath());
            } else {
                info.setSelected(true);
                selectedPaths.add(info.getPath());
            }
            notifyItemChanged(position);
            if (listener != null) {
                listener.onSelectionChanged(selectedPaths.size());
            }
        }
    };

    private RepairVideoListener repairVideoListener = new RepairVideoListener() {
        @Override
        public void onRepairClick(int position, FileVideoLoader.FileItem item) {
            if (position == -1) return;
            // Outside edit mode a tap on a repair item does nothing.
            if (editMode) {
                toggleSelection(position, item);
            }
        }

        @Override
        public void onRepairLongClick(int position, FileVideoLoader.FileItem item) {
            if (position == -1) return;
            // Enters edit mode the same way a local long press does, sharing the one selectedPaths
            // list, so local and repair items can be selected together.
            if (!editMode) {
                editMode = true;
                notifyDataSetChanged();
                toggleSelection(position, item);
                if (listener != null) {
                    listener.onEditStarted();
                }
            }
        }

        // Mirrors the local toggle, using the FileItem's public selected flag and path.
        private void toggleSelection(int position, FileVideoLoader.FileItem info) {
            if (info.selected) {
                info.selected = false;
                selectedPaths.remove(info.path);
            } else {
                info.selected = true;
                selectedPaths.add(info.path);
            }
            notifyItemChanged(position);
            if (listener != null) {
                listener.onSelectionChanged(selectedPaths.size());
            }
        }

    };

    private CloudVideoListener cloudVideoListener = new CloudVideoListener() {
        @Override
        public void onCloudClick(int position) {
            // Only the position is forwarded; the ListListener decides what a cloud item click
            // does.
            if (listener != null) {
                listener.onCloudItemClick(position);
            }
        }
    };

    /**
     * Supplied by the owner through setListener. isListenerEnabled gates binding, and the other
     * callbacks report edit start, selection count, sort changes and cloud clicks, and resolve a
     * path to a position.
     */
    public interface ListListener {

        boolean isListenerEnabled();

        void onEditStarted();

        void onSelectionChanged(int selectCount);

        int getPositionOf(String path);

        void  onCloudItemClick(int position);

        void onSortChanged(int mode);
    }

    public interface CloudVideoListener {

        void onCloudClick(int position);
    }

    public interface RepairVideoListener{
        void onRepairClick(int position, FileVideoLoader.FileItem item);

        void onRepairLongClick(int position, FileVideoLoader.FileItem item);
    }

    public interface LocalVideoListener {

        void onLocalClick(int position, VideoInfo item);

        void onLocalLongClick(int position, VideoInfo item);

        void showLocalMenu(View view, VideoInfo item);

        void showGuide(View view);

        void onLocalRename(VideoInfo videoInfo);
    }

    public interface SortListener {

        void onSortSelected(int mode);
    }

    public void setListener(ListListener listener) {
        this.listener = listener;
    }
    public void dismissGuide() {
        if (guideHelper != null) {
            guideHelper.dismiss();
        }
    }

    /**
     * Exposes whether the RecyclerView is computing layout, a state in which RecyclerView rejects
     * notify calls.
     */
    public boolean isRecyclerComputingLayout() {
        return recyclerView.isComputingLayout();
    }

    /**
     * Drops the ads view model, closes the guide bubble and empties both static maps, so their
     * entries do not outlive this adapter's use.
     */
    public void reset() {
        setAdsViewModel(null);
        dismissGuide();
        cloudVideoMap.clear();
        localVideoMap.clear();
    }
}
