/*
 * Listener on User entities that copies each change to Hub through UserRingSyncAdapter. Additions
 * call export, deletions call remove, and updates call update or updateWithPassword.
 * areChangesInterestingForHub lists the user fields whose changes trigger an update. Listening
 * starts only when startListening() is called and ends in stop(); both act on the
 * "eventsMultiplexerProxy" bean for the "User" type.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

/**
 * Mirrors User creation, edits and deletion to Hub; a new user is exported rather than added, and
 * a password change is sent with the password.
 */
public class RingUsersSync extends AppLifecycleListenerAdapter {

  private EntityAdapter<Entity> listener = new RingReplicatingEntityAdapter<Entity>() {
    @Override
    protected void removed(Entity removed) {
      UserRingSyncAdapter.get().remove(removed);
    }

    @Override
    protected void updated(Entity old, Entity current) {
      // The change set is read from the old-state entity. For example, a change to email alone
      // calls update, while a change to password calls updateWithPassword.
      if (EntityOperations.hasChanges((TransientEntity) old, "password")) {
        UserRingSyncAdapter.get().updateWithPassword(current);
      } else {
        UserRingSyncAdapter.get().update(current);
      }
    }

    @Override
    protected void added(Entity added) {
      // A new user has no Hub counterpart yet, so it is exported in full rather than updated.
      UserRingSyncAdapter.get().export(added);
    }

    // Only the fields sent to Hub cause updated().
    @Override
    protected boolean areChangesInterestingForHub(Entity old, Entity current) {
      // Any new field sent to Hub must be added here too. An edit that touches only fields missing
      // from this list reaches Hub not at all.
      return EntityOperations.hasChanges((TransientEntity) old, "login") ||
             EntityOperations.hasChanges((TransientEntity) old, "fullName") ||
             EntityOperations.hasChanges((TransientEntity) old, "email") ||
             EntityOperations.hasChanges((TransientEntity) old, "jabberAccountName") ||
             EntityOperations.hasChanges((TransientEntity) old, "password") ||
             EntityOperations.hasChanges((TransientEntity) old, "banned") ||
             EntityOperations.hasChanges((TransientEntity) old, "avatar") ||
             EntityOperations.hasChanges((TransientEntity) old, "groups");
    }
  };

  /**
   * Registration happens here, not in start(), so this must be called explicitly; stop() removes
   * the same listener.
   */
  public void startListening() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("User", listener);
  }

  /**
   * Passes the same listener object that startListening registered.
   */
  @Override
  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("User", listener);
  }
}
