package com.valtavo.lib.feature.dashboard;

import androidx.fragment.app.FragmentActivity;

import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.feature.base.BaseView;

/**
 * Presenter of the dashboard, called by DashboardFragment (and AdCloseTask,
 * ProtocolCheckedChangeListener); DashboardPresenterImpl implements it.
 */
public interface DashboardPresenter {
    /** Takes the view and shows which protocols the cached ad settings offer. */
    void bindView(BaseView view);

    /** Takes the view and subscribes to the VPN status (start-up server choice). */
    void attachView(BaseView view);

    /** Same as attachView, for a dashboard opened on the server with address ip. */
    void attachFragment(DashboardFragment fragment, String ip);

    void detachView();

    /** Picks the server for the user and loads its config. */
    void connect();

    /** Stops the connection and connects again. */
    void reconnect();

    void pingAndConnect();

    void loadServers();

    void refreshServers();

    void refreshAdSettings();

    void updateStatus();

    void updateFavorites();

    void onServerPicked();

    void onServerSelected(Server server);

    void chooseProtocol(int protocol);

    /** The VPN went down: tells the status stream and resets the screen. */
    void resetUi();

    void notifyVpnStopped();

    /** The connection is up: one history entry. */
    void saveHistory();

    void onReconnecting();

    void setLanguage(String language);

    void showDashboard();

    /** Re-checks a purchase (subscription id, remember flag, package name, token). */
    void submitLogin(String email, Boolean rememberMe, String token, String deviceToken);

    void initApi(FragmentActivity activity);

    /** Reports a server that failed, with the network's country. */
    void reportFailedServer(String ip, String countryCode);
}
