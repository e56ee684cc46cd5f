/*
 * Loads the user's promotion videos from VideoRepository ten at a time for the paging library.
 * loadInitial fetches page 0 and reads the repository's total right after. loadAfter keeps asking
 * for the next page key until the running loadedCount reaches that total. The nested factory
 * builds a fresh source each time the paging library asks and publishes it through sourceLiveData.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo.datasource;

import android.arch.lifecycle.MutableLiveData;
import android.arch.paging.DataSource;
import android.arch.paging.PageKeyedDataSource;
import android.support.annotation.NonNull;

import com.dorvito.capturefree.recorder.module.receivead.myvideo.model.VideoItem;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.repository.VideoRepository;

import java.util.Collections;
import java.util.List;

public class VideoDataSource extends PageKeyedDataSource<Integer, VideoItem> {

    /**
     * Total reported by the repository during loadInitial; later pages do not refresh it.
     */
    private int totalCount;
    private int loadedCount;

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Integer> params,
                            @NonNull LoadInitialCallback<Integer, VideoItem> callback) {
        // getTotalCount must be read after fetchMyVideos, since the fetch is what sets it.
        List<VideoItem> videoItems = VideoRepository.getInstance().fetchMyVideos(0, 10);
        totalCount = VideoRepository.getInstance().getTotalCount();
        if (videoItems != null) {
            loadedCount += videoItems.size();
            // Position 0 plus the total lets the list size itself for all items up front, and key
            // 1 is handed out as the next page.
            callback.onResult(videoItems, 0, totalCount, -1, 1);
        } else {
            callback.onResult(Collections.EMPTY_LIST, 0, 0);
        }
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Integer> params,
                           @NonNull LoadCallback<Integer, VideoItem> callback) {
        // Pages are only appended, never prepended.
    }

    @Override
    public void loadAfter(@NonNull LoadParams<Integer> params,
                          @NonNull LoadCallback<Integer, VideoItem> callback) {
        int page = params.key;
        // With a total of 25, loadInitial brings loadedCount to 10, keys 1 and 2 bring it to 20
        // and 25, and the call for key 3 returns an empty page here.
        if (loadedCount >= totalCount) {
            callback.onResult(Collections.emptyList(), page);
            return;
        }
        List<VideoItem> videoItems = VideoRepository.getInstance().fetchMyVideos(page, 10);
        if (videoItems != null) {
            loadedCount += videoItems.size();
            callback.onResult(videoItems, page + 1);
        } else {
            callback.onResult(Collections.emptyList(), page);
        }
    }

    public static class VideoDataSourceFactory extends DataSource.Factory<Integer, VideoItem> {

        public MutableLiveData<VideoDataSource> sourceLiveData = new MutableLiveData<>();

        @Override
        public DataSource<Integer, VideoItem> create() {
            VideoDataSource videoDataSource = new VideoDataSource();
            // postValue works from any thread, which matters because the paging library may call
            // create off the main thread.
            sourceLiveData.postValue(videoDataSource);
            return videoDataSource;
        }
    }
}
