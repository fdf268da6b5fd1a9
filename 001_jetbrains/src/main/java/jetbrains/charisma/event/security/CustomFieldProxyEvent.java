package jetbrains.charisma.event.security;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A custom field change, visible to whoever may read the field in the project at the time
 * of the change.
 */
public class CustomFieldProxyEvent extends AbstractProxyEvent {
  public CustomFieldProxyEvent(Event event, EventCategory category) {
    super(event, category);
  }

  public boolean isVisible() {
    if (!(super.isVisible())) {
      return false;
    }
    Entity prototype = AbstractCustomFieldPrototypeImpl.findById(getMemberName());
    Entity project = getProject();
    Entity user = CurrentUserResidence.getResident();
    if (EntityOperations.equals(prototype, null) || EntityOperations.equals(project, null) || EntityOperations.equals(user, null)) {
      return false;
    }
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isAccessibleIn(QueryOperations.singleton(project), user, true, prototype);
  }
}
