/*
 * Builds a GameApi getVportalStatus call for the key given at construction, typed to return a
 * Paging result to the callback held by BaseRequest.
 */
package com.dorvito.capturefree.recorder.file;

import com.dorvito.capturefree.recorder.api.playlist.Paging;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.GameApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class KeyFileRequest extends BaseRequest<Paging> {

    private String key;

    public KeyFileRequest(Callback<Paging> callback, String key) {
        super(callback);
        this.key = key;
    }

    @Override
    protected Call<Paging> createCall() {
        GameApi api = ApiClient.create(GameApi.class);

        // The key is passed through unchanged, with no null or empty check here.
        return api.getVportalStatus(key);
    }
}
