/*
 * Keeps an issue's time spent value in step with its work items. On each add, update or removal of
 * a work item it works out a minute delta from the item's duration and adds that delta to the
 * issue's time spent period field. The three hooks run before constraints are checked. All three
 * funnel into updateIssue, which reads and writes the field through the periodFieldType bean.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

public class WorkItemsListener extends EntityAdapter<Entity> {

  public void addedSyncBeforeConstraints(Entity added) {
    updateIssue(((BaseWorkItemImpl) DnqUtils.<BaseWorkItemImpl>getPersistentClassInstance(added, "BaseWorkItem")).getIssue(added), PrimitiveAssociationSemantics.<Integer>get(added, "duration", Integer.class, null));
  }

  public void updatedSyncBeforeConstraints(Entity old, Entity current) {
    // The delta is the new duration minus the old one. For example, 30 changed to 45 adds 15, and
    // 60 changed to 20 subtracts 40.
    updateIssue(((BaseWorkItemImpl) DnqUtils.<BaseWorkItemImpl>getPersistentClassInstance(current, "BaseWorkItem")).getIssue(current), PrimitiveAssociationSemantics.<Integer>get(current, "duration", Integer.class, null) - PrimitiveAssociationSemantics.<Integer>get(old, "duration", Integer.class, null));
  }

  public void removedSyncBeforeConstraints(Entity removed) {
    // Re-resolve the issue through its persistent id
    Entity issue = DnqUtils.fromPersistentId(DnqUtils.toPersistentId(((BaseWorkItemImpl) DnqUtils.<BaseWorkItemImpl>getPersistentClassInstance(removed, "BaseWorkItem")).getIssue(removed)));
    // The removed item's duration is negated, so the issue loses exactly that much time.
    updateIssue(issue, -PrimitiveAssociationSemantics.<Integer>get(removed, "duration", Integer.class, null));
  }

  /**
   * Skips removed issues. Otherwise it follows the issue's project, then its time tracking
   * settings, then their timeSpent field, and does nothing when that field is null. A missing
   * stored value counts as 0, so a first 90 minute item on an empty field stores 90.
   */
  private void updateIssue(Entity issue, int delta) {
    if (EntityOperations.isRemoved(issue)) {
      return;
    }
    Entity timeSpentField = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "timeSpent");
    if (!(EntityOperations.equals(timeSpentField, null))) {
      Entity prototype = AssociationSemantics.getToOne(timeSpentField, "prototype");
      Integer valueInMinutes = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(issue, prototype);
      ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).setValueInMinutes(issue, prototype, (valueInMinutes == null ? 0 : valueInMinutes) + delta);
    }
  }
}
