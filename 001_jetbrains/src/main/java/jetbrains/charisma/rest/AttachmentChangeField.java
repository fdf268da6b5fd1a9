/*
 * Serializes one attachment change of an issue as a field named "attachments" with oldValue and
 * newValue lists. The constructor wraps each given entity in an AttachmentFieldValue through
 * toValues and copies the results into new lists. The no-argument constructor is there for XML
 * binding and leaves both lists null.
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

/**
 * The attachments removed from (oldValue) and added to (newValue) an issue by one change.
 */
@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "AttachmentChangeField"
)
public class AttachmentChangeField extends IssueField {
  @XmlElement(
    name = "oldValue"
  )
  private List<AttachmentFieldValue> oldValue;
  @XmlElement(
    name = "newValue"
  )
  private List<AttachmentFieldValue> newValue;

  public AttachmentChangeField() {
    super();
  }

  public AttachmentChangeField(Iterable<Entity> removed, Iterable<Entity> added) {
    super("attachments");
    this.oldValue = ListSequence.fromListWithValues(new ArrayList<AttachmentFieldValue>(), toValues(removed));
    this.newValue = ListSequence.fromListWithValues(new ArrayList<AttachmentFieldValue>(), toValues(added));
  }

  public List<AttachmentFieldValue> getOldValue() {
    return oldValue;
  }

  public List<AttachmentFieldValue> getNewValue() {
    return newValue;
  }

  /**
   * Maps each attachment entity to one AttachmentFieldValue in input order; an empty input gives
   * an empty list.
   */
  private static Iterable<AttachmentFieldValue> toValues(Iterable<Entity> attachments) {
    return Sequence.fromIterable(attachments).select(new ISelector<Entity, AttachmentFieldValue>() {
      public AttachmentFieldValue select(Entity it) {
        return new AttachmentFieldValue(it);
      }
    });
  }
}
