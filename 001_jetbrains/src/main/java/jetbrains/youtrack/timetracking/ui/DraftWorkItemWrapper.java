/*
 * Holds a work item that is being entered for an issue and author until it is reported: its day,
 * its work period and that period's length in minutes. The period is parsed, converted to minutes
 * and formatted through the WorkTimeSettings of the workTimeSettings bean. Reporting turns the
 * draft into an issue work item that takes this wrapper's duration and day, then drops the draft
 * reference.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.DraftWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.Period;

public class DraftWorkItemWrapper extends WorkItemWrapper {
  private static final Period DEFAULT_WORK_PERIOD = new Period().withDays(1);
  private Entity draftWorkItem;
  private Entity author;
  private Entity issue;
  private Long day;
  private Period workPeriod;
  /**
   * Minutes for workPeriod as computed by WorkTimeSettings; the constructor and setWorkPeriod
   * recompute it each time workPeriod changes.
   */
  private int duration;

  public DraftWorkItemWrapper(Entity issue, Entity author) {
    // Starts as the current time in epoch milliseconds and is later written as the issue work
    // item's date.
    this.day = System.currentTimeMillis();
    this.workPeriod = DEFAULT_WORK_PERIOD;

    this.issue = issue;
    this.author = author;
    this.draftWorkItem = TimeTrackingProjectService.getDraftWorkItem(issue, author);
    this.duration = ((WorkTimeSettingsImpl)DnqUtils.<WorkTimeSettingsImpl>getPersistentClassInstance((Entity)ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(this.workPeriod, (Entity)ServiceLocator.getBean("workTimeSettings"));
  }

  @Override
  public void report() {
    getOrCreateWorkItem();
    Entity issueWorkItem = ((DraftWorkItemImpl)DnqUtils.<DraftWorkItemImpl>getPersistentClassInstance(draftWorkItem, "DraftWorkItem")).createIssueWorkItem(draftWorkItem);
    // The issue work item takes its duration and date from this wrapper's fields.
    PrimitiveAssociationSemantics.set(issueWorkItem, "duration", duration, Integer.class);
    PrimitiveAssociationSemantics.set(issueWorkItem, "date", day);
    // Clearing the reference makes getWorkItem return null until another draft is created.
    draftWorkItem = null;
  }

  @Override
  public Entity getWorkItem() {
    return draftWorkItem;
  }

  @Override
  protected void createWorkItem() {
    draftWorkItem = DraftWorkItemImpl.constructor(issue, author);
  }

  @Override
  public Entity getIssue() {
    return issue;
  }

  @Override
  protected Long doGetDay() {
    return day;
  }

  @Override
  protected void doSetDay(Long day) {
    this.day = day;
  }

  @Override
  public void setWorkPeriod(String durationRepr) {
    // Resetting first means that null or empty input leaves an empty period and zero minutes, not
    // the one-day default.
    workPeriod = new Period();
    duration = 0;
    if (durationRepr != null && durationRepr.length() > 0) {
      workPeriod = ((WorkTimeSettingsImpl)DnqUtils.<WorkTimeSettingsImpl>getPersistentClassInstance((Entity)ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).parse(durationRepr, (Entity)ServiceLocator.getBean("workTimeSettings"));
      duration = ((WorkTimeSettingsImpl)DnqUtils.<WorkTimeSettingsImpl>getPersistentClassInstance((Entity)ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(workPeriod, (Entity)ServiceLocator.getBean("workTimeSettings"));
    }
  }

  @Override
  public String getWorkPeriod() {
    return ((WorkTimeSettingsImpl)DnqUtils.<WorkTimeSettingsImpl>getPersistentClassInstance((Entity)ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getPeriodFormatter((Entity)ServiceLocator.getBean("workTimeSettings")).print(workPeriod);
  }
}
