/*
 * Wraps an issue entity for notification templates. Id, star, resolution and tags delegate to
 * IssueImpl through impl. Attachments, linked issues and custom fields are filtered by read
 * access: attachments and fields against the user from CurrentUserResidence, linked issues through
 * IssueImpl.isAccessible. Link roles and linked issues are driven by the association map from the
 * linkAssociationsCache bean, both directions.
 */
package jetbrains.youtrack.notifications.accessData;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.LinkAssociationsCache;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.links.persistent.Link_Direction;

/**
 * An issue as notification templates see it, limited to what the current user (the recipient)
 * may see: its id, star, resolution, tags, attachments, links and custom fields.
 */
public abstract class IssueAdapter {
  protected final Entity issue;

  protected IssueAdapter(Entity issue) {
    this.issue = issue;
  }

  /**
   * The registered persistent class instance for "Issue", fetched on every call.
   */
  protected IssueImpl impl() {
    return (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
  }

  public Entity getAdaptedIssue() {
    return issue;
  }

  public String getId() {
    return impl().getId(issue);
  }

  public boolean isStarred() {
    return impl().isStarred(issue);
  }

  /**
   * Resolution is reported through isResolved.
   */
  public boolean isFixed() {
    return impl().isResolved(issue);
  }

  public Iterable<Entity> getTags() {
    return impl().getExplicitTags(issue);
  }

  /**
   * Builds a new list each call, keeping only attachments the current user may READ.
   */
  public Iterable<Entity> getAttachments() {
    List<Entity> result = new ArrayList<Entity>();
    Entity user = CurrentUserResidence.getResident();
    for (Entity attachment : AssociationSemantics.getToMany(issue, "attachments")) {
      if (((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).isAccessible(user, Operation.READ, attachment)) {
        result.add(attachment);
      }
    }
    return result;
  }

  public int getInvisibleAttachmentCount() {
    // Total attachments minus readable ones, e.g. 5 attached and 3 readable gives 2. The cast
    // holds because getAttachments returns an ArrayList.
    return QueryOperations.getSize(AssociationSemantics.getToMany(issue, "attachments")) - ((List<Entity>) getAttachments()).size();
  }

  /**
   * The roles (e.g. "Depends on") under which the issue has readable linked issues.
   */
  public Iterable<String> getLinkRoles() {
    // A LinkedHashSet drops duplicate roles while keeping first-seen order, so two associations
    // with the same capitalized role give one entry.
    Set<String> result = new LinkedHashSet<String>();
    for (Map.Entry<String, Link_Direction> link : getLinks().entrySet()) {
      // A role is listed only if at least one issue linked under it is readable.
      if (!(readable(AssociationSemantics.getToMany(issue, link.getKey())).isEmpty())) {
        result.add(link.getValue().getCapitalizedRole());
      }
    }
    return result;
  }

  /**
   * Matches the capitalized role exactly; issues from every association with that role are merged,
   * and an unknown role gives an empty list.
   */
  public Iterable<Entity> getLinkedIssues(String role) {
    List<Entity> result = new ArrayList<Entity>();
    for (Map.Entry<String, Link_Direction> link : getLinks().entrySet()) {
      if (link.getValue().getCapitalizedRole().equals(role)) {
        result.addAll(readable(AssociationSemantics.getToMany(issue, link.getKey())));
      }
    }
    return result;
  }

  /**
   * The custom fields of the issue's project the current user may read, with their values.
   */
  public Iterable<FieldAdapter> getFields() {
    List<FieldAdapter> result = new ArrayList<FieldAdapter>();
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // An issue with no project has no custom fields, so the result is empty.
    if (EntityOperations.equals(project, null)) {
      return result;
    }
    Entity user = CurrentUserResidence.getResident();
    for (Entity field : AssociationSemantics.getToMany(project, "fields")) {
      ProjectCustomFieldImpl fieldImpl = (ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField");
      Entity prototype = fieldImpl.getPrototype(field);
      // With no current user the access check is skipped and every project field is included.
      if (!(EntityOperations.equals(user, null)) && !(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isAccessibleIn(QueryOperations.singleton(project), user, true, prototype))) {
        continue;
      }
      // Value and full presentation are computed now, so the FieldAdapter holds a snapshot taken
      // when getFields was called.
      result.add(new FieldAdapter(prototype, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype), fieldImpl.getFullValuePresentation(issue, field)));
    }
    return result;
  }

  /**
   * Maps association name to its Link_Direction for both link directions; the keys are used as
   * association names on the issue.
   */
  private static Map<String, Link_Direction> getLinks() {
    return ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH);
  }

  private static List<Entity> readable(Iterable<Entity> issues) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity linked : issues) {
      // Access is checked through IssueImpl.isAccessible(READ); no user is passed here, unlike the
      // attachment check.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(linked, "Issue")).isAccessible(Operation.READ, linked)) {
        result.add(linked);
      }
    }
    return result;
  }
}
