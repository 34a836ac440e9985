package com.valtavo.lib.feature.settings;

import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.feature.base.BaseView;

/**
 * What the settings presenter (and its ServerListOperator) tells the settings screen:
 * the stored flags to show, the selected server and the protocol rows.
 */
public interface SettingView extends BaseView {

    /** The server list could not be loaded. */
    void showServersError();

    void updateTextColors(boolean isDark);

    void showServer(Server server);

    void openServerList();

    /** key_push_always: the always-on status notification. */
    void setPushAlwaysChecked(boolean isChecked);

    /** key_eng: English UI. */
    void setEngModeChecked(boolean isChecked);

    /** key_start_vpn: connect on app start. */
    void setStartVpnChecked(boolean isChecked);

    void setDisconnectNotifyChecked(boolean isChecked);

    void setSortByPingChecked(boolean isChecked);

    void setGroupByCountryChecked(boolean isChecked);

    /** key_find_min_clients_server. */
    void setFindMinClientsServerChecked(boolean isChecked);

    /** key_ping_server. */
    void setPingServerChecked(boolean isChecked);

    /** Rows of protocols 0 (OpenVPN), 1 (Shadowsocks), 2 (WireGuard). */
    void setProtocolVisibilities(boolean openVpn, boolean shadowsocks, boolean wireGuard);

    /** Checks the radio of the selected protocol (0, 1 or 2). */
    void showSelectedProtocol(int protocol);
}
