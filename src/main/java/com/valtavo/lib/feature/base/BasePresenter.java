/*
 * While no view is attached, isViewAttached is false, and callbacks such as DashboardAction check
 * it before using view.
 */
package com.valtavo.lib.feature.base;

import io.reactivex.disposables.CompositeDisposable;

/** Holds the attached view and the subscriptions a presenter makes for it. */
public abstract class BasePresenter<V extends BaseView> {
    public V view;
    public CompositeDisposable compositeDisposable = new CompositeDisposable();
    public CompositeDisposable disposables = new CompositeDisposable();

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
        // clear() disposes current subscriptions but keeps both containers usable for a later
        // attachView.
        compositeDisposable.clear();
        disposables.clear();
    }

    public boolean isViewAttached() {
        return view != null;
    }
}
