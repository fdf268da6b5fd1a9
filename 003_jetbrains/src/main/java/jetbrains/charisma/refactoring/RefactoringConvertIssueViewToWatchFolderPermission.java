/*
 * Migrates access from permissions tied to the IssueView class to the matching WatchFolder
 * permissions. For each IssueView permission it finds the WatchFolder permission with the same
 * operation. It then moves every role that held the old permission over to the new one and commits
 * after each permission. The old permissions are deleted only after all roles are relinked. The
 * migration is then recorded in the application metadata, so shouldApply returns false on later
 * runs.
 */
package jetbrains.charisma.refactoring;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringConvertIssueViewToWatchFolderPermission extends Refactoring {
  public RefactoringConvertIssueViewToWatchFolderPermission() {
  }

  public boolean shouldApply(Entity meta) {
    // Runs only when the version property is below 90 and this migration's name has not yet been
    // recorded as applied.
    return ((Integer) PrimitiveAssociationSemantics.get(meta, "version", Integer.class, null)).intValue() < 90 && !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).refactoringApplied(getName(), meta);
  }

  public void apply(Entity meta) {

    // Copied into a list up front, so the set being walked stays fixed while roles are relinked
    // and when the same permissions are deleted at the end.
    final List<Entity> issueViewPermissions = Sequence.fromIterable(new TreeKeepingEntityIterable(new TreeKeepingEntityIterable(null, "Permission", new QueryTree.GetAll()), "Permission", new QueryTree.PropertyEqual("persistentClass", "IssueView"))).toListSequence();

    for (Entity issueViewPermission : ListSequence.fromList(issueViewPermissions)) {
      // Takes the first WatchFolder permission whose operation link equals this permission's
      // operation; every role below is switched to it.
      final Entity newPermission = QueryOperations.getFirst(new TreeKeepingEntityIterable(new TreeKeepingEntityIterable(null, "Permission", new QueryTree.GetAll()), "Permission", new QueryTree.And(new QueryTree.PropertyEqual("persistentClass", "WatchFolder"), new QueryTree.LinkEqual("operation", AssociationSemantics.getToOne(issueViewPermission, "operation")))));
      List<Entity> roles = Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Role", new QueryTree.LinkEqual("permissions", issueViewPermission))).toListSequence();
      for (Entity role : ListSequence.fromList(roles)) {
        DirectedAssociationSemantics.removeToMany(role, "permissions", issueViewPermission);
        DirectedAssociationSemantics.createToMany(role, "permissions", newPermission);
      }
      // Commits each permission's relinking separately, so each intermediate commit covers only
      // the roles of one permission.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }

    ListSequence.fromList(issueViewPermissions).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), meta);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

}
