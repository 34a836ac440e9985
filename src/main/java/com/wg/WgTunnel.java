package com.wg;

import com.wireguard.android.backend.Tunnel;

/** The one tunnel WireGuardVpnService brings up; the backend tells it its state. */
public final class WgTunnel implements Tunnel {
    private String name = "";
    private volatile State state = State.DOWN;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public State getState() {
        return state;
    }

    @Override
    public void onStateChange(State newState) {
        state = newState;
    }
}
