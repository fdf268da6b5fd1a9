/*
 * Describes a change to links between issues. It reports the link role and the readable ids of
 * issues removed from or added to that role. The role text comes from LinksEventRenderer, and the
 * ids come from the event's removed and added link entities.
 */
package jetbrains.charisma.eventRest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.eventRenderers.LinksEventRenderer;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "issueLink"
)
@XmlType(
  name = "IssueLinkChange"
)
public class IssueLinkChange extends Change {
  @XmlAttribute(
    name = "role"
  )
  private String role;
  @XmlElement(
    name = "removed"
  )
  private List<String> removed;
  @XmlElement(
    name = "added"
  )
  private List<String> added;

  public IssueLinkChange() {
  }

  public IssueLinkChange(jetbrains.charisma.event.Event e) {
    super(e);
    this.role = evalRole(e);
    // The mapped sequences are copied into fresh ArrayLists, so the stored lists no longer depend
    // on the event.
    this.removed = ListSequence.fromListWithValues(new ArrayList<String>(), evalRemoved(e));
    this.added = ListSequence.fromListWithValues(new ArrayList<String>(), evalAdded(e));
  }

  public String getRole() {
    return role;
  }

  public List<String> getRemoved() {
    return removed;
  }

  public List<String> getAdded() {
    return added;
  }

  private String evalRole(jetbrains.charisma.event.Event e) {
    // The role label is the same one LinksEventRenderer uses for this event.
    return LinksEventRenderer.role(e);
  }

  private Iterable<String> evalRemoved(jetbrains.charisma.event.Event e) {
    // Each removed linked entity is cast to Issue and mapped to its readable id. A linked entity
    // that is not an issue cannot be read this way.
    return Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(it, "Issue"), "Issue")).getId(DnqUtils.cast(it, "Issue"));
      }
    });
  }

  private Iterable<String> evalAdded(jetbrains.charisma.event.Event e) {
    // Same mapping as the removed side, applied to the added links.
    return Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(it, "Issue"), "Issue")).getId(DnqUtils.cast(it, "Issue"));
      }
    });
  }
}
