// Stand-in for ics-openvpn (not served by any registry): the IOpenVPNAPIService AIDL interface
// (with the extra session/app members this app's engine build has), written by hand as a plain
// Binder interface (no aidl tool). Stub.asInterface understands binders of this process only.
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNAPIService extends IInterface {
    String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNAPIService";

    void startProfile(String profileUUID) throws RemoteException;

    /** Starts a profile from an inline config; a config that does not parse throws RemoteException. */
    void startVPN(String inlineconfig) throws RemoteException;

    /** null when packagename may use this API, else an Intent asking the user. */
    Intent prepare(String packagename) throws RemoteException;

    /** null when VPN permission is already granted, else the system consent Intent. */
    Intent prepareVPNService() throws RemoteException;

    void disconnect() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException;

    void unregisterStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException;

    /** Apps kept out of the tunnel of the next start. */
    void setDisallowedApps(String[] packages) throws RemoteException;

    /** Display name of the current profile. */
    void setProfileName(String name) throws RemoteException;

    /** Session length in ms; -1 means unlimited. */
    void setStartTime(long time) throws RemoteException;

    /** Adds one hour to a timed session. */
    void addOneTime() throws RemoteException;

    /** Whether the client's UI is in the foreground. */
    void setForegrounded(boolean foregrounded) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNAPIService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenVPNAPIService ? (IOpenVPNAPIService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
