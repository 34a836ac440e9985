/*
 * The presenter behind the settings screen. On attach it reads the subscription status and saved
 * preferences, pushes them into the SettingView and starts an asynchronous server load. The
 * setters store single preferences, and some also adjust the view or a linked option. loadServers
 * runs the repository load on the io scheduler, filters it through ServerListOperator and delivers
 * it on the main thread. There the operator fills servers and may show the first server. status,
 * servers and selectedServer are shared with ServerListOperator.
 */
package com.valtavo.lib.feature.settings;

import android.content.Context;

import com.valtavo.lib.App;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Status;
import com.valtavo.lib.data.repo.Repository;
import com.valtavo.lib.feature.base.BasePresenter;
import com.valtavo.lib.feature.base.BaseView;
import com.valtavo.lib.util.Protocol;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SettingPresenterImpl extends BasePresenter implements SettingPresenter {

    public final Repository repository;
    public final SettingPreferences preferences;
    /**
     * Written by ServerListOperator after each successful load; it stays null until the first load
     * completes.
     */
    public List<Server> servers;
    /**
     * Read from preferences in attachView; while non-null, a finished load does not replace the
     * shown server.
     */
    public Server selectedServer;
    public Status status;

    public SettingPresenterImpl(Repository repository, SettingPreferences preferences) {
        this.repository = repository;
        this.preferences = preferences;
    }

    @Override
    public void attachView(BaseView v) {
        super.attachView((SettingView) v);
        // A subscription status of zero means FREE and anything else means PRO. ServerListOperator
        // reads this status when filtering, so it must be set before loadServers runs.
        status = repository.getSubscriptionStatus() == 0 ? Status.FREE : Status.PRO;
        // A saved server is shown at once; otherwise the view waits for the load to show the first
        // available server.
        selectedServer = preferences.getServer();
        if (selectedServer != null) {
            if (isViewAttached())
                ((SettingView) view).showServer(selectedServer);
        }
        // Each boolean is read with its own default and pushed to the view only while the view is
        // attached.
        boolean startVpn = preferences.prefs.getBoolean("key_start_vpn", false);
        if (isViewAttached())
            ((SettingView) view).setStartVpnChecked(startVpn);

        boolean pingServer = preferences.prefs.getBoolean("key_ping_server", false);
        if (isViewAttached())
            ((SettingView) view).setPingServerChecked(pingServer);

        // This key defaults to true while the ping key defaults to false, so a fresh install shows
        // only the "min clients" option checked.
        boolean findMinClientsServer = preferences.prefs.getBoolean("key_find_min_clients_server", true);
        if (isViewAttached())
            ((SettingView) view).setFindMinClientsServerChecked(findMinClientsServer);

        // Disconnect notify and sort by ping default to on; group by country and eng mode default
        // to off.
        boolean notify = preferences.prefs.getBoolean("key_disconnect_notify", true);
        if (isViewAttached())
            ((SettingView) view).setDisconnectNotifyChecked(notify);

        boolean sortByPing = preferences.prefs.getBoolean("key_sort_by_ping", true);
        if (isViewAttached())
            ((SettingView) view).setSortByPingChecked(sortByPing);

        // The key is spelled exactly as in setGroupByCountry, and both must match for the stored
        // value to be found.
        boolean groupByCountry = preferences.prefs.getBoolean("key_group_by_coutry", false);
        if (isViewAttached())
            ((SettingView) view).setGroupByCountryChecked(groupByCountry);

        boolean optionEnable = preferences.prefs.getBoolean("key_eng", false);
        if (isViewAttached())
            ((SettingView) view).setEngModeChecked(optionEnable);

        ((SettingView) view).showSelectedProtocol(preferences.getSelectedProtocol());

        // isPushAlways reads through SettingPreferences, while setPushAlways writes the
        // "preference_setting" file directly.
        boolean pushAlways = preferences.isPushAlways();
        if (isViewAttached())
            ((SettingView) view).setPushAlwaysChecked(pushAlways);


        // The load is asynchronous, so attachView returns before any servers arrive.
        loadServers();

        AdSettings as = preferences.getAdSettings();
        // A protocol counts as configured only when its pro start server, free start server and
        // fip values are all non-null.
        boolean openVpnVisiblity = as.getStartProServer() != null && as.getStartFreeServer() != null && as.getFip() != null;
        boolean ssVisiblity = as.getSsStartProServer() != null && as.getSsStartFreeServer() != null && as.getSsFip() != null;
        boolean wgVisiblity = as.getWgStartProServer() != null && as.getWgStartFreeServer() != null && as.getWgFip() != null;
        // OpenVPN is always shown when no other protocol is configured
        if (!ssVisiblity && !wgVisiblity)
            openVpnVisiblity = true;
        // E.g. with only the WireGuard values present, the flags are false, false and true; with
        // none present, only OpenVPN is shown.
        if (isViewAttached())
            ((SettingView) view).setProtocolVisibilities(openVpnVisiblity, ssVisiblity, wgVisiblity);
    }

    @Override
    public void setProtocol(Protocol protocol) {
        int selectedProtocol = preferences.getSelectedProtocol();
        // Servers are reloaded only when the protocol actually changes. The new value is saved
        // first, so the reload builds and filters the list for the new protocol.
        preferences.setSelectedProtocol(protocol.value);
        // E.g. choosing the protocol that is already stored saves it again but starts no reload.
        if (selectedProtocol != protocol.value)
            loadServers();
    }

    @Override
    public void onServersClick() {
        if (isViewAttached())
            ((SettingView) view).openServerList();
    }

    @Override
    public void refreshProtocol() {
        ((SettingView) view).showSelectedProtocol(preferences.getSelectedProtocol());
    }

    @Override
    public void setEngMode(boolean isEnabled) {
        preferences.prefs.edit().putBoolean("key_eng", isEnabled).apply();
    }

    @Override
    public void setStartVpn(boolean isEnabled) {
        // Enabling also clears App.consentEnabled, while disabling leaves that flag as it is.
        preferences.prefs.edit().putBoolean("key_start_vpn", isEnabled).apply();
        if (isEnabled) {
            App.consentEnabled = false;
        }
    }

    @Override
    public void setPingServer(boolean isEnabled) {
        // Enabling asks the view to update text colors with false before the value is stored;
        // disabling only stores it.
        if (isEnabled && isViewAttached()) {
            ((SettingView) view).updateTextColors(false);
        }
        preferences.prefs.edit().putBoolean("key_ping_server", isEnabled).apply();
    }

    @Override
    public void setPushAlways(boolean isEnabled) {
        // Uses commit, which writes synchronously, on the "preference_setting" file opened in
        // multi-process mode rather than going through preferences.prefs.
        preferences.context.getSharedPreferences("preference_setting", Context.MODE_MULTI_PROCESS)
                .edit().putBoolean("key_push_always", isEnabled).commit();

    }


    @Override
    public void setFindMinClientsServer(boolean isEnabled) {
        // Same order as setPingServer: the color update happens only on enable and before the
        // write.
        if (isEnabled && isViewAttached()) {
            ((SettingView) view).updateTextColors(false);
        }
        preferences.prefs.edit().putBoolean("key_find_min_clients_server", isEnabled).apply();
    }

    @Override
    public void setDisconnectNotify(boolean isEnabled) {
        preferences.prefs.edit().putBoolean("key_disconnect_notify", isEnabled).apply();
    }

    @Override
    public void setSortByPing(boolean isEnabled) {
        // Sort by ping and group by country exclude each other, so enabling one stores false for
        // the other and unchecks it in the view. The mutual calls stop after one step, e.g.
        // setSortByPing(true) calls setGroupByCountry(false), which only stores false.
        preferences.prefs.edit().putBoolean("key_sort_by_ping", isEnabled).apply();
        if (isEnabled) {
            setGroupByCountry(false);
            ((SettingView) view).setGroupByCountryChecked(false);
        }
    }

    @Override
    public void setGroupByCountry(boolean isEnabled) {
        // Mirror of setSortByPing; it uses the same key spelling as attachView.
        preferences.prefs.edit().putBoolean("key_group_by_coutry", isEnabled).apply();
        if (isEnabled) {
            setSortByPing(false);
            ((SettingView) view).setSortByPingChecked(false);
        }
    }

    public void loadServers() {
        // The subscription is kept in the presenter's disposables. first emits the first list, or
        // an empty list if the source completes without one. flatMap then swaps it for the
        // filtered list, and errors go to the kind 2 consumer.
        disposables.add(repository
                .loadServers(false)
                .first(new ArrayList<Server>())
                .flatMap(new ServerListOperator(this, 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ServerListOperator(this, 1),
                        new ServerListOperator(this, 2)
                ));
    }

}
