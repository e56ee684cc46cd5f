/*
 * Produces the time-show display items for an ad set by joining three sources: ad records fetched
 * from the server, per-type enable flags read from the local database, and whether the video ad's
 * file is already cached. loadMergedAdRecords waits for both the server call and the database
 * query, then writes the flags into each record's settled field. loadTimeShowItems adds the cache
 * check and calls fillDisplayItems to map records to TimeShowItems. Everything arrives through
 * LiveData, so callers must observe the returned LiveData. saveTimeShowEntities writes flags back
 * to the database.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.download;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.res.Resources;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoDao;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoEntity;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowDatabase;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowItem;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.api.model.reward.RewardResponse;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class TimeShowRepository {
    /**
     * Created eagerly when the class loads; getInstance just returns it.
     */
    public static TimeShowRepository instance = new TimeShowRepository();
    public static TimeShowRepository getInstance() {
        return instance;
    }

    private TimeShowRepository() {}

    /**
     * appId is passed down unchanged and ends up as every record's title, which selects the
     * subtitle variant in fillDisplayItems.
     */
    public LiveData<List<TimeShowItem>> loadTimeShowItems(long adUnionId, String appId) {
        final MediatorLiveData<List<TimeShowItem>> itemsListLiveData = new MediatorLiveData<>();
        MutableLiveData<List<RewardResponse.RewardDetail>> mergedAdInfos = loadMergedAdRecords(adUnionId, appId);
        final MutableLiveData<Boolean> videoAdHasPreview = new MutableLiveData<>();
        // Runs each time the merged records change. Only the first ITEM_DESC_VIDEO record is
        // checked, and its description is used as the download URL for the cache lookup.
        itemsListLiveData.addSource(mergedAdInfos, receivedAdDetails -> {
            if (receivedAdDetails != null) {
                boolean noVideoAd = true;
                for (RewardResponse.RewardDetail rewardDetail : receivedAdDetails) {
                    if ("ITEM_DESC_VIDEO".equals(rewardDetail.source)) {
                        noVideoAd = false;
                        // The file-system lookup runs off the main thread; its result reaches the
                        // second source below via postValue.
                        ThreadUtils.runInBackground(() -> videoAdHasPreview.postValue(AdVideoDownloader.getInstance().hasCachedVideo(rewardDetail.description)));
                        break;
                    }
                }
                // Without a video ad there is nothing to look up, so false is posted to let item
                // building proceed.
                if (noVideoAd) {
                    videoAdHasPreview.postValue(false);
                }
            }
            // On the first delivery this flag is still null, because the values above are only
            // posted. The items are then built by the second source; later record updates reuse
            // the stored flag.
            Boolean videoHasPreview = videoAdHasPreview.getValue();
            if (receivedAdDetails != null && videoHasPreview != null) {
                fillDisplayItems(itemsListLiveData, receivedAdDetails, videoHasPreview);
            }
        });
        // Building requires both values. When the merged records arrive as null, as for an empty
        // server list, no flag is posted, so no item list is emitted.
        itemsListLiveData.addSource(videoAdHasPreview, videoHasPreview -> {
            List<RewardResponse.RewardDetail> receivedAdDetails = mergedAdInfos.getValue();
            if (receivedAdDetails != null && videoHasPreview != null) {
                fillDisplayItems(itemsListLiveData, receivedAdDetails, videoHasPreview);
            }
        });
        return itemsListLiveData;
    }

    /**
     * Maps each record to a TimeShowItem and drops records with an unknown source. previewType codes:
     * FBE 100, LOGO 101, VOV 102, LIVE_PAUSE 103, ITEM_DESC_VIDEO 3.
     */
    private void fillDisplayItems(MutableLiveData<List<TimeShowItem>> itemsListLiveData
            , List<RewardResponse.RewardDetail> timeShowDetails, boolean videoAdHasPreview) {

        // Built fresh on each call and set in one step, replacing the previous list.
        List<TimeShowItem> displayItems = new ArrayList<>();

        Resources resources = DuRecorderApplication.getAppContext().getResources();
        for (RewardResponse.RewardDetail rewardDetail : timeShowDetails) {
            TimeShowItem item = new TimeShowItem();
            item.id = rewardDetail.id;
            item.type = rewardDetail.title;
            item.createTime = rewardDetail.createTime;
            if ("FBE".equals(rewardDetail.source)) {
                item.previewType = 100;
                item.title = resources.getString(R.string.durec_promotion_content_display_time_video);
                // title here is the value fetchAdsFromServer wrote into every record, which is the
                // appId given to loadMergedAdRecords. SALE appends the order amount note. Any
                // other value leaves the subtitle null.
                if ("IMPRESSION".equals(rewardDetail.title)) {
                    item.subtitle = resources.getString(R.string.durec_promotion_content_display_time_video_detail);
                } else if ("SALE".equals(rewardDetail.title)) {
                    item.subtitle = resources.getString(R.string.durec_promotion_content_display_time_video_detail) + resources.getString(R.string.durec_order_amount_explain);
                }
                item.imageUrl = rewardDetail.linkUrl;
                item.checked = rewardDetail.settled;
            } else if ("LOGO".equals(rewardDetail.source)) {
                item.previewType = 101;
                item.title = resources.getString(R.string.durec_promotion_content_display_time_logo);
                if ("IMPRESSION".equals(rewardDetail.title)) {
                    item.subtitle = resources.getString(R.string.durec_promotion_content_display_time_logo_detail);
                } else if ("SALE".equals(rewardDetail.title)) {
                    item.subtitle = resources.getString(R.string.durec_promotion_content_display_time_logo_detail) + resources.getString(R.string.durec_order_amount_explain);
                }
                // Logo items carry the logo in currency and its name in remark instead of a link.
                item.logoUrl = rewardDetail.currency;
                item.logoName = rewardDetail.remark;
                item.checked = rewardDetail.settled;
            } else if ("VOV".equals(rewardDetail.source)) {
                item.previewType = 102;
                item.title = resources.getString(R.string.durec_promotion_content_display_time_video_in_video);
                if ("IMPRESSION".equals(rewardDetail.title)) {
                    item.subtitle = resources.getString(R.string.durec_promotion_content_display_time_video_in_video_detail);
                } else if ("SALE".equals(rewardDetail.title)) {
                    item.subtitle = resources.getString(R.string.durec_promotion_content_display_time_video_in_video_detail) + resources.getString(R.string.durec_order_amount_explain);
                }
                // For VOV the image comes from orderNo, and for LIVE_PAUSE from statusText.
                item.imageUrl = rewardDetail.orderNo;
                item.checked = rewardDetail.settled;
            } else if ("LIVE_PAUSE".equals(rewardDetail.source)) {
                item.previewType = 103;
                item.title = resources.getString(R.string.durec_promotion_content_display_time_live_pause);
                if ("IMPRESSION".equals(rewardDetail.title)) {
                    item.subtitle = resources.getString(R.string.durec_promotion_content_display_time_live_pause_detail);
                } else if ("SALE".equals(rewardDetail.title)) {
                    item.subtitle = resources.getString(R.string.durec_promotion_content_display_time_live_pause_detail) + resources.getString(R.string.durec_order_amount_explain);
                }
                item.imageUrl = rewardDetail.statusText;
                item.checked = rewardDetail.settled;
            } else if ("ITEM_DESC_VIDEO".equals(rewardDetail.source)) {
                // Video items set no title, subtitle or checked state, only the URL and the cache
                // flag.
                item.previewType = 3;
                item.videoUrl = rewardDetail.description;
                item.videoPreviewEnabled = videoAdHasPreview;
            } else {
                continue;
            }
            // Every kept item, video ones included, gets the benefit text from the formatted amount.
            item.benefit = resources.getString(R.string.durec_ad_receive_place_bonus, FormatUtils.formatAmount(rewardDetail.amount));

            displayItems.add(item);
        }

        // setValue needs the main thread; both callers run inside MediatorLiveData source
        // observers, which LiveData calls on the main thread.
        itemsListLiveData.setValue(displayItems);
    }

    /**
     * Emits the server records with settled overwritten from the stored flags, or null when the
     * server returned no records or the call failed. Nothing is emitted until both the server list
     * and the database list have arrived; whichever arrives last triggers the merge.
     */
    public MutableLiveData<List<RewardResponse.RewardDetail>> loadMergedAdRecords(long adUnionId, String appId) {
        final MediatorLiveData<List<RewardResponse.RewardDetail>> adInfos = new MediatorLiveData<>();

        // Failures arrive as an empty list rather than null, so the merge still runs and turns
        // them into a null emission.
        MutableLiveData<List<RewardResponse.RewardDetail>> serverAdInfosLiveData = getInstance().fetchAdsFromServer(adUnionId, appId);
        final MutableLiveData<List<TimeShowAdInfoEntity>> dbAdinfosLiveData = new MutableLiveData<>();
        //把广告状态和服务器获取到的广告信息数据拼装后存入 adInfos
        adInfos.addSource(serverAdInfosLiveData, serverAdInfos -> {
            List<TimeShowAdInfoEntity> dbAdInfos = dbAdinfosLiveData.getValue();
            if (serverAdInfos != null && dbAdInfos != null) {
                List<RewardResponse.RewardDetail> adDetails = mergeWithDbEntities(serverAdInfos, dbAdInfos);
                if (serverAdInfos.isEmpty()) {
                    adInfos.setValue(null);
                } else {
                    adInfos.setValue(adDetails);
                }
            }
        });
        // Mirror of the source above, so the merge happens whichever value arrives second.
        adInfos.addSource(dbAdinfosLiveData, dbAdInfos -> {
            List<RewardResponse.RewardDetail> serverAdInfos = serverAdInfosLiveData.getValue();
            if (serverAdInfos != null && dbAdInfos != null) {
                List<RewardResponse.RewardDetail> adDetails = mergeWithDbEntities(serverAdInfos, dbAdInfos);
                if (serverAdInfos.isEmpty()) {
                    adInfos.setValue(null);
                } else {
                    adInfos.setValue(adDetails);
                }
            }
        });
        final TimeShowAdInfoDao timeShowAdInfo = TimeShowDatabase.getInstance(DuRecorderApplication.getAppContext()).getTimeShowDao();
        // The database read runs in the background and is posted back, which triggers the source
        // above.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Read once per call, so later saves do not update this LiveData.
                List<TimeShowAdInfoEntity> adInfos = timeShowAdInfo.getBySetId(adUnionId);
                dbAdinfosLiveData.postValue(adInfos);
            }
        });
        return adInfos;
    }

    /**
     * Mutates the server records in place and returns the same list. Each flag defaults to true,
     * so a type with no stored entity stays enabled; when several entities share a type, the last
     * one in the list wins. Stored types map to sources as intro_outro to FBE, logo to LOGO,
     * video_on_video to VOV and live_pause to LIVE_PAUSE.
     */
    private List<RewardResponse.RewardDetail> mergeWithDbEntities(List<RewardResponse.RewardDetail> serverAdInfos,
                                                                  List<TimeShowAdInfoEntity> dbEntities) {
        // With no stored entities, the settled values set by fetchAdsFromServer, all true, are
        // kept.
        if (!dbEntities.isEmpty()) {
            Logger.debug("Dev", "fillWithData dbEntities isEmpty");
            boolean fbeEnabled = true;
            boolean logoEnabled = true;
            boolean vovEnabled = true;
            boolean livePauseEnabled = true;
            for (TimeShowAdInfoEntity entity : dbEntities) {
                String adInfoType = entity.getAdInfoType();
                if ("intro_outro".equals(adInfoType)) {
                    fbeEnabled = entity.isAdInfoEnable();
                } else if ("logo".equals(adInfoType)) {
                    logoEnabled = entity.isAdInfoEnable();
                } else if ("video_on_video".equals(adInfoType)) {
                    vovEnabled = entity.isAdInfoEnable();
                } else if ("live_pause".equals(adInfoType)) {
                    livePauseEnabled = entity.isAdInfoEnable();
                }
            }

            // Records of other sources, such as ITEM_DESC_VIDEO, keep their settled value.
            for (RewardResponse.RewardDetail serverAdInfo : serverAdInfos) {
                if ("FBE".equals(serverAdInfo.source)) {
                    serverAdInfo.settled = fbeEnabled;
                } else if ("LOGO".equals(serverAdInfo.source)) {
                    serverAdInfo.settled = logoEnabled;
                } else if ("VOV".equals(serverAdInfo.source)) {
                    serverAdInfo.settled = vovEnabled;
                } else if ("LIVE_PAUSE".equals(serverAdInfo.source)) {
                    serverAdInfo.settled = livePauseEnabled;
                }
            }
        }

        return serverAdInfos;
    }

    /**
     * The title parameter receives the appId from loadMergedAdRecords and is stamped on every
     * record.
     */
    private MutableLiveData<List<RewardResponse.RewardDetail>> fetchAdsFromServer(long adUnionId, String title) {
        final MutableLiveData<List<RewardResponse.RewardDetail>> data = new MutableLiveData<>();
        final List<RewardResponse.RewardDetail> dataList = new ArrayList<>();
        AdApi api = ApiClient.create(AdApi.class);
        retrofit2.Call<RewardResponse> task = api.getAdInfo(adUnionId);
        task.enqueue(new retrofit2.Callback<RewardResponse>() {
            @Override
            public void onResponse(retrofit2.Call<RewardResponse> call, Response<RewardResponse> response) {
                RewardResponse rewardResponse = response.body();
                // A missing body, an unsuccessful result or a missing list is routed to onFailure,
                // so callers see an empty list for every error and never null.
                if (rewardResponse != null && rewardResponse.isSuccess() && rewardResponse.rewardList != null && rewardResponse.rewardList.rewards != null) {
                    for (RewardResponse.RewardDetail detail : rewardResponse.rewardList.rewards) {
                        // Each record is tagged with the requested ad set id, starts out settled
                        // and takes the caller's title.
                        detail.id = adUnionId;
                        detail.settled = true;
                        detail.title = title;
                        dataList.add(detail);
                    }

                    data.postValue(dataList);
                } else
                    onFailure(call, new NullPointerException());
            }

            @Override
            public void onFailure(retrofit2.Call<RewardResponse> call, Throwable t) {
                // A fresh empty list, which loadMergedAdRecords turns into a null emission.
                data.postValue(new ArrayList<>());
            }
        });

        return data;
    }

    //保存广告信息到本地
    public void saveTimeShowEntities(List<TimeShowAdInfoEntity> entities) {
        // A null list is ignored. The insert runs in the background, so it may not have finished
        // when this returns.
        if (entities == null) {
            return;
        }

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                TimeShowDatabase.getInstance(DuRecorderApplication.getAppContext()).getTimeShowDao().insertAll(entities);
            }
        });
    }

}
