/*
 * Runs one call that hands a fixed rollouts state to its subscriber.
 */
package app.rollout;

import com.google.firebase.remoteconfig.interop.rollouts.RolloutsState;
import com.google.firebase.remoteconfig.interop.rollouts.RolloutsStateSubscriber;

/**
 * Passes a rollouts state to a subscriber.
 */
public final class RolloutNotifier implements Runnable {

  public final int mode;
  public final RolloutsStateSubscriber subscriber;
  public final RolloutsState state;

  public RolloutNotifier(RolloutsStateSubscriber subscriber,
      RolloutsState rolloutsState, int mode) {
    this.mode = mode;
    this.subscriber = subscriber;
    this.state = rolloutsState;
  }

  @Override
  public final void run() {
    // Both branches make the same call, so the mode does not change what the subscriber receives.
    // An unknown mode takes the default branch and still delivers the state.
    switch (mode) {
      case 0:
        subscriber.onRolloutsStateChanged(state);
        return;
      default:
        subscriber.onRolloutsStateChanged(state);
        return;
    }
  }
}
