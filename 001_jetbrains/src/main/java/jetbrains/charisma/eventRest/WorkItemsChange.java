/*
 * Records the adding or removing of a single work item as removed and added lists of WorkItem
 * objects. Rather than reading link collections, it checks the event type. A REMOVE event puts the
 * event target, cast to IssueWorkItem, into removed, and an ADD event puts it into added; any
 * other type leaves both lists empty. Each entity is wrapped in a WorkItem and copied into a fresh
 * ArrayList for JAXB.
 */
package jetbrains.charisma.eventRest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.rest.WorkItem;

@XmlRootElement(name = "linkChange")
@XmlType(name = "WorkItemsChange")
public class WorkItemsChange extends Change {
  @XmlElement(name = "removed")
  private List<WorkItem> removed;
  @XmlElement(name = "added")
  private List<WorkItem> added;

  /**
   * No-arg constructor for JAXB; both lists stay null until unmarshalled.
   */
  public WorkItemsChange() {
  }

  public WorkItemsChange(jetbrains.charisma.event.Event e) {
    super(e);
    this.removed = ListSequence.fromListWithValues(new ArrayList<WorkItem>(), evalRemoved(e));
    this.added = ListSequence.fromListWithValues(new ArrayList<WorkItem>(), evalAdded(e));
  }

  public List<WorkItem> getRemoved() {
    return this.removed;
  }

  public List<WorkItem> getAdded() {
    return this.added;
  }

  /**
   * Example: for an ADD event the type test fails, items is the empty IssueWorkItem query, and
   * removed becomes an empty list. Either list therefore holds at most one item.
   */
  private List<WorkItem> evalRemoved(jetbrains.charisma.event.Event e) {
    Iterable<Entity> items = (isRemoveType(e.getType(), EventTypeImpl.REMOVE.get())
    ? QueryOperations.singleton(DnqUtils.cast(e.getTarget(), "IssueWorkItem"))
    : QueryOperations.empty("IssueWorkItem")
    );
    return ListSequence.fromListWithValues(new ArrayList<WorkItem>(), Sequence.fromIterable(items).select(new ISelector<Entity, WorkItem>() {
      public WorkItem select(Entity it) {
        return new WorkItem(it);
      }
    }));
  }

  private List<WorkItem> evalAdded(jetbrains.charisma.event.Event e) {
    Iterable<Entity> items = (isAddType(e.getType(), EventTypeImpl.ADD.get())
    ? QueryOperations.singleton(DnqUtils.cast(e.getTarget(), "IssueWorkItem"))
    : QueryOperations.empty("IssueWorkItem")
    );
    return ListSequence.fromListWithValues(new ArrayList<WorkItem>(), Sequence.fromIterable(items).select(new ISelector<Entity, WorkItem>() {
      public WorkItem select(Entity it) {
        return new WorkItem(it);
      }
    }));
  }

  /**
   * Null-safe equality: a null event type matches only a null expected value, and otherwise equals
   * decides. isAddType applies the identical test.
   */
  private static boolean isRemoveType(Object value, Object expected) {
    return value != null ? value.equals(expected) : value == expected;
  }

  private static boolean isAddType(Object value, Object expected) {
    return value != null ? value.equals(expected) : value == expected;
  }
}
