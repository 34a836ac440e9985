// Stand-in for shadowsocks-android's core (not served by any registry): the IShadowsocksService AIDL
// interface, written by hand as a plain Binder interface (no aidl tool); in-process only.
package com.github.shadowsocks.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IShadowsocksService extends IInterface {
    String DESCRIPTOR = "com.github.shadowsocks.aidl.IShadowsocksService";

    int getState() throws RemoteException;

    String getProfileName() throws RemoteException;

    void registerCallback(IShadowsocksServiceCallback cb) throws RemoteException;

    void startListeningForBandwidth(IShadowsocksServiceCallback cb, long timeout) throws RemoteException;

    void stopListeningForBandwidth(IShadowsocksServiceCallback cb) throws RemoteException;

    void unregisterCallback(IShadowsocksServiceCallback cb) throws RemoteException;

    /** Adds one hour to a timed session. */
    void addOneTime() throws RemoteException;

    /** Session length in ms for the next connection; -1 means unlimited. */
    void setStartTime(long time) throws RemoteException;

    abstract class Stub extends Binder implements IShadowsocksService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Only a binder living in this process is understood; anything else gives null. */
        public static IShadowsocksService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IShadowsocksService ? (IShadowsocksService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
