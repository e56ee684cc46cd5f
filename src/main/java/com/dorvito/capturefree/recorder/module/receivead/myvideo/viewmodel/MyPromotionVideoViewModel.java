/*
 * Supplies the promotion video screen with three streams: a paged VideoItem list built from
 * VideoDataSource's factory, local VideoInfo records from the VideoRepository singleton, and a
 * load-state value from the injected repository. The constructor is private, so instances come
 * only from ViewModelFactory.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;

import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.datasource.VideoDataSource;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.model.VideoItem;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.repository.VideoRepository;

import java.util.List;

public class MyPromotionVideoViewModel extends ViewModel {

    private VideoRepository repository;
    private LiveData<PagedList<VideoItem>> videoLiveData;

    private MyPromotionVideoViewModel(VideoRepository repo) {
        repository = repo;
    }

    /**
     * Loads ten items per page, ten initially, and fetches the next page when ten items from the
     * end. With placeholders off, the list grows only as pages arrive.
     */
    private void initPagedList() {
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(10)
                .setInitialLoadSizeHint(10)
                .setPrefetchDistance(10)
                .setEnablePlaceholders(false)
                .build();

        VideoDataSource.VideoDataSourceFactory factory = new VideoDataSource.VideoDataSourceFactory();
        videoLiveData = new LivePagedListBuilder<>(factory, config).build();
    }

    /**
     * Each call builds a new LiveData and replaces the field, so a second call returns an
     * independent list that loads again from the first page.
     */
    public LiveData<PagedList<VideoItem>> getVideos() {
        initPagedList();
        return videoLiveData;
    }

    public void observeVideos(LifecycleOwner lifecycleOwner, Observer<List<VideoInfo>> observer) {
        // Reads from the VideoRepository singleton rather than the repository passed to the
        // constructor.
        LiveData<List<VideoInfo>> data = VideoRepository.getInstance().getLocalVideos();
        data.observe(lifecycleOwner, observer);
    }

    /**
     * Returns the injected repository's my-video load state as is.
     */
    public LiveData<Integer> getVideoCount() {
        return repository.getMyVideoLoadState();
    }

    public static class ViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final VideoRepository repository;

        public ViewModelFactory(VideoRepository repository) {
            this.repository = repository;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // The requested class is ignored and this view model is always built. The unchecked
            // cast therefore suits only requests for MyPromotionVideoViewModel.
            return (T) new MyPromotionVideoViewModel(repository);
        }
    }
}
