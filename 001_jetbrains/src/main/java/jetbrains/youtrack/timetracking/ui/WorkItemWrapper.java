/*
 * Abstract wrapper around a work item entity that may not exist yet. Reads return null while there
 * is no entity, and writes create one on demand through getOrCreateWorkItem. Subclasses supply the
 * entity, the issue, creation, the day, the work period and reporting.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.Nullable;

public abstract class WorkItemWrapper {
  @Nullable
  public abstract Entity getWorkItem();

  @Nullable
  public Entity getOrCreateWorkItem() {
    if (EntityOperations.equals(getWorkItem(), null)) {
      createWorkItem();
    }

    return getWorkItem();
  }

  protected abstract void createWorkItem();

  public abstract Entity getIssue();

  public String getDescription() {
    Entity workItem = getWorkItem();
    // The description is stored as a blob property named "description" on the work item.
    return EntityOperations.equals(workItem, null) ? null : PrimitiveAssociationSemantics.getBlobAsString(workItem, "description");
  }

  public void setDescription(final String value) {
    // Returns early when value is the same object as the current description. For example, passing
    // null while no work item exists returns here, so no work item is created.
    if ((value == getDescription())) {
      return;
    }
    PrimitiveAssociationSemantics.setBlob(getOrCreateWorkItem(), "description", value);
  }

  public Long getDay() {
    // Both day accessors just delegate to the subclass's doGetDay and doSetDay hooks.
    return doGetDay();
  }

  public void setDay(final Long value) {
    doSetDay(value);
  }

  protected abstract Long doGetDay();

  protected abstract void doSetDay(Long value);

  protected abstract String getWorkPeriod();

  protected abstract void setWorkPeriod(String value);

  protected abstract void report();

}
