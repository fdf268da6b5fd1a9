/*
 * Places board issues into swimlanes defined by the values of one custom field. The constructor
 * keeps the field prototype, copies the allowed values into a set, and starts an empty swimlane
 * collection ordered by the sprint's swimlane sort order. initSwimlanes adds one row per value and
 * must run before addIssue, which only searches rows already added. addIssue matches an issue's
 * field value to a value, then puts the task in that value's row or in the board's orphans.
 * Results are memoised per issue local id in the caller's processedIssues map.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AttributeValueImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.Nullable;

public class AttributeBasedSwimlanesSettingsProvider implements SwimlaneSettingsProvider {
  private final Entity prototype;
  private final Set<Entity> values;
  private final OrderedIssuesIterable<AttributeSwimlaneRow> swimlanes;

  public AttributeBasedSwimlanesSettingsProvider(final Entity sprint, Entity prototype, Iterable<Entity> values) {
    this.prototype = prototype;
    // Copying into a HashSet drops duplicate values, and iteration no longer follows the order of
    // the input.
    this.values = SetSequence.<Entity>fromSetWithValues(new HashSet<Entity>(), values);
    this.swimlanes = new OrderedIssuesIterable<AttributeSwimlaneRow>(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getSwimlanesSortOrder(sprint));
  }

  @Override
  public boolean isSwimlane(Entity issue) {
    // Rows come from field values rather than issues, so no issue counts as a swimlane and none
    // can be created here.
    return false;
  }

  @Override
  public boolean canCreateSwimlane() {
    return false;
  }

  @Override
  public boolean hasSwimlanes() {
    return getSwimlanesSize() > 0;
  }

  @Override
  public int getSwimlanesSize() {
    return swimlanes.size();
  }

  @Override
  public Iterable<? extends SwimlaneRow> getSwimlanes() {
    return swimlanes;
  }

  @Override
  public ITasksContainer addIssue(final Board board, final Entity issue, LongHashMap<ITasksContainer> processedIssues, @Nullable Set<Long> hiddenSwimlanes) {
    ITasksContainer container;
    long issueLocalId = IssueExt.getLocalId(issue);
    // An issue already placed returns its earlier container, so it never gets a second BoardTask.
    if ((container = processedIssues.get(issueLocalId)) != null) {
      return container;
    }
    final Object issueFieldValue = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
    BoardTask task = new BoardTask(board, issue);
    // A null field value means the issue has no value for this field, so it goes to the orphans
    // like an unmatched value.
    if (issueFieldValue != null) {
      // The first value whose matches accepts the issue's value wins; if several match, the result
      // depends on HashSet iteration order.
      Entity value = QueryOperations.<Entity>getFirst(SetSequence.fromSet(values).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity it) {
          return ((AttributeValueImpl) DnqUtils.getPersistentClassInstance(it, "AttributeValue")).matches(issueFieldValue, it);
        }
      }));
      if (EntityOperations.equals(value, null)) {
        container = task;
        board.getOrphans().addTask(task);
      } else {
        // Rows are scanned linearly for the one holding the matched value, which assumes
        // initSwimlanes has already built a row for every value.
        for (AttributeSwimlaneRow row : this.swimlanes) {
          if (valuesEqual(row.getValue(), value)) {
            container = row;
            break;
          }
        }
        container.addTask(task);
      }
    } else {
      container = task;
      board.getOrphans().addTask(task);
    }
    // Stores the row, or the task itself for orphans, so a repeated call for the same issue
    // returns the same object.
    processedIssues.put(issueLocalId, container);
    return container;
  }

  @Override
  public void initSwimlanes(Board board, @Nullable Set<Long> hiddenSwimlanes) {
    for (Entity value : SetSequence.fromSet(this.values)) {
      ITasksContainer container;
      // A row is hidden only when hiddenSwimlanes is non-null and contains the value's local id;
      // for example, {7} hides the row for value 7, and null hides none.
      container = new AttributeSwimlaneRow(board, prototype, value, hiddenSwimlanes == null ? false : hiddenSwimlanes.contains((long) value.getId().getLocalId()));
      this.swimlanes.add((AttributeSwimlaneRow) container);
    }
  }

  @Override
  public SwimlaneRow getSwimlaneById(long id) {
    for (AttributeSwimlaneRow swimlane : Sequence.fromIterable(this.swimlanes)) {
      // Row ids are the value entities' local ids, the same ids that hiddenSwimlanes uses; null is
      // returned when nothing matches.
      if (swimlane.getEntityLocalId() == id) {
        return swimlane;
      }
    }
    return null;
  }

  private static boolean valuesEqual(Object first, Object second) {
    // Equality that tolerates nulls: two nulls are equal, and null never equals a non-null value.
    return first != null ? first.equals(second) : first == second;
  }
}
