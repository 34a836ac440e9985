/*
 * Runs one presenter step on the thread of the Handler that posted it, picked by the kind given at
 * construction; DashboardConsumer posts kinds 5 to 9 after the server list or a shortcut arrives.
 * Kinds 0, 1 and 7 start repository requests whose results come back through DashboardConsumer
 * kinds 8, 4 and 13; the other kinds call presenter methods or start the connection from the
 * pending, consent and start-on-launch flags.
 */
package com.valtavo.lib.feature.dashboard;

import android.content.SharedPreferences;

import com.valtavo.lib.App;
import com.valtavo.lib.CallbackDispatcher;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public final class DashboardDelayedTask implements Runnable {
    public final int kind;
    public final DashboardPresenterImpl presenter;

    public DashboardDelayedTask(DashboardPresenterImpl dashboardPresenterImpl, int kind) {
        this.kind = kind;
        this.presenter = dashboardPresenterImpl;
    }

    @Override
    public final void run() {
        // kind selects which delayed presenter action runs.
        String faqTag;
        int kind = this.kind;
        DashboardPresenterImpl dashboardPresenterImpl = this.presenter;
        switch (kind) {
            case 0:
                SharedPreferences sharedPreferences = dashboardPresenterImpl.settingPreferences.prefs;
                SharedPreferences proPrefs = dashboardPresenterImpl.settingPreferences.prefs;
                // A missing or empty key_pro_id skips the session refresh: the error dialog shows
                // and ads are marked initialized directly, the flag DashboardConsumer kind 8 sets
                // after a refresh.
                if (sharedPreferences.getString("key_pro_id", null) == null || proPrefs.getString("key_pro_id", null).isEmpty()) {
                    if (dashboardPresenterImpl.isViewAttached()) {
                        ((DashboardView) dashboardPresenterImpl.view).showErrorDialog(Boolean.FALSE);
                    }
                    App.adsInitialized = true;
                } else {
                    proPrefs.getString("key_pro_id", null);
                    // The refresh is held in the presenter's disposables; errors go to
                    // CallbackDispatcher kind 9.
                    dashboardPresenterImpl.disposables.add(dashboardPresenterImpl.repository.refreshSession().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DashboardConsumer(dashboardPresenterImpl, 8), new CallbackDispatcher(9)));
                }
                break;
            case 1:
                // Server source 1 selects the flag passed to loadServers; errors become an empty
                // list and first() takes one emission or an empty list, so DashboardConsumer kind
                // 4 gets a list and kind 12 handles errors that still reach the subscriber.
                dashboardPresenterImpl.compositeDisposable.add(dashboardPresenterImpl.repository.loadServers(dashboardPresenterImpl.preferences.getServerSource() == 1).onErrorReturnItem(new ArrayList()).first(new ArrayList()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DashboardConsumer(dashboardPresenterImpl, 4), new DashboardConsumer(dashboardPresenterImpl, 12)));
                break;
            case 2:
                dashboardPresenterImpl.subscribeToStatus();
                break;
            case 3:
                dashboardPresenterImpl.resetUi();
                break;
            case 4:
                dashboardPresenterImpl.onServerPicked();
                break;
            case 5:
                // Kinds 5 and 6 do the same status clear; DashboardConsumer kind 4 posts them at
                // 500 and 1500 ms.
                if (dashboardPresenterImpl.isViewAttached()) {
                    ((DashboardView) dashboardPresenterImpl.view).clearStatus();
                }
                break;
            case 6:
                if (dashboardPresenterImpl.isViewAttached()) {
                    ((DashboardView) dashboardPresenterImpl.view).clearStatus();
                }
                break;
            case 7:
                // Load the FAQ only when none is cached yet.
                String faqJson = dashboardPresenterImpl.settingPreferences.prefs.getString("key_faq", "");
                // A null tag also skips the fetch; DashboardConsumer kind 13 writes key_faq.
                if (faqJson.isEmpty() && (faqTag = dashboardPresenterImpl.tag) != null) {
                    dashboardPresenterImpl.compositeDisposable.add(dashboardPresenterImpl.repository.getFaq(faqTag).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DashboardConsumer(dashboardPresenterImpl, 13), new CallbackDispatcher(5)));
                }
                break;
            case 8:
                dashboardPresenterImpl.connectToCachedServer();
                break;
            case 9:
                // Posted by the "last" shortcut 500 ms after its history request, so a server set
                // by DashboardConsumer kind 15 meanwhile is kept rather than restored.
                if (dashboardPresenterImpl.selectedServer == null) {
                    dashboardPresenterImpl.restoreSelectedServer();
                }
                if (App.pendingConnect && dashboardPresenterImpl.isViewAttached()) {
                    ((DashboardView) dashboardPresenterImpl.view).startConnection(true, true);
                    dashboardPresenterImpl.startVpnOnLaunch = false;
                }
                // The pending connect and the shortcut action are cleared whether or not the
                // connection started, so the shortcut runs once.
                App.pendingConnect = false;
                dashboardPresenterImpl.lastAction = "";
                dashboardPresenterImpl.settingPreferences.saveAction("");
                break;
            default:
                // All three flags and an attached view are needed to start; pendingConnect is
                // cleared regardless, consentEnabled only after a start.
                if (App.consentEnabled && App.pendingConnect && dashboardPresenterImpl.startVpnOnLaunch && dashboardPresenterImpl.isViewAttached()) {
                    ((DashboardView) dashboardPresenterImpl.view).startConnection(dashboardPresenterImpl.startVpnOnLaunch, true);
                    dashboardPresenterImpl.startVpnOnLaunch = false;
                    App.consentEnabled = false;
                }
                App.pendingConnect = false;
                break;
        }
    }
}
