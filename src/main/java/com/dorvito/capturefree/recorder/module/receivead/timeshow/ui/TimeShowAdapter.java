/*
 * Backs the list of TimeShowItem rows. getItemViewType maps each item's previewType (100–103
 * option rows, 1 spacer, 2 product link, 3 product video, anything else intro/outro) to a view
 * type, and onCreateViewHolder builds the matching holder for bind to fill. Option holders write
 * switch changes straight into item.checked, and the activity reads those flags back through
 * getItems. The product video holder plays a cached or online copy, shows the file size and
 * downloads through the shared AdVideoDownloader. It reports progress and the outcome to the
 * activity and ends with a share dialog.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.TimeShowReport;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.download.AdVideoDownloader;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowItem;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.player.PlayerActivity;
import com.dorvito.screen.recorder.main.scene.promotion.ClipboardHelper;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;


import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TimeShowAdapter extends RecyclerView.Adapter<TimeShowAdapter.ItemViewHolder> {

    /**
     * Each constant is the view type for one holder class: getItemViewType returns it and
     * onCreateViewHolder branches on it.
     */
    public static int TYPE_INTRO_OUTRO = 0;
    public static int TYPE_LOGO = 1;
    public static int TYPE_VIDEO_ON_VIDEO = 2;
    public static int TYPE_LIVE_PAUSE = 3;
    public static int TYPE_SPACER = 4;
    public static int TYPE_PRODUCT_LINK = 5;
    public static int TYPE_PRODUCT_VIDEO = 6;

    private TimeShowActivity activity;
    /**
     * Owned by the adapter. getItems returns this same list, so the activity reads the very
     * objects whose checked flags the switches change.
     */
    private List<TimeShowItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    public TimeShowAdapter(TimeShowActivity activity) {
        this.activity = activity;
    }

    /**
     * Copies the caller's list instead of keeping it, so later changes to the caller's list do not
     * reach the adapter.
     */
    public void setItems(List<TimeShowItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public List<TimeShowItem> getItems() {
        return items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Created from the first parent's context and reused for every later holder.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        if (viewType == TYPE_INTRO_OUTRO) {
            View itemView = inflater.inflate(R.layout.msc_activity_message_center, parent, false);
            return new IntroOutroViewHolder(itemView);
        } else if (viewType == TYPE_LOGO) {
            View itemView = inflater.inflate(R.layout.msc_activity_message_center, parent, false);
            return new LogoViewHolder(itemView);
        } else if (viewType == TYPE_VIDEO_ON_VIDEO) {
            View itemView = inflater.inflate(R.layout.msc_activity_message_center, parent, false);
            return new VideoOnVideoViewHolder(itemView);
        } else if (viewType == TYPE_LIVE_PAUSE) {
            View itemView = inflater.inflate(R.layout.msc_activity_message_center, parent, false);
            return new LivePauseViewHolder(itemView);
        } else if (viewType == TYPE_SPACER) {
            View itemView = inflater.inflate(R.layout.ex_splash_activity, parent, false);
            return new SpacerViewHolder(itemView);
        } else if (viewType == TYPE_PRODUCT_LINK) {
            View itemView = inflater.inflate(R.layout.ex_activity_viewer, parent, false);
            return new ProductLinkViewHolder(itemView);
        } else if (viewType == TYPE_PRODUCT_VIDEO) {
            View itemView = inflater.inflate(R.layout.layout_spl_current, parent, false);
            return new ProductVideoViewHolder(itemView);
        }
        // Not reached for any value getItemViewType returns, because it only returns the seven
        // constants above.
        return null;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        TimeShowItem item = items.get(position);
        if (item.previewType == 100) {
            return TYPE_INTRO_OUTRO;
        } else if (item.previewType == 101) {
            return TYPE_LOGO;
        } else if (item.previewType == 102) {
            return TYPE_VIDEO_ON_VIDEO;
        } else if (item.previewType == 103) {
            return TYPE_LIVE_PAUSE;
        } else if (item.previewType == 1) {
            return TYPE_SPACER;
        } else if (item.previewType == 2) {
            return TYPE_PRODUCT_LINK;
        } else if (item.previewType == 3) {
            return TYPE_PRODUCT_VIDEO;
        }
        // An unknown previewType is drawn as an intro/outro row. handleBack still skips it because
        // it is not 100–103.
        return TYPE_INTRO_OUTRO;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Delegates to the shared downloader. In the download listener below, onCancel hides the
     * activity's progress view.
     */
    public void cancelDownload() {
        AdVideoDownloader.getInstance().cancelDownloads();
    }

    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called from onBindViewHolder with the item at that position. Holders are recycled, so
         * each bind has to set everything it shows again.
         */
        public abstract void bind(TimeShowItem item, int position);
    }

    public class BaseItemViewHolder extends ItemViewHolder {
        ImageView backgroundView;
        TextView titleView;
        TextView benefitView;
        TextView subtitleView;
        DuSwitchButton switchButton;

        public BaseItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.durec_ad_receive_showtime_item_title);
            benefitView = (TextView) itemView.findViewById(R.id.durec_ad_receive_showtime_item_benefit);
            subtitleView = (TextView) itemView.findViewById(R.id.durec_ad_receive_showtime_item_subtitle);
            switchButton = (DuSwitchButton) itemView.findViewById(R.id.durec_ad_receive_showtime_item_switch);
            backgroundView = (ImageView) itemView.findViewById(R.id.durec_ad_receive_showtime_item_background);
        }

        @Override
        public void bind(TimeShowItem item, int position) {
            // Returns before touching any view if the item is null. Subclasses still carry on and
            // read the item after this.
            if (item == null) {
                return;
            }
            titleView.setText(item.title);
            subtitleView.setText(item.subtitle);
            switchButton.setChecked(item.checked);
            // The benefit line is shown only for items whose type is "IMPRESSION" and is hidden
            // for every other type.
            if ("IMPRESSION".equals(item.type)) {
                benefitView.setText(item.benefit);
                benefitView.setVisibility(View.VISIBLE);
            } else {
                benefitView.setVisibility(View.GONE);
            }
        }
    }

    public class IntroOutroViewHolder extends BaseItemViewHolder {
        View adView;

        public IntroOutroViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.durec_ad_receive_showtime_item_intro_outro_ad);
        }

        @Override
        public void bind(TimeShowItem item, int position) {
            super.bind(item, position);
            ImageLoader.with(backgroundView).load(item.imageUrl).into(backgroundView);
            adView.setVisibility(View.VISIBLE);

            // Each bind replaces the listener, so a flip updates the item now bound to the holder.
            // The activity turns these flags into entities when it leaves.
            switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                item.checked = isChecked;
            });
        }
    }

    public class LogoViewHolder extends BaseItemViewHolder {
        ImageView logoView;
        TextView logoNameView;

        public LogoViewHolder(View itemView) {
            super(itemView);
            logoView = (ImageView) itemView.findViewById(R.id.durec_ad_receive_showtime_item_logo);
            logoNameView = (TextView) itemView.findViewById(R.id.durec_ad_receive_showtime_item_logo_name);
        }

        @Override
        public void bind(TimeShowItem item, int position) {
            super.bind(item, position);
            logoView.setVisibility(View.VISIBLE);
            logoNameView.setText(item.logoName);
            // Logo rows use a fixed gradient background and load the logo from logoUrl into its
            // own view.
            backgroundView.setImageResource(R.drawable.durec_receivead_gradient_background);
            ImageLoader.with(logoView).load(item.logoUrl).into(logoView);
            switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                item.checked = isChecked;
            });
        }
    }

    public class VideoOnVideoViewHolder extends BaseItemViewHolder {
        View groupView;
        ImageView imageView;

        public VideoOnVideoViewHolder(View itemView) {
            super(itemView);
            groupView = itemView.findViewById(R.id.durec_ad_receive_showtime_item_videoonvideo_group);
            imageView = (ImageView) itemView.findViewById(R.id.durec_ad_receive_showtime_item_videoonvideo);
        }

        @Override
        public void bind(TimeShowItem item, int position) {
            super.bind(item, position);
            groupView.setVisibility(View.VISIBLE);
            backgroundView.setImageResource(R.drawable.durec_receivead_gradient_background);
            // The placeholder image is shown until the preview from imageUrl has loaded.
            ImageLoader.with(imageView).load(item.imageUrl).placeholder(R.drawable.durec_local_video_placeholder).into(imageView);
            switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                item.checked = isChecked;
            });
        }
    }

    public class LivePauseViewHolder extends BaseItemViewHolder {
        View groupView;
        ImageView imageView;

        public LivePauseViewHolder(View itemView) {
            super(itemView);
            groupView = itemView.findViewById(R.id.durec_ad_receive_showtime_item_livepause_group);
            imageView = (ImageView) itemView.findViewById(R.id.durec_ad_receive_showtime_item_livepause);
        }

        @Override
        public void bind(TimeShowItem item, int position) {
            super.bind(item, position);
            groupView.setVisibility(View.VISIBLE);
            backgroundView.setImageResource(R.drawable.durec_receivead_gradient_background);
            // Same loading as the video-on-video row, but into the live pause group's views.
            ImageLoader.with(imageView).load(item.imageUrl).placeholder(R.drawable.durec_local_video_placeholder).into(imageView);
            switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                item.checked = isChecked;
            });
        }
    }

    public class SpacerViewHolder extends ItemViewHolder {
        public SpacerViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Spacer rows carry no data, so there is nothing to bind.
         */
        @Override
        public void bind(TimeShowItem item, int position) {
        }
    }

    public class ProductLinkViewHolder extends ItemViewHolder {
        private TextView linkView;
        private View copyButton;
        private TextView pricingView;
        private TextView profitView;

        public ProductLinkViewHolder(View itemView) {
            super(itemView);
            linkView = (TextView) itemView.findViewById(R.id.timeshow_item_product_link_content);
            copyButton = itemView.findViewById(R.id.timeshow_item_product_link_button);
            pricingView = (TextView) itemView.findViewById(R.id.timeshow_item_product_pricing);
            profitView = (TextView) itemView.findViewById(R.id.timeshow_item_product_profit);
        }

        @Override
        public void bind(TimeShowItem item, int position) {
            // title holds the price text and profit the revenue text that the activity built as
            // coloured spans. Each is set only when it is non-empty.
            if (!TextUtils.isEmpty(item.title)) {
                pricingView.setText(item.title);
            }
            if (!TextUtils.isEmpty(item.profit)) {
                profitView.setText(item.profit);
            }
            // Copies the link text and reports the click with item.id. For this row that id is the
            // ad set id the activity put there.
            copyButton.setOnClickListener(v -> {
                ClipboardHelper.copyToClipboard("Product-Link", getLinkText(item));
                ToastUtils.showLong(R.string.copy_success);
                if (activity != null) {
                    TimeShowReport.reportCopySaleUrlClick(item.id, activity.getAdName());
                }
            });
            linkView.setText(item.subtitle);
        }

        /**
         * Returns an empty string when there is no item or no subtitle, so the clipboard call
         * always gets a string.
         */
        private String getLinkText(TimeShowItem item) {
            if (item != null && item.subtitle != null) {
                return item.subtitle.toString();
            }
            return "";
        }
    }

    public class ProductVideoViewHolder extends ItemViewHolder {
        private TextView sizeView;
        private TextView downloadButton;
        private View previewView;

        public ProductVideoViewHolder(View itemView) {
            super(itemView);
            downloadButton = (TextView) itemView.findViewById(R.id.timeshow_item_product_video_button);
            previewView = itemView.findViewById(R.id.timeshow_item_product_video_preview);
            sizeView = (TextView) itemView.findViewById(R.id.timeshow_item_product_video_size);
        }

        @Override
        public void bind(TimeShowItem item, int position) {
            updateDownloadButton(item.downloaded);
            previewView.setOnClickListener(v -> {
                if (activity != null) {
                    TimeShowReport.reportPreviewVideoClick(item.id, activity.getAdName());
                    // The cache lookup runs off the main thread. If a cached file path exists,
                    // that local copy is played; otherwise the video streams from its url.
                    ThreadUtils.runInBackground(() -> {
                        // play the downloaded copy when there is one, else stream the url
                        String selectedPath = AdVideoDownloader.getInstance().getCachedVideoPath(item.videoUrl);
                        if (!TextUtils.isEmpty(selectedPath)) {
                            PlayerActivity.playLocalVideo(activity, selectedPath, "receivead");
                        } else {
                            PlayerActivity.playOnlineVideo(activity, item.videoUrl);
                        }
                    });
                }
            });
            // Downloaded items get no click listener here; updateDownloadButton has already
            // disabled their button.
            if (!item.downloaded) {
                downloadButton.setOnClickListener(v -> {
                    if (activity != null) {
                        activity.setDownloading(true);
                        startDownload(item);
                        TimeShowReport.reportDownloadVideoClick(item.id, activity.getAdName());
                    }
                });
            }
            // The size request is sent on every bind, so scrolling a row back into view asks
            // again.
            loadFileSize(item.videoUrl);
        }

        private void loadFileSize(String url) {
            // Only the Content-Length header of the response is used. On failure the size view
            // keeps whatever it showed before.
            ApiClient.create(AdApi.class).deleteByUrl(url).enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                    if (activity == null || sizeView == null) {
                        return;
                    }
                    okhttp3.Headers headers = response.headers();
                    if (headers == null) {
                        return;
                    }
                    String contentLength = headers.get("Content-Length");
                    String fileSizeText = formatFileSize(contentLength);
                    if (fileSizeText != null) {
                        sizeView.setText(activity.getString(R.string.durec_common_file_size, fileSizeText));
                        sizeView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                }
            });
        }

        /**
         * Returns null for an empty or non-digit header; otherwise the byte count in MiB with at
         * most two decimals. For example, "3145728" gives 3145728/1024/1024 = 3, shown as "3", and
         * "1572864" gives "1.5". A digit string too long for a long makes parseLong throw.
         */
        private String formatFileSize(String contentLength) {
            if (TextUtils.isEmpty(contentLength)) {
                return null;
            }
            final char[] chars = contentLength.toCharArray();
            for (char c : chars) {
                if (!Character.isDigit(c)) {
                    return null;
                }
            }
            return new DecimalFormat("#.##").format(1.0F * Long.parseLong(contentLength)/1024/1024);
        }

        /**
         * The button is disabled and reads "downloaded" once the item is downloaded; otherwise it
         * is enabled and reads "download".
         */
        private void updateDownloadButton(boolean isDownloaded) {
            if (downloadButton != null) {
                downloadButton.setEnabled(!isDownloaded);
                int textId = isDownloaded ? R.string.durec_common_downloaded : R.string.durec_common_download;
                downloadButton.setText(textId);
            }
        }

        private void startDownload(TimeShowItem item) {
            ThreadUtils.runInBackground(() -> {
                // The directory lookup and the start of the download both run on a background
                // thread. An empty directory ends the task before any download starts.
                String videoDir = RecordingPaths.ProductionVideoPaths.getProductionVideoDir();
                if (TextUtils.isEmpty(videoDir)) {
                    return;
                }
                ArrayMap<String, String> map = new ArrayMap<>();
                // A single entry mapping the downloader's file name for the url to the url itself.
                map.put(AdVideoDownloader.getInstance().getVideoFileName(item.videoUrl), item.videoUrl);
                AdVideoDownloader.getInstance().startDownloads(videoDir, map, new AdVideoDownloader.DownloadListener() {
                    @Override
                    public void onProgress(int totalProgress) {
                        if (activity != null) {
                            activity.setDownloadProgress(totalProgress);
                        }
                    }

                    @Override
                    public void onDownloadSuccess(List<String> list) {
                        if (activity == null) {
                            return;
                        }
                        // The flag is set first so that the full refresh redraws this row with a
                        // disabled "downloaded" button.
                        item.downloaded = true;
                        notifyDataSetChanged();
                        activity.setDownloading(false);
                        String videoPath = null;
                        // Only the first path in the list is used. With no path the dialog and
                        // saved details are skipped, though the progress view has already been
                        // hidden.
                        if (list != null && !list.isEmpty()) {
                            videoPath = list.get(0);
                        }
                        if (TextUtils.isEmpty(videoPath)) {
                            return;
                        }
                        // Records the file with the item id, the ad name and description, and the
                        // "SALE" type, then reports the success.
                        RecordingUtils.saveVideoDetailed(activity, videoPath, false, false, item.id, null, activity.getAdName(), activity.getAdDesc(), "SALE");
                        TimeShowReport.reportVideoDownloadSuccess(item.id, activity.getAdName());

                        // Built only for the share dialog, with the same id, name, description and
                        // path as the saved details.
                        VideoInfo info = new VideoInfo();
                        info.setAdSetId(item.id);
                        info.setAdName(activity.getAdName());
                        info.setAdDesc(activity.getAdDesc());
                        info.setPath(videoPath);
                        info.setClassify(2);
                        showDownloadSuccessDialog(info);
                    }

                    @Override
                    public void onDownloadFailed(String reason) {
                        if (activity != null) {
                            ToastUtils.show(R.string.durec_download_product_video_failed);
                            activity.setDownloading(false);
                            TimeShowReport.reportVideoDownloadFail(item.id, activity.getAdName(), reason);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (activity != null) {
                            activity.setDownloading(false);
                        }
                    }

                    @Override
                    public void onDownloadStart() {
                    }
                });
            });
        }
    }

    /**
     * Does nothing without an activity. The dialog shows only the smile icon and the success
     * message, with its title view hidden.
     */
    private void showDownloadSuccessDialog(VideoInfo videoInfo) {
        if (activity == null) {
            return;
        }
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.durec_emoji_dialog_layout, null);
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_emoji_smile);
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = (TextView) dialogView.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_download_product_video_success);
        // The dialog can be dismissed. The share button passes the downloaded video's info to
        // MediaLauncher.shareVideo and then closes the dialog.
        new CustomDialog.DialogBuilder(activity).setTitle(null).setView(dialogView).setCancelable(true).setPositiveButton(R.string.durec_common_share, (dialog, which) -> {
            MediaLauncher.shareVideo(activity, videoInfo, null, null);
            dialog.dismiss();
        }).build(activity).show();
    }
}
