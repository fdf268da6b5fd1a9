/*
 * Builds the XML field element named "attachments" that lists an issue's attachments, one value
 * element per attachment. The issue constructor fetches the issue's attachments through IssueImpl,
 * filters them with IssueAttachmentImpl.applyPermissions and maps each one to an
 * AttachmentFieldValue. The Iterable constructor maps its input the same way but does no filtering
 * of its own. Both constructors pass "attachments" to IssueField and store that same string in the
 * transient name.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "field")
@XmlType(name = "AttachmentField", propOrder = {
  "value",
})
public class AttachmentField extends IssueField {
  // The name is written by IssueField.
  @XmlTransient
  private String name;

  // Serialized as repeated value elements directly under field, with no wrapper element, and
  // filled once when the object is constructed.
  @XmlElements(value = @XmlElement(name = "value"))
  private List<AttachmentFieldValue> value;

  // JAXB needs a no-argument constructor to unmarshal, and this one leaves name and value null.
  public AttachmentField() {
  }

  public AttachmentField(Entity __issue) {
    super("attachments");
    this.name = evalName(__issue);
    this.value = ListSequence.fromListWithValues(new ArrayList<AttachmentFieldValue>(), evalValue(__issue));
  }

  /**
   * The given attachments, already filtered by the caller.
   */
  public AttachmentField(Iterable<Entity> attachments) {
    super("attachments");
    this.name = "attachments";
    this.value = ListSequence.fromListWithValues(new ArrayList<AttachmentFieldValue>(), Sequence.<Entity>fromIterable(attachments).select(new ISelector<Entity, AttachmentFieldValue>() {
      public AttachmentFieldValue select(Entity it) {
        return new AttachmentFieldValue(it);
      }
    }));
  }

  // Ignores the issue and returns the same constant that the constructor passes to IssueField.
  private String evalName(Entity __issue) {
    return "attachments";
  }

  @SuppressWarnings(value = "unchecked")
  private Iterable<AttachmentFieldValue> evalValue(final Entity __issue) {
    // Filtering happens before conversion, so any attachment that applyPermissions drops never
    // reaches the XML.
    return Sequence.<Entity>fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(__issue, "Issue")).getAttachments(__issue))).select(new ISelector<Entity, AttachmentFieldValue>() {
      public AttachmentFieldValue select(Entity it) {
        return new AttachmentFieldValue(it);
      }
    });
  }
}
