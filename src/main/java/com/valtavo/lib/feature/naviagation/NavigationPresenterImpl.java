package com.valtavo.lib.feature.naviagation;

import com.valtavo.lib.data.repo.Repository;
import com.valtavo.lib.feature.base.BasePresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

/**
 * Code activation for the main screen. Results come back through ActivationResultHandler (kind 0
 * success, kind 1 error), which also re-counts the PRO servers into NavigationResultConsumer.
 */
public class NavigationPresenterImpl extends BasePresenter<NavigationView> implements NavigationPresenter {
    public final Repository repository;
    public final CompositeDisposable disposables = new CompositeDisposable();
    /** Set by ActivationResultHandler after one retry on a socket timeout. */
    public boolean retriedOnTimeout;

    @Inject
    public NavigationPresenterImpl(Repository repository) {
        this.repository = repository;
    }

    @Override
    public void activateCode(String code) {
        if (isViewAttached()) {
            ((NavigationView) view).setLoading(true);
        }
        disposables.add(repository.activateCode(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ActivationResultHandler(0, this, code), new ActivationResultHandler(1, this, code)));
    }

    @Override
    public void openCodeActivation() {
        if (isViewAttached()) {
            ((NavigationView) view).showCodeActivation();
        }
    }

    @Override
    public void onPrimaryAction() {
        openCodeActivation();
    }

    /** Cancels a running activation. */
    @Override
    public void onSecondaryAction() {
        disposables.clear();
        if (isViewAttached()) {
            ((NavigationView) view).setLoading(false);
        }
    }

    /** NavigationResultConsumer kinds above 1; no request of this screen emits one. */
    public void onAdSettingsLoaded() {
    }

    @Override
    public void detachView() {
        disposables.clear();
        super.detachView();
    }
}
