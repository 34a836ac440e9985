package com.valtavo.lib.feature.naviagation;

/**
 * Presenter of NavigationActivity, called by ActionClickListener, ProRewardListener and the
 * activity itself.
 */
public interface NavigationPresenter {
    void attachView(NavigationView view);

    void detachView();

    void activateCode(String code);

    void openCodeActivation();

    void onPrimaryAction();

    void onSecondaryAction();
}
