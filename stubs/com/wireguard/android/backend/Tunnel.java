// Stand-in for the WireGuard tunnel library (not served by any registry): a named tunnel that a
// Backend brings up or down.
package com.wireguard.android.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        TOGGLE,
        UP;

        public static State of(final boolean running) {
            return running ? UP : DOWN;
        }
    }
}
