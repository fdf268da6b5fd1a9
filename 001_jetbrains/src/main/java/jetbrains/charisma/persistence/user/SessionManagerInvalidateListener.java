/*
 * Registers, when constructed, one listener for User entity events that invalidates a user's
 * sessions asynchronously. When an updated user's banned state has changed, a banned or unbanned
 * entry is written to the security log before flush and the sessions are invalidated. Removing a
 * user also invalidates its sessions.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.main.SessionManager;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SessionManagerInvalidateListener {
  public SessionManagerInvalidateListener() {
    this.addListeners();
  }

  private void addListeners() {
    EventsMultiplexer.getInstance().addListener("User", new EntityAdapter<Entity>() {
      public void updatedSyncBeforeFlush(Entity old, Entity current) {
        // old is used only to detect the ban change; the name and the new ban state in the log
        // line are read from current.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(old, "User")).bannedHasChanges(old)) {
          SecurityLog.info("User " + ((UserImpl) DnqUtils.getPersistentClassInstance(current, "User")).getVisibleNameWithLogin(current) + " was " + (((UserImpl) DnqUtils.getPersistentClassInstance(current, "User")).isBanned(current) ? "banned" : "unbanned"));
          ((SessionManager) ServiceLocator.getBean("sessionManager")).asyncInvalidateSession(current);
        }
      }

      @Override
      public void removedAsync(Entity removed) {
        ((SessionManager) ServiceLocator.getBean("sessionManager")).asyncInvalidateSession(removed);
      }
    });
  }
}
