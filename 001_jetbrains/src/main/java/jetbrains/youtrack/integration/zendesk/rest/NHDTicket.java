/*
 * Builds the ticket form of a shared issue from its TicketSharingInfo entity. The entity
 * constructor runs one eval method per field. Each one looks up the TicketSharingInfoImpl
 * persistent class and reads either the sharing record itself or the issue it points to. Users are
 * mapped through the agreement's user sharing records, and comments get their sharing uuids from
 * the same class. The no-argument constructor leaves all fields null for a reader.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.persistence.FieldMappingService;
import jetbrains.youtrack.integration.zendesk.persistence.TicketSharingInfoImpl;
import jetbrains.youtrack.integration.zendesk.persistence.UserSharingInfoImpl;

@XmlRootElement(name = "ticket")
@XmlType(name = "NHDTicket")
public class NHDTicket {

  @XmlElement(name = "uuid")
  private String uuid;

  @XmlElement(name = "subject")
  private String subject;

  @XmlElement(name = "requested_at")

  private String requested_at;

  @XmlElement(name = "status")

  private String status;

  @XmlElement(name = "requester")

  private NHDUser requester;

  @XmlElement(name = "current_actor")

  private NHDUser current_actor;

  @XmlElement(name = "comments")


  private List<NHDComment> comments;

  @XmlElement(name = "custom_fields")

  private NHDCustomFields custom_fields;

  @XmlElement(name = "tags")


  private List<String> tags;

  public NHDTicket() {
  }

  /**
   * No field depends on another. The comments and tags sequences are copied into new ArrayLists,
   * so the DTO holds plain lists when it is serialized.
   */
  public NHDTicket(Entity ticketSharingInfo) {
    uuid = evalUuid(ticketSharingInfo);
    subject = evalSubject(ticketSharingInfo);
    requested_at = evalRequested_at(ticketSharingInfo);
    status = evalStatus(ticketSharingInfo);
    requester = evalRequester(ticketSharingInfo);
    current_actor = evalCurrent_actor(ticketSharingInfo);
    comments = ListSequence.fromListWithValues(new ArrayList<NHDComment>(), evalComments(ticketSharingInfo));
    custom_fields = evalCustom_fields(ticketSharingInfo);
    tags = ListSequence.fromListWithValues(new ArrayList<String>(), evalTags(ticketSharingInfo));
  }

  public String getUuid() {
    return uuid;
  }

  public String getSubject() {
    return subject;
  }

  public String getRequested_at() {
    return requested_at;
  }

  public String getStatus() {
    return status;
  }

  public NHDUser getRequester() {
    return requester;
  }

  public NHDUser getCurrent_actor() {
    return current_actor;
  }

  public List<NHDComment> getComments() {
    return comments;
  }

  public NHDCustomFields getCustom_fields() {
    return custom_fields;
  }

  public List<String> getTags() {
    return tags;
  }

  /**
   * This is the sharing record's own uuid, the same one NHDRest puts in the /tickets path.
   */
  private String evalUuid(final Entity ticketSharingInfo) {
    return (String) PrimitiveAssociationSemantics.get(ticketSharingInfo, "uuid", String.class, null);
  }

  /**
   * The subject is the summary of the linked issue.
   */
  private String evalSubject(final Entity ticketSharingInfo) {
    return (String) PrimitiveAssociationSemantics.get(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticketSharingInfo, "TicketSharingInfo")).getIssue(ticketSharingInfo), "summary", String.class, null);
  }

  /**
   * FieldMappingService derives requested_at from the issue rather than from the sharing record.
   */
  private String evalRequested_at(final Entity ticketSharingInfo) {
    return FieldMappingService.getRequestedAt(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticketSharingInfo, "TicketSharingInfo")).getIssue(ticketSharingInfo));
  }

  /**
   * The status is computed by the sharing class from the sharing record, not read straight from an
   * issue property.
   */
  private String evalStatus(final Entity ticketSharingInfo) {
    return ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticketSharingInfo, "TicketSharingInfo")).getTicketStatus(ticketSharingInfo);
  }

  /**
   * The requester is the issue's reporter, mapped through the agreement linked to this sharing
   * record.
   */
  private NHDUser evalRequester(final Entity ticketSharingInfo) {
    return new NHDUser(UserSharingInfoImpl.getOrCreate(AssociationSemantics.getToOne(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticketSharingInfo, "TicketSharingInfo")).getIssue(ticketSharingInfo), "reporter"), AssociationSemantics.getToOne(ticketSharingInfo, "agreement")));
  }

  /**
   * The current actor is the resident user of the running call, not a stored value. The same
   * ticket serialized by different users therefore names different actors.
   */
  private NHDUser evalCurrent_actor(final Entity ticketSharingInfo) {
    return new NHDUser(UserSharingInfoImpl.getOrCreate(CurrentUserResidence.getResident(), AssociationSemantics.getToOne(ticketSharingInfo, "agreement")));
  }

  /**
   * Maps each issue comment to an NHDComment, using the uuid that getOrCreateCommentUuid returns
   * for this sharing record, along with the record's agreement. An issue without comments yields
   * an empty sequence.
   */
  private Iterable<NHDComment> evalComments(final Entity ticketSharingInfo) {
    return Sequence.fromIterable(AssociationSemantics.getToMany(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticketSharingInfo, "TicketSharingInfo")).getIssue(ticketSharingInfo), "comments")).toListSequence().select(new ISelector<Entity, NHDComment>() {
      public NHDComment select(Entity it) {
        return new NHDComment(it, ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticketSharingInfo, "TicketSharingInfo")).getOrCreateCommentUuid(it, ticketSharingInfo), AssociationSemantics.getToOne(ticketSharingInfo, "agreement"));
      }
    });
  }

  /**
   * The custom field map from the sharing class passes unchanged into NHDCustomFields.
   */
  private NHDCustomFields evalCustom_fields(final Entity ticketSharingInfo) {
    return new NHDCustomFields(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticketSharingInfo, "TicketSharingInfo")).getCustomFieldValues(ticketSharingInfo));
  }

  /**
   * Tags are whatever the sharing class returns for this record.
   */
  private Iterable<String> evalTags(final Entity ticketSharingInfo) {
    return ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(ticketSharingInfo, "TicketSharingInfo")).getTags(ticketSharingInfo);
  }
}
