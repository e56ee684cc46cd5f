/*
 * Holds four account LiveData streams from an AccountLoginManager and lets a lifecycle owner
 * observe each one. Each observe method first runs its load method, which asks the repository only
 * when the cached field is still null, so later observers share the same LiveData for the
 * ViewModel's lifetime. The private constructor means instances come only from the nested factory
 * handed to ViewModelProvider.
 */
package com.dorvito.screen.recorder.main.account.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.account.model.AccountInfo;

/**
 * 登陆信息
 */
public class LoginInfoViewModel extends ViewModel {

    /**
     * Null until the first observeFirst call. The four fields are cached independently, so
     * observing one stream never triggers a repository call for another.
     */
    private LiveData<AccountInfo> firstAccounts;
    private LiveData<AccountInfo> secondAccounts;
    private LiveData<AccountInfo> thirdAccounts;
    private LiveData<AccountInfo> fourthAccounts;
    private AccountLoginManager repository;

    /**
     * Private so ViewModelProvider must go through LoginInfoViewModelFactory, which supplies the
     * repository.
     */
    private LoginInfoViewModel(AccountLoginManager repository) {
        this.repository = repository;
    }

    public void observeFirst(LifecycleOwner owner, Observer<AccountInfo> observer) {
        // Must run before observe, because firstAccounts is still null on the very first call.
        loadFirst();
        firstAccounts.observe(owner, observer);
    }

    private void loadFirst() {
        if (firstAccounts == null) {
            // Fetched once; later observe calls on this ViewModel, including after a configuration
            // change that keeps it, reuse this LiveData instead of asking again.
            firstAccounts = repository.getYoutubeLogin();
        }
    }

    public void observeSecond(LifecycleOwner owner, Observer<AccountInfo> observer) {
        loadSecond();
        secondAccounts.observe(owner, observer);
    }

    private void loadSecond() {
        if (secondAccounts == null) {
            secondAccounts = repository.getFacebookLogin();
        }
    }

    public void observeThird(LifecycleOwner owner, Observer<AccountInfo> observer) {
        loadThird();
        thirdAccounts.observe(owner, observer);
    }

    private void loadThird() {
        if (thirdAccounts == null) {
            thirdAccounts = repository.getTwitchLogin();
        }
    }
    
    public void observeFourth(LifecycleOwner owner, Observer<AccountInfo> observer) {
        loadFourth();
        fourthAccounts.observe(owner, observer);
    }
    
    private void loadFourth() {
        if (fourthAccounts == null) {
            fourthAccounts = repository.getTamagoLogin();
        }
    }

    public static class LoginInfoViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final AccountLoginManager repository;

        public LoginInfoViewModelFactory(AccountLoginManager repository) {
            this.repository = repository;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // modelClass is ignored and every call returns a LoginInfoViewModel, so the unchecked
            // cast holds only when this factory is asked for that class.
            return (T) new LoginInfoViewModel(repository);
        }

    }
}
