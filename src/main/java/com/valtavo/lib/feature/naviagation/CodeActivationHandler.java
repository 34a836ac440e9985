/*
 * Handles the end of an app-open ad and the outcome of a code activation. As an ad listener, it
 * opens the start screen after the ad closes, but only when the held bundle is null. As a
 * Consumer, it holds a NavigationPresenterImpl as target and the code string as value. Mode 0
 * takes the success response, updates the view, stores the code and subscribes to the server list
 * so the shown count refreshes. Other modes take the error and either retry once on timeout or
 * show and log it.
 */
package com.valtavo.lib.feature.naviagation;

import android.os.Bundle;

import com.valtavo.lib.AppOpenManager;
import com.valtavo.lib.data.pojo.CodeActivationResponse;
import com.valtavo.lib.data.repo.Repository;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableCreate;
import io.reactivex.internal.operators.flowable.FlowableFilter;
import io.reactivex.internal.operators.flowable.FlowableMap;
import io.reactivex.internal.operators.flowable.FlowableObserveOn;
import io.reactivex.internal.operators.flowable.FlowableSubscribeOn;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;

public final /* synthetic */ class CodeActivationHandler implements Consumer, AppOpenManager.AdDismissListener {
    public final /* synthetic */ int mode;
    public final /* synthetic */ Object value;
    public final /* synthetic */ Object target;

    /**
     * The second argument becomes target and the third value. The Consumer path casts these to the
     * presenter and the code string; the ad path casts them to the activity and its bundle.
     */
    public /* synthetic */ CodeActivationHandler(int i, Object obj, Object obj2) {
        this.mode = i;
        this.target = obj;
        this.value = obj2;
    }

    @Override
    public final void onAdDismissed() {
        NavigationActivity navigationActivity = (NavigationActivity) this.target;
        Bundle bundle = (Bundle) this.value;
        boolean z = NavigationActivity.started;
        if (bundle == null) {
            navigationActivity.openStartScreen();
        } else {
            // A non-null bundle leaves the current screen as it is.
            navigationActivity.getClass();
        }
    }

    @Override
    public final void accept(Object obj) {
        int i = this.mode;
        Object value = this.value;
        NavigationPresenterImpl navigationPresenterImpl = (NavigationPresenterImpl) this.target;
        // value is cast to String before the mode is checked, so a handler used as a Consumer must
        // always be built with the code string.
        String str = (String) value;
        switch (i) {
            case 0:
                CodeActivationResponse codeActivationResponse = (CodeActivationResponse) obj;
                Repository repository = navigationPresenterImpl.repository;
                // When the view has gone, the response is dropped: nothing is saved and no server
                // subscription starts.
                if (navigationPresenterImpl.isViewAttached()) {
                    ((NavigationView) navigationPresenterImpl.view).showProgress(false);
                    ((NavigationView) navigationPresenterImpl.view).onCodeActivated(codeActivationResponse);
                    // The code and its response are stored only on success, and only after the
                    // view has been told.
                    repository.saveActivationCode(str, codeActivationResponse);
                    CompositeDisposable compositeDisposable = navigationPresenterImpl.disposables;
                    Flowable serversFlow = repository.reloadServers();
                    Scheduler scheduler = Schedulers.c;
                    ObjectHelper.requireNonNull(scheduler, "scheduler is null");
                    // The third argument is true unless the source is a FlowableCreate, the same
                    // choice the standard subscribeOn operator makes about forwarding requests on
                    // the scheduler's thread.
                    FlowableSubscribeOn subscribeOn = new FlowableSubscribeOn(serversFlow, scheduler, !(serversFlow instanceof FlowableCreate));
                    // Results are delivered on the Android main thread because the final consumer
                    // updates the view.
                    Scheduler mainThread = AndroidSchedulers.mainThread();
                    int bufferSize = Flowable.a;
                    ObjectHelper.verifyPositive(bufferSize, "bufferSize");
                    Flowable observed = Flowable.d(new FlowableObserveOn(subscribeOn, mainThread, bufferSize)).a(new NavigationFilter(8));
                    // After the map step, counts of zero are removed by NavigationFilter mode 0.
                    // Non-zero counts reach the view through NavigationResultConsumer mode 0, and
                    // errors end in NavigationFilter mode 1. The subscription is handed to the
                    // presenter's disposables.
                    compositeDisposable.b(new FlowableFilter(new FlowableMap(observed, new androidx.work.impl.model.b(4)), new NavigationFilter(0)).f(new NavigationResultConsumer(navigationPresenterImpl, 0), new NavigationFilter(1)));
                    return;
                }
                return;
            default:
                Throwable th = (Throwable) obj;
                if (navigationPresenterImpl.isViewAttached()) {
                    ((NavigationView) navigationPresenterImpl.view).showProgress(false);
                    // A timeout is retried once before the error is shown
                    if (!(th instanceof SocketTimeoutException) || navigationPresenterImpl.retriedOnTimeout) {
                        navigationPresenterImpl.retriedOnTimeout = false;
                        ((NavigationView) navigationPresenterImpl.view).showError(th);
                        // Only final errors are logged to the repository, together with the code
                        // that failed.
                        navigationPresenterImpl.repository.saveActivationError(str, th);
                        return;
                    }
                    // The flag is set before activateCode is called, so a timeout in the repeated
                    // call is treated as final.
                    navigationPresenterImpl.retriedOnTimeout = true;
                    ((NavigationView) navigationPresenterImpl.view).showRetry();
                    navigationPresenterImpl.activateCode(str);
                    return;
                }
                return;
        }
    }
}
