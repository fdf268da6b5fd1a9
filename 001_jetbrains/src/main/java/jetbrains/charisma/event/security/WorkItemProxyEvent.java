package jetbrains.charisma.event.security;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A work item event, visible to whoever may view work items in the project.
 */
public class WorkItemProxyEvent extends AbstractProxyEvent {
  public WorkItemProxyEvent(Event event, EventCategory category) {
    super(event, category);
  }

  public boolean isVisible() {
    Entity user = CurrentUserResidence.getResident();
    Entity project = getProject();
    return super.isVisible() && !(EntityOperations.equals(user, null)) && !(EntityOperations.equals(project, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_WORK_ITEM, project, user);
  }
}
