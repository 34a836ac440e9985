package com.valtavo.lib.feature.dashboard;

import com.valtavo.lib.App;
import com.valtavo.lib.data.pojo.CheckProResponse;

import io.reactivex.functions.Consumer;

/**
 * Result of the purchase re-check (presenter.submitLogin); kind 0 gets the answer, kind 1 the
 * error. As with the session check (DashboardConsumer kind 8), status 0 means not pro, and then,
 * as on an error, the pro error dialog comes back with the same flag for its "check again".
 */
public final class SignInCallback implements Consumer<Object> {
    public final int kind;
    public final Boolean rememberMe;
    public final DashboardPresenterImpl presenter;

    public SignInCallback(DashboardPresenterImpl presenter, Boolean rememberMe, int kind) {
        this.kind = kind;
        this.rememberMe = rememberMe;
        this.presenter = presenter;
    }

    @Override
    public final void accept(Object obj) {
        if (kind == 0) {
            App.adsInitialized = true;
            if (((CheckProResponse) obj).getStatus() != 0) {
                presenter.updateStatus();
                return;
            }
        } else {
            ((Throwable) obj).printStackTrace();
        }
        if (presenter.isViewAttached()) {
            ((DashboardView) presenter.view).showErrorDialog(rememberMe);
        }
    }
}
