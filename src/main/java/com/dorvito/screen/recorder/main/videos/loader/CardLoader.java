/*
 * Builds the card list on a background thread and hands it back through ThreadUtils.runOnUiThread.
 * loadCards checks storage permission first. Without permission and with a callback, it posts only
 * onPermissionDenied. Otherwise it gathers local recordings and puts repair videos ahead of them.
 * It then mixes in feed, cloud video and cloud image cards: each goes to the front when its
 * location is 0 and is appended otherwise. The finished list is delivered once through
 * onCardsLoaded, and nothing is delivered when callback is null.
 */
package com.dorvito.screen.recorder.main.videos.loader;

import android.content.Context;

import com.dorvito.capturefree.recorder.base.andpermission.AndPermission;
import com.dorvito.capturefree.recorder.base.andpermission.Permissions;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;

public class CardLoader {

    public interface LoadCallback {

        void onCardsLoaded(ArrayList<CardItem> items);

        void onPermissionDenied();

    }

    /**
     * The callback may be null. Both callback calls are posted through ThreadUtils.runOnUiThread
     * rather than invoked from the worker directly.
     */
    public static void loadCards(final Context context, final LoadCallback callback) {
        ThreadUtils.runAsync(() -> {
            boolean hasPermission = AndPermission.checkPermissions(context,
                    Permissions.Group.STORAGE);

            Logger.log("CardInfoManager", "hasPermission:" + hasPermission);
            // Without a callback the list is still loaded
            if (!hasPermission && callback != null) {
                ThreadUtils.runOnUiThread(CardCallbackRunnable.ofCallback(callback));
                return;
            }

            Logger.log("CardInfoManager", "start get video list");
            ArrayList<CardItem> result = new ArrayList<>();

            ArrayList<CardItem> videoList = new RecordingListBuilder().build(context);
            Logger.log("CardInfoManager", "get local video list success size:" + videoList.size());
            result.addAll(videoList);

            ArrayList<CardItem> repairVideoList = new FileVideoLoader().load(context);
            Logger.log("CardInfoManager", "get repair video list success size:" + repairVideoList.size());
            // Repair videos are inserted as a block at index 0, so they come before every local
            // recording; e.g. local [A,B] plus repair [R] gives [R,A,B].
            result.addAll(0, repairVideoList);

            ArrayList<CardItem> feedCards = new FeedEntranceCardLoader().loadFeedCards(context);
            // Each card loader returns null rather than an empty list when it has nothing to add,
            // so null here just means no cards from that source.
            Logger.log("CardInfoManager", "get feed card success =" + (feedCards != null));
            if (feedCards != null) {
                for (CardItem cardItem : feedCards) {
                    FeedEntranceCardLoader.FeedCardInfo cardInfo = (FeedEntranceCardLoader.FeedCardInfo)cardItem.getData();
                    // The cast holds because the feed loader only ever stores FeedCardInfo as
                    // data. Location 0 inserts at the front, so when several cards have location 0
                    // the later one ends up first; any other value appends to the end.
                    switch (cardInfo.location) {
                        case 0: {
                            result.add(0, cardItem);
                            break;
                        }
                        case 1: {
                            result.add(result.size(),cardItem);
                            break;
                        }
                        default: {
                            result.add(result.size(), cardItem);
                            break;
                        }
                    }
                }
            }

            // Video cards are placed after the feed cards, so a location-0 video card lands ahead
            // of a location-0 feed card; e.g. [F,R,A] with video card V at 0 becomes [V,F,R,A].
            ArrayList<CardItem> videoCards = new CloudVideoCardLoader().loadVideoCards(context);
            Logger.log("CardInfoManager", "get video card success =" + (videoCards != null));
            if (videoCards != null) {
                for (CardItem cardItem : videoCards) {
                    CloudVideoCardLoader.VideoCardInfo cardInfo = (CloudVideoCardLoader.VideoCardInfo) cardItem.getData();
                    switch (cardInfo.location) {
                        case 0: {
                            result.add(0, cardItem);
                            break;
                        }
                        case 1: {
                            result.add(result.size(),cardItem);
                            break;
                        }
                        default: {
                            result.add(result.size(), cardItem);
                            break;
                        }
                    }
                }
            }

            // Image cards are placed last with the same rule, so a location-0 image card ends up
            // at the very front of the final list.
            ArrayList<CardItem> imageCards = new CloudImageCardLoader().loadImageCards(context);
            Logger.log("CardInfoManager", "get image card success =" + (imageCards != null));
            if (imageCards != null) {
                for (CardItem cardItem : imageCards) {
                    CloudImageCardLoader.ImageCardInfo cardInfo = (CloudImageCardLoader.ImageCardInfo) cardItem.getData();
                    switch (cardInfo.location) {
                        case 0:
                            result.add(0, cardItem);
                            break;
                        case 1:
                            result.add(result.size(), cardItem);
                            break;
                        default:
                            result.add(result.size(), cardItem);
                            break;
                    }
                }
            }

            // The same result list object is handed to the UI thread; the worker does not touch it
            // after posting.
            if (callback != null) {
                ThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onCardsLoaded(result);
                    }

                });
            }
        });
    }
}
