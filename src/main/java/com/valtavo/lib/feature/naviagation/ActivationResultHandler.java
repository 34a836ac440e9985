/*
 * Handles the result of a code activation request, and the dismissal of an app-open ad. The kind,
 * untyped target and payload given at construction choose the behaviour. Kind 0 takes a successful
 * response: it updates the presenter's view, stores the code, and reloads servers into the
 * presenter's disposables. Every other kind treats the value as a Throwable and either retries
 * once after a socket timeout or reports and stores the error. As a dismiss listener, the target
 * must be a NavigationActivity and the payload a Bundle.
 */
package com.valtavo.lib.feature.naviagation;

import android.os.Bundle;

import com.valtavo.lib.AppOpenManager;
import com.valtavo.lib.data.pojo.CodeActivationResponse;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.repo.Repository;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableFilter;
import io.reactivex.internal.operators.flowable.FlowableMap;
import io.reactivex.internal.operators.flowable.FlowableObserveOn;
import io.reactivex.internal.operators.flowable.FlowableSubscribeOn;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.List;

public final class ActivationResultHandler implements Consumer, AppOpenManager.AdDismissListener {
    public final int kind;
    public final Object target,payload;
    public ActivationResultHandler(int kind,Object target,Object payload) {
        this.kind=kind;
        this.target=target;
        this.payload=payload;
    }


    @Override
    public void onDismissed() {
        // The casts match how NavigationRunnable builds this handler: the activity as target and a
        // possibly null Bundle as payload. Only a null bundle leads to restoring the last screen.
        NavigationActivity navigationActivity = (NavigationActivity)this.target;
        Bundle bundle = (Bundle)this.payload;
        if (bundle == null) {
            navigationActivity.restoreLastScreen();
            return;
        }
    }

    @Override
    public void accept(Object d) {
        switch (this.kind){
            case 0:
                NavigationPresenterImpl presenter = (NavigationPresenterImpl)this.target;
                String code = (String) this.payload;
                CodeActivationResponse response = (CodeActivationResponse) d;
                Repository repo = presenter.repository;
                // When the view has detached, everything is skipped, including saving the code. A
                // response that arrives after the screen is gone therefore leaves the repository
                // untouched.
                if (presenter.isViewAttached()) {
                    ((NavigationView) presenter.view).setLoading(false);
                    ((NavigationView) presenter.view).onCodeActivated(response);
                    repo.saveActivationCode(code, response);
                    CompositeDisposable compositeDisposable = presenter.disposables;
                    Flowable<List<Server>> servers = repo.reloadServers();
                    Flowable<List<Server>> subscribeOn = servers.subscribeOn(Schedulers.io());
                    int bufferSize = Flowable.bufferSize();
                    ObjectHelper.verifyPositive(bufferSize, "bufferSize");
                    // The reload runs on the io scheduler and is observed on the main thread. Mode
                    // 8 keeps servers whose status is not FREE, List::size counts them, and mode 0
                    // drops a count of zero. A reload with only free servers never reaches
                    // NavigationResultConsumer, and errors go to mode 1.
                    Flowable b = new FlowableObserveOn<>(subscribeOn, AndroidSchedulers.mainThread(), false, bufferSize).map(new ServerListFunction(8));
                    compositeDisposable.add(new FlowableFilter<>(new FlowableMap<>(b, (io.reactivex.functions.Function<List, Integer>) List::size), new ServerListFunction(0)).subscribe(new NavigationResultConsumer(presenter, 0), new ServerListFunction(1)));
                    return;
                }
                return;
            default:
                presenter = (NavigationPresenterImpl)this.target;
                code = (String) this.payload;
                Throwable th = (Throwable) d;
                if (presenter.isViewAttached()) {
                    ((NavigationView) presenter.view).setLoading(false);
                    // Retry once after a timeout
                    if ((th instanceof SocketTimeoutException) && !presenter.retriedOnTimeout) {
                        // The flag is set before activateCode is called again, so a second timeout
                        // takes the error path below. That path clears the flag, which lets a
                        // later activation retry once more.
                        presenter.retriedOnTimeout = true;
                        ((NavigationView) presenter.view).onActivationRetry();
                        presenter.activateCode(code);
                        return;
                    }
                    presenter.retriedOnTimeout = false;
                    ((NavigationView) presenter.view).onActivationError(th);
                    presenter.repository.saveActivationError(code, th);
                    return;
                }
                return;
        }
    }


}
