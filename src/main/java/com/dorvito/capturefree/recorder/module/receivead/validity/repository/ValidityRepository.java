/*
 * Process-wide singleton holding the latest listing page in a MediatorLiveData that follows login
 * state from AccountLoginManager. The mediator and its login source are created lazily on the
 * first getStatusLiveData call. Each login emission either starts a listing request or sets the
 * value to null. A checking flag allows one request in flight at a time; either callback resets
 * it. clearStatus lets a consumer null the value.
 */
package com.dorvito.capturefree.recorder.module.receivead.validity.repository;

import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;

import com.dorvito.capturefree.recorder.api.model.reward.ListingResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.recording.RecordingListRequest;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;

public class ValidityRepository {

    private static ValidityRepository instance = new ValidityRepository();

    /**
     * Null until observeAccount first runs; after that, the same instance is returned to every
     * caller.
     */
    private MediatorLiveData<ListingResponse.ListingPage> statusLiveData;

    /**
     * Set just before a request is sent and reset in its success or failure callback; while true,
     * queryValidity returns without sending another request.
     */
    private boolean checking = false;

    public static ValidityRepository getInstance() {
        return instance;
    }

    public MutableLiveData<ListingResponse.ListingPage> getStatusLiveData() {
        observeAccount();
        return statusLiveData;
    }

    /**
     * The null check means the login source is added to the mediator only once, however often this
     * is called.
     */
    private void observeAccount() {
        if (statusLiveData == null) {
            statusLiveData = new MediatorLiveData<>();
            // A non-null login starts a query; a null login clears the stored page.
            statusLiveData.addSource(AccountLoginManager.getInstance(DuRecorderApplication.getAppContext()).getYoutubeLogin(), (login) -> {
                if (login != null) {
                    queryValidity();
                } else {
                    statusLiveData.setValue((ListingResponse.ListingPage) null);
                }
            });
        }
    }

    private void queryValidity() {
        if (checking) {
            return;
        }
        // Makes sure statusLiveData exists before the callback below writes to it.
        observeAccount();
        YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext());
        if (!loginManager.isLoggedOut()) {
            return;
        }
        checking = true;
        new RecordingListRequest(new BaseRequest.Callback<ListingResponse>() {
            @Override
            public void onSuccess(ListingResponse response) {
                ListingResponse.ListingPage listingPage = response.listing;
                // A response without a listing is routed to onFailure, so checking is reset there
                // and the old value is kept.
                if (listingPage == null) {
                    onFailure("result is null:");
                    return;
                }
                statusLiveData.setValue(listingPage);
                checking = false;
            }

            @Override
            public void onFailure(String errMsg) {
                checking = false;
            }
        }).retry();
    }

    /**
     * Does nothing if the mediator was never created.
     */
    public void clearStatus() {
        if (statusLiveData != null) {
            statusLiveData.setValue((ListingResponse.ListingPage) null);
        }
    }
}
