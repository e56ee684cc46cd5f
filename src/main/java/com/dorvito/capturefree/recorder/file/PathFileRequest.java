/*
 * Builds a GameApi searchGames call from the path given at construction and returns its result to
 * the callback as a Playlist.
 */
package com.dorvito.capturefree.recorder.file;

import com.dorvito.capturefree.recorder.api.playlist.Playlist;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.GameApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class PathFileRequest extends BaseRequest<Playlist> {

    /**
     * Final, so the path a request was built with cannot change before createCall reads it.
     */
    private final String path;

    public PathFileRequest(Callback<Playlist> callback, String path) {
        super(callback);

        this.path = path;
    }

    @Override
    protected Call<Playlist> createCall() {
        GameApi api = ApiClient.create(GameApi.class);

        return api.searchGames(path);
    }
}
