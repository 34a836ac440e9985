package com.valtavo.lib.feature.dashboard;

import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Status;
import com.valtavo.lib.feature.base.BaseView;

/**
 * What DashboardPresenterImpl and its callbacks (DashboardConsumer, DashboardDelayedTask,
 * DashboardAction, SignInCallback) tell the dashboard screen; DashboardFragment implements it.
 */
public interface DashboardView extends BaseView {
    /** start = true connects: primary picks connect over reconnect. */
    void startConnection(boolean start, boolean primary);

    /** Closes the navigation drawer. */
    void dismissNavigation();

    void setProgressVisible(boolean visible);

    void showSettings();

    void onProtocolChanged(int index);

    /** Checks the purchase again (HTTP 403 on a config, or "check again"). */
    void checkIpAddress(Boolean b);

    /** Time left of the session in ms. */
    void updateTimer(long left);

    void showRestartError();

    void openServer(Server server);

    void requestReview();

    void openIpCheck();

    void showServer(Server server);

    /** Clears the timer text. */
    void clearStatus();

    void clearActiveConfig();

    void setProtocolVisibility(boolean openVpn, boolean shadowsocks, boolean wireGuard);

    /**
     * A config to start (start true, stop false) on the protocol saved in settings; a null config
     * stops every back end.
     */
    void onConfigReceived(String config, boolean start, boolean stop);

    void showTimeoutError();

    /** The pro check failed: the pro error dialog; b goes with its "check again". */
    void showErrorDialog(Boolean b);

    void refreshActivityState();

    void setIpText(String ipAddress);

    void showLoading();

    void openMainScreen();

    void restartApp();

    /** No server could be loaded: the reserve-address error dialog. */
    void showNoServers();

    /** The server name announced once the connection is up. */
    void setPendingMessage(String serverName);

    void showPingProgress(boolean visible);

    void updateAccountStatus(Status status);

    void selectProtocol(int index);

    void showShortcutError();

    /** true shows the active-session layout, false the idle one. */
    void setConnectingState(boolean connecting);
}
