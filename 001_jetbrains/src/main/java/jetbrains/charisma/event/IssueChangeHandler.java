/*
 * Adapts ChangeHandler to Issue entities. Its predicates classify issues through IssueImpl:
 * becoming reported counts as new, reported counts as alive, and drafts are ignored. It also
 * returns fixed sets of property and link names that getIgnoredProps and getIgnoredLinks report.
 * Changes to issue-link-type links are filtered against draft entities before a link event is
 * created, and all other links go to the inherited handling.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

public class IssueChangeHandler extends ChangeHandler<Entity> {
  /**
   * Bookkeeping and counter properties returned by getIgnoredProps; the set is static and shared
   * by every instance.
   */
  protected static Set<String> IGNORED_PROPERTIES = SetSequence.fromSetAndArray(new HashSet<String>(), "historyUpdated", "updated", "deleted", "commentsCount", "jiraId", "tmp");
  /**
   * Link names returned by getIgnoredLinks; comments and attachments are among them.
   */
  protected static Set<String> IGNORED_LINKS = SetSequence.fromSetAndArray(new HashSet<String>(), "projectTrace", "historyUpdatedBy", "updatedBy", "notifiedUsers", "duplicateCluster", "activities", "metaIssue", "comments", "attachments", "TIME_TRACKING", "reporter");

  protected boolean isNew(Entity issue) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).becomesReported(issue);
  }

  protected boolean isAlive(Entity issue) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isReported(issue);
  }

  protected boolean isDeleted(Entity issue) {
    return (Boolean) PrimitiveAssociationSemantics.get(issue, "deleted", Boolean.class, null);
  }

  protected boolean isIgnored(Entity issue) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue);
  }

  protected Set<String> getIgnoredProps() {
    return IGNORED_PROPERTIES;
  }

  protected Set<String> getIgnoredLinks() {
    return IGNORED_LINKS;
  }

  public String getTypeName() {
    return "Issue";
  }

  /**
   * Only applies to names that IssueLinkPrototypeImpl accepts. Entities with a draftOwner are
   * dropped from both sides, and when nothing remains, no link event is created.
   */
  protected void handleLinkChange(final Entity v, Entity author, String linkName, LinkChange linkChange, long timestamp, EventMarker marker) {
    if (IssueLinkPrototypeImpl.isValidLinkName(linkName)) {
      ArrayList<Entity> removed = new ArrayList<Entity>();
      for (TransientEntity entity : SetSequence.fromSet(linkChange.getRemovedEntities())) {
        if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "draftOwner"), null)) {
          removed.add(entity);
        }
      }
      ArrayList<Entity> added = new ArrayList<Entity>();
      for (TransientEntity entity : SetSequence.fromSet(linkChange.getAddedEntities())) {
        if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "draftOwner"), null)) {
          added.add(entity);
        }
      }
      if (removed.size() == 0 && added.size() == 0) {
        return;
      }
      createLinkEvent(v, author, linkName, removed, added, timestamp, marker);
    } else {
      super.handleLinkChange(v, author, linkName, linkChange, timestamp, marker);
    }
  }
}
