// Stand-in for ics-openvpn (not served by any registry): the IOpenVPNStatusCallback AIDL interface,
// written by hand as a plain Binder interface (no aidl tool); in-process only.
package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNStatusCallback extends IInterface {
    String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNStatusCallback";

    /** level is a ConnectionStatus name, e.g. LEVEL_CONNECTED. */
    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    /** Time left of a timed session, in ms. */
    void timeTick(long timeLeft) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNStatusCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenVPNStatusCallback ? (IOpenVPNStatusCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
