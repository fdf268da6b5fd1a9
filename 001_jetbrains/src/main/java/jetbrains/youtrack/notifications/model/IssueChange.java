/*
 * Describes what changed in an issue between two stored snapshots, and filters each kind of change
 * by the current principal's access. `current` is the live issue; it supplies the project and the
 * link history. `stateBeforeChange` and `stateAfterChange` are compared to find changed fields,
 * attachments and links. Each list is built on the first call and kept in a field, and the getters
 * hand it back from then on. `hasVisibleChangesFor` sets a temporary server principal before it
 * runs the permission-filtered queries, and unsets it in a finally block.
 */
package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkHistory;
import jetbrains.youtrack.links.persistent.Link;

public class IssueChange {

  /**
   * Snapshot of the issue before the change. `toString` accepts null here.
   */
  private Entity stateBeforeChange;

  private Entity stateAfterChange;

  private Iterable<Entity> removedAttachments;
  private Iterable<Entity> addedAttachments;
  private Iterable<CustomFieldChange> customFiledChanges;
  private Iterable<Link> removedLinks;
  private Iterable<Link> addedLinks;

  /**
   * The issue entity itself. The project, custom fields and link history are read from it, not
   * from the snapshots.
   */
  private Entity current;

  public IssueChange(final Entity current, final Entity before, final Entity after) {
    this.current = current;
    this.stateBeforeChange = before;
    this.stateAfterChange = after;

    // Null means "not computed yet". Each getter fills its field on first use.
    removedAttachments = null;
    addedAttachments = null;
    customFiledChanges = null;
    removedLinks = null;
    addedLinks = null;
  }

  public Iterator<CustomFieldChange> getCustomFieldChanges() {
    return Sequence.fromIterable(getCustomFieldChangesInternal()).iterator();
  }

  /**
   * Takes the project's sorted fields, keeps those the principal can read, wraps each with both
   * snapshots, and keeps only the wrappers marked `nonTrivial`.
   */
  private Iterable<CustomFieldChange> getCustomFieldChangesInternal() {
    if (customFiledChanges == null) {
      customFiledChanges = Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(current, "project"), "Project")).getSortedFields(AssociationSemantics.getToOne(current, "project"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // check read permissions
          return (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isReadAccessible(it));
        }
      }).select(new ISelector<Entity, CustomFieldChange>() {
        public CustomFieldChange select(Entity it) {
          return new CustomFieldChange(it, stateBeforeChange, stateAfterChange);
        }
      }).where(new IWhereFilter<CustomFieldChange>() {
        public boolean accept(CustomFieldChange it) {
          return it.nonTrivial;
        }
      });
    }
    return customFiledChanges;
  }

  public Iterable<Entity> getRemovedAttachments() {
    if (removedAttachments == null) {
      // Removed means present before and absent after: `exclude(before, after)`. Each result must
      // still pass `checkAccess`.
      final Iterable<Entity> attachmentsBefore = ((IssueImpl) DnqUtils.getPersistentClassInstance(stateBeforeChange, "Issue")).getAttachments(stateBeforeChange);
      final Iterable<Entity> attachmentsAfter = ((IssueImpl) DnqUtils.getPersistentClassInstance(stateAfterChange, "Issue")).getAttachments(stateAfterChange);
      removedAttachments = Sequence.fromIterable(QueryOperations.exclude(attachmentsBefore, attachmentsAfter)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return (IssueAttachmentImpl.checkAccess(it));
        }
      });
    }
    return removedAttachments;
  }

  public Iterable<Entity> getAddedAttachments() {
    if (addedAttachments == null) {
      final Iterable<Entity> attachmentsBefore = ((IssueImpl) DnqUtils.getPersistentClassInstance(stateBeforeChange, "Issue")).getAttachments(stateBeforeChange);
      final Iterable<Entity> attachmentsAfter = ((IssueImpl) DnqUtils.getPersistentClassInstance(stateAfterChange, "Issue")).getAttachments(stateAfterChange);
      // The arguments are reversed from the removed case, so the result is what exists after but
      // not before.
      addedAttachments = Sequence.fromIterable(QueryOperations.exclude(attachmentsAfter, attachmentsBefore)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return (IssueAttachmentImpl.checkAccess(it));
        }
      });
    }
    return addedAttachments;
  }

  private Iterable<Link> getAddedLinksInternal() {
    if (addedLinks == null) {
      // The `IssueLinkHistory` results are dropped when the link target entity has been removed.
      addedLinks = Sequence.fromIterable(IssueLinkHistory.getAddedLinks(current, stateBeforeChange, stateAfterChange)).where(new IWhereFilter<Link>() {
        public boolean accept(Link it) {
          // filter out removed targets
          return !(EntityOperations.isRemoved(it.getTo()));
        }
      });
    }
    return addedLinks;
  }

  public Iterator<Link> getAddedLinks() {
    return Sequence.fromIterable(getAddedLinksInternal()).iterator();
  }

  private Iterable<Link> getRemovedLinksInternal() {
    if (removedLinks == null) {
      removedLinks = Sequence.fromIterable(IssueLinkHistory.getRemovedLinks(current, stateBeforeChange, stateAfterChange)).where(new IWhereFilter<Link>() {
        public boolean accept(Link it) {
          // filter out removed targets
          return !(EntityOperations.isRemoved(it.getTo()));
        }
      });
    }
    return removedLinks;
  }

  public Iterator<Link> getRemovedLinks() {
    return Sequence.fromIterable(getRemovedLinksInternal()).iterator();
  }

  public String getWhen(final Entity recepient) {
    // Converts the after-snapshot's history-updated time to the recipient's time zone and formats
    // it with the "humanDateTime" formatter.
    return DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl) DnqUtils.getPersistentClassInstance(stateAfterChange, "Issue")).getHistoryUpdated(stateAfterChange), ((UserImpl) DnqUtils.getPersistentClassInstance(recepient, "User")).getTimeZone(recepient)), DateFormats.INSTANCE.getFormatter("humanDateTime"), null);
  }

  public Entity getCurrent() {
    return current;
  }

  public Entity getBefore() {
    return stateBeforeChange;
  }

  public Entity getAfter() {
    return stateAfterChange;
  }

  @Override
  public String toString() {
    // Gives strings such as "[id]->[empty]" when the after-snapshot is null.
    String beforeId = EntityOperations.equals(stateBeforeChange, null) ? "[empty]" : "[" + stateBeforeChange.getId() + "]";
    String afetrId = EntityOperations.equals(stateAfterChange, null) ? "[empty]" : "[" + stateAfterChange.getId() + "]";
    return beforeId + "->" + afetrId;
  }

  public boolean hasVisibleChangesFor(Entity user) {
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      // The checks stop at the first true result. The plain field comparisons come before the
      // attachment, link and custom-field queries, so those queries are not run when an earlier
      // check already succeeds.
      return isProjectChanged() ||
        isPermittedGroupChanged() ||
        isSummaryChanged() ||
        isDescriptionChanged() ||
        !QueryOperations.isEmpty(getRemovedAttachments()) ||
        !QueryOperations.isEmpty(getAddedAttachments()) ||
        Sequence.fromIterable(getRemovedLinksInternal()).isNotEmpty() ||
        Sequence.fromIterable(getAddedLinksInternal()).isNotEmpty() ||
        Sequence.fromIterable(getCustomFieldChangesInternal()).isNotEmpty();
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  private boolean isProjectChanged() {
    return !EntityOperations.equals(AssociationSemantics.getToOne(stateBeforeChange, "project"), AssociationSemantics.getToOne(stateAfterChange, "project"));
  }

  private boolean isPermittedGroupChanged() {
    return !EntityOperations.equals(AssociationSemantics.getToOne(stateBeforeChange, "permittedGroup"), AssociationSemantics.getToOne(stateAfterChange, "permittedGroup"));
  }

  private boolean isSummaryChanged() {
    return isNotEqualValue(PrimitiveAssociationSemantics.get(stateBeforeChange, "summary", String.class, null), PrimitiveAssociationSemantics.get(stateAfterChange, "summary", String.class, null));
  }

  private boolean isDescriptionChanged() {
    return isNotEqualBlobText(PrimitiveAssociationSemantics.getBlobAsString(stateBeforeChange, "description"), PrimitiveAssociationSemantics.getBlobAsString(stateAfterChange, "description"));
  }

  /**
   * Merges two consecutive changes into one. Example: old is s0->s1 and new is s1->s2, so the
   * union is s0->s2, and `current` comes from the new change. The caches start empty and are
   * rebuilt.
   */
  public static IssueChange union(final IssueChange newChange, final IssueChange oldChange) {
    return new IssueChange(newChange.current, oldChange.stateBeforeChange, newChange.stateAfterChange);
  }

  private static boolean isNotEqualValue(Object first, Object second) {
    // Null-safe inequality. Two nulls give false, exactly one null gives true, and otherwise the
    // result is the negation of `equals`.
    return first != null ? !first.equals(second) : first != second;
  }

  private static boolean isNotEqualBlobText(Object first, Object second) {
    // Same logic as `isNotEqualValue`, applied to description text read from blobs.
    return first != null ? !first.equals(second) : first != second;
  }
}
