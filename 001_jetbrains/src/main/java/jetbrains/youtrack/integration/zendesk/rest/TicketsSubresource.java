/*
 * Serves the ticket-sharing REST endpoints for one ticket (create, update, delete and read), keyed
 * by a ticket uuid. Every request first passes ZendeskAuthentificationFilter, and create and
 * update then find the agreement named in the X-Ticket-Sharing-Token header. A create builds a new
 * TicketSharingInfo entity and a new issue, while an update edits the issue linked to an existing
 * one. Both share processCustomFields and processComments, and both do their writes under a
 * temporary server principal that a finally block always clears. Bad input raises
 * UnprocessableEntityException, and a missing or unknown agreement raises ForbiddenException.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.sun.jersey.spi.container.ResourceFilters;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.persistence.AgreementImpl;
import jetbrains.youtrack.integration.zendesk.persistence.FieldMappingService;
import jetbrains.youtrack.integration.zendesk.persistence.TicketSharingInfoImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.url.UrlUtil;

@ResourceFilters(ZendeskAuthentificationFilter.class)
public class TicketsSubresource implements Resource {
  protected static Log log = LogFactory.getLog(TicketsSubresource.class);

  /**
   * Creates the sharing record and its issue for a ticket that has not been shared yet.
   */
  @POST
  @Path("/{tichetUid}")
  @Consumes("application/json;charset=UTF-8")
  public Response post_TichetUid(@PathParam("tichetUid") String tichetUid, NHDTicket ticket, @Context HttpHeaders headers) {
    // If a sharing info with this uuid already exists, the ticket was shared before, so a repeated
    // POST is rejected instead of making a second issue.
    Entity sharingInfo = QueryOperations.getFirst(QueryOperations.query(null, "TicketSharingInfo", new PropertyEqual("uuid", tichetUid)));
    if (!(EntityOperations.equals(sharingInfo, null))) {
      throw new UnprocessableEntityException();
    }
    // The uuid in the path must match the one in the body. uuidNotEqual counts two nulls as a
    // match and one null as a mismatch.
    if (uuidNotEqual(tichetUid, ticket.getUuid())) {
      throw new UnprocessableEntityException();
    }
    Entity agreement = getAgreement(headers);
    sharingInfo = createIssue(agreement, ticket);
    // Answers 201 with a Location ending in networkedhelpdesk/tickets/{uuid}, where the uuid is
    // read back from the stored sharing info.
    return Response.status(Response.Status.CREATED).header("Location", UrlUtil.getRestPathUri("networkedhelpdesk").addPathElements("tickets").addPathElements(PrimitiveAssociationSemantics.get(sharingInfo, "uuid", String.class, null)).addQueryParameters()).build();
  }

  @PUT
  @Path("/{sharingInfo}")
  public Response put_SharingInfo(@Transformer("ticketByUuid") @PathParam("sharingInfo") Entity sharingInfo, NHDTicket ticket, @Context HttpHeaders headers) {
    if (sharingUuidNotEqual(PrimitiveAssociationSemantics.get(sharingInfo, "uuid", String.class, null), ticket.getUuid())) {
      throw new UnprocessableEntityException();
    }

    Entity agreement = getAgreement(headers);
    AgreementImpl agreementImpl = ((AgreementImpl) DnqUtils.getPersistentClassInstance(agreement, "Agreement"));
    // The body's current actor is mapped to a user through the agreement, and every change below
    // is made as that user.
    Entity actor = agreementImpl.getYTUser(ticket.getCurrent_actor().getUuid(), ticket.getCurrent_actor().getName(), agreement);

    try {
      PrincipalManager principalManager = ((PrincipalManager) ServiceLocator.getBean("principalManager"));
      // The finally block undoes this, so the actor stays set even if one of the steps below
      // throws.
      principalManager.setTemporaryServerPrincipal(actor);
      TicketSharingInfoImpl postResourceHelper = ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo"));
      Entity issue = postResourceHelper.getIssue(sharingInfo);
      // A null subject or status leaves the stored value as it is, so a body changes only the
      // fields it carries.
      if (ticket.getSubject() != null) {
        PrimitiveAssociationSemantics.set(issue, "summary", ticket.getSubject(), String.class);
      }
      if (ticket.getStatus() != null) {
        ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).setTicketStatus(ticket.getStatus(), sharingInfo);
      }
      processCustomFields(agreement, ticket, issue);
      processComments(sharingInfo, ticket);
      // Tags are copied only when the agreement enables syncTags.
      if (PrimitiveAssociationSemantics.get(agreement, "syncTags", Boolean.class, null)) {
        ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).setTags(ticket.getTags(), sharingInfo);
      }

      // Records the time of this update, in milliseconds.
      PrimitiveAssociationSemantics.set(sharingInfo, "updatedByNhd", System.currentTimeMillis());

      // The commit happens inside the try, so the changes are flushed while the actor is still the
      // principal.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      return Response.ok().build();
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  @DELETE
  @Path("/{ticket}")
  public Response delete_Ticket(@Transformer("ticketByUuid") @PathParam("ticket") Entity ticket) {
    try {
      IssueImpl.setUpdateEnabled(false);
      EntityOperations.remove(ticket);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } finally {
      IssueImpl.setUpdateEnabled(true);
    }
    return Response.ok().build();
  }

  @GET
  @Path("/{ticket}")
  public NHDTicket get_Ticket(@Transformer("ticketByUuid") @PathParam("ticket") Entity ticket) {
    return new NHDTicket(ticket);
  }

  /**
   * Looks up the agreement whose uuid is the part of the token before the first colon. It does not
   * check the access key.
   */
  private Entity parseAgreementUuid(String sharingToken) {
    String[] splitResult = sharingToken.split(":");
    // String.split drops trailing empty strings, so a token made only of colons, such as ":",
    // gives an empty array and a null result.
    if (splitResult.length == 0) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "Agreement", new PropertyEqual("uuid", splitResult[0])));
  }

  /**
   * Used by create and update. A header that is missing, or that names no agreement, ends the
   * request with ForbiddenException.
   */
  private Entity getAgreement(HttpHeaders headers) {
    String sharedToken = ((String) headers.getRequestHeaders().getFirst("X-Ticket-Sharing-Token"));
    if (sharedToken == null) {
      throw new ForbiddenException();
    }
    Entity agreement = parseAgreementUuid(sharedToken);
    if (EntityOperations.equals(agreement, null)) {
      throw new ForbiddenException();
    }
    return agreement;
  }

  /**
   * Returns the new sharing info. Nothing is built until the requester has been resolved to a
   * user.
   */
  private Entity createIssue(Entity agreement, NHDTicket ticket) throws UnprocessableEntityException {
    AgreementImpl agreementImpl = ((AgreementImpl) DnqUtils.getPersistentClassInstance(agreement, "Agreement"));
    Entity reporter = agreementImpl.getYTUser(ticket.getRequester().getUuid(), ticket.getRequester().getName(), agreement);

    // A requester with no matching user gives 422 before any entity is created.
    if (EntityOperations.equals(reporter, null)) {
      throw new UnprocessableEntityException();
    }

    Entity sharingInfo = TicketSharingInfoImpl.constructor(ticket.getUuid(), agreement);
    Entity project = AssociationSemantics.getToOne(agreement, "project");

    try {
      PrincipalManager principalManager = ((PrincipalManager) ServiceLocator.getBean("principalManager"));
      principalManager.setTemporaryServerPrincipal(reporter);

      // The issue is created in the agreement's project and linked to the sharing info before any
      // other step, because processComments finds the issue through that link.
      Entity issue = IssueImpl.constructor(reporter, ((project)));
      ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).setIssue(issue, sharingInfo);
      PrimitiveAssociationSemantics.set(issue, "summary", ticket.getSubject(), String.class);
      // Places the issue in the agreement's permittedGroup through the securedIssues association.
      UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(agreement, "permittedGroup"), "securedIssues", "permittedGroup", ((issue)));
      ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).setTicketStatus(ticket.getStatus(), sharingInfo);

      FieldMappingService.setRequestedAt(issue, ticket.getRequested_at());
      processCustomFields(agreement, ticket, issue);
      processComments(sharingInfo, ticket);

      // The agreement's command is trimmed, and a blank or missing command is skipped. Otherwise
      // it runs after the fields and comments are set, so it acts on the filled-in issue.
      String command = trimNullSafe(PrimitiveAssociationSemantics.get(agreement, "command", String.class, null));
      if (command != null && command.length() > 0) {
        CommandUtil.applyCommandToIssue(issue, command);
      }
      if (PrimitiveAssociationSemantics.get(agreement, "syncTags", Boolean.class, null)) {
        ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).setTags(ticket.getTags(), sharingInfo);
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }

    return sharingInfo;
  }

  /**
   * Syncs incoming comments against the issue's comments, matched by uuid. Comment uuids already
   * seen are kept in a processed set on the sharing info, so a comment that was deleted in the
   * issue is not created again on a later update.
   */
  private void processComments(Entity sharingInfo, NHDTicket ticket) {
    Set<String> processedComments = ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).getProcessedComments(sharingInfo);
    List<String> newComments = new ArrayList<String>();
    for (NHDComment nhdComment : ListSequence.fromList(ticket.getComments())) {
      String uuid = nhdComment.getUuid();
      Entity comment = ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).findCommentByUuid(uuid, sharingInfo);
      boolean alreadyProcessed = SetSequence.fromSet(processedComments).contains(uuid);
      // The four cases are: no comment and not processed creates one; no comment but processed
      // does nothing; an existing comment has its text overwritten; new uuids are then added to
      // the processed set.
      if (EntityOperations.equals(comment, null)) {
        if (!(alreadyProcessed)) {
          AgreementImpl agreementImpl = ((AgreementImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sharingInfo, "agreement"), "Agreement"));
          Entity commentAuthor = agreementImpl.getYTUser(nhdComment.getAuthor().getUuid(), nhdComment.getAuthor().getName(), AssociationSemantics.getToOne(sharingInfo, "agreement"));
          if (EntityOperations.equals(commentAuthor, null)) {
            // Skipping here also keeps the uuid out of newComments, so a comment whose author has
            // no user is tried again on the next update.
            continue;
          }
          comment = IssueCommentImpl.constructor(nhdComment.getBody(), ((commentAuthor)), (((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).getIssue(sharingInfo)));
          // The comment keeps the ticket's authored_at time instead of the time of import. Its
          // attachments below reuse that time and the comment's author.
          PrimitiveAssociationSemantics.set(comment, "created", FieldMappingService.parseDate(nhdComment.getAuthored_at()));
          ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).setCommentUuid(comment, uuid, sharingInfo);

          for (NHDAttachment attachment : ListSequence.fromList(nhdComment.getAttachments())) {
            processAttachment(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).getIssue(sharingInfo), attachment, AssociationSemantics.getToOne(comment, "author"), (Long) PrimitiveAssociationSemantics.get(comment, "created", null));
          }
        }
      } else {
        PrimitiveAssociationSemantics.setBlob(comment, "text", nhdComment.getBody());
      }

      if (!(alreadyProcessed)) {
        ListSequence.fromList(newComments).addElement(uuid);
      }
    }
    ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(sharingInfo, "TicketSharingInfo")).addProcessedComments(newComments, sharingInfo);
  }

  /**
   * Does nothing unless the agreement enables syncCustomFields. Entries with null or empty values
   * are skipped, so they never clear a field.
   */
  private void processCustomFields(Entity agreement, NHDTicket ticket, Entity issue) {
    if (!(PrimitiveAssociationSemantics.get(agreement, "syncCustomFields", Boolean.class, null))) {
      return;
    }
    NHDCustomFields customFields = ticket.getCustom_fields();
    if (customFields != null) {
      Map<String, String> fields = customFields.getZd_custom_fields();
      for (String key : SetSequence.fromSet(fields.keySet())) {
        String value = fields.get(key);
        if (value != null && value.length() > 0) {
          FieldMappingService.setCustomFieldIfPossible(issue, key, value);
        }
      }
    }
  }

  /**
   * Downloads one attachment and adds it to the issue. A bad URL or an I/O failure is logged and
   * the attachment is skipped, so the comment is still saved.
   */
  private void processAttachment(Entity issue, NHDAttachment attachment, Entity author, Long created) {
    try {
      URL attachmentUrl = new URL(attachment.getUrl());
      String protocol = attachmentUrl.getProtocol();
      // Only http and https URLs are fetched. Any other protocol goes to the same catch as a
      // malformed URL.
      if (!("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))) {
        throw new MalformedURLException("Unsupported attachment URL protocol: " + protocol);
      }

      URLConnection openConnection = attachmentUrl.openConnection();
      String contentType = openConnection.getContentType();

      // DiskFileItem keeps up to 1000000 bytes in memory and spills larger content to a temp file.
      // A null repository means the default temp directory.
      DiskFileItem dfi = new DiskFileItem("file", contentType, false, attachment.getFilename(), 1000000, null);
      OutputStream tempFielStream = dfi.getOutputStream();

      try {
        InputStream attachStream = openConnection.getInputStream();
        try {
          int b = -1;
          // Copies one byte at a time until read returns -1. The nested finally blocks close the
          // input stream first and then the output stream.
          while ((b = attachStream.read()) != -1) {
            tempFielStream.write(b);
          }
        } finally {
          attachStream.close();
        }
      } finally {
        tempFielStream.close();
      }
      Entity issueAttachment = IssueAttachmentImpl.constructor(dfi);
      PrimitiveAssociationSemantics.set(issueAttachment, "created", created);
      DirectedAssociationSemantics.setToOne(issueAttachment, "author", author);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
    } catch (MalformedURLException e) {
      if (log.isWarnEnabled()) log.warn("Can't process attachment " + attachment.getFilename(), e);
    } catch (IOException e) {
      if (log.isWarnEnabled()) log.warn("Can't process attachment " + attachment.getFilename(), e);
    }
  }

  /**
   * True when the values differ. Example: (null, null) gives false, (null, "a") gives true, ("a",
   * "a") gives false.
   */
  private static boolean uuidNotEqual(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  private static boolean sharingUuidNotEqual(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  /**
   * Returns null for null input, so callers check for null before checking the length.
   */
  public static String trimNullSafe(String text) {
    return text == null ? null : text.trim();
  }
}
