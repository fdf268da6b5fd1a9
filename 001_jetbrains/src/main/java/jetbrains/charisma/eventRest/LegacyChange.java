/*
 * Change element for events described only by string lists supplied by the caller. It keeps the
 * member name plus removed and added strings copied into new lists. The member name is read from
 * the event both here and in the base constructor.
 */
package jetbrains.charisma.eventRest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(
  name = "legacy"
)
@XmlType(
  name = "LegacyChange"
)
public class LegacyChange extends Change {
  /**
   * This class sets its own member attribute from the event's member name, the same value the base
   * Change holds.
   */
  @XmlAttribute(
    name = "member"
  )
  private String member;
  @XmlElement(
    name = "removed"
  )
  private List<String> removed;
  @XmlElement(
    name = "added"
  )
  private List<String> added;

  public LegacyChange() {
  }

  /**
   * The given iterables are copied into new ArrayLists, so later changes to the sources do not
   * reach this object.
   */
  public LegacyChange(jetbrains.charisma.event.Event e, Iterable<String> removed, Iterable<String> added) {
    super(e);
    this.member = evalMember(e, removed, added);
    this.removed = ListSequence.fromListWithValues(new ArrayList<String>(), evalRemoved(e, removed, added));
    this.added = ListSequence.fromListWithValues(new ArrayList<String>(), evalAdded(e, removed, added));
  }

  @Override
  public String getMember() {
    return member;
  }

  public List<String> getRemoved() {
    return removed;
  }

  public List<String> getAdded() {
    return added;
  }

  private String evalMember(jetbrains.charisma.event.Event e, Iterable<String> removed, Iterable<String> added) {
    return e.getMemberName();
  }

  private Iterable<String> evalRemoved(jetbrains.charisma.event.Event e, Iterable<String> removed, Iterable<String> added) {
    return removed;
  }

  private Iterable<String> evalAdded(jetbrains.charisma.event.Event e, Iterable<String> removed, Iterable<String> added) {
    return added;
  }
}
