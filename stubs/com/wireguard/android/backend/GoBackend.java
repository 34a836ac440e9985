// Stand-in for the WireGuard tunnel library's userspace backend (the library is the real, served
// com.wireguard.android:tunnel, but its GoBackend loads the native wireguard-go library and runs a
// device's tunnel, which Robolectric has not): setState records which tunnel is up with which config
// (one at a time, as the real backend) and tells the tunnel; getStatistics reports the up tunnel's
// peers with the bytes moved, which without a native tunnel stay 0. scripts/android_prepare.py leaves
// the library's GoBackend out of the class path.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.android.backend.Tunnel.State;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.util.Collections;
import java.util.Set;

public final class GoBackend implements Backend {
    private final Context context;
    private Tunnel currentTunnel;
    private Config currentConfig;

    public GoBackend(final Context context) {
        this.context = context;
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        return currentTunnel == null ? Collections.emptySet() : Collections.singleton(currentTunnel.getName());
    }

    @Override
    public synchronized State getState(final Tunnel tunnel) {
        return currentTunnel == tunnel ? State.UP : State.DOWN;
    }

    @Override
    public synchronized Statistics getStatistics(final Tunnel tunnel) {
        final Statistics stats = new Statistics();
        if (tunnel != currentTunnel || currentConfig == null) return stats;
        for (final Peer peer : currentConfig.getPeers()) stats.add(peer.getPublicKey(), 0, 0, 0);
        return stats;
    }

    /** The real backend reports the native wireguard-go version; there is none here. */
    @Override
    public String getVersion() {
        return "unknown";
    }

    /** No system VPN service runs the tunnel, so the system's always-on and lockdown settings are off. */
    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public synchronized State setState(final Tunnel tunnel, State state, final Config config) throws Exception {
        final State originalState = getState(tunnel);
        if (state == State.TOGGLE) state = originalState == State.UP ? State.DOWN : State.UP;
        if (state == originalState && tunnel == currentTunnel && config == currentConfig) return originalState;
        if (state == State.UP) {
            final Config originalConfig = currentConfig;
            final Tunnel originalTunnel = currentTunnel;
            if (currentTunnel != null) setStateInternal(currentTunnel, null, State.DOWN);
            try {
                setStateInternal(tunnel, config, state);
            } catch (final Exception e) {
                if (originalTunnel != null) setStateInternal(originalTunnel, originalConfig, State.UP);
                throw e;
            }
        } else if (state == State.DOWN && tunnel == currentTunnel) {
            setStateInternal(tunnel, null, State.DOWN);
        }
        return getState(tunnel);
    }

    private void setStateInternal(final Tunnel tunnel, final Config config, final State state) throws Exception {
        if (state == State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            currentTunnel = tunnel;
            currentConfig = config;
        } else {
            currentTunnel = null;
            currentConfig = null;
        }
        tunnel.onStateChange(state);
    }
}
