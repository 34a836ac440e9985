// Stand-in for ics-openvpn (not served by any registry): the bound API service
// (action de.blinkt.openvpn.api.IOpenVPNAPIService). There is no native OpenVPN: startVPN parses the
// config into a profile and reports LEVEL_START then LEVEL_CONNECTED through the registered status
// callbacks; disconnect reports LEVEL_NOTCONNECTED. A timed session (setStartTime) ticks the time
// left every second, counted against SystemClock.elapsedRealtime() as a CountDownTimer does, and
// disconnects at zero. Reports are delivered on the main thread.
package de.blinkt.openvpn.api;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class ExternalOpenVPNService extends Service implements VpnStatus.StateListener {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedHashSet<IOpenVPNStatusCallback> mCallbacks = new LinkedHashSet<>();
    private VpnProfile mProfile;
    private String[] mDisallowedApps = new String[0];
    private boolean mForegrounded;
    /** Session length for the next start, ms; -1 = unlimited. */
    private long mStartTime = -1;
    /** Time left of the running session, ms; -1 = unlimited. */
    private long mTimeLeft = -1;
    /** SystemClock.elapsedRealtime() at which the running timed session ends. */
    private long mEndAt;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (VpnStatus.mLastLevel != ConnectionStatus.LEVEL_CONNECTED || mTimeLeft < 0) return;
            mTimeLeft = Math.max(0, mEndAt - SystemClock.elapsedRealtime());
            sendTimeTick();
            if (mTimeLeft == 0) stopVpn();
            else mHandler.postDelayed(this, 1000);
        }
    };

    private final IOpenVPNAPIService.Stub mBinder = new IOpenVPNAPIService.Stub() {
        @Override
        public void startProfile(String profileUUID) throws RemoteException {
            VpnProfile vp = profileUUID == null ? ProfileManager.getLastConnectedVpn() : ProfileManager.get(profileUUID);
            if (vp == null) throw new RemoteException("No profile " + profileUUID);
            startVpn(vp);
        }

        @Override
        public void startVPN(String inlineconfig) throws RemoteException {
            // Neither the caller nor the parsed profile is checked here, whereas ics-openvpn first
            // checks that the calling app is allowed and throws RemoteException when its profile
            // check finds an error.
            ConfigParser cp = new ConfigParser();
            VpnProfile vp;
            try {
                cp.parseConfig(new StringReader(inlineconfig));
                vp = cp.convertProfile();
            } catch (IOException | ConfigParser.ConfigParseError e) {
                throw new RemoteException(e.getMessage());
            }
            vp.mName = "Remote APP VPN";
            vp.mAllowedAppsVpn.addAll(Arrays.asList(mDisallowedApps));
            vp.mAllowedAppsVpnAreDisallowed = true;
            ProfileManager.setTemporaryProfile(vp);
            startVpn(vp);
        }

        @Override
        public Intent prepare(String packagename) {
            // Any other package gets a SecurityException in this stub, whereas ics-openvpn returns
            // an Intent asking the user to allow an app that is not yet allowed.
            if (getPackageName().equals(packagename)) return null;
            throw new SecurityException(packagename + " may not use the VPN API of " + getPackageName());
        }

        @Override
        public Intent prepareVPNService() {
            return VpnService.prepare(ExternalOpenVPNService.this);
        }

        @Override
        public void disconnect() {
            stopVpn();
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException {
            if (cb == null) return;
            cb.newStatus(uuid(), currentState, currentMessage, VpnStatus.mLastLevel.name());
            synchronized (mCallbacks) {
                mCallbacks.add(cb);
            }
        }

        @Override
        public void unregisterStatusCallback(IOpenVPNStatusCallback cb) {
            synchronized (mCallbacks) {
                mCallbacks.remove(cb);
            }
        }

        @Override
        public void setDisallowedApps(String[] packages) {
            mDisallowedApps = packages == null ? new String[0] : packages.clone();
        }

        @Override
        public void setProfileName(String name) {
            VpnProfile vp = mProfile;
            if (vp != null) vp.mName = name;
        }

        @Override
        public void setStartTime(long time) {
            mHandler.post(() -> {
                mStartTime = time;
                if (mProfile != null && VpnStatus.mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED) {
                    mTimeLeft = time;
                    restartTicking();
                }
            });
        }

        @Override
        public void addOneTime() {
            mHandler.post(() -> {
                if (mTimeLeft >= 0) {
                    mTimeLeft += 3_600_000L;
                    mEndAt += 3_600_000L;
                    sendTimeTick();
                }
            });
        }

        @Override
        public void setForegrounded(boolean foregrounded) {
            mForegrounded = foregrounded;
        }
    };

    private String currentState = "NOPROCESS";
    private String currentMessage = "";

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeStateListener(this);
        mHandler.removeCallbacks(mTick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private String uuid() {
        VpnProfile vp = mProfile;
        return vp == null ? null : vp.getUUIDString();
    }

    private void startVpn(VpnProfile vp) {
        mHandler.removeCallbacks(mTick);
        mProfile = vp;
        mTimeLeft = mStartTime;
        ProfileManager.setConnectedVpnProfile(vp);
        VpnStatus.setConnectedVPN(vp.getUUIDString());
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", ConnectionStatus.LEVEL_START);
        mHandler.post(() -> {
            if (mProfile != vp || VpnStatus.mLastLevel != ConnectionStatus.LEVEL_START) return;
            VpnStatus.updateStateString("CONNECTED", "SUCCESS," + vp.mConnections[0].mServerName + ","
                    + vp.mConnections[0].mServerPort, ConnectionStatus.LEVEL_CONNECTED);
            restartTicking();
        });
    }

    private void stopVpn() {
        mHandler.removeCallbacks(mTick);
        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) return;
        VpnStatus.updateStateString("NOPROCESS", "No process running.", ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private void restartTicking() {
        mHandler.removeCallbacks(mTick);
        if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED && mTimeLeft >= 0) {
            mEndAt = SystemClock.elapsedRealtime() + mTimeLeft;
            mHandler.post(this::sendTimeTick);
            if (mTimeLeft > 0) mHandler.postDelayed(mTick, 1000);
            else stopVpn();
        }
    }

    @Override
    public void updateState(String state, String logmessage, ConnectionStatus level) {
        currentState = state;
        currentMessage = logmessage;
        String uuid = uuid();
        mHandler.post(() -> {
            for (IOpenVPNStatusCallback cb : snapshot()) {
                try {
                    cb.newStatus(uuid, state, logmessage, level.name());
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    private void sendTimeTick() {
        long left = mTimeLeft;
        for (IOpenVPNStatusCallback cb : snapshot()) {
            try {
                cb.timeTick(left);
            } catch (RemoteException ignored) {
            }
        }
    }

    private ArrayList<IOpenVPNStatusCallback> snapshot() {
        synchronized (mCallbacks) {
            return new ArrayList<>(mCallbacks);
        }
    }
}
