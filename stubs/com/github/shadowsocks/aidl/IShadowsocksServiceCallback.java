// Stand-in for shadowsocks-android's core (not served by any registry): the IShadowsocksServiceCallback
// AIDL interface, written by hand as a plain Binder interface (no aidl tool); in-process only.
package com.github.shadowsocks.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IShadowsocksServiceCallback extends IInterface {
    String DESCRIPTOR = "com.github.shadowsocks.aidl.IShadowsocksServiceCallback";

    void stateChanged(int state, String profileName, String msg) throws RemoteException;

    void trafficUpdated(long profileId, TrafficStats stats) throws RemoteException;

    void trafficPersisted(long profileId) throws RemoteException;

    /** Time left of a timed session, in ms. */
    void timeTick(long time) throws RemoteException;

    abstract class Stub extends Binder implements IShadowsocksServiceCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IShadowsocksServiceCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IShadowsocksServiceCallback ? (IShadowsocksServiceCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
