/*
 * Upgrade step that gives READ_WORK_ITEM to roles with PRIVATE_READ_ISSUE. Roles that also hold
 * PRIVATE_UPDATE_ISSUE get UPDATE_WORK_ITEM as well. It works in batches via doUnit before
 * recording itself as applied and committing.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAddWorkItemPermissions extends Refactoring {

  @Override
  public void apply(Entity applicationMetaData) {
    this.doUnit("Processed %d roles", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // Roles that already have READ_WORK_ITEM are excluded, and a role leaves this result once
        // it is given READ_WORK_ITEM, so repeated batches shrink to 0.
        List<Entity> roles = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "Role", new And(new LinkEqual("permissions", PermissionImpl.PRIVATE_READ_ISSUE.get()), new UnaryNot(new LinkEqual("permissions", PermissionImpl.READ_WORK_ITEM.get())))), count)).toListSequence();
        for (Entity role : ListSequence.fromList(roles)) {
          DirectedAssociationSemantics.createToMany(role, "permissions", PermissionImpl.READ_WORK_ITEM.get());
          // A role with PRIVATE_READ_ISSUE and PRIVATE_UPDATE_ISSUE gets both work-item
          // permissions; one with only PRIVATE_READ_ISSUE gets just READ_WORK_ITEM. A role that
          // already had READ_WORK_ITEM is never selected, so it gains no UPDATE_WORK_ITEM here.
          if (QueryOperations.contains(AssociationSemantics.getToMany(role, "permissions"), PermissionImpl.PRIVATE_UPDATE_ISSUE.get())) {
            DirectedAssociationSemantics.createToMany(role, "permissions", PermissionImpl.UPDATE_WORK_ITEM.get());
          }
        }
        return QueryOperations.getSize(roles);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), applicationMetaData);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }
}
