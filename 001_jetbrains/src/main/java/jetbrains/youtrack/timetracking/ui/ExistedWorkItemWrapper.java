/*
 * Adapts an existing work item entity to the WorkItemWrapper contract. The day is read from and
 * written to the entity's "date" property directly. The duration is shown as text formatted by the
 * workTimeSettings bean and saved back as minutes in "duration". workPeriod is read once in the
 * constructor and setWorkPeriod does not update it, so getWorkPeriod keeps showing the period from
 * construction. createWorkItem and report do nothing here.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.Period;

public class ExistedWorkItemWrapper extends WorkItemWrapper {
  private Entity workItem;
  private Period workPeriod;

  public ExistedWorkItemWrapper(Entity existedItem) {
    this.workItem = existedItem;
    // Snapshot of the item's time period, used by getWorkPeriod for formatting.
    this.workPeriod = ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(this.workItem, "IssueWorkItem")).getTimePeriod(this.workItem);
  }

  @Override
  public Entity getIssue() {
    return ((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(this.workItem, "BaseWorkItem")).getIssue(workItem);
  }

  @Override
  public Entity getWorkItem() {
    return this.workItem;
  }

  @Override
  protected Long doGetDay() {
    // Passes null as the default; the stored value is cast to Long.
    return (Long) PrimitiveAssociationSemantics.get(this.workItem, "date", null);
  }

  @Override
  protected void doSetDay(Long day) {
    PrimitiveAssociationSemantics.set(this.workItem, "date", day);
  }

  @Override
  protected String getWorkPeriod() {
    return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("workTimeSettings")), "WorkTimeSettings")).getPeriodFormatter(((Entity) ServiceLocator.getBean("workTimeSettings"))).print(workPeriod);
  }

  @Override
  protected void setWorkPeriod(String durationRepr) {
    // A null or empty string leaves the stored duration unchanged.
    if (durationRepr != null && durationRepr.length() > 0) {
      Period period = ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("workTimeSettings")), "WorkTimeSettings")).parse(durationRepr, ((Entity) ServiceLocator.getBean("workTimeSettings")));
      // The parsed period is turned into an Integer with getMinutes and written to "duration";
      // workPeriod keeps its old value.
      PrimitiveAssociationSemantics.set(this.workItem, "duration", Integer.valueOf(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("workTimeSettings")), "WorkTimeSettings")).getMinutes(period, ((Entity) ServiceLocator.getBean("workTimeSettings")))), Integer.class);
    }
  }

  @Override
  protected void createWorkItem() {
  }

  @Override
  protected void report() {
  }
}
