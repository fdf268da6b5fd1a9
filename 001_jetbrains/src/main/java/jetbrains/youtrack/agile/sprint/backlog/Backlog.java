/*
 * Builds the tree of backlog tasks for one sprint. The constructor reads settings from the
 * sprint's agile board. When a backlog query is set, addItems walks the sprint's backlog issues in
 * order and wraps each one in a BacklogTask. getParentTask hangs each task under its parent
 * issue's task and creates missing ancestors with negative indices. The Backlog itself is the root
 * container, so top-level tasks reach its own list through addTask. Finally every level is sorted
 * by absolute index.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.sprint.dto.ITasksContainer;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneSettingsProvider;
import jetbrains.youtrack.agile.sprint.dto.Task;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

public class Backlog implements ITasksContainer {
  /**
   * Limit on the shared index counter, which counts ancestor tasks as well as backlog issues; the
   * walk stops once the counter passes this value.
   */
  private static int MAX_ITEMS = 1000;

  private SwimlaneSettingsProvider swimlaneSettingsProvider;
  private Entity mySprint;
  private Entity mySavedQuery;
  private List<BacklogTask> myTasks;
  private boolean myHasMoreTasks;
  private int myDetailLevel;
  private boolean myLookForParent;

  public Backlog(final Entity sprint) {
    this.swimlaneSettingsProvider = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getSwimlaneSettingsProvider(sprint, AssociationSemantics.getToOne(sprint, "agile"));
    setSprint(sprint);
    setSavedQuery(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getBacklog(AssociationSemantics.getToOne(sprint, "agile")));
    setLookForParent(!(Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "agile"), "hideBacklogHierarhy", Boolean.class, true));
    // Without a backlog query, addItems is skipped and the task list is never created, so getTasks
    // returns null.
    if (!EntityOperations.equals(getSavedQuery(), null)) {
      addItems();
    }
    setDetailLevel((Integer) PrimitiveAssociationSemantics.get(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "detailLevel", Integer.class, null));
  }

  private boolean isSwimlane(Entity issue) {
    return this.swimlaneSettingsProvider.isSwimlane(issue);
  }

  private void addItems() {
    setTasks(new ArrayList<BacklogTask>());
    Map<Long, BacklogTask> createdTasks = new LongHashMap<BacklogTask>();
    Map<Long, Boolean> notMatchBacklogTasks = new LongHashMap<Boolean>();
    // One-element array so getParentTask can advance the same counter. Ancestors are numbered
    // before the child that needed them, so an ancestor's absolute index is lower.
    final int[] index = {1};
    for (Entity issue : ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getBacklogIssues(CurrentUserResidence.getResident(), getSprint())) {
      long id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue);
      BacklogTask task = createdTasks.get(id);
      // A negative index means the task was made earlier only as an ancestor; meeting it now as a
      // backlog issue gives it a new positive index. A positive index means a repeat, which is
      // left alone. Example: C with parent P gives P -1 and C 2, and when P arrives later it
      // becomes 3.
      if (task == null || task.getIndex() < 0) {
        if (task == null) {
          ITasksContainer parentTask = getParentTask(issue, createdTasks, index, new LongHashSet(), notMatchBacklogTasks);
          // The BacklogTask constructor adds the task to parentTask, which is either this Backlog
          // or another task, so no separate add is needed.
          createdTasks.put(id, new BacklogTask(index[0]++, AssociationSemantics.getToOne(getSprint(), "agile"), parentTask, issue, isSwimlane(issue), true));
        } else {
          task.setIndex(index[0]++);
        }
      }
      // Checked after every issue, repeats included; the flag makes the content template show a
      // "more" link.
      if (index[0] > MAX_ITEMS) {
        setHasMoreTasks(true);
        break;
      }
    }
    Collections.sort(getTasks());
    // Breadth-first walk that sorts every level. Queuing children before they are sorted is
    // harmless, because each queued task sorts its own children when it is polled.
    Queue<Task> queue = new ArrayDeque<Task>();
    queue.addAll(getTasks());
    while (!queue.isEmpty()) {
      Task task = queue.poll();
      List<Task> subtasks = task.getSubtasks();
      queue.addAll(subtasks);
      task.sortSubtasks();
    }
  }

  /**
   * Returns the container for an issue's task. That is this Backlog when the issue was already
   * visited on this chain, has no parent, or has a parent outside the backlog while lookForParent
   * is off. Otherwise it is the parent's task, which is built recursively together with its own
   * ancestors if it does not exist yet.
   */
  public ITasksContainer getParentTask(Entity issue, Map<Long, BacklogTask> createdTasks, int[] index, LongHashSet visited, Map<Long, Boolean> notMatchingBacklogTasks) {
    long issueLocalId = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPersistentLocalId(issue);
    if (visited.contains(issueLocalId)) {
      return this;
    }
    visited.add(issueLocalId);
    Entity parent = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue);
    if (EntityOperations.equals(parent, null)) {
      return this;
    }
    long parentLocalId = ((IssueImpl) DnqUtils.getPersistentClassInstance(parent, "Issue")).getPersistentLocalId(parent);
    // Despite its name, the map caches the issueMatchesBacklog result, true or false, per parent
    // id, so each parent is checked once per addItems run.
    Boolean matchesBacklog = notMatchingBacklogTasks.get(parentLocalId);
    if (matchesBacklog == null) {
      notMatchingBacklogTasks.put(parentLocalId, matchesBacklog = ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).issueMatchesBacklog(parent, getSprint()));
    }
    // With lookForParent on, a parent outside the backlog is still shown and keeps matchesBacklog
    // false; a parent that matches the backlog is always nested under.
    if (!matchesBacklog) {
      if (!getLookForParent()) {
        return this;
      }
    }
    BacklogTask parentTask = createdTasks.get(parentLocalId);
    if (parentTask != null) {
      return parentTask;
    }
    ITasksContainer parentParentTask = getParentTask(parent, createdTasks, index, visited, notMatchingBacklogTasks);
    // A negative index marks a task created only as an ancestor; addItems makes it positive if the
    // issue later appears itself.
    parentTask = new BacklogTask(-index[0]++, AssociationSemantics.getToOne(getSprint(), "agile"), parentParentTask, parent, isSwimlane(parent), matchesBacklog);
    createdTasks.put(parentLocalId, parentTask);
    return parentTask;
  }

  @Override
  public void addTask(Task task) {
    getTasks().add((BacklogTask) task);
  }

  public Entity getSprint() {
    return mySprint;
  }

  private void setSprint(Entity value) {
    mySprint = value;
  }

  public Entity getSavedQuery() {
    return mySavedQuery;
  }

  private void setSavedQuery(Entity value) {
    mySavedQuery = value;
  }

  public List<BacklogTask> getTasks() {
    return myTasks;
  }

  private void setTasks(List<BacklogTask> value) {
    myTasks = value;
  }

  public boolean getHasMoreTasks() {
    return myHasMoreTasks;
  }

  private void setHasMoreTasks(boolean value) {
    myHasMoreTasks = value;
  }

  public int getDetailLevel() {
    return myDetailLevel;
  }

  private void setDetailLevel(int value) {
    myDetailLevel = value;
  }

  public boolean getLookForParent() {
    return myLookForParent;
  }

  private void setLookForParent(boolean value) {
    myLookForParent = value;
  }
}
