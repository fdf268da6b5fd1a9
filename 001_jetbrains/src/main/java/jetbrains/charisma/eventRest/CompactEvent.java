/*
 * Turns a domain event into a flat XML element built from ids and strings, with no nested change
 * element. The base Event constructor fills id, timestamp, type and author. This class adds the
 * target's entity type id and local id, the owning project and issue id when the target is an
 * issue, and property values as strings. For link changes it adds the local ids of added and
 * removed entities. Every helper reads the event's target, so a constructed event needs a non-null
 * target.
 */
package jetbrains.charisma.eventRest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Compact representation of an event with integer type info. Does not include the change element.
 */
@XmlRootElement(
  name = "e"
)
@XmlType(
  name = "CompactEvent"
)
public class CompactEvent extends Event {
  /**
   * Local id of the issue's project, and null whenever the target is not an issue.
   */
  @XmlAttribute(
    name = "spaceId"
  )
  private Long spaceId;
  @XmlAttribute(
    name = "member"
  )
  private String member;
  @XmlAttribute(
    name = "issueId"
  )
  private String issueId;
  /**
   * Entity type id and local id together identify the target without embedding it.
   */
  @XmlAttribute(
    name = "typeId"
  )
  private int typeId;
  @XmlAttribute(
    name = "localId"
  )
  private long localId;
  @XmlElement(
    name = "oldVal"
  )
  private String oldVal;
  @XmlElement(
    name = "newVal"
  )
  private String newVal;
  /**
   * Local ids of linked entities, so a client can match them against entities it already knows.
   */
  @XmlElement(
    name = "added"
  )
  private List<Long> added;
  @XmlElement(
    name = "removed"
  )
  private List<Long> removed;

  public CompactEvent() {
  }

  /**
   * Fields are evaluated in declaration order after the base constructor. Each helper reads the
   * event independently.
   */
  public CompactEvent(jetbrains.charisma.event.Event e) {
    super(e);
    this.spaceId = evalSpaceId(e);
    this.member = evalMember(e);
    this.issueId = evalIssueId(e);
    this.typeId = evalTypeId(e);
    this.localId = evalLocalId(e);
    this.oldVal = evalOldVal(e);
    this.newVal = evalNewVal(e);
    // evalAdded and evalRemoved return null, not an empty sequence, when the event has no links on
    // that side.
    this.added = ListSequence.fromListWithValues(new ArrayList<Long>(), evalAdded(e));
    this.removed = ListSequence.fromListWithValues(new ArrayList<Long>(), evalRemoved(e));
  }

  public Long getSpaceId() {
    return spaceId;
  }

  public String getMember() {
    return member;
  }

  public String getIssueId() {
    return issueId;
  }

  public int getTypeId() {
    return typeId;
  }

  public long getLocalId() {
    return localId;
  }

  public String getOldVal() {
    return oldVal;
  }

  public String getNewVal() {
    return newVal;
  }

  public List<Long> getAdded() {
    return added;
  }

  public List<Long> getRemoved() {
    return removed;
  }

  private Long evalSpaceId(jetbrains.charisma.event.Event e) {
    // The target's entity type name is compared with "Issue". For an issue target, the issue is
    // resolved to its project, and the local id of the project's entity id is boxed. For example,
    // an issue in a project whose local id is 7 gives 7. A target of any other type gives null.
    return (equalsNullSafe(e.getTarget().getType(), "Issue") ? Long.valueOf(((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(e.getTarget(), "Issue"), "Issue")).getProject(DnqUtils.cast(e.getTarget(), "Issue")).getId().getLocalId()) : null);
  }

  private String evalMember(jetbrains.charisma.event.Event e) {
    return e.getMemberName();
  }

  private String evalIssueId(jetbrains.charisma.event.Event e) {
    // Same type test as the space id. An issue target yields the issue's readable id string from
    // IssueImpl, and anything else yields null.
    return (equalsNullSafeIssue(e.getTarget().getType(), "Issue") ? ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(e.getTarget(), "Issue"), "Issue")).getId(DnqUtils.cast(e.getTarget(), "Issue")) : null);
  }

  private int evalTypeId(jetbrains.charisma.event.Event e) {
    return e.getTarget().getId().getTypeId();
  }

  private long evalLocalId(jetbrains.charisma.event.Event e) {
    return e.getTarget().getId().getLocalId();
  }

  private String evalOldVal(jetbrains.charisma.event.Event e) {
    // A null property value stays null instead of becoming the text "null". Other values are
    // written through toString.
    return (e.getOldPropertyValue() == null ? null : e.getOldPropertyValue().toString());
  }

  private String evalNewVal(jetbrains.charisma.event.Event e) {
    return (e.getNewPropertyValue() == null ? null : e.getNewPropertyValue().toString());
  }

  private Iterable<Long> evalAdded(jetbrains.charisma.event.Event e) {
    // An empty added-link set maps to null. Otherwise each linked entity maps to its local id, so
    // links to entities with local ids 3 and 9 give 3 and 9.
    return (QueryOperations.isEmpty(e.getAddedLinks()) ? null : Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, Long>() {
      public Long select(Entity it) {
        return it.getId().getLocalId();
      }
    }));
  }

  private Iterable<Long> evalRemoved(jetbrains.charisma.event.Event e) {
    return (QueryOperations.isEmpty(e.getRemovedLinks()) ? null : Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, Long>() {
      public Long select(Entity it) {
        return it.getId().getLocalId();
      }
    }));
  }

  private static boolean equalsNullSafe(Object _this, Object that) {
    // A null first argument equals only null. Otherwise the first argument's equals decides. Both
    // helpers share this logic.
    return (_this != null ? _this.equals(that) : _this == that);
  }

  private static boolean equalsNullSafeIssue(Object _this, Object that) {
    return (_this != null ? _this.equals(that) : _this == that);
  }
}
