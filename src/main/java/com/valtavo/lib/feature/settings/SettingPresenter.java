package com.valtavo.lib.feature.settings;

import com.valtavo.lib.feature.base.BaseView;
import com.valtavo.lib.util.Protocol;

/** What the settings screen and its listeners ask of the settings presenter. */
public interface SettingPresenter {

    void attachView(BaseView view);

    void detachView();

    void onServersClick();

    void setProtocol(Protocol protocol);

    /** Shows the stored protocol again (a change was refused). */
    void refreshProtocol();

    void setEngMode(boolean isEnabled);

    void setStartVpn(boolean isEnabled);

    void setPingServer(boolean isEnabled);

    void setPushAlways(boolean isEnabled);

    void setFindMinClientsServer(boolean isEnabled);

    void setDisconnectNotify(boolean isEnabled);

    void setSortByPing(boolean isEnabled);

    void setGroupByCountry(boolean isEnabled);
}
