/*
 * Wraps a single GameApi call, commitGameRequest, that carries five strings captured at
 * construction, and delivers its ApiResponse through the callback handed to BaseRequest.
 */
package com.dorvito.capturefree.recorder.file;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.GameApi;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import retrofit2.Call;

public class FileInfoSaveRequest extends BaseRequest<ApiResponse> {

    private String name;
    private String path;
    private String title;
    private String author;
    private String tag;

    public FileInfoSaveRequest(Callback<ApiResponse> callback, String name, String path, String title, String author, String tag) {
        super(callback);

        this.name = name;
        this.path = path;
        this.title = title;
        this.author = author;
        this.tag = tag;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        GameApi api = ApiClient.create(GameApi.class);

        // The arguments go in the same order as the constructor's parameters; swapping any two
        // strings would still compile but send them in the wrong slots.
        return api.commitGameRequest(name, path, title, author, tag);
    }
}
