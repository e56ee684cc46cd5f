/*
 * Single shared source for the promotion-video screens: it scans the device for recordings not yet
 * submitted, and fetches the user's promotion videos page by page from the ad API. fetchMyVideos
 * blocks on the network call, then posts the reported total to loadStateLiveData and stores it in
 * totalCount. VideoDataSource reads totalCount right after each initial fetch. getMyVideoLoadState
 * starts a one-item fetch in the background just to learn that total.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo.repository;

import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.AdApi;
import com.dorvito.capturefree.recorder.api.model.base.ListResponse;
import com.dorvito.capturefree.recorder.api.model.reward.UserRewardResponse;
import com.dorvito.capturefree.recorder.module.media.MediaScanner;
import com.dorvito.capturefree.recorder.module.media.VideoInfoFactory;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.model.VideoItem;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import retrofit2.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoRepository {

    /**
     * Created eagerly with the class, so every caller shares the same LiveData and totalCount.
     */
    private static VideoRepository instance = new VideoRepository();
    private MediatorLiveData<Integer> loadStateLiveData;
    private MutableLiveData<List<VideoInfo>> localVideosLiveData;
    private int totalCount;

    public static VideoRepository getInstance() {
        return instance;
    }

    private VideoRepository() {
        loadStateLiveData = new MediatorLiveData<>();
        // null stands for no known total, which getMyVideoLoadState takes as the cue to fetch.
        loadStateLiveData.setValue(null);
    }

    public MutableLiveData<List<VideoInfo>> getLocalVideos() {
        if (localVideosLiveData == null) {
            localVideosLiveData = new MutableLiveData<>();
        }
        // The scan runs on the calling thread; postValue then delivers the result to observers on
        // the main thread.
        List<MediaEntity> entities = MediaScanner.loadUnsubmittedRecordings(DuRecorderApplication
                .getAppContext());
        List<VideoInfo> videoInfos = new ArrayList<>();
        for (MediaEntity entity : entities) {
            videoInfos.add(VideoInfoFactory.createFromEntity(entity));
        }
        localVideosLiveData.postValue(videoInfos);
        return localVideosLiveData;
    }


    public MediatorLiveData<Integer> getMyVideoLoadState() {
        // setValue below requires the main thread, so this method must be called there. When
        // isLoggedOut() reports false, the state is reset to null and nothing is fetched.
        if (!YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext())
                .isLoggedOut()) {
            loadStateLiveData.setValue(null);
            return loadStateLiveData;
        }
        // Each call made while the value is still null starts another background fetch.
        if (loadStateLiveData.getValue() == null) {
            // first load
            ThreadUtils.execute(() -> {
                // A page size of 1 keeps the request small, since only the posted total is wanted.
                fetchMyVideos(0, 1);
            });
        }
        return loadStateLiveData;
    }

    public List<VideoItem> fetchMyVideos(int page, int pageSize) {
        Response<UserRewardResponse> response = null;
        try {
            // execute() blocks, so callers must be off the main thread. An IOException leaves
            // response null, which falls through to the empty result.
            response = ApiClient.create(AdApi.class).getAdVideos(page, pageSize).execute();
        } catch (IOException e) {
        }
        if (response != null && response.body() != null && response.body().hasReward() &&
                !response.body().isBadBduss()) {
            ListResponse<UserRewardResponse.UserReward> reward = response.body().reward;
            loadStateLiveData.postValue(reward.total);
            totalCount = reward.total;
            return toVideoItems(reward);
        }
        // A failed call, a missing body or a rejected response posts null and resets the total to
        // 0. VideoDataSource reads that total after its first fetch, so it then loads no further
        // pages.
        loadStateLiveData.postValue(null);
        totalCount = 0;
        return Collections.EMPTY_LIST;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Maps each reward entry onto a VideoItem: id, name as title, level as type, and avatarUrl as
     * thumbnail URL. Returns a new empty list when reward.isEmpty() reports true.
     */
    private List<VideoItem> toVideoItems(ListResponse<UserRewardResponse.UserReward> reward) {
        List<VideoItem> videoItems = new ArrayList<>();
        if (reward.isEmpty()) return videoItems;
        for (UserRewardResponse.UserReward item : reward.items) {
            VideoItem videoItem = new VideoItem();
            videoItem.setId(item.id);
            videoItem.setTitle(item.name);
            videoItem.setType(item.level);
            videoItem.setThumbnailUrl(item.avatarUrl);
            videoItems.add(videoItem);
        }
        return videoItems;
    }
}
