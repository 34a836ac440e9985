// Stand-in for ics-openvpn (not served by any registry): the process-wide last connection state and
// its listeners.
package de.blinkt.openvpn.core;

import java.util.Vector;

/**
 * Holds only the last state and its state listeners; unlike ics-openvpn's VpnStatus, it keeps no
 * log buffer and no log or byte-count listeners.
 */
public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, ConnectionStatus level);
    }

    private static final Vector<StateListener> stateListener = new Vector<>();
    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static String mLastConnectedVpn;

    public static synchronized void addStateListener(StateListener sl) {
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLaststate, mLaststatemsg, mLastLevel);
        }
    }

    public static synchronized void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    public static synchronized void updateStateString(String state, String msg, ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg;
        mLastLevel = level;
        for (StateListener sl : new Vector<>(stateListener)) {
            sl.updateState(state, msg, level);
        }
    }

    public static synchronized void setConnectedVPN(String uuid) {
        mLastConnectedVpn = uuid;
    }

    public static synchronized String getLastConnectedVPNProfile() {
        return mLastConnectedVpn;
    }
}
