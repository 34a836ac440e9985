/*
 * Handles the results and errors of the dashboard presenter's Rx subscriptions, taking the branch
 * given by the kind fixed at construction and working on the presenter's fields, static App flags
 * and SharedPreferences reached through SettingPreferences. Some branches start work that comes
 * back here: kind 0 fetches history into kind 3, the "last" shortcut in kind 4 zips history and
 * servers into kind 15, and kind 4 posts DashboardDelayedTask runs after 500, 1500 and 3000 ms.
 * Kind 1 refreshes the view after a config arrives and advances the rate prompt counters; kind 4
 * decides which server to connect to once the server list arrives. Kinds 2, 5 and 12 pass errors
 * to onConfigError.
 */
package com.valtavo.lib.feature.dashboard;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valtavo.lib.App;
import com.valtavo.lib.CallbackDispatcher;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.CheckProResponse;
import com.valtavo.lib.data.pojo.HistoryItem;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.repo.Repository;
import com.valtavo.lib.injection.NetworkModule;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One class serves as the onNext or onError Consumer for many subscriptions, so the runtime type
 * of accept's argument depends on kind; pairing a kind with a stream of another type fails with
 * ClassCastException.
 */
public final class DashboardConsumer implements Consumer {
    /**
     * Branch selector; values 0 to 16 have their own case and any other value only shows the
     * progress indicator.
     */
    public final int kind;
    /**
     * Presenter whose state each branch reads and changes in place.
     */
    public final DashboardPresenterImpl presenter;

    public DashboardConsumer(DashboardPresenterImpl dashboardPresenterImpl, int kind) {
        this.kind = kind;
        this.presenter = dashboardPresenterImpl;
    }

    @Override // io.reactivex.functions.Consumer
    public final void accept(Object obj) {
        // kind selects which presenter subscription result is handled.
        int kind = this.kind;
        // Set only by kind 16's IP and type search; stays null when nothing matches.
        Server matched = null;
        DashboardPresenterImpl dashboardPresenterImpl = this.presenter;
        switch (kind) {
            case 0:
                // History is fetched on the io scheduler and delivered on the main thread to kind
                // 3, which stores its size under key_counter for the rate check in kind 1; errors
                // go to CallbackDispatcher with kind 5.
                dashboardPresenterImpl.repository.getHistory().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DashboardConsumer(dashboardPresenterImpl, 3), new CallbackDispatcher(5));
                return;
            // A config string arrived; everything below needs an attached view, and TV devices
            // only get resetUi instead of the config, IP and rate prompt handling.
            case 1:
                String config = (String) obj;
                SettingPreferences prefs = dashboardPresenterImpl.settingPreferences;
                String configVersion = App.configVersion;
                if (dashboardPresenterImpl.isViewAttached()) {
                    ((DashboardView) dashboardPresenterImpl.view).clearStatus();
                }
                if (dashboardPresenterImpl.isViewAttached()) {
                    if (App.isTvDevice) {
                        dashboardPresenterImpl.resetUi();
                    } else {
                        dashboardPresenterImpl.historyPending = true;
                        App.contentHash2 = null;
                        ((DashboardView) dashboardPresenterImpl.view).onConfigReceived(config, true, App.isTvDevice);
                        // The pending message uses the presenter's server name, while the IP text
                        // prefers App.selectedServer and falls back to the presenter's server; if
                        // both are null the IP text is left unchanged.
                        Server current = dashboardPresenterImpl.selectedServer;
                        if (current != null) {
                            ((DashboardView) dashboardPresenterImpl.view).setPendingMessage(current.getName());
                        }
                        Server appServer = App.selectedServer;
                        if (appServer != null) {
                            ((DashboardView) dashboardPresenterImpl.view).setIpText(appServer.getIp());
                        } else {
                            Server fallback = dashboardPresenterImpl.selectedServer;
                            if (fallback != null) {
                                ((DashboardView) dashboardPresenterImpl.view).setIpText(fallback.getIp());
                            }
                        }
                        // The presenter's current server is saved as JSON under key_connect_server
                        // on each handled config; Gson writes the text null when no server is
                        // selected.
                        Server toSave = dashboardPresenterImpl.selectedServer;
                        Gson gson = prefs.gson;
                        SharedPreferences sharedPreferences = prefs.prefs;
                        String serverJson = gson.toJson(toSave);
                        SharedPreferences.Editor serverEditor = sharedPreferences.edit();
                        serverEditor.putString("key_connect_server", serverJson);
                        serverEditor.apply();
                        SharedPreferences startPrefs = prefs.prefs;
                        long firstStart = startPrefs.getLong("key_first_start", 0L);
                        SharedPreferences ratePrefs = prefs.prefs;
                        // key_first_start is written only while it is still 0 or absent, so later
                        // configs keep the first timestamp.
                        if (firstStart == 0) {
                            long time = new Date().getTime();
                            SharedPreferences.Editor firstStartEditor = startPrefs.edit();
                            firstStartEditor.putLong("key_first_start", time);
                            firstStartEditor.apply();
                        }
                        // key_last_rate_us_counter counts configs handled here; it is incremented
                        // before the checks below, so the first config stores 1.
                        long rateCounter = ratePrefs.getLong("key_last_rate_us_counter", 0L) + 1;
                        SharedPreferences.Editor counterEditor = prefs.prefs.edit();
                        counterEditor.putLong("key_last_rate_us_counter", rateCounter);
                        counterEditor.apply();
                        // Rate checks need at least 5 handled configs and at least 4 stored
                        // history entries (key_counter + 1 >= 5), key_counter being the history
                        // size written by kind 3.
                        if (prefs.prefs.getLong("key_last_rate_us_counter", 0L) >= 5 && prefs.prefs.getInt("key_counter", 0) + 1 >= 5) {
                            // Apart from the screen below, a review is requested whenever the
                            // counter is a multiple of 17, for example at 17 and 34.
                            if (prefs.prefs.getLong("key_last_rate_us_counter", 0L) % 17 == 0 && dashboardPresenterImpl.isViewAttached()) {
                                ((DashboardView) dashboardPresenterImpl.view).requestReview();
                            }
                            // key_show_rate_us_screen defaults to true, so this path is on unless
                            // the flag was stored as false.
                            if (prefs.prefs.getBoolean("key_show_rate_us_screen", true)) {
                                long lastShow = ratePrefs.getLong("key_last_rate_us_show", 0L);
                                long showCounter = ratePrefs.getLong("key_last_rate_us_counter", 0L);
                                // This prompt fires at most 3 times overall
                                // (key_last_rate_us_counter_global), at least 3 configs after the
                                // last one, and then with chance one in three. Example: counter 8,
                                // last show 5 and global 1 give 8 - 5 = 3, so it passes if
                                // nextInt(3) returns 0.
                                if (prefs.prefs.getLong("key_last_rate_us_counter_global", 0L) < 3 && showCounter >= 5 && showCounter - lastShow >= 3 && new SecureRandom().nextInt(3) == 0) {
                                    if (dashboardPresenterImpl.isViewAttached()) {
                                        ((DashboardView) dashboardPresenterImpl.view).requestReview();
                                    }
                                    // The show counter and the global count are stored even when
                                    // the view was detached and no review was requested.
                                    SharedPreferences.Editor showEditor = ratePrefs.edit();
                                    showEditor.putLong("key_last_rate_us_show", showCounter);
                                    showEditor.apply();
                                    SharedPreferences.Editor globalEditor = ratePrefs.edit();
                                    globalEditor.putLong("key_last_rate_us_counter_global", ratePrefs.getLong("key_last_rate_us_counter_global", 0L) + 1);
                                    globalEditor.apply();
                                }
                            }
                        }
                    }
                }
                return;
            case 2:
                dashboardPresenterImpl.onConfigError((Throwable) obj);
                return;
            // History list from kind 0: its size goes to key_counter for kind 1's rate check;
            // commit writes synchronously, on the main thread here because of observeOn.
            case 3:
                List list = (List) obj;
                SettingPreferences counterPrefs = dashboardPresenterImpl.settingPreferences;
                int size = list.size();
                SharedPreferences.Editor countEditor = counterPrefs.prefs.edit();
                countEditor.putInt("key_counter", size);
                countEditor.commit();
                return;
            // Server list from DashboardDelayedTask kind 1, whose chain turns errors and empty
            // streams into an empty list. An empty or null list shows the no-servers state and
            // resets the UI, but handling continues below.
            case 4:
                List serverList = (List) obj;
                SettingPreferences serverPrefs = dashboardPresenterImpl.settingPreferences;
                (serverList != null ? Integer.valueOf(serverList.size()) : "null").toString();
                String serversVersion = App.configVersion;
                serverPrefs.getSelectedProtocol();
                if (serverList == null || serverList.isEmpty()) {
                    new Throwable("Hey").printStackTrace();
                    if (dashboardPresenterImpl.isViewAttached()) {
                        try {
                            ((DashboardView) dashboardPresenterImpl.view).showNoServers();
                        } catch (Exception ignored) {
                            ((DashboardView) dashboardPresenterImpl.view).showNoServers();
                        }
                    }
                    dashboardPresenterImpl.resetUi();
                }
                // Three delayed steps follow every list: kinds 5 and 6 clear the status at 500 and
                // 1500 ms, kind 7 loads the FAQ at 3000 ms if none is cached. A no-argument
                // Handler posts to the current thread's Looper, the main thread here.
                try {
                    String delayVersion = App.configVersion;
                    Handler handler = new Handler();
                    handler.postDelayed(new DashboardDelayedTask(dashboardPresenterImpl, 5), 500L);
                    handler.postDelayed(new DashboardDelayedTask(dashboardPresenterImpl, 6), 1500L);
                    handler.postDelayed(new DashboardDelayedTask(dashboardPresenterImpl, 7), 3000L);
                } catch (Exception ignored) {
                }
                // The list is stored on the presenter before the connection decision below runs.
                dashboardPresenterImpl.servers = serverList;
                // The connection decision runs only with an attached view and a non-empty list.
                if (dashboardPresenterImpl.isViewAttached() && !dashboardPresenterImpl.servers.isEmpty()) {
                    // A null lastAction becomes the empty string, which takes the no-shortcut
                    // branch.
                    if (dashboardPresenterImpl.lastAction == null) {
                        dashboardPresenterImpl.lastAction = "";
                    }
                    String lastAction = dashboardPresenterImpl.lastAction;
                    // Without a shortcut action these checks run in order and the first that
                    // applies returns: reconnect to the App's selected server, restore after
                    // adsLoaded2, ping and connect, connect to a cached server, then choose or
                    // keep a server.
                    if (!lastAction.equals("default") && !lastAction.equals("country") && !lastAction.equals("fast") && !lastAction.equals("last")) {
                        // Reconnects to App.selectedServer only when its IP equals App.selectedServerIp
                        // and that IP is still in the list.
                        if (App.serverSelected && App.selectedServer != null && App.selectedServerIp.equals(App.selectedServer.getIp())
                                && dashboardPresenterImpl.findServerByIp(App.selectedServer.getIp()) != null) {
                            App.selectedServer.getIp();
                            dashboardPresenterImpl.selectedServer = App.selectedServer;
                            // startVpnOnLaunch is set only around the startConnection call and
                            // cleared right after, together with App.consentEnabled and
                            // App.pendingConnect.
                            dashboardPresenterImpl.startVpnOnLaunch = true;
                            ((DashboardView) dashboardPresenterImpl.view).startConnection(true, true);
                            dashboardPresenterImpl.startVpnOnLaunch = false;
                            App.consentEnabled = false;
                            App.pendingConnect = false;
                            return;
                        }
                        // adsLoaded2 is consumed once: with the VPN down it is cleared and the
                        // saved server is restored instead of connecting.
                        if (!App.vpnConnected && App.adsLoaded2) {
                            App.adsLoaded2 = false;
                            dashboardPresenterImpl.restoreSelectedServer();
                            dashboardPresenterImpl.resetUi();
                            return;
                        }
                        // Pinging takes over only when the presenter asked for it on start,
                        // nothing is connected and a connect is pending.
                        if (dashboardPresenterImpl.pingServerOnStart && !App.isConnected && App.pendingConnect) {
                            if (!App.isConnected) {
                                dashboardPresenterImpl.pingAndConnect();
                            }
                            return;
                        }
                        // A pending connect with serverPending or findMinClientsServer set uses
                        // connectToCachedServer, but only once adSettings is non-null.
                        if ((dashboardPresenterImpl.serverPending || dashboardPresenterImpl.findMinClientsServer) && dashboardPresenterImpl.adSettings != null && !App.isConnected && App.pendingConnect) {
                            dashboardPresenterImpl.connectToCachedServer();
                            return;
                        }
                        // A pending connect survives only if a rewarded ad was shown; otherwise it
                        // is dropped before the choice below.
                        if (!App.rewardedAdShown) {
                            App.pendingConnect = false;
                        }
                        // With a connect still pending, chooseServer picks one and control falls
                        // through to the final check; otherwise an adopted VPN server or a listed
                        // fragment argument IP returns early.
                        if (!App.isConnected && App.pendingConnect) {
                            dashboardPresenterImpl.chooseServer(true, true);
                        } else {
                            Server connectedServer;
                            // When the VPN is up and App.selectedServer is set, it is adopted if
                            // its IP is listed and otherwise falls to the final check; only when
                            // either is missing does a listed fragmentArg IP return early.
                            if (App.vpnConnected && (connectedServer = App.selectedServer) != null) {
                                if (dashboardPresenterImpl.findServerByIp(connectedServer.getIp()) != null) {
                                    App.selectedServer.getIp();
                                    dashboardPresenterImpl.selectedServer = App.selectedServer;
                                    return;
                                }
                            } else if (!TextUtils.isEmpty(dashboardPresenterImpl.fragmentArg) && dashboardPresenterImpl.findServerByIp(dashboardPresenterImpl.fragmentArg) != null) {
                                return;
                            }
                        }
                        // Final check: with a server chosen, the connection starts only if a
                        // connect is pending, consent was given and startVpnOnLaunch is set, and
                        // the pending flag is cleared either way; with no server, the saved one is
                        // restored.
                        Server current = dashboardPresenterImpl.selectedServer;
                        if (current != null) {
                            current.getIp();
                            boolean startOnLaunch = dashboardPresenterImpl.startVpnOnLaunch;
                            if (App.pendingConnect && App.consentEnabled && startOnLaunch && dashboardPresenterImpl.isViewAttached()) {
                                ((DashboardView) dashboardPresenterImpl.view).startConnection(dashboardPresenterImpl.startVpnOnLaunch, true);
                                dashboardPresenterImpl.startVpnOnLaunch = false;
                                App.consentEnabled = false;
                            }
                            App.pendingConnect = false;
                        } else {
                            dashboardPresenterImpl.restoreSelectedServer();
                        }
                    } else {
                        // Each handled action except "last" clears lastAction and the stored
                        // action right here; "last" leaves that to delayed task 9.
                        String action = dashboardPresenterImpl.lastAction;
                        // While App.isConnected is set the shortcut action is not consumed;
                        // lastAction stays for a later pass.
                        if (App.isConnected) {
                            if (dashboardPresenterImpl.isViewAttached()) {
                                ((DashboardView) dashboardPresenterImpl.view).showShortcutError();
                            }
                        } else {
                            switch (action) {
                                // "fast" sets the pending, consent and start-on-launch flags and
                                // leaves the connect to delayed task 8 after 300 ms, which calls
                                // connectToCachedServer; fetchAdSettings runs first when
                                // adSettings is missing.
                                case "fast":
                                    if (dashboardPresenterImpl.adSettings == null) {
                                        dashboardPresenterImpl.fetchAdSettings(false);
                                    }
                                    App.pendingConnect = true;
                                    App.consentEnabled = true;
                                    dashboardPresenterImpl.startVpnOnLaunch = true;
                                    new Handler().postDelayed(new DashboardDelayedTask(dashboardPresenterImpl, 8), 300L);
                                    dashboardPresenterImpl.lastAction = "";
                                    serverPrefs.saveAction("");
                                    break;
                                // "last" zips history and the server list (combined by
                                // CallbackDispatcher kind 10) into kind 15, which selects the
                                // newest history server; after 500 ms task 9 restores a server if
                                // none is set and connects only if App.pendingConnect was already
                                // true, since this case doesn't set it.
                                case "last":
                                    Repository historyRepository = dashboardPresenterImpl.repository;
                                    if (dashboardPresenterImpl.isViewAttached()) {
                                        Single.zip(historyRepository.getHistory(), historyRepository.getServerList(), new CallbackDispatcher(10)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DashboardConsumer(dashboardPresenterImpl, 15), new CallbackDispatcher(5));
                                    }
                                    new Handler().postDelayed(new DashboardDelayedTask(dashboardPresenterImpl, 9), 500L);
                                    break;
                                // "country" sets the flags and starts the connection at once with
                                // true and false as arguments; pendingConnect is cleared right
                                // after.
                                case "country":
                                    App.pendingConnect = true;
                                    App.consentEnabled = true;
                                    if (App.pendingConnect && dashboardPresenterImpl.isViewAttached()) {
                                        ((DashboardView) dashboardPresenterImpl.view).startConnection(true, false);
                                        dashboardPresenterImpl.startVpnOnLaunch = false;
                                    }
                                    App.pendingConnect = false;
                                    dashboardPresenterImpl.lastAction = "";
                                    serverPrefs.saveAction("");
                                    break;
                                // "default" picks a server with chooseServer, falls back to the
                                // saved one if that left none, then starts the connection with
                                // both arguments true.
                                case "default":
                                    dashboardPresenterImpl.chooseServer(true, true);
                                    if (dashboardPresenterImpl.selectedServer == null) {
                                        dashboardPresenterImpl.restoreSelectedServer();
                                    }
                                    App.pendingConnect = true;
                                    App.consentEnabled = true;
                                    if (App.pendingConnect && dashboardPresenterImpl.isViewAttached()) {
                                        ((DashboardView) dashboardPresenterImpl.view).startConnection(true, true);
                                        dashboardPresenterImpl.startVpnOnLaunch = false;
                                    }
                                    App.pendingConnect = false;
                                    dashboardPresenterImpl.lastAction = "";
                                    serverPrefs.saveAction("");
                                    break;
                                default:
                                    break;
                            }
                        }
                        Server chosen = dashboardPresenterImpl.selectedServer;
                        if (chosen != null) {
                            chosen.getIp();
                            dashboardPresenterImpl.selectedServer.getName();
                        }
                    }
                    Server lastServer = dashboardPresenterImpl.selectedServer;
                    if (lastServer != null) {
                        lastServer.getIp();
                        dashboardPresenterImpl.selectedServer.getName();
                    }
                    // Reached only by passes that didn't return early, so the early-return
                    // branches above leave App.rewardedAdShown set.
                    App.rewardedAdShown = false;
                }
                return;
            case 5:
                dashboardPresenterImpl.onConfigError((Throwable) obj);
                return;
            // A VPN status of true marks the app connected and reloads the presenter's server from
            // the stored connect server; false changes nothing.
            case 6:
                Boolean vpnUp = (Boolean) obj;
                if (vpnUp.booleanValue()) {
                    App.isConnected = true;
                    dashboardPresenterImpl.startVpnOnLaunch = false;
                    Server connectServer = dashboardPresenterImpl.settingPreferences.getConnectServer();
                    dashboardPresenterImpl.selectedServer = connectServer;
                    if (dashboardPresenterImpl.isViewAttached()) {
                        ((DashboardView) dashboardPresenterImpl.view).showServer(dashboardPresenterImpl.selectedServer);
                        ((DashboardView) dashboardPresenterImpl.view).setIpText(dashboardPresenterImpl.selectedServer.getIp());
                    }
                }
                return;
            // Remaining-time ticks reach the view only while OpenVPN is the selected protocol.
            case 7:
                Long leftTime = (Long) obj;
                if (dashboardPresenterImpl.settingPreferences.isOpenVpnSelected() && dashboardPresenterImpl.isViewAttached()) {
                    ((DashboardView) dashboardPresenterImpl.view).updateTimer(leftTime);
                }
                return;
            // Session refresh result from DashboardDelayedTask kind 0: ads are marked initialized
            // whatever the status, and status 0 shows the error dialog.
            case 8:
                CheckProResponse checkProResponse = (CheckProResponse) obj;
                App.adsInitialized = true;
                if (checkProResponse.getStatus() == 0 && dashboardPresenterImpl.isViewAttached()) {
                    ((DashboardView) dashboardPresenterImpl.view).showErrorDialog(Boolean.FALSE);
                }
                return;
            // True connects; false hides progress, clears the stored activation and then restarts
            // the app.
            case 9:
                if (((Boolean) obj).booleanValue()) {
                    dashboardPresenterImpl.connectToServer();
                } else {
                    if (dashboardPresenterImpl.isViewAttached()) {
                        ((DashboardView) dashboardPresenterImpl.view).setProgressVisible(false);
                    }
                    dashboardPresenterImpl.repository.clearActivation();
                    if (dashboardPresenterImpl.isViewAttached()) {
                        ((DashboardView) dashboardPresenterImpl.view).restartApp();
                    }
                }
                return;
            // Ad settings are stored on the presenter and saved through the repository before the
            // Google flag is checked; the server selection tail is the same as kind 11.
            case 10:
                AdSettings adSettings = (AdSettings) obj;
                dashboardPresenterImpl.adSettings = adSettings;
                Repository repository = dashboardPresenterImpl.repository;
                repository.saveAdSettings(adSettings);
                // Google flag 1 enables ads once and asks for a rebuilt API service; 0 disables them
                // once and resets the network client.
                if (dashboardPresenterImpl.adSettings.getGoogle() == 1 && !App.adsEnabled) {
                    repository.rebuildApiService(false);
                    App.adsEnabled = true;
                }
                if (dashboardPresenterImpl.adSettings.getGoogle() == 0 && App.adsEnabled) {
                    NetworkModule.resetClient(App.instance);
                    App.adsEnabled = false;
                }
                dashboardPresenterImpl.selectLocalServer();
                dashboardPresenterImpl.onServerPicked();
                return;
            // Runs the same server selection tail as kind 10 without touching ad settings.
            case 11:
                dashboardPresenterImpl.selectLocalServer();
                dashboardPresenterImpl.onServerPicked();
                return;
            case 12:
                dashboardPresenterImpl.onConfigError((Throwable) obj);
                return;
            // FAQ list from DashboardDelayedTask kind 7 is cached as JSON with key_faq_time set to
            // the current time; a non-empty key_faq stops task 7 from fetching again.
            case 13:
                List faqList = (List) obj;
                SettingPreferences faqPrefs = dashboardPresenterImpl.settingPreferences;
                String faqJson = new Gson().toJson(faqList);
                long now = System.currentTimeMillis();
                SharedPreferences.Editor faqTimeEditor = faqPrefs.prefs.edit();
                faqTimeEditor.putLong("key_faq_time", now);
                faqTimeEditor.apply();
                SharedPreferences.Editor faqEditor = faqPrefs.prefs.edit();
                faqEditor.putString("key_faq", faqJson);
                faqEditor.apply();
                return;
            case 14:
                dashboardPresenterImpl.connectToServer();
                return;
            // Zipped history from the "last" shortcut; an empty list returns without clearing
            // serverPending.
            case 15:
                List history = (List) obj;
                if (history.isEmpty()) {
                    return;
                }
                // Newest history entry first.
                history.sort(Comparator.comparingLong(new HistoryTimeKey()).reversed());
                // After the descending sort, index 0 holds the entry with the largest
                // HistoryTimeKey value.
                dashboardPresenterImpl.selectedServer = ((HistoryItem) history.get(0)).getServer();
                if (dashboardPresenterImpl.isViewAttached()) {
                    ((DashboardView) dashboardPresenterImpl.view).showServer(dashboardPresenterImpl.selectedServer);
                }
                // Cleared so kind 4's cached-server branch no longer fires on serverPending alone.
                dashboardPresenterImpl.serverPending = false;
                return;
            // Checks that the presenter's server is still offered, matching on both IP and type,
            // so the same IP under another type counts as missing; with no presenter server
            // nothing happens.
            case 16:
                List<Server> servers = (List) obj;
                try {
                    if (dashboardPresenterImpl.selectedServer != null) {
                        Server selected = dashboardPresenterImpl.selectedServer;
                        for (Server next : servers) {
                            if (next.getIp().equals(selected.getIp()) && next.getType() == selected.getType()) {
                                matched = next;
                                break;
                            }
                        }
                        // The selected server is no longer offered: pick another one.
                        if (matched == null) {
                            // The replacement from pickRandomFreeServer is set on both App and the
                            // presenter so both agree, after vpnConnecting is cleared; any
                            // exception in the search or swap is only printed.
                            App.vpnConnecting = false;
                            Server randomServer = DashboardPresenterImpl.pickRandomFreeServer(servers);
                            App.selectedServer = randomServer;
                            dashboardPresenterImpl.selectedServer = randomServer;
                            ((DashboardView) dashboardPresenterImpl.view).showServer(randomServer);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            // Any other kind shows the progress indicator when a view is attached.
            default:
                if (dashboardPresenterImpl.isViewAttached()) {
                    ((DashboardView) dashboardPresenterImpl.view).setProgressVisible(true);
                }
                return;
        }
    }
}
