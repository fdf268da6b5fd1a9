/*
 * Serializes a change to an issue's links as one field named "links" that holds both the prior and
 * the current set of links, each turned into a LinkFieldValue. The constructor calls one helper
 * per side and copies each lazy result into a fresh list. The stored values therefore no longer
 * depend on the source iterables. The no-argument constructor leaves both lists null for the XML
 * binding.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.links.persistent.Link;

@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "LinkChangeField"
)
public class LinkChangeField extends IssueField {
  @XmlElement(
    name = "oldValue"
  )
  private List<LinkFieldValue> oldValue;
  @XmlElement(
    name = "newValue"
  )
  private List<LinkFieldValue> newValue;

  public LinkChangeField() {
    super();
  }

  /**
   * Only oldValues and newValues are read. The issue arguments are passed on, but the helpers
   * ignore them. Either side may be empty, which gives an empty list.
   */
  public LinkChangeField(final Entity oldIssue, Iterable<Link> oldValues, final Entity newIssue, Iterable<Link> newValues) {
    super("links");
    this.oldValue = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), evalOldValue(oldIssue, oldValues, newIssue, newValues));
    this.newValue = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), evalNewValue(oldIssue, oldValues, newIssue, newValues));
  }

  public List<LinkFieldValue> getOldValue() {
    return oldValue;
  }

  public List<LinkFieldValue> getNewValue() {
    return newValue;
  }

  /**
   * Maps each old link to one LinkFieldValue in source order. It returns a lazy sequence that is
   * evaluated only when the constructor copies it.
   */
  private Iterable<LinkFieldValue> evalOldValue(Entity oldIssue, Iterable<Link> oldValues, Entity newIssue, Iterable<Link> newValues) {
    return Sequence.<Link>fromIterable(oldValues).select(new ISelector<Link, LinkFieldValue>() {
      public LinkFieldValue select(Link it) {
        return new LinkFieldValue(it);
      }
    });
  }

  /**
   * Works like evalOldValue but reads newValues, so the order of each side follows its own
   * iterable.
   */
  private Iterable<LinkFieldValue> evalNewValue(Entity oldIssue, Iterable<Link> oldValues, Entity newIssue, Iterable<Link> newValues) {
    return Sequence.<Link>fromIterable(newValues).select(new ISelector<Link, LinkFieldValue>() {
      public LinkFieldValue select(Link it) {
        return new LinkFieldValue(it);
      }
    });
  }
}
