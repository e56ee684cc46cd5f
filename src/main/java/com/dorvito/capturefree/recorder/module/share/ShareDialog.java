/*
 * Builds and shows a bottom-sheet grid of apps that can receive a share, then hands the chosen one
 * to ShareHelper. A setter first fixes the share type, paths and callback; show() then queries
 * PackageManager on a worker thread for ACTION_SEND activities of the matching MIME type, ranks
 * them and, unless expanded, folds the overflow into a more tile before the dialog is inflated on
 * the UI thread. The adapter, the touch listener and shareTo all read and rewrite the same targets
 * and moreTargets lists. For the video type a selection setter must be used, since setupPromotion
 * and shareTo read selection.
 */
package com.dorvito.capturefree.recorder.module.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.receivead.PromotionGuideDialog;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
    /**
     * Share type codes passed by callers: they pick the MIME type queried in loadTargets, the
     * ranking lookup and the ShareHelper call in shareTo.
     */
    private static final int SHARE_TYPE_VIDEO = 0;
    private static final int SHARE_TYPE_IMAGE = 1;
    private static final int SHARE_TYPE_URL = 2;
    private static final int SHARE_TYPE_TEXT = 3;
    private static final int SHARE_TYPE_GIF = 4;

    private int shareType;
    private List<String> paths;
    private ShareCallback listener;
    /**
     * Read for the video type to decide on the promotion button and on which shareVideo variant to
     * call.
     */
    private VideoInfo selection;
    private ShareEmptyListener callback;
    /**
     * Set when the dialog is created, directly or through DialogActivity's callback; shareTo and
     * the promotion button dismiss through it when it is set.
     */
    private CustomDialog dialog;

    private Context context;
    /**
     * Visible grid items, built off the UI thread by a load method and afterwards changed only by
     * expandTargets on the UI thread; the adapter reads this list directly.
     */
    private List<ShareTarget> targets;
    /**
     * Targets hidden behind the more tile; emptied once expandTargets moves them into targets.
     */
    private List<ShareTarget> moreTargets;
    private ShareAdapter adapter;
    /**
     * When true before show(), collapseTargets does nothing and every target is listed at once.
     */
    private boolean expanded = false;

    public ShareDialog(Context context) {
        this.context = context;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setShareData(int shareType, ArrayList<String> paths, ShareCallback listener) {
        this.shareType = shareType;
        this.paths = paths;
        this.listener = listener;
    }

    public void setSingleShareData(int shareType, String path, ShareCallback listener) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        setShareData(shareType, paths, listener);
    }

    public void setVideoShareSelection(int shareType, VideoInfo selection, ShareCallback listener, ShareEmptyListener callback){
        this.selection = selection;
        this.callback = callback;
        setSingleShareData(shareType,selection.getPath(),listener);
    }

    public void setSingleShareSelection(int shareType, String path, ShareCallback listener, ShareEmptyListener callback){
        // A new VideoInfo gives setupPromotion and shareTo a non-null selection to query for this
        // single path.
        this.selection = new VideoInfo();
        this.callback = callback;
        setSingleShareData(shareType,path,listener);
    }

    public void show() {
        // Nothing to share: no query runs and no dialog appears.
        if (paths == null || paths.size() <= 0) {
            return;
        }

        // PackageManager queries and icon loading run off the UI thread; the dialog and its
        // adapter are created only after the lists are filled.
        ThreadUtils.execute(() -> {
            loadTargets();
            ThreadUtils.runOnUiThread(() -> showDialog());
        });
    }

    private void showDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_share_layout, null);
        setupList(contentView);

        // Full screen width, anchored to the bottom, with no background of its own.
        CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context)
                .width(DeviceRomUtils.getScreenWidth(context))
                .gravity(Gravity.BOTTOM)
                .animStyle(R.style.durec_bottom_dialog_anim)
                .background(null)
                .contentView(contentView)
                .cancelable(true)
                .onCancelListener((dialogInterface) -> {
                    // Cancelling the dialog is reported to the share callback, if one was given.
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
        // An Activity context hosts the dialog directly; any other context goes through
        // DialogActivity, which hands back the created dialog through the lambda so it can be
        // dismissed later.
        if (context instanceof Activity) {
            dialog = builder.create(context);
            dialog.show();

        } else {
            DialogActivity.launch(context, builder,true, false, dialog -> {
                ShareDialog.this.dialog = dialog;
            },"分享");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupList(View view) {
        setupPromotion(view);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.durec_share_list_recycle_view);
        // Four columns; since collapseTargets keeps at most 7 apps plus the more tile, the
        // collapsed grid fills at most two rows.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);
        int marginBottom = context.getResources()
                .getDimensionPixelOffset(R.dimen.durec_share_item_margin_bottom);
        recyclerView.addItemDecoration(new ItemMarginDecoration(marginBottom));

        // Drag-up-to-expand: an upward swipe over the grid reveals the hidden targets.
        recyclerView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Finger lifted: the next move starts a new gesture baseline.
                    scrolling = false;
                    touchStartY = 0;

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!scrolling) {
                        // The first move event of a gesture, not the down event, sets the start y.
                        scrolling = true;
                        touchStartY = event.getY();
                    }
                    float currentY = event.getY();
                    // Finger more than 10 pixels above the start; the moreTargets check stops
                    // repeated expansion once the hidden list is emptied.
                    if (touchStartY - currentY > 10) {
                        if (moreTargets != null && moreTargets.size() > 0) {
                            expandTargets();
                        }
                    }
                    break;
            }
            // Returning false leaves the event to RecyclerView, so scrolling and item clicks still
            // work.
            return false;

        });

        adapter = new ShareAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void setupPromotion(View view) {
        // The promotion tip and button appear only for video shares whose selection is neither
        // record-master nor video-edit, and only when ReceiveAdConfig says the entry is shown.
        if(shareType != 0 || selection.isRecordMaster() || selection.isVideoEdit() || !ReceiveAdConfig.getInstance(context).isRecvAdVideoShown()){
            return;
        }

        view.findViewById(R.id.durec_share_video_promotion_tip).setVisibility(View.VISIBLE);
        View promotion = view.findViewById(R.id.durec_share_video_promotion_btn);
        promotion.setVisibility(View.VISIBLE);
        promotion.setOnClickListener(v -> {
            // If this check on the YouTube live chat id passes, only the account-blocked toast is
            // shown; not even the entrance report is sent.
            if(ReceiveAdConfig.getInstance(context).isYtbAdAblEnabled(YouTubeLiveSettings.getInstance(context).getLiveChatId())){
                ToastUtils.show(R.string.durec_account_blocked_toast);
                return;
            }

            boolean enableReceiveAd = ReceiveAdConfig.getInstance(context).isRecvAdEnabled();
            // With receive-ad enabled, control goes to the ShareEmptyListener and the share dialog
            // closes; with no listener set, only the entrance report below is sent.
            if(enableReceiveAd){
                if(callback != null){
                    callback.onProceed();
                    if(dialog != null){
                        dialog.dismiss();
                    }
                    ReceiveAdReport.reportGenerateClick("share", ReceiveAdConfig.getInstance(context).getAdCategory());
                }
            } else {
                // Otherwise a guide dialog is shown whose button opens ReceiveADDetailActivity and
                // closes both the guide and the share dialog.
                new PromotionGuideDialog(context, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReceiveADDetailActivity.start(context);
                        dialog.dismiss();
                        if(ShareDialog.this.dialog != null){
                            ShareDialog.this.dialog.dismiss();
                        }
                    }
                }).show();
            }

            ReceiveAdReport.reportEntranceClick(enableReceiveAd, "share");
        });

    }

    private void loadTargets() {
        // Each type fills targets and moreTargets from a fresh query; the URL type uses the
        // text/plain query but without ranking.
        if (shareType == SHARE_TYPE_IMAGE) {
            loadImageTargets();
        } else if (shareType == SHARE_TYPE_VIDEO) {
            loadVideoTargets();
        } else if (shareType == SHARE_TYPE_URL) {
            loadFilteredTextTargets();
        } else if (shareType == SHARE_TYPE_TEXT) {
            loadTextTargets();
        } else if (shareType == SHARE_TYPE_GIF) {
            loadGifTargets();
        }
    }

    private void collapseTargets() {
        if (!expanded) {
            // More than 8 apps: indices 7 onward move to moreTargets and a more tile takes slot 7,
            // e.g. 12 apps leave 7 shown plus the tile and 5 hidden; with exactly 8, all fit and
            // no tile is added.
            if (targets.size() > 8) {
                int footer = 7;
                for (int i = footer; i < targets.size(); i++) {
                    moreTargets.add(targets.get(i));
                }
                // ShareTarget does not override equals, so removeAll drops exactly the moved
                // objects by identity.
                targets.removeAll(moreTargets);

                // The tile has no package or activity; isMore makes the adapter style it
                // differently and route its click to expandTargets.
                ShareTarget moreTarget = new ShareTarget();
                moreTarget.isMore = true;
                moreTarget.label = context.getString(R.string.durec_feed_video_more);
                moreTarget.icon = context.getDrawable(R.drawable.durec_share_dialog_item_more_selector);
                targets.add(moreTarget);
            }
        }
    }

    private void loadVideoTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("video/*");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        targets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ShareTarget target = new ShareTarget();
            target.packageName = resolveInfo.activityInfo.packageName;
            target.activityName = resolveInfo.activityInfo.name;
            target.label = resolveInfo.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppName(context, resolveInfo.activityInfo.packageName);
            target.icon = resolveInfo.loadIcon(pm);
            // 0 when this activity was never used for this share type, which places it after used
            // ones of equal rank.
            target.lastUseTime = LastUseTimeCache.getInstance(context).getLastUseTime(resolveInfo.activityInfo.name, shareType);
            target.rank = ShareRanking.rankVideo(context, target.packageName, target.activityName);
            targets.add(target);
        }

        // Ascending rank, then most recently used first, per ShareTarget.compareByRank.
        Collections.sort(targets);
        collapseTargets();
    }

    private void loadImageTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        targets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ShareTarget target = new ShareTarget();
            target.packageName = resolveInfo.activityInfo.packageName;
            target.activityName = resolveInfo.activityInfo.name;
            target.label = resolveInfo.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppName(context, resolveInfo.activityInfo.packageName);
            target.icon = resolveInfo.loadIcon(pm);
            target.lastUseTime = LastUseTimeCache.getInstance(context).getLastUseTime(resolveInfo.activityInfo.name, shareType);
            target.rank = ShareRanking.rankImage(context, target.packageName, target.activityName);
            targets.add(target);
        }

        Collections.sort(targets);
        collapseTargets();
    }

    private void loadFilteredTextTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

        // These three packages are left out of URL shares.
        final String FACEBOOK_PKG = "com.facebook.katana";
        final String TWITTER_PKG = "com.twitter.android";
        final String WHATSAPP_PKG = "com.whatsapp";

        targets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (TextUtils.equals(packageName, FACEBOOK_PKG)
                    || TextUtils.equals(packageName, TWITTER_PKG)
                    || TextUtils.equals(packageName, WHATSAPP_PKG)) {
                continue;
            }

            // No rank or lastUseTime is set, so all stay 0; the list is not sorted and keeps
            // PackageManager's order.
            ShareTarget target = new ShareTarget();
            target.packageName = packageName;
            target.activityName = resolveInfo.activityInfo.name;
            target.label = resolveInfo.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppName(context, packageName);
            target.icon = resolveInfo.loadIcon(pm);
            targets.add(target);
        }

        collapseTargets();
    }

    private void loadTextTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

        targets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        // Unlike the URL list, plain text keeps every app and is ranked and sorted.
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;

            ShareTarget target = new ShareTarget();
            target.packageName = packageName;
            target.activityName = resolveInfo.activityInfo.name;
            target.label = resolveInfo.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppName(context, packageName);
            target.icon = resolveInfo.loadIcon(pm);
            target.lastUseTime = LastUseTimeCache.getInstance(context).getLastUseTime(resolveInfo.activityInfo.name, shareType);
            target.rank = ShareRanking.rankText(context, target.packageName, target.activityName);
            targets.add(target);
        }

        Collections.sort(targets);
        collapseTargets();
    }

    private void loadGifTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only activities declaring image/gif are listed, ranked by the GIF lookup.
        intent.setType("image/gif");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        targets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ShareTarget target = new ShareTarget();
            target.packageName = resolveInfo.activityInfo.packageName;
            target.activityName = resolveInfo.activityInfo.name;
            target.label = resolveInfo.loadLabel(pm).toString();
            target.appName = PackageUtils.getAppName(context, resolveInfo.activityInfo.packageName);
            target.icon = resolveInfo.loadIcon(pm);
            target.lastUseTime = LastUseTimeCache.getInstance(context).getLastUseTime(resolveInfo.activityInfo.name, shareType);
            target.rank = ShareRanking.rankGif(context, target.packageName, target.activityName);
            targets.add(target);
        }

        Collections.sort(targets);
        collapseTargets();
    }

    /**
     * Holds the three views of durec_share_item_layout for one grid cell.
     */
    class ShareItemHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        ImageView icon;
        TextView label;

        ShareItemHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.durec_share_item_layout);
            icon = (ImageView) view.findViewById(R.id.durec_share_icon);
            label = (TextView) view.findViewById(R.id.durec_share_label);
        }
    }

    /**
     * Null-tolerant check used by both binding and click handling.
     */
    private boolean isMoreTarget(ShareTarget target) {
        if (target == null) {
            return false;
        }
        return target.isMore;
    }

    /**
     * Touch state for the drag-up gesture in setupList, carried across the events of one gesture.
     */
    private boolean scrolling;
    private float touchStartY;

    private class ShareAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ShareItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // Reads the shared list live, so expandTargets only needs to notify the changed range.
            return targets.size();
        }

        public ShareItemHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new ShareItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.durec_share_item_layout, parent, false));
        }

        public void bindItem(ShareItemHolder holder, int position) {
            final ShareTarget target = targets.get(position);
            LinearLayout.LayoutParams lp;
            // The more tile gets the primary color and a fixed square icon size from dimens; app
            // icons fill their cell.
            if (isMoreTarget(target)) {
                holder.label.setTextColor(context.getResources().getColor(R.color.durec_colorPrimary));
                int size = context.getResources().getDimensionPixelOffset(R.dimen.durec_share_list_icon_size);
                lp = new LinearLayout.LayoutParams(size, size);

            } else {
                holder.label.setTextColor(context.getResources().getColor(R.color.durec_share_item_app_label_color));
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            holder.label.setText(target.label);
            holder.icon.setLayoutParams(lp);
            holder.icon.setImageDrawable(target.icon);

            // The captured target decides the action: the more tile expands the grid and logs an
            // analytics event, any other target is shared to.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isMoreTarget(target)) {
                        expandTargets();
                        Analytics.logKeyValue("trim_details", "share_more", "dialog");
                    } else {
                        shareTo(target);
                    }
                }
            });
        }
    }

    private void expandTargets() {
        // Nothing hidden, because the list was never collapsed or is already expanded: no change.
        if (moreTargets == null || moreTargets.size() <= 0) {
            return;
        }
        // collapseTargets always adds the more tile last, so removing the last index drops it;
        // e.g. 8 items with 5 hidden: remove index 7, append 5, giving 12.
        int footer = targets.size() - 1;
        targets.remove(footer);
        targets.addAll(moreTargets);
        moreTargets.clear();
        // Removal at the footer, then insertion of the appended count from the same index (12 - 7
        // = 5 items at 7), lets RecyclerView animate just that range.
        adapter.notifyItemRemoved(footer);
        adapter.notifyItemRangeInserted(footer, targets.size() - footer);
    }

    private void shareTo(ShareTarget target) {
        // Attachment info from ShareHelper for image and video shares; it stays null for GIF, URL
        // and text.
        String sid = null;
        if (shareType == SHARE_TYPE_IMAGE) {
            // Images and GIFs send every path; video, URL and text use only the first.
            ShareHelper.shareImages(context, target, paths);
            sid = ShareHelper.buildAttachmentInfo(paths);
            // Storing the current time moves this activity ahead of equal-rank peers on the next
            // load of this type.
            LastUseTimeCache.getInstance(context).setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == SHARE_TYPE_GIF) {
            ShareHelper.shareImages(context, target, paths);
            LastUseTimeCache.getInstance(context).setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == SHARE_TYPE_VIDEO) {
            // Record-master videos carry the ad description and, for YouTube, trigger the
            // promotion broadcast; video-edit ones carry only the description.
            if(selection.isRecordMaster()){
                ShareHelper.shareVideo(context, target, paths.get(0),selection.getAdDesc());
                sendYoutubePromotion(paths.get(0), target, selection.getAdSetId(), selection.getAdId());
            } else if(selection.isVideoEdit()){
                ShareHelper.shareVideo(context, target, paths.get(0),selection.getAdDesc());
            } else {
                ShareHelper.shareVideo(context, target, paths.get(0));
            }
            sid = ShareHelper.buildAttachmentInfo(paths);
            LastUseTimeCache.getInstance(context).setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == SHARE_TYPE_URL) {
            // The callback may rewrite the shared text per package; URL shares record no last-use
            // time, matching their unranked list.
            String path = paths.get(0);
            if (listener != null) {
                path = listener.transformPath(path, target.packageName);
            }
            ShareHelper.shareText(context, target, path);

        } else if (shareType == SHARE_TYPE_TEXT) {
            String path = paths.get(0);
            if (listener != null) {
                path = listener.transformPath(path, target.packageName);
            }
            ShareHelper.shareText(context, target, path);
            LastUseTimeCache.getInstance(context).setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        }

        if (listener != null) {
            // Reports the chosen target as "package#activity", together with sid and the package
            // name.
            listener.onShared(target.packageName + "#" + target.activityName, sid,target.packageName);
        }
        // Closes the share dialog after any share, whether it was shown directly or through
        // DialogActivity.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void sendYoutubePromotion(String path, ShareTarget target, long adSetId, long[] adId) {
        String packageName = target == null ? null : target.packageName;
        // Only YouTube targets trigger the broadcast; the package name string must match exactly.
        if(target != null && "com.google.android.youtube".equals(packageName)){
            Intent intent = new Intent("action_share_promoted_video_to_ytb");
            intent.putExtra("path",path);
            intent.putExtra("ad_set_id",adSetId);
            intent.putExtra("ad_id",adId);
            // LocalBroadcastManager keeps the intent inside this app's process; the receiver reads
            // the path, ad set id and ad id array extras.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }

    private class ItemMarginDecoration extends RecyclerView.ItemDecoration {
        private int bottomMargin;
        public ItemMarginDecoration(int bottomMarginPx) {
            this.bottomMargin = bottomMarginPx;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds the same bottom margin below every cell and nothing on the other sides.
            outRect.set(0, 0, 0, bottomMargin);
        }
    }

    /**
     * Called by the promotion button when receive-ad is enabled.
     */
    public interface ShareEmptyListener {
        void onProceed();
    }

    /**
     * transformPath is consulted only for URL and text shares; onShared follows every share, and
     * onCancel follows cancellation of the dialog.
     */
    public interface ShareCallback {
        String transformPath(String path, String packageName);

        void onShared(String instance, String id, String packageName);

        void onCancel();
    }
}
