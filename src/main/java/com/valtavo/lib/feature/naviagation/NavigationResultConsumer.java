/*
 * Consumer tied to a NavigationPresenterImpl that forwards results to it. Modes 0 and 1 push an
 * integer server count to the attached NavigationView. Any other mode ignores the value it
 * receives and tells the presenter that ad settings have loaded.
 */
package com.valtavo.lib.feature.naviagation;

import io.reactivex.functions.Consumer;

public final /* synthetic */ class NavigationResultConsumer implements Consumer {
    public final /* synthetic */ int mode;
    public final /* synthetic */ NavigationPresenterImpl presenter;

    @Override
    public final void accept(Object obj) {
        int i = mode;
        switch (i) {
            case 0:
                Integer num = (Integer) obj;
                // A count that arrives after the view has detached is dropped, not kept for later.
                if (this.presenter.isViewAttached()) {
                    ((NavigationView) this.presenter.view).showServersCount(num);
                    return;
                }
                return;
            case 1:
                Integer num2 = (Integer) obj;
                if (this.presenter.isViewAttached()) {
                    ((NavigationView) this.presenter.view).showServersCount(num2);
                    return;
                }
                return;
            default:
                // The emitted value is never read in this mode; only its arrival matters.
                this.presenter.onAdSettingsLoaded();
                return;
        }
    }

    public /* synthetic */ NavigationResultConsumer(NavigationPresenterImpl navigationPresenterImpl, int i) {
        this.mode = i;
        this.presenter = navigationPresenterImpl;
    }
}
