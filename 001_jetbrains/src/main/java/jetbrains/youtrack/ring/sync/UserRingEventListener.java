/*
 * Reacts to Hub user events by building a RingUserSync for the event's target id and resolving and
 * syncing that single user. Only the added and updated handlers are overridden, both with the same
 * steps.
 */
package jetbrains.youtrack.ring.sync;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.event.Event;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

public class UserRingEventListener extends FilteringRingEventListener<User> {
  public UserRingEventListener() {
  }

  protected void handleAdded(Event event) {
    // Fetches the auth client bean on each event rather than holding a reference.
    RingUserSync sync = new RingUserSync(((AuthClientWrapper) (ServiceLocator.getBean("ringAuthClient"))), event.getTargetId());
    sync.resolveAndSync();
  }

  protected void handleUpdated(Event event) {

    RingUserSync sync = new RingUserSync(((AuthClientWrapper) (ServiceLocator.getBean("ringAuthClient"))), event.getTargetId());
    sync.resolveAndSync();
  }
}
