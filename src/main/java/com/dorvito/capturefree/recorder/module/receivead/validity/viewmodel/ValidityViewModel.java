/*
 * ViewModel that passes the repository's shared status LiveData to observers and clears that
 * status when the ViewModel is cleared. Its constructor is private, so instances come only from
 * the nested factory, which supplies the repository.
 */
package com.dorvito.capturefree.recorder.module.receivead.validity.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import com.dorvito.capturefree.recorder.api.model.reward.ListingResponse;
import com.dorvito.capturefree.recorder.module.receivead.validity.repository.ValidityRepository;

public class ValidityViewModel extends ViewModel {

    private ValidityRepository repository;
    /**
     * The repository's own LiveData, not a copy; fetching it in the constructor also creates the
     * mediator and its login source.
     */
    private MutableLiveData<ListingResponse.ListingPage> status;

    private ValidityViewModel(ValidityRepository repository) {
        this.repository = repository;
        status = repository.getStatusLiveData();
    }

    public void observeStatus(LifecycleOwner owner, Observer<ListingResponse.ListingPage> observer) {
        status.observe(owner, observer);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Clearing writes null into the shared LiveData, so any other observer of the repository
        // also receives null.
        if (repository != null) {
            repository.clearStatus();
        }
    }

    public static class ValidityViewModelFactory extends ViewModelProvider.NewInstanceFactory {

        private final ValidityRepository repository;

        public ValidityViewModelFactory(ValidityRepository repository) {
            this.repository = repository;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and always builds a ValidityViewModel; the cast is unchecked.
            return (T) new ValidityViewModel(repository);
        }
    }
}
