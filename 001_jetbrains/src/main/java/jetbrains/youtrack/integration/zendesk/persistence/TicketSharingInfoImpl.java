/*
 * Persists the link between an issue and a ticket shared through a networked help-desk agreement,
 * and syncs that ticket's status, tags and comment ids with the issue. Most instance methods take
 * the stored entity as their last argument and read the agreement reached by its "agreement" link.
 * The agreement's allowsPublicComments and syncTags flags decide whether status and tag sync run
 * at all. The issue is reached through the undirected association that registerIssueAssociation
 * adds to the model metadata. Comment ids sent or seen so far are kept as one gzip-compressed,
 * newline-separated blob.
 */
package jetbrains.youtrack.integration.zendesk.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndCardinality;
import jetbrains.exodus.entitystore.metadata.AssociationType;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyNotNull;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TicketSharingInfoImpl extends NetworkedHelpDeskEntityImpl {
  /**
   * Key under which run registers this object; the static constructor looks the object up by the
   * same key.
   */
  private static String __ENTITY_TYPE__ = "TicketSharingInfo";
  private static final String ISSUE_TO_INFO_ASSOCIATION_NAME = "NHD_ticket_sharing_info";
  private static final String INFO_TO_ISSUE_ASSOCIATION_NAME = "NHD_shared_issue";
  private static final String COMMENT_UUID_PROPERTY_NAME = "NHD_comment_uuid";
  /**
   * Only these names are returned by getTicketStatus, matched after lowercasing the field value's
   * name.
   */
  private static final Set<String> AVAILABLE_STATUSES = SetSequence.fromSetAndArray(new HashSet<String>(), "open", "pending", "solved");

  /**
   * Registers this object as the class instance for "TicketSharingInfo"; constructor and every
   * DnqUtils.getPersistentClassInstance lookup in this class depend on this having run.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Links the new record to its agreement and stamps updatedByNhd with the current time in epoch
   * milliseconds.
   */
  protected Entity _constructor(final String uuid, final Entity agreement, final String _entityType_) {
    final Entity entity = super._constructor(uuid, _entityType_);
    DirectedAssociationSemantics.setToOne(entity, "agreement", agreement);
    PrimitiveAssociationSemantics.set(entity, "updatedByNhd", System.currentTimeMillis());
    return entity;
  }

  /**
   * Before the base destructor runs, clears NHD_comment_uuid on every comment of the linked issue
   * that has one, so no comment keeps an id from this sharing.
   */
  public void destructor(final Entity entity) {
    Iterable<Entity> sharedComments = QueryOperations.query(AssociationSemantics.getToMany(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getIssue(entity), "comments"), "IssueComment", new PropertyNotNull("NHD_comment_uuid"));
    Sequence.fromIterable(sharedComments).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).setCommentUuid(it, null, entity);
      }
    });
    super.destructor(entity);
  }

  /**
   * Sets both ends at once: the issue's NHD_ticket_sharing_info and this record's
   * NHD_shared_issue.
   */
  public void setIssue(Entity issue, Entity entity) {
    UndirectedAssociationSemantics.setOneToOne(issue, "NHD_ticket_sharing_info", "NHD_shared_issue", entity);
  }

  public Entity getIssue(Entity entity) {
    return DnqUtils.<Entity>cast(AssociationSemantics.getToOne(entity, "NHD_shared_issue"), "Issue");
  }

  protected String getEntityType(Entity entity) {
    return "ticket";
  }

  protected String getSenderUrl(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agreement"), "senderUrl", String.class, null);
  }

  /**
   * Takes the first value the issue has in the agreement's status field, lowercases its name and
   * returns it only if it is a known status. For example, "Solved" gives "solved", while "In
   * Progress" or an empty field gives null. The result is also null when the agreement disallows
   * public comments.
   */
  public String getTicketStatus(Entity entity) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agreement"), "allowsPublicComments", Boolean.class, null))) {
      return null;
    }
    Entity value = DnqUtils.<Entity>cast(Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agreement"), "statusField"), "prototype"), "AbstractCustomFieldPrototype")).getValues(getIssue(entity), AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agreement"), "statusField"), "prototype"))).first(), "Field");
    if (EntityOperations.equals(value, null)) {
      return null;
    }
    String valueName = ((String) PrimitiveAssociationSemantics.get(value, "name", String.class, null)).toLowerCase();
    if (SetSequence.fromSet(AVAILABLE_STATUSES).contains(valueName)) {
      return valueName;
    }
    return null;
  }

  /**
   * Looks for a bundle element whose name equals status. If there is none, one is created in the
   * bundle, so an unknown status such as "pending" becomes a new field value. Nothing happens when
   * the agreement disallows public comments.
   */
  public void setTicketStatus(final String status, final Entity entity) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agreement"), "allowsPublicComments", Boolean.class, null))) {
      return;
    }
    Entity statusField = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agreement"), "statusField");
    Entity bundle = AssociationSemantics.getToOne(statusField, "bundle");
    Entity value = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", status)));
    if (EntityOperations.equals(value, null)) {
      value = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(status, bundle);
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(statusField, "prototype"), "CustomFieldPrototype")).setValue(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getIssue(entity), value, AssociationSemantics.getToOne(statusField, "prototype"));
  }

  /**
   * Builds senderUrl + "/agent/#/tickets/" + originalId, for example S + "/agent/#/tickets/42" for
   * originalId 42.
   */
  public String getLinkToSharedTicket(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agreement"), "senderUrl", String.class, null) + "/agent/#/tickets/" + PrimitiveAssociationSemantics.get(entity, "originalId", Integer.class, null);
  }

  public HashMap<String, String> getCustomFieldValues(Entity entity) {
    ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getIssue(entity);
    HashMap<String, String> customFieldValues = new HashMap<String, String>();
    return customFieldValues;
  }

  /**
   * A missing blob gives an empty set. Otherwise each decompressed line becomes one id, so
   * duplicates collapse. Read errors are rethrown unchecked.
   */
  public Set<String> getProcessedComments(Entity entity) {
    Set<String> lines = SetSequence.fromSet(new HashSet<String>());
    if (PrimitiveAssociationSemantics.getBlob(entity, "processedComments") == null) {
      return lines;
    }
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(PrimitiveAssociationSemantics.getBlob(entity, "processedComments"))));
      String line;
      while ((line = reader.readLine()) != null) {
        SetSequence.fromSet(lines).addElement(line);
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    return lines;
  }

  /**
   * Rewrites the whole blob rather than appending. The existing set is read first, the new ids are
   * added to it, and the union is compressed with one id per line. Both the bytes written here and
   * the reader in getProcessedComments use the platform default charset.
   */
  public void addProcessedComments(final Iterable<String> ids, final Entity entity) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      GZIPOutputStream os = new GZIPOutputStream(baos);
      for (String id : SetSequence.fromSet(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getProcessedComments(entity)).addSequence(Sequence.fromIterable(ids))) {
        os.write(id.getBytes());
        os.write('\n');
      }
      // Closing the gzip stream writes its trailer; it must happen before baos is copied into the
      // blob.
      os.close();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    PrimitiveAssociationSemantics.setBlob(entity, "processedComments", new ByteArrayInputStream(baos.toByteArray()));
  }

  /**
   * Makes the issue's tags match the given names, but only when the agreement has syncTags set.
   * The star tag is dropped from both sides, so it is never added or removed. For example,
   * existing {a, b} and incoming {b, c} remove a and add c.
   */
  public void setTags(Iterable<String> tags, final Entity entity) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agreement"), "syncTags", Boolean.class, null))) {
      return;
    }
    tags = Sequence.fromIterable(tags).where(new IWhereFilter<String>() {
      public boolean accept(String it) {
        return TicketSharingInfoImpl.notEqual(it, IssueTagImpl.getStar());
      }
    });
    Entity issue = ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getIssue(entity);
    Entity tagsOwner = ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getTagsOwner(entity);
    // All tag changes run as the tags owner. The finally block always unsets that principal, even
    // if a tag operation fails.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(tagsOwner);
      // Existing tag names, without the star tag. A tag with no name is reported as
      // IssueFolderImpl.getNullName().
      Iterable<String> existingTagNames = Sequence.fromIterable(QueryOperations.query(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTags(issue), "IssueTag", new UnaryNot(new PropertyEqual("name", IssueTagImpl.getStar())))).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
        }
      });
      Iterable<String> tagsToAdd = Sequence.fromIterable(tags).subtract(Sequence.fromIterable(existingTagNames));
      Iterable<String> tagsToRemove = Sequence.fromIterable(existingTagNames).subtract(Sequence.fromIterable(tags));
      for (String tagName : Sequence.fromIterable(tagsToRemove)) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).removeTag(tagName, issue);
      }
      for (String tagName : Sequence.fromIterable(tagsToAdd)) {
        // A name not found by the first lookup is fetched again with true. A tag found by that
        // second call gets its share group set to the agreement's permittedGroup, or to the
        // allUsersGroup bean when none is set. Tags found by the first lookup keep their share
        // group.
        Entity tag = IssueTagImpl.getTag(tagsOwner, tagName, false);
        if (EntityOperations.equals(tag, null)) {
          tag = IssueTagImpl.getTag(tagsOwner, tagName, true);
          if (!(EntityOperations.equals(tag, null))) {
            ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setShareGroup((EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agreement"), "permittedGroup"), null) ? (Entity) ServiceLocator.getBean("allUsersGroup") : AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agreement"), "permittedGroup")), tag);
          }
        }
        // A null tag is skipped, so the issue never gets a null link.
        if (!(EntityOperations.equals(tag, null))) {
          UndirectedAssociationSemantics.createManyToMany(issue, "tags", "issues", tag);
        }
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Tags belong to the issue's assignee. When the issue has none, they belong to the leader of the
   * agreement's project.
   */
  private Entity getTagsOwner(Entity entity) {
    Entity issue = ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getIssue(entity);
    Entity tagsOwner = IssueAssigneeService.getAssignee(issue);
    if (EntityOperations.equals(tagsOwner, null)) {
      tagsOwner = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agreement"), "project"), "leader");
    }
    return tagsOwner;
  }

  /**
   * Returns null, not an empty sequence, when syncTags is off. Otherwise returns the names of the
   * issue's tags as seen for the tags owner, without the star tag and with unnamed tags mapped to
   * IssueFolderImpl.getNullName().
   */
  public Iterable<String> getTags(Entity entity) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agreement"), "syncTags", Boolean.class, null))) {
      return null;
    }
    return Sequence.fromIterable(QueryOperations.query(((IssueImpl) DnqUtils.getPersistentClassInstance(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getIssue(entity), "Issue")).getTags(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getTagsOwner(entity), ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getIssue(entity)), "IssueTag", new UnaryNot(new PropertyEqual("name", IssueTagImpl.getStar())))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
      }
    });
  }

  /**
   * An existing id is returned unchanged. Otherwise the id is the SHA-1 of senderUrl + "comment" +
   * the comment's persistent id, so the same comment and sender always give the same value. A new
   * id is stored on the comment and also added to the processed set.
   */
  public String getOrCreateCommentUuid(Entity comment, Entity entity) {
    String result = ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getCommentUuid(comment, entity);
    if (result == null) {
      result = MessageDigestUtil.sha1(((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).getSenderUrl(entity) + "comment" + DnqUtils.toPersistentId(comment));
      ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).setCommentUuid(comment, result, entity);
      ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(entity, "TicketSharingInfo")).addProcessedComments(Sequence.<String>singleton(result), entity);
    }
    return result;
  }

  public String getCommentUuid(Entity comment, Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(comment, "NHD_comment_uuid", String.class, null);
  }

  public void setCommentUuid(Entity comment, String uuid, Entity entity) {
    PrimitiveAssociationSemantics.set(comment, "NHD_comment_uuid", uuid);
  }

  /**
   * Searches only the comments of the linked issue and returns the first match, or null.
   */
  public Entity findCommentByUuid(String uuid, Entity entity) {
    return DnqUtils.<Entity>cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(getIssue(entity), "comments"), "IssueComment", new PropertyEqual("NHD_comment_uuid", uuid))), "IssueComment");
  }

  /**
   * Depends on run having registered the instance for __ENTITY_TYPE__.
   */
  public static Entity constructor(String uuid, Entity agreement) {
    return ((TicketSharingInfoImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(uuid, agreement, __ENTITY_TYPE__);
  }

  /**
   * The Issue end, NHD_ticket_sharing_info, holds zero or one record. The TicketSharingInfo end,
   * NHD_shared_issue, holds exactly one issue.
   */
  public static void registerIssueAssociation() {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("Issue", "TicketSharingInfo", AssociationType.Undirected, "NHD_ticket_sharing_info", AssociationEndCardinality._0_1, true, false, false, true, "NHD_shared_issue", AssociationEndCardinality._1, false, true, true, false);
  }

  /**
   * Null when the issue has no sharing record.
   */
  public static Entity getInfoForIssue(Entity issue) {
    return DnqUtils.<Entity>cast(AssociationSemantics.getToOne(issue, "NHD_ticket_sharing_info"), "TicketSharingInfo");
  }

  /**
   * Null-safe inequality: two nulls are equal, and null against a non-null value is not.
   */
  private static boolean notEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
