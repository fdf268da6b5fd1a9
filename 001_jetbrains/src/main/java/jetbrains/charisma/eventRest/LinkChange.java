/*
 * Turns a link-change event into an XML record of the ids of the entities that were unlinked
 * ("removed") and linked ("added"). The event constructor reads both link collections once and
 * copies them into fresh ArrayLists, which JAXB serializes as repeated removed and added elements.
 */
package jetbrains.charisma.eventRest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "linkChange")
@XmlType(name = "LinkChange")
public class LinkChange extends Change {
  @XmlElement(name = "removed")
  private List<String> removed;
  @XmlElement(name = "added")
  private List<String> added;

  /**
   * JAXB needs a no-arg constructor; both lists stay null until unmarshalling fills them.
   */
  public LinkChange() {
  }

  public LinkChange(jetbrains.charisma.event.Event e) {
    super(e);
    this.removed = ListSequence.fromListWithValues(new ArrayList<String>(), evalRemoved(e));
    this.added = ListSequence.fromListWithValues(new ArrayList<String>(), evalAdded(e));
  }

  public List<String> getRemoved() {
    return this.removed;
  }

  public List<String> getAdded() {
    return this.added;
  }

  /**
   * Maps each removed link entity to its id string in iteration order; an event with no removed
   * links yields an empty list.
   */
  private List<String> evalRemoved(jetbrains.charisma.event.Event e) {
    List<String> r = Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return it.getId().toString();
      }
    }).toListSequence();
    return r;
  }

  /**
   * Same mapping as evalRemoved, applied to the added links.
   */
  private List<String> evalAdded(jetbrains.charisma.event.Event e) {
    List<String> r = Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return it.getId().toString();
      }
    }).toListSequence();
    return r;
  }
}
