/*
 * Builds the JSON/XML form of one issue comment to send to the other helpdesk under a sharing
 * agreement. The entity constructor fills every field from the comment entity and the agreement.
 * The no-argument constructor leaves the fields empty for a reader to set. The wire keys come from
 * the JAXB element names, not the Java field names.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.LinkedListSequence;
import jetbrains.mps.internal.collections.runtime.backports.Deque;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.youtrack.integration.zendesk.persistence.FieldMappingService;
import jetbrains.youtrack.integration.zendesk.persistence.UserSharingInfoImpl;

@XmlRootElement(name = "comment")
@XmlType(name = "NHDComment")
public class NHDComment {
  @XmlElement(name = "uuid")
  public String uuid;
  @XmlElement(name = "author")
  public NHDUser author;
  @XmlElement(name = "public")

  public boolean isPublic;

  @XmlElement(name = "body")

  public String body;

  @XmlElement(name = "authored_at")

  public String authoredAt;

  @XmlElement(name = "attachments")


  public List<NHDAttachment> attachments;

  public NHDComment() {
  }

  /**
   * comment is the issue comment entity, uuid is the identifier already chosen for it, and
   * agreement is the sharing agreement whose settings and user mappings apply.
   */
  public NHDComment(Entity comment, String uuid, Entity agreement) {
    this.uuid = uuid;
    // The author is mapped through the user sharing record for this agreement.
    this.author = new NHDUser(UserSharingInfoImpl.getOrCreate(AssociationSemantics.getToOne(comment, "author"), agreement));
    // Publicity comes from the agreement's allowsPublicComments flag, not from the comment. That
    // flag must be set, since a null Boolean cannot unbox into the primitive field.
    this.isPublic = (Boolean) PrimitiveAssociationSemantics.get(agreement, "allowsPublicComments", Boolean.class, null);
    this.body = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
    this.authoredAt = FieldMappingService.getAuthoredAt(comment);
    // Attachments always start as an empty list.
    this.attachments = LinkedListSequence.fromLinkedList((Deque) new LinkedList());
  }

  public String getUuid() {
    return uuid;
  }

  public NHDUser getAuthor() {
    return author;
  }

  public String getBody() {
    return body;
  }

  public String getAuthored_at() {
    return authoredAt;
  }

  public List<NHDAttachment> getAttachments() {
    return attachments;
  }
}
