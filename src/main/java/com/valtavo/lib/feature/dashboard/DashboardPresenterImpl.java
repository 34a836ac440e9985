/*
 * Drives the dashboard screen: it loads server lists and ad settings through the Repository,
 * chooses a server for the selected protocol, and starts a connection by loading that server's
 * config. Rx results arrive on the main thread and go to DashboardConsumer, AdSettingsConsumer and
 * similar callback objects that are handed this presenter. State is shared with those callbacks,
 * with DashboardPingListener through pingCount and servers, and with static flags on App that
 * several methods set in a fixed order. Two containers hold subscriptions: disposables, created by
 * attachView or attachFragment and disposed by detachView, and compositeDisposable from
 * BasePresenter.
 */
package com.valtavo.lib.feature.dashboard;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.valtavo.lib.App;
import com.valtavo.lib.Preferences;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.CallbackDispatcher;
import com.valtavo.lib.VpnStatusProvider;
import com.valtavo.lib.data.api.ApiMainService;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.HistoryItem;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Status;
import com.valtavo.lib.data.repo.Repository;
import com.valtavo.lib.feature.base.BasePresenter;
import com.valtavo.lib.feature.base.BaseView;
import com.valtavo.lib.injection.NetworkModule;
import com.valtavo.lib.pem.PemGenerationException;
import com.valtavo.lib.util.PingHelper;
import com.valtavo.lib.util.Protocol;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DashboardPresenterImpl extends BasePresenter
    implements DashboardPresenter {

    /**
     * The server that connectToServer will use. It is set by findServerByIp on an exact IP match,
     * by ping results, by cached-server restore and by user selection, and it may be null when
     * nothing matched.
     */
    public Server selectedServer;
    public Status userStatus;
    /**
     * Read from "key_start_vpn" in subscribeToStatus; applyPingResults clears it after it has
     * started a connection, so the auto-start happens once.
     */
    public boolean startVpnOnLaunch;
    public Server savedServer;
    public String fragmentArg;
    public boolean pingServerOnStart;
    /**
     * Defaults to true when the preference is absent; while it is set and the app is not
     * connected, subscribeToStatus fetches ad settings, and chooseServer skips its cached-server
     * branch.
     */
    public boolean findMinClientsServer;
    public AdSettings adSettings;
    public String lastAction;
    /**
     * Set true by chooseServer when a non-cached pass finds no saved server to show and neither
     * min-clients nor ping selection is enabled; cleared whenever a saved server is shown.
     */
    public boolean serverPending;
    /**
     * Created once and kept across attaches, so later calls to subscribeToStatus only re-register
     * this same subscription instead of subscribing to durationSubject again.
     */
    public LambdaSubscriber statusSubscriber;
    // The VPN status subscription of the last attach; the next attach replaces it.
    public Disposable statusEventsSubscription;
    /**
     * Replaced on every attach and disposed in detachView; fetchAdSettings does nothing while it
     * is still null, and reconnect and submitLogin need it to exist.
     */
    public CompositeDisposable disposables;
    /**
     * connect sets this after onServerPicked, which clears it; reconnect proceeds only while it is
     * true and connectRequested is false, and then sets connectRequested so that a second call
     * returns early.
     */
    public boolean readyToConnect;
    public boolean connectRequested;
    public String tag;
    /**
     * Number of ping replies in the current round. pingAndConnect resets it to zero, and
     * DashboardPingListener increments it and compares it against servers.size().
     */
    public int pingCount;
    /**
     * The IPs in this list are what pings are sent to and what findServerByIp matches against.
     */
    public List<Server> servers = new ArrayList<>();
    /**
     * saveHistory writes an entry only while this is true and then clears it, so each time it is
     * set produces at most one history entry.
     */
    public boolean historyPending = false;
    public final Repository repository;
    public final SettingPreferences settingPreferences;
    public final Preferences preferences;

    public DashboardPresenterImpl(Preferences appPreferences,
                                  SettingPreferences settingPreferences,
                                  Repository repository){
        this.repository = repository;
        this.settingPreferences = settingPreferences;
        this.preferences = appPreferences;
    }

    // Picks the server with the lowest non-zero ping
    public static void applyPingResults(DashboardPresenterImpl presenter, List<Server> results) {
        Server bestServer = null;
        for (Server result : results) {
            // Example: with pings 0, 80 and 45, the 0 is skipped because zero never qualifies, 80
            // becomes the best, and then 45 replaces it because 80 > 45. On a tie the earlier
            // server is kept. If every ping is zero, bestServer stays null.
            boolean isBest = (bestServer == null && result.getPing() != 0.0f)
                    || (bestServer != null && bestServer.getPing() > result.getPing()
                        && result.getPing() != 0.0f);
            if (isBest) bestServer = result;
        }
        String summary = "";
        for (int i = 0; i < results.size(); i++) {
            summary = summary + results.get(i).getName() + "   "
                    + results.get(i).getPing() + "\n";
        }
        // The choice is written to both the presenter and App, and App.vpnConnected is set even
        // when bestServer is null; in that case the view is not updated.
        presenter.selectedServer = bestServer;
        App.vpnConnecting = false;
        App.vpnConnected = true;
        App.selectedServer = bestServer;
        if (presenter.isViewAttached() && presenter.selectedServer != null) {
            ((DashboardView) presenter.view).showServer(presenter.selectedServer);
            ((DashboardView) presenter.view).showPingProgress(false);
        }
        // Auto-start needs all four conditions. It then clears startVpnOnLaunch and
        // App.consentEnabled so it fires only once, while App.refreshRequested is cleared whether
        // or not a connection was started.
        if (App.consentEnabled
                && App.refreshRequested && presenter.startVpnOnLaunch && presenter.isViewAttached()) {
            ((DashboardView) presenter.view).startConnection(presenter.startVpnOnLaunch, true);
            presenter.startVpnOnLaunch = false;
            App.consentEnabled = false;
        }
        App.refreshRequested = false;
    }

    /**
     * Returns null when no server has FREE status. Otherwise each FREE server is equally likely;
     * for example, with three FREE servers nextInt(3) gives index 0, 1 or 2.
     */
    public static Server pickRandomFreeServer(List<Server> serverList) {
        List<Server> freeServers = new ArrayList<>();
        for (Server server : serverList) {
            if (server.getStatus() == Status.FREE) {
                freeServers.add(server);
            }
        }
        if (freeServers.isEmpty()) return null;
        return freeServers.get(
                ThreadLocalRandom.current().nextInt(freeServers.size()));
    }

    /**
     * Builds the Retrofit API service from a NetworkModule OkHttp client, the RxJava2 call adapter
     * and a Gson converter, and hands it to the repository. If any step throws, the error is only
     * printed and setApiMainService is not called.
     */
    @Override
    public final void initApi(FragmentActivity activity) {
        try {
            new NetworkModule();
            OkHttpClient client = NetworkModule.createClient();
            repository.setApiMainService(
                new Retrofit.Builder()
                    .baseUrl("https://api.vpnprovider.example/api/")
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(
                            new Gson()))
                    .build()
                    .create(ApiMainService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onReconnecting() {
        App.isTvDevice = true;
    }

    /**
     * When already connected, shows the shortcut error and stops. Otherwise it starts one
     * background DashboardTask with one URL per server, and the replies come back through
     * DashboardPingListener. No thread is started when the server list is empty.
     */
    @Override
    public final void pingAndConnect() {
        try {
            if (App.isConnected && isViewAttached()) {
                ((DashboardView) view).showShortcutError();
                return;
            }
            PingHelper pingHelper = new PingHelper();
            // The reset must happen before the thread starts, because the listener fires
            // completion when the count equals servers.size().
            pingCount = 0;
            if (isViewAttached()) {
                ((DashboardView) view).showPingProgress(true);
            }
            ArrayList<String> urls = new ArrayList<>();
            for (Server server : servers) {
                urls.add("http://" + server.getIp());
            }
            if (!urls.isEmpty()) {
                new Thread(new DashboardTask(this, pingHelper, urls)).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * selectLocalServer may update selectedServer through findServerByIp, and onServerPicked then
     * acts on it. readyToConnect is set last because onServerPicked clears it, and reconnect needs
     * it to be true afterwards.
     */
    @Override
    public final void connect() {
        selectLocalServer();
        onServerPicked();
        readyToConnect = true;
    }

    /**
     * Loads the non-proxy server list and passes it to DashboardConsumer 16. The subscription is
     * not added to either container, so detachView does not cancel it.
     */
    @Override
    public final void loadServers() {
        repository.loadServers(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DashboardConsumer(this, 16), new CallbackDispatcher(12));
    }

    /**
     * Runs at most once while connectRequested stays set. Without a view it marks App.isTvDevice
     * and resets the UI. The cached ad settings request is added to disposables, so an attach must
     * have happened first.
     */
    @Override
    public final void reconnect() {
        if (connectRequested || !readyToConnect) return;
        connectRequested = true;
        if (isViewAttached()) {
            ((DashboardView) view).onConfigReceived(null, false, true);
        } else {
            App.isTvDevice = true;
            resetUi();
        }
        disposables.add(repository.getCachedAdSettings()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DashboardConsumer(this, 10), new DashboardConsumer(this, 11)));
    }

    /**
     * Creates a fresh disposables container for this attach. When OpenVPN is selected it
     * subscribes to status immediately; for other protocols it posts DashboardDelayedTask 2 after
     * 500 ms and returns without subscribing here.
     */
    @Override
    public final void attachView(BaseView baseView) {
        super.attachView((DashboardView) baseView);
        disposables = new CompositeDisposable();
        if (!settingPreferences.isOpenVpnSelected()) {
            new Handler().postDelayed(new DashboardDelayedTask(this, 2), 500L);
            return;
        }
        subscribeToStatus();
    }

    @Override
    public final void notifyVpnStopped() {
        VpnStatusProvider.publishStatus(false);
    }

    /**
     * Order of checks: with no server, it resets the UI. A non-PRO user picking a non-FREE server
     * that App has not marked as selected is sent to openServer. When App.nativeAdShown is set and
     * a force key is stored, a license check runs first. Otherwise it connects directly. With no
     * view attached, the second check is skipped and the flow continues.
     */
    @Override
    public final void onServerPicked() {
        readyToConnect = false;
        if (selectedServer == null) {
            resetUi();
            return;
        }
        if (Status.PRO != userStatus && Status.FREE != selectedServer.getStatus()
                && !App.serverSelected && isViewAttached()) {
            ((DashboardView) view).openServer(selectedServer);
            return;
        }
        App.isTvDevice = false;
        if (App.nativeAdShown) {
            SettingPreferences sp = this.settingPreferences;
            // An absent key yields "", which is treated like null, so the license check only runs
            // for a non-empty stored key.
            String key = sp.prefs.getString("key_force_key", "");
            if (key != null && !key.isEmpty()) {
                if (isViewAttached()) {
                    ((DashboardView) view).setProgressVisible(true);
                }
                compositeDisposable.add(repository.checkLicense()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DashboardConsumer(this, 9), new DashboardConsumer(this, 14))
                );
                return;
            }
        }
        connectToServer();
    }

    @Override
    public final void setLanguage(String tag) {
        this.tag = tag;
    }

    /**
     * App.isConnected is cleared even when no view is attached; the view updates are skipped in
     * that case.
     */
    @Override
    public final void resetUi() {
        App.isConnected = false;
        if (isViewAttached()) {
            ((DashboardView) view).onConfigReceived(null, false, App.isTvDevice);
            ((DashboardView) view).setConnectingState(false);
            ((DashboardView) view).setPendingMessage("");
        }
    }

    /**
     * Posts the failed server's IP and country code to the repository; success and error go to
     * CallbackDispatcher codes 7 and 8.
     */
    @Override
    public final void reportFailedServer(final String ip, final String countryCode) {
        compositeDisposable.add(repository.postReport(ip, countryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallbackDispatcher(7), new CallbackDispatcher(8)));
    }

    /**
     * Only sets the view and protocol visibility; unlike attachView it creates no disposables and
     * subscribes to nothing. A protocol counts as available only when all three of its start and
     * Fip settings are non-null, and with no cached settings only OpenVPN is offered.
     */
    @Override
    public final void bindView(BaseView baseView) {
        this.view = (DashboardView) baseView;

        AdSettings cachedSettings = settingPreferences.getAdSettings();
        if (cachedSettings == null) {
            if (isViewAttached()) {
                ((DashboardView) view).setProtocolVisibility(true, false, false);
            }
        } else {
            boolean hasOpenVpn = cachedSettings.getStartProServer() != null
                    && cachedSettings.getStartFreeServer() != null
                    && cachedSettings.getFip() != null;
            boolean hasShadowsocks = cachedSettings.getSsStartProServer() != null
                    && cachedSettings.getSsStartFreeServer() != null
                    && cachedSettings.getSsFip() != null;
            boolean hasWg = cachedSettings.getWgStartProServer() != null
                    && cachedSettings.getWgStartFreeServer() != null
                    && cachedSettings.getWgFip() != null;

            // OpenVPN is forced on when neither of the other two protocols is available, so the view
            // always has at least one choice.
            if (!hasShadowsocks && !hasWg) {
                hasOpenVpn = true;
            }
            if (isViewAttached()) {
                ((DashboardView) view).setProtocolVisibility(hasOpenVpn, hasShadowsocks, hasWg);
            }
        }
    }

    /**
     * Same as attachView but also stores the argument. A non-empty argument makes
     * subscribeToStatus skip the preference-driven server choice and only sync the protocol
     * selector.
     */
    @Override
    public final void attachFragment(DashboardFragment fragment, String arg) {
        super.attachView(fragment);
        disposables = new CompositeDisposable();
        this.fragmentArg = arg;
        if (!settingPreferences.isOpenVpnSelected()) {
            new Handler().postDelayed(new DashboardDelayedTask(this, 2), 500L);
            return;
        }
        subscribeToStatus();
    }

    @Override
    public final void showDashboard() {
        if (isViewAttached()) {
            ((DashboardView) view).openMainScreen();
        }
    }

    /**
     * Example: a stored update time of 0 makes the elapsed time exceed 60000 ms, so a forced fetch
     * runs. Within 60 s the cached settings are used to restore the cached server, or an unforced
     * fetch runs if none are stored. Any exception falls back to an unforced fetch.
     */
    @Override
    public final void refreshAdSettings() {
        try {
            long lastUpdate = settingPreferences.prefs
                    .getLong("key_last_update", 0L);
            if (System.currentTimeMillis() - lastUpdate > 60000L) {
                fetchAdSettings(true);
            } else {
                adSettings = settingPreferences.getAdSettings();
                if (adSettings != null) {
                    connectToCachedServer();
                } else {
                    fetchAdSettings(false);
                }
            }
        } catch (Exception e) {
            fetchAdSettings(false);
        }
    }

    /**
     * Only the disposables container is disposed here; subscriptions in compositeDisposable and
     * statusSubscriber are left as they are.
     */
    @Override
    public final void detachView() {
        this.view = null;
        try {
            if (disposables != null) {
                disposables.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an attached view, since showServer is called without a check. With stored ad
     * settings, selectStartServer first refreshes App.selectedServer, and the result is then
     * copied into the presenter.
     */
    public final void restoreSelectedServer() {
        if (settingPreferences.getAdSettings() != null) {
            selectStartServer();
        }
        Server server = App.selectedServer;
        selectedServer = server;
        if (server != null) {
            ((DashboardView) view).showServer(server);
        }
    }

    /**
     * Saves a single entry stamped with the current time for the selected server; nothing is
     * written when selectedServer is null, and historyPending then stays set.
     */
    @Override
    public final void saveHistory() {
        if (historyPending && selectedServer != null) {
            historyPending = false;
            List<HistoryItem> historyItemList = Collections.singletonList(
                    new HistoryItem(System.currentTimeMillis(), selectedServer));
            repository.saveHistory(historyItemList)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DashboardConsumer(this, 0), new CallbackDispatcher(5));
        }
    }

    /**
     * An exact IP match becomes selectedServer and is shown. With no match, a random FREE server
     * is returned, but it is neither stored in selectedServer nor shown. The result is null when
     * the list is empty or has no FREE server.
     */
    public final Server findServerByIp(String ip) {
        if (servers != null) servers.size();
        for (Server server : servers) {
            if (server.getIp().equals(ip)) {
                server.getName();
                selectedServer = server;
                if (isViewAttached()) {
                    ((DashboardView) view).showServer(server);
                }
                return server;
            }
        }
        if (servers != null && !servers.isEmpty()) {
            Server fallback = pickRandomFreeServer(servers);
            if (fallback != null) {
                fallback.getIp();
                fallback.getName();
            }
            return fallback;
        }
        return null;
    }

    /**
     * selectStartServer fills App.selectedServer, which is then copied here and shown. showServer
     * runs before the attach check, so without a view the call fails inside the try and
     * dismissNavigation is skipped.
     */
    public final void connectToCachedServer() {
        try {
            App.vpnConnecting = false;
            selectStartServer();
            App.vpnConnected = true;
            new Handler().postDelayed(
                    new DashboardDelayedTask(this, 10), 300L);
            selectedServer = App.selectedServer;
            ((DashboardView) view).showServer(selectedServer);
            if (isViewAttached()) {
                ((DashboardView) view).dismissNavigation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * App.refreshRequested is true only during chooseServer; the selection in App and the
     * presenter is cleared first, so chooseServer starts from the saved server. The server list is
     * then reloaded for the new protocol.
     */
    @Override
    public final void chooseProtocol(int protocol) {
        SettingPreferences sp = this.settingPreferences;
        sp.getDefaultProtocol();
        sp.setSelectedProtocol(protocol);
        App.vpnConnected = false;
        App.selectedServer = null;
        App.vpnConnecting = false;
        App.refreshRequested = true;
        selectedServer = null;
        fragmentArg = null;
        chooseServer(false, false);
        App.refreshRequested = false;
        refreshServers();
    }

    /**
     * A selected server whose local value is non-zero is kept as is. Protocol 0 uses the plain
     * settings, 1 uses the Ss-prefixed ones and 2 the Wg-prefixed ones. Outside the local region
     * the Fip setting is used; inside it, FREE users get the local IP and anyone else the local
     * pro IP. For example, protocol 1, local region and FREE gives getSsLocalIp. Any other
     * protocol value leaves App.selectedServer unchanged.
     */
    public final void selectLocalServer() {
        App.vpnConnecting = false;
        SettingPreferences sp = this.settingPreferences;
        AdSettings adSettings = sp.getAdSettings();
        if (adSettings == null) return;
        if (selectedServer != null && selectedServer.getLocal() != 0) {
            return;
        }
        int selectedProtocol = sp.getSelectedProtocol();
        if (selectedProtocol == 0) {
            if (!PemGenerationException.isLocalRegion(App.instance)) {
                App.selectedServer = findServerByIp(adSettings.getFip());
            } else {
                String localIp = userStatus == Status.FREE
                        ? adSettings.getLocalIp()
                        : adSettings.getLocalProIp();
                App.selectedServer = findServerByIp(localIp);
            }
        } else if (selectedProtocol == 1) {
            if (!PemGenerationException.isLocalRegion(App.instance)) {
                App.selectedServer = findServerByIp(adSettings.getSsFip());
            } else {
                String localIp = userStatus == Status.FREE
                        ? adSettings.getSsLocalIp()
                        : adSettings.getSsLocalProIp();
                App.selectedServer = findServerByIp(localIp);
            }
        } else if (selectedProtocol == 2) {
            if (!PemGenerationException.isLocalRegion(App.instance)) {
                App.selectedServer = findServerByIp(adSettings.getWgFip());
            } else {
                String localIp = userStatus == Status.FREE
                        ? adSettings.getWgLocalIp()
                        : adSettings.getWgLocalProIp();
                App.selectedServer = findServerByIp(localIp);
            }
        }
    }

    /**
     * Works like selectLocalServer, but with the start-server settings and without keeping a local
     * selection. A userStatus that is still null is not FREE, so it picks the pro start server.
     */
    public final void selectStartServer() {
        App.vpnConnecting = false;
        SettingPreferences sp = this.settingPreferences;
        AdSettings adSettings = sp.getAdSettings();
        if (adSettings == null) return;
        int selectedProtocol = sp.getSelectedProtocol();
        if (selectedProtocol == 0) {
            if (!PemGenerationException.isLocalRegion(App.instance)) {
                App.selectedServer = findServerByIp(adSettings.getFip());
            } else {
                String startIp = userStatus == Status.FREE
                        ? adSettings.getStartFreeServer()
                        : adSettings.getStartProServer();
                App.selectedServer = findServerByIp(startIp);
            }
        } else if (selectedProtocol == 1) {
            if (!PemGenerationException.isLocalRegion(App.instance)) {
                App.selectedServer = findServerByIp(adSettings.getSsFip());
            } else {
                String startIp = userStatus == Status.FREE
                        ? adSettings.getSsStartFreeServer()
                        : adSettings.getSsStartProServer();
                App.selectedServer = findServerByIp(startIp);
            }
        } else if (selectedProtocol == 2) {
            if (!PemGenerationException.isLocalRegion(App.instance)) {
                App.selectedServer = findServerByIp(adSettings.getWgFip());
            } else {
                String startIp = userStatus == Status.FREE
                        ? adSettings.getWgStartFreeServer()
                        : adSettings.getWgStartProServer();
                App.selectedServer = findServerByIp(startIp);
            }
        }
    }

    /**
     * An HTTP 403 asks the view to check the IP address. Any other error shows the timeout
     * message, and if the view calls themselves throw, the restart message is shown. resetUi runs
     * in every case.
     */
    public final void onConfigError(Throwable error) {
        Log.e("FirebaseFallback", "connect: config error \u2014 " + error.getMessage(), error);
        error.printStackTrace();
        if (isViewAttached()) {
            try {
                if (error instanceof HttpException
                        && ((HttpException) error).code() == 403) {
                    ((DashboardView) view).checkIpAddress(Boolean.TRUE);
                } else {
                    ((DashboardView) view).showTimeoutError();
                }
                if (error instanceof HttpException) {
                    ((HttpException) error).code();
                }
            } catch (Exception e) {
                ((DashboardView) view).showRestartError();
            }
        }
        resetUi();
    }

    /**
     * CompositeDisposable.remove disposes the previous status subscription before the new one is
     * added. Without a fragment argument, launch preferences are read and a cached server choice
     * is made. updateStatus must run before the non-PRO check below, which reads userStatus.
     */
    public final void subscribeToStatus() {
        if (statusEventsSubscription != null) compositeDisposable.remove(statusEventsSubscription);
        compositeDisposable.add(statusEventsSubscription = VpnStatusProvider.statusEvents
                .toFlowable(BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DashboardConsumer(this, 6), new CallbackDispatcher(6)));
        SettingPreferences sp = this.settingPreferences;
        if (TextUtils.isEmpty(this.fragmentArg)) {
            SharedPreferences pref = sp.prefs;
            lastAction = pref.getString("key_action", "");

            startVpnOnLaunch = pref.getBoolean("key_start_vpn", false);
            pingServerOnStart = pref.getBoolean("key_ping_server", false);
            findMinClientsServer = pref.getBoolean("key_find_min_clients_server", true);
            if (findMinClientsServer && !App.isConnected) {
                fetchAdSettings(false);
            }
            chooseServer(true, false);
        } else if (isViewAttached()) {
            ((DashboardView) view).selectProtocol(sp.getSelectedProtocol());
        }
        updateStatus();
        refreshServers();
        if (Status.PRO != userStatus) {
            if (statusSubscriber == null) {
                statusSubscriber = (LambdaSubscriber) VpnStatusProvider.durationSubject
                        .toFlowable(BackpressureStrategy.LATEST)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new DashboardConsumer(this, 7),
                                new CallbackDispatcher(6),
                                new DashboardAction(this, 1)
                        );
            } else {
                // delete, unlike remove, takes the subscriber out without disposing it, so the add
                // below registers the same live subscription exactly once.
                compositeDisposable.delete(statusSubscriber);
            }
            compositeDisposable.add(statusSubscriber);
        }

        SharedPreferences pref = sp.prefs;
        lastAction = pref.getString("key_action", "");
        try {
            // A stored "reconnect" action is cleared both in memory and in preferences, so it
            // triggers only once. It then schedules DashboardDelayedTask 3 at 1 s and 4 at 3 s.
            if (lastAction.contains("reconnect")) {
                lastAction = "";
                sp.saveAction("");
                App.isTvDevice = true;
                Handler handler = new Handler();
                handler.postDelayed(new DashboardDelayedTask(this, 3), 1000L);
                handler.postDelayed(new DashboardDelayedTask(this, 4), 3000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // DashboardDelayedTask 0 is scheduled only when all of these hold: no app-open ad has been
        // shown, ProForPro is 1, the subscription status is 1 and ads are not yet initialized.
        if (!App.appOpenAdShown && sp.getAdSettings() != null
                && sp.getAdSettings().getProForPro() == 1
                && repository.getSubscriptionStatus() == 1 && !App.adsInitialized) {
            Handler handler = new Handler();
            handler.postDelayed(new DashboardDelayedTask(this, 0), 500L);
        }
    }

    /**
     * Clears the favorite flag on each original server and marks only the copies whose IP appears
     * in the stored favorites. The view is then asked to refresh. Nothing happens when the server
     * list is empty.
     */
    @Override
    public final void updateFavorites() {
        if (servers.isEmpty()) return;
        if (isViewAttached()) {
            List<String> favorites = preferences.getFavorites();
            ArrayList<Server> favoriteServers = new ArrayList<>();
            ArrayList<Server> otherServers = new ArrayList<>();
            for (Server server : servers) {
                server.setFavorite(false);
                Server copy = new Server(server);
                otherServers.add(copy);
                for (String favIp : favorites) {
                    if (server.getIp().equals(favIp)) {
                        copy.setFavorite(true);
                        otherServers.remove(copy);
                        favoriteServers.add(copy);
                        break;
                    }
                }
            }
            ((DashboardView) view).refreshActivityState();
        }
    }

    /**
     * The loading indicator shows even when disposables is still null, in which case no request is
     * made. The force flag is passed on to AdSettingsConsumer.
     */
    public final void fetchAdSettings(boolean force) {
        if (isViewAttached()) {
            ((DashboardView) view).showLoading();
        }
        if (disposables != null) {
            disposables.add(repository.fetchAdSettings()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new AdSettingsConsumer(this, force),
                            new CallbackDispatcher(11)
                    ));
        }
    }

    /**
     * Returns silently if email, token or deviceToken is null; rememberMe may be null and is
     * passed as is to both SignInCallback branches.
     */
    @Override
    public final void submitLogin(String email, Boolean rememberMe,
                                  String token, String deviceToken) {
        if (email == null || token == null || deviceToken == null) return;
        disposables.add(
                repository.requestPro(email, token, deviceToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new SignInCallback(this, rememberMe, 0),
                                new SignInCallback(this, rememberMe, 1)
                        ));
    }

    /**
     * When connected, it only syncs the protocol selector. forceConnect restores the saved server
     * with the default protocol. Example: fromCache true, a saved server, and both min-clients and
     * ping selection off shows the saved server and resets the protocol. With fromCache false, the
     * saved server is shown only when the default protocol equals the selected one.
     */
    public final void chooseServer(boolean fromCache, boolean forceConnect) {
        SettingPreferences sp = this.settingPreferences;
        savedServer = sp.getServer();
        String configVersion = App.configVersion;
        sp.getSelectedProtocol();
        sp.getDefaultProtocol();
        if (savedServer != null) savedServer.getIp();

        if (!fromCache && !forceConnect && isViewAttached()) {
            ((DashboardView) view).showLoading();
        }

        if (App.isConnected && isViewAttached()) {
            sp.getSelectedProtocol();
            ((DashboardView) view).selectProtocol(sp.getSelectedProtocol());
            return;
        }

        // The cache path is honoured only while App.crashReportingEnabled is true, and a cache
        // pass clears that flag at the end, so later calls take the non-cached branches.
        if (!App.crashReportingEnabled) {
            fromCache = false;
        }

        if (forceConnect && isViewAttached()) {
            selectedServer = savedServer;
            sp.getDefaultProtocol();
            sp.setSelectedProtocol(sp.getDefaultProtocol());
            if (savedServer != null) {
                ((DashboardView) view).showServer(savedServer);
            }
            ((DashboardView) view).selectProtocol(sp.getSelectedProtocol());
            serverPending = false;
            sp.getSelectedProtocol();
            return;
        }

        if (savedServer != null && fromCache
                && !findMinClientsServer && !pingServerOnStart && isViewAttached()) {
            selectedServer = savedServer;
            sp.getDefaultProtocol();
            sp.setSelectedProtocol(sp.getDefaultProtocol());
            ((DashboardView) view).showServer(savedServer);
            serverPending = false;
        } else if (savedServer != null && !fromCache
                && sp.getDefaultProtocol() == sp.getSelectedProtocol()
                && isViewAttached()) {
            savedServer.getIp();
            selectedServer = savedServer;
            ((DashboardView) view).showServer(selectedServer);
            serverPending = false;
        } else if (!fromCache && !findMinClientsServer && !pingServerOnStart) {
            serverPending = true;
            if (adSettings == null) {
                adSettings = sp.getAdSettings();
            }
        }

        if (isViewAttached()) {
            ((DashboardView) view).selectProtocol(sp.getSelectedProtocol());
        }
        if (fromCache) {
            App.crashReportingEnabled = false;
        }
        sp.getSelectedProtocol();
        if (selectedServer != null) selectedServer.getIp();
    }

    /**
     * Requires a non-null selectedServer, which onServerPicked checks before calling. Clearing
     * App.serverSelected makes the next onServerPicked apply its non-FREE check again. The config
     * request uses the server's dynamic value and IP, with DashboardConsumer 17 on subscribe and
     * DashboardAction 0 after termination.
     */
    public final void connectToServer() {
        App.serverSelected = false;
        selectedServer.getIp();
        selectedServer.getDynamic();
        settingPreferences.getSelectedProtocol();

        String ip = selectedServer.getIp();
        int dynamic = selectedServer.getDynamic();
        compositeDisposable.add(repository.loadServerConfig(dynamic, ip)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new DashboardConsumer(this, 17))
                .doAfterTerminate(new DashboardAction(this, 0))
                .subscribe(new DashboardConsumer(this, 1), new DashboardConsumer(this, 2)));
    }

    /**
     * selectedServer is stored even without a view. A non-PRO user with a non-FREE server, while
     * not connected and with an IP different from App.selectedServerIp, is sent to openServer.
     * App.selectedServerIp must not be null once the earlier conditions hold, since equals is
     * called on it.
     */
    @Override
    public final void onServerSelected(Server server) {
        this.selectedServer = server;
        if (!isViewAttached()) return;
        updateStatus();
        if (userStatus != Status.PRO
            && server.getStatus() != Status.FREE
                && !App.isConnected
                && !App.selectedServerIp.equals(server.getIp())) {
            ((DashboardView) view).openServer(server);
        } else {
            App.vpnConnected = true;
            App.selectedServer = server;
            ((DashboardView) view).showServer(server);
        }
    }

    /**
     * The last-load time is stored per protocol under "key_last_load_time" plus the protocol key.
     * Example: a stored 0 gives an elapsed time above 86,400,000 ms, so shouldRefresh is true.
     * shouldRefresh only controls the loading indicator; the load runs regardless. While
     * App.reconnecting is set, the load is deferred by 3.5 s.
     */
    public final void refreshServers() {
        SettingPreferences sp = this.settingPreferences;
        String name = Protocol.fromId(sp.getSelectedProtocol()).key;
        Preferences kv = this.preferences;
        long last = kv.sharedPreferences.getLong("key_last_load_time".concat(name), 0L);
        long elapsed = new Date().getTime() - last;
        int source = kv.getServerSource();
        boolean shouldRefresh = false;

        if (source == 1) {
            if ((!App.proxyRunning
                    && sp.getAdSettings() != null
                    && sp.getAdSettings().getListUpWhenStart() == 1)
                    || (elapsed > TimeUnit.DAYS.toMillis(1L)
                        && isViewAttached())) {
                shouldRefresh = true;
            }
        } else if (elapsed > TimeUnit.DAYS.toMillis(1L) && isViewAttached()) {
            shouldRefresh = true;
        }

        if (shouldRefresh && isViewAttached()) {
            ((DashboardView) view).showLoading();
        }
        if (App.reconnecting) {
            new Handler().postDelayed(new DashboardDelayedTask(this, 1), 3500L);
            return;
        }
        boolean useProxy = kv.getServerSource() == 1;
        // Errors become an empty list and only the first emission is taken, so DashboardConsumer 4
        // receives a single list; the error consumer only sees failures thrown after that.
        compositeDisposable.add(repository.loadServers(useProxy)
                .onErrorReturnItem(new ArrayList<>())
                .first(new ArrayList<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DashboardConsumer(this, 4), new DashboardConsumer(this, 5)));
    }

    /**
     * A subscription status of 0 maps to FREE and any other value to PRO. If the repository
     * throws, the previous userStatus is kept.
     */
    public final void updateStatus() {
        try {
            userStatus = repository.getSubscriptionStatus() == 0 ? Status.FREE : Status.PRO;
            if (isViewAttached() && userStatus != null) {
                ((DashboardView) view).updateAccountStatus(userStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
