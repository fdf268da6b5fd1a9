/*
 * Swimlane provider for boards with swimlanes turned off. Every swimlane query reports none, and
 * addIssue attaches each issue either to its parent issue's task or to the board's orphans row.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.IssueExt;

import org.jetbrains.annotations.Nullable;

public class SwimlanesDisabledSettingsProvider implements SwimlaneSettingsProvider {

  /**
   * Takes the sprint like the other providers; with swimlanes off nothing depends on it.
   */
  public SwimlanesDisabledSettingsProvider(Entity sprint) {
  }

  @Override
  public boolean isSwimlane(Entity issue) {
    return false;
  }

  @Override
  public boolean canCreateSwimlane() {
    return false;
  }

  @Override
  public boolean hasSwimlanes() {
    return false;
  }

  @Override
  public int getSwimlanesSize() {
    return 0;
  }

  @Override
  public Iterable<? extends SwimlaneRow> getSwimlanes() {
    return Sequence.<SwimlaneRow>fromIterable(Collections.<SwimlaneRow>emptyList());
  }

  @Override
  public ITasksContainer addIssue(Board board, Entity issue, LongHashMap<ITasksContainer> processedIssues, @Nullable Set<Long> collapsedSwimlanes) {
    long issueLocalId = IssueExt.getLocalId(issue);
    // processedIssues records each issue's container by local id, so an issue reached again, for
    // example as the parent of several subtasks, is built only once.
    ITasksContainer container = processedIssues.get(issueLocalId);
    if (container != null) {
      return container;
    }
    Entity supertask = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue);
    // An issue with no parent becomes a task in the board's orphans row, and that task is the
    // container its subtasks are added to.
    if (EntityOperations.equals(supertask, null)) {
      container = new BoardTask(board, board.getOrphans(), issue);
      processedIssues.put(issueLocalId, container);
      return container;
    } else {
      Task task = new BoardTask(board, issue);
      // Registered before the parent is resolved, so any later lookup of this issue gets this task
      // back.
      processedIssues.put(issueLocalId, task);
      // Climbs the parent chain. If A is the parent of B and B the parent of C, adding C first
      // builds B, then A in the orphans row; B is added under A, and C under B.
      container = this.addIssue(board, supertask, processedIssues, collapsedSwimlanes);
      container.addTask(task);
      // Returns the subtask itself, so its own subtasks are added to it.
      return task;
    }
  }

  @Override
  public void initSwimlanes(Board board, @Nullable Set<Long> hiddenSwimlanes) {
  }

  @Override
  public SwimlaneRow getSwimlaneById(long id) {
    return null;
  }
}
