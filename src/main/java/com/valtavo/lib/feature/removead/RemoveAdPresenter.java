package com.valtavo.lib.feature.removead;

/** What RemoveAdFragment asks of its presenter; PaywallPresenterImpl implements it. */
public interface RemoveAdPresenter {

    void attachView(RemoveAdView view);

    void detachView();
}
