/*
 * Records tag changes as two lists of tag names, those taken away and those added, serialized as
 * repeated removed and added XML elements. The event constructor maps every removed and added link
 * entity to its IssueTag name. It then copies each result into a fresh ArrayList.
 */
package jetbrains.charisma.eventRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "tag")
@XmlType(name = "TagChange")
public class TagChange extends Change {
  @XmlElement(name = "removed")
  private List<String> removed;
  @XmlElement(name = "added")
  private List<String> added;

  /**
   * No-arg constructor for JAXB; both lists stay null until unmarshalled.
   */
  public TagChange() {
  }

  public TagChange(jetbrains.charisma.event.Event e) {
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
   * Each removed link is cast to IssueTag and its name read, with IssueFolderImpl.getNullName()
   * passed as the default argument. Order follows the event's link iteration, duplicates are kept,
   * and no links give an empty list.
   */
  private List<String> evalRemoved(jetbrains.charisma.event.Event e) {
    List<String> r = Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "IssueTag"), "name", String.class, IssueFolderImpl.getNullName());
      }
    }).toListSequence();
    return r;
  }

  /**
   * Mirrors evalRemoved for the added links.
   */
  private List<String> evalAdded(jetbrains.charisma.event.Event e) {
    List<String> r = Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "IssueTag"), "name", String.class, IssueFolderImpl.getNullName());
      }
    }).toListSequence();
    return r;
  }
}
