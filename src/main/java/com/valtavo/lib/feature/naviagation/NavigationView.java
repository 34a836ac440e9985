package com.valtavo.lib.feature.naviagation;

import com.valtavo.lib.data.pojo.CodeActivationResponse;
import com.valtavo.lib.feature.base.BaseView;

/**
 * What NavigationPresenterImpl and its Rx callbacks (ActivationResultHandler,
 * NavigationResultConsumer) tell the main screen.
 */
public interface NavigationView extends BaseView {
    void setLoading(boolean loading);

    void onCodeActivated(CodeActivationResponse response);

    void onActivationRetry();

    void onActivationError(Throwable error);

    void showServersCount(Integer count);

    /** Opens the code entry (presenter.openCodeActivation). */
    void showCodeActivation();
}
