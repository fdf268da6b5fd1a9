/*
 * Holds the logic for "IssueWorkItem", a work item whose duration is stored as an integer number
 * of minutes. getTimePeriod and setTimePeriod convert between that field and a Joda Period;
 * storing goes through the "workTimeSettings" bean. Access checks ask whether the current user has
 * a permission on the project of the item's issue. Writing needs UPDATE when the current user is
 * the author and UPDATE_NOT_OWN otherwise.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.Period;

public class IssueWorkItemImpl extends BaseWorkItemImpl {
  private static String __ENTITY_TYPE__ = "IssueWorkItem";

  public IssueWorkItemImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(Entity issue, Entity author, String _entityType_) {
    Entity entity = super._constructor(issue, author, _entityType_);

    return entity;
  }

  public Period getTimePeriod(Entity entity) {
    // The stored Integer is unboxed for intToTimePeriod, so the item must have a stored duration.
    return intToTimePeriod((Integer) PrimitiveAssociationSemantics.get(entity, "duration", Integer.class, null));
  }

  public void setTimePeriod(Period period, Entity entity) {
    // The conversion from period to minutes comes from the WorkTimeSettings entity; this method
    // only stores the result.
    PrimitiveAssociationSemantics.set(entity, "duration", ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(period, ((Entity) ServiceLocator.getBean("workTimeSettings"))), Integer.class);
  }

  private boolean isAccessible(Entity user, Operation operation, Entity entity) {
    // The permission is checked for the entity type "IssueWorkItem" on the project of this item's
    // issue.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("IssueWorkItem", operation, AssociationSemantics.getToOne(getIssue(entity), "project"), user);
  }

  private boolean isAccessible(Operation operation, Entity entity) {
    return isAccessible(CurrentUserResidence.getResident(), operation, entity);
  }

  public boolean isReadAccessible(Entity entity) {
    return ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(entity, "IssueWorkItem")).isAccessible(Operation.READ, entity);
  }

  public boolean isWriteAccessible(Entity entity) {
    // Decides which update permission applies by comparing the current user with the item's
    // author.
    if (EntityOperations.equals(CurrentUserResidence.getResident(), AssociationSemantics.getToOne(entity, "author"))) {
      return ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(entity, "IssueWorkItem")).isAccessible(Operation.UPDATE, entity);
    } else {
      return ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(entity, "IssueWorkItem")).isAccessible(Operation.UPDATE_NOT_OWN, entity);
    }
  }

  public static Entity constructor(Entity issue, Entity author) {
    return ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, author, __ENTITY_TYPE__);
  }

  public static Period intToTimePeriod(int duration) {
    // Splits minutes into hours and minutes without folding into days: 135 gives 2 hours 15
    // minutes and 1500 gives 25 hours 0 minutes. Java division truncates, so -75 gives -1 hour -15
    // minutes.
    int hours = duration / 60;
    int minutes = duration % 60;
    return new Period().withHours(hours).withMinutes(minutes);
  }
}
