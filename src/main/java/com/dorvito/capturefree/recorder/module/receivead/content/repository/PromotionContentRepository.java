/*
 * Singleton that loads promotion and tag lists from AdApi through Retrofit and owns the shared
 * selected-id LiveData. fetchPromotionContent maps the response into ContentItem objects and keeps
 * only usable SALE and IMPRESSION entries. When any remain, it reconciles local state on a worker
 * thread: a stored selection missing from the list is cleared, and TimeShow database rows for
 * absent ad sets are deleted. Every non-null write to the selected id is also persisted through
 * ReceiveAdConfig's setAdCheckInterval, so config and LiveData stay in step.
 */
package com.dorvito.capturefree.recorder.module.receivead.content.repository;

import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.api.model.reward.PromotionContentResponse;
import com.dorvito.capturefree.recorder.api.model.reward.TagListResponse;
import com.dorvito.capturefree.recorder.module.receivead.content.model.ContentItem;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoDao;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowAdInfoEntity;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.model.TimeShowDatabase;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromotionContentRepository {
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static PromotionContentRepository instance = new PromotionContentRepository();
    /**
     * Created on the first getSelectedIdLiveData call.
     */
    private MutableLiveData<Long> selectedIdLiveData;

    public static PromotionContentRepository getInstance() {
        return instance;
    }

    /**
     * Each call issues a new request and returns a fresh LiveData. It receives the mapped list,
     * possibly empty, on success; an empty list when the body is missing, unsuccessful or lacks
     * items; and null on transport failure. Retrofit on Android delivers callbacks on the main
     * thread, which setValue requires.
     */
    public MutableLiveData<List<ContentItem>> fetchPromotionContent() {
        Logger.d("PromonContository", "getPromotionContent");
        MutableLiveData<List<ContentItem>> liveData = new MutableLiveData<>();
        ApiClient.create(AdApi.class).getAdSets().enqueue(new Callback<PromotionContentResponse>() {
            @Override
            public void onResponse(Call<PromotionContentResponse> call, Response<PromotionContentResponse> response) {
                PromotionContentResponse rsp = response.body();
                if (rsp != null && rsp.isSuccess() && rsp.data != null && rsp.data.items != null) {
                    List<PromotionContentResponse.Item> items = rsp.data.items;
                    Logger.d("PromonContository", "list size:" + items.size());
                    List<ContentItem> list = new ArrayList<>();
                    for (PromotionContentResponse.Item item : items) {
                        ContentItem ci = new ContentItem();
                        ci.id = item.id;
                        ci.type = item.type;
                        // Entries of any other type are dropped; id and type are set first, but
                        // the object is discarded.
                        if ("SALE".equals(ci.type) || "IMPRESSION".equals(ci.type)) {
                            ci.startTime = item.startTime;
                            ci.endTime = item.endTime;
                            ci.title = item.title;
                            ci.imageUrl = item.imageUrl;
                            ci.rewardText = item.rewardText;
                            ci.extraInfo = item.extraInfo;
                            if ("IMPRESSION".equals(ci.type)) {
                                ci.impressionText = FormatUtils.formatCount(item.impressionCount);
                            } else if ("SALE".equals(ci.type)) {
                                ci.keyword = item.keyword;
                                // A SALE entry with an empty keyword is skipped before list.add.
                                // It never reaches the UI or the id comparisons in syncTimeShow,
                                // so a stored selection of such an entry gets cleared there.
                                if (TextUtils.isEmpty(ci.keyword)) continue;
                                ci.priceText = FormatUtils.formatCount(item.price);
                                // maxRate and minRate are each divided by 100 before formatting,
                                // with the max value passed first.
                                ci.rateText = FormatUtils.formatRate(item.maxRate / 100L, item.minRate / 100L);
                            }
                            list.add(ci);
                        }
                    }
                    // An empty result leaves the stored selection and the TimeShow rows untouched.
                    if (!list.isEmpty()) {
                        syncTimeShow(list);
                    }
                    liveData.setValue(list);
                } else {
                    liveData.setValue(Collections.emptyList());
                }
            }

            @Override
            public void onFailure(Call<PromotionContentResponse> call, Throwable t) {
                Logger.d("PromonContository", "onFailure");
                liveData.setValue(null);
            }
        });
        return liveData;
    }

    /**
     * The database reads and deletes run through ThreadUtils.execute, off the calling thread. Each
     * lookup is a linear scan of remoteList.
     */
    private void syncTimeShow(List<ContentItem> remoteList) {
        ThreadUtils.execute(() -> {
            // 删除已失效的 AD
            long interval = ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext()).getAdCheckInterval();
            // A stored 0 means nothing is selected, so there is nothing to validate. Otherwise the
            // stored id is looked up among the remote ids.
            if (interval != 0) {
                boolean found = false;
                for (ContentItem item : remoteList) {
                    if (interval == item.id) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // clearCurrent posts 0 through postValue, which may be called from this worker
                    // thread.
                    CurrentAdContentHelper.clearCurrent(DuRecorderApplication.getAppContext());
                }
            }

            TimeShowAdInfoDao dao = TimeShowDatabase.getInstance(DuRecorderApplication.getAppContext()).getTimeShowDao();
            List<TimeShowAdInfoEntity> entities = dao.getAll();
            List<TimeShowAdInfoEntity> toDeleted = new ArrayList<>();
            // Collects every stored entity whose ad set id is absent from the remote list, then
            // deletes them in one batch. Nothing is deleted when all are still present.
            for (TimeShowAdInfoEntity entity : entities) {
                long id = entity.getAdSetId();
                boolean found = false;
                for (ContentItem item : remoteList) {
                    if (id == item.id) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    toDeleted.add(entity);
                }
            }
            if (!toDeleted.isEmpty()) {
                dao.delete(toDeleted);
            }
        });
    }

    public MutableLiveData<Long> getSelectedIdLiveData() {
        if (selectedIdLiveData == null) {
            // Both setters persist non-null values to config before updating observers, so any
            // write, including CurrentAdContentHelper's postValue, also lands in ReceiveAdConfig.
            // Null reaches observers without being persisted.
            selectedIdLiveData = new MutableLiveData<Long>() {
                @Override
                public void setValue(Long value) {
                    if (value != null) {
                        ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext()).setAdCheckInterval(value);
                    }
                    super.setValue(value);
                }

                @Override
                public void postValue(Long value) {
                    if (value != null) {
                        ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext()).setAdCheckInterval(value);
                    }
                    super.postValue(value);
                }
            };
            // Seeds the LiveData with the stored id, and the override writes that same value back
            // to config. setValue requires the main thread, so the first call to this getter must
            // come from it.
            selectedIdLiveData.setValue(ReceiveAdConfig.getInstance(DuRecorderApplication.getAppContext()).getAdCheckInterval());
        }
        return selectedIdLiveData;
    }

    /**
     * Returns a fresh LiveData that gets the tag items on success. It gets null when the body is
     * missing, unsuccessful or lacks items, and on transport failure.
     */
    public MutableLiveData<List<String>> fetchTypes() {
        MutableLiveData<List<String>> liveData = new MutableLiveData<>();
        ApiClient.create(AdApi.class).getAdSetIds()
                .enqueue(new Callback<TagListResponse>() {
                    @Override
                    public void onResponse(Call<TagListResponse> call, Response<TagListResponse> response) {
                        TagListResponse rsp = response.body();
                        if (rsp != null && rsp.isSuccess() && rsp.tags != null && rsp.tags.items != null) {
                            liveData.setValue(rsp.tags.items);
                        } else {
                            liveData.setValue(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<TagListResponse> call, Throwable t) {
                        liveData.setValue(null);
                    }
                });
        return liveData;
    }
}
