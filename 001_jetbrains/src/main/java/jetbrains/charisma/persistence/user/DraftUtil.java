/*
 * Manages issue drafts: clearing them, choosing a title, resolving one from a string id for the
 * current user, and turning one into a reported issue. Reporting first runs the workflow listener
 * against a synthetic change that detaches the draft from its owner and takes the resulting issue
 * number. Only then does it clone the draft, with workflow listening suspended for this thread.
 * Both callers of addIgnoreThread pair it with removeIgnoreThread in a finally block.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.MultipleDraftsFeatureFlag;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.ext.WorkflowIssueListener;

public class DraftUtil {
  public static Entity clearDraft(final Entity draft) {

    // Workflow rules are skipped while the draft is emptied and flushed; the finally block
    // restores them even if clear or flush fails.
    try {
      ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).addIgnoreThread();
      ((IssueImpl) DnqUtils.getPersistentClassInstance(draft, "Issue")).clear(draft);
      DnqUtils.getCurrentTransientSession().flush();

    } finally {
      ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).removeIgnoreThread();
    }
    // Marking tmp and the second flush happen after workflow listening is restored.
    PrimitiveAssociationSemantics.set(draft, "tmp", true, Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
    return draft;
  }

  public static String getDraftTitle(final Entity draft) {
    // Falls back to the project name when the summary is null or empty, and to IssueFolderImpl's
    // null name when the project has no name.
    return (isEmpty_dwv5ox_a0a0a1(((String) PrimitiveAssociationSemantics.get(draft, "summary", String.class, null)))) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(draft, "project"), "name", String.class, IssueFolderImpl.getNullName()) : ((String) PrimitiveAssociationSemantics.get(draft, "summary", String.class, null));
  }

  public static Entity getDraftFromId(final String draftId) {
    // A null or empty id means there is no draft.
    if (draftId == null || draftId.length() == 0) {
      return null;
    }

    try {
      final Entity issue = DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(draftId, Entity.class.getName()), "Issue");
      // Returns null unless the entity is a draft owned by the current resident user, so other
      // users' drafts never resolve.
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) || !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "draftOwner"), CurrentUserResidence.getResident()))) {
        return null;
      }

      return issue;
    } catch (EntityRemovedInDatabaseException ex) {
      // something was deleted while this method was working
      return null;
    }

  }

  /**
   * Returns the new issue. The draft is removed when multiple drafts are enabled; otherwise it is
   * cleared so its owner can reuse it.
   */
  public static Entity reportDraft(final Entity draft) {
    // Runs before workflow listening is suspended, so workflow rules see the reporting, and a
    // LogicException surfaces as DraftFlushException.
    final long issueNumber = emulateFlushDraftReportedsDraft(draft);
    ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).addIgnoreThread();
    // Issue updates stay disabled until the finally block re-enables them.
    IssueImpl.setUpdateEnabled(false);
    try {
      final Entity copy = ((IssueImpl) DnqUtils.getPersistentClassInstance(draft, "Issue")).clone(draft);
      // Nulls the copy's draftOwner link, so the copy is not owned as a draft.
      UndirectedAssociationSemantics.setManyToOne(null, "draft", "draftOwner", copy);
      PrimitiveAssociationSemantics.set(copy, "numberInProject", issueNumber, Long.class);
      // Records the copy as the lastCreated issue on the owner's profile.
      DirectedAssociationSemantics.setToOne(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(draft, "draftOwner"), "User")).getUserProfile(AssociationSemantics.getToOne(draft, "draftOwner")), "lastCreated", copy);

      if (((MultipleDraftsFeatureFlag) ServiceLocator.getBean("multipleDraftsFeatureFlag")).isEnabled()) {
        EntityOperations.remove(draft);
      } else {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(draft, "Issue")).clear(draft);
      }
      ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).planStatemachineTimeEvents(copy);

      DnqUtils.getCurrentTransientSession().flush();
      return copy;

    } finally {
      IssueImpl.setUpdateEnabled(true);
      ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).removeIgnoreThread();
    }
  }

  /**
   * Detaches the draft from its owner and hands the listener a single UPDATE change reporting
   * draftOwner as removed. The finally block always reattaches the owner, leaving the link as it
   * was. The number is read from the draft after the listener has run.
   */
  private static long emulateFlushDraftReportedsDraft(final Entity draft) {
    final Entity owner = AssociationSemantics.getToOne(draft, "draftOwner");

    try {
      UndirectedAssociationSemantics.setManyToOne(null, "draft", "draftOwner", draft);

      final LinkChange change = new LinkChange("draftOwner");
      change.addRemoved((TransientEntity) owner);

      final TransientChangesTracker ct = DnqUtils.getCurrentTransientSession().getTransientChangesTracker();

      final Set<TransientEntityChange> changes = Collections.singleton(new TransientEntityChange(ct, (TransientEntity) draft, null, Collections.singletonMap("draftOwner", change), EntityChangeType.UPDATE));

      ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).beforeFlush(changes);
    } catch (LogicException ex) {
      throw new DraftFlushException(ex);
    } finally {
      ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).beforeFlushAfterConstraintsCheck(null);
      UndirectedAssociationSemantics.setManyToOne(owner, "draft", "draftOwner", draft);
    }

    // Unboxed to long, so an unset number throws NullPointerException.
    return (Long) PrimitiveAssociationSemantics.get(draft, "numberInProject", Long.class, null);
  }

  /**
   * Null-or-empty test used by getDraftTitle.
   */
  public static boolean isEmpty_dwv5ox_a0a0a1(final String value) {
    return value == null || value.length() == 0;
  }
}
