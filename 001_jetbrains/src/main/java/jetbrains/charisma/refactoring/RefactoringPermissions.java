/*
 * Rewrites role permissions around the set-assignee permission. Every role holding UPDATE_ISSUE
 * also gets PRIVATE_READ_ISSUE. Every role holding SET_ASSIGNEE_ISSUE gets PRIVATE_UPDATE_ISSUE in
 * its place. The SET_ASSIGNEE_ISSUE permission entity is then removed. Custom field prototypes
 * missing a read or write permission get both set to the private ones.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringPermissions extends Refactoring {
  public RefactoringPermissions() {
  }

  public void apply(Entity metadata) {
    final Entity privateRead = PermissionImpl.PRIVATE_READ_ISSUE.get();
    final Entity updateIssue = PermissionImpl.UPDATE_ISSUE.get();
    final Entity privateUpdate = PermissionImpl.PRIVATE_UPDATE_ISSUE.get();
    for (final Entity role : Sequence.fromIterable(QueryOperations.queryGetAll("Role"))) {
      // The permission is recognised by its stored enum constant name, so it does not need to be
      // loaded as an enum value.
      Sequence.fromIterable(AssociationSemantics.getToMany(role, "permissions")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return "SET_ASSIGNEE_ISSUE".equals(PrimitiveAssociationSemantics.get(it, "__ENUM_CONST_NAME__", null)) || EntityOperations.equals(it, updateIssue);
        }
      }).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          if (EntityOperations.equals(it, updateIssue)) {
            // Only adds, so UPDATE_ISSUE stays on the role.
            DirectedAssociationSemantics.createToMany(role, "permissions", privateRead);
          } else {
            DirectedAssociationSemantics.createToMany(role, "permissions", privateUpdate);
            // The set-assignee permission is taken from the role once its replacement has been
            // added.
            DirectedAssociationSemantics.removeToMany(role, "permissions", it);
          }
        }
      });
    }
    // Removes the first permission with that enum name, after the loop has detached it from every
    // role.
    EntityOperations.remove(QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("Permission")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return "SET_ASSIGNEE_ISSUE".equals(PrimitiveAssociationSemantics.get(it, "__ENUM_CONST_NAME__", null));
      }
    })));


    // The prototype list is copied before the loop changes the prototypes' links.
    for (Entity pcf : Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).toListSequence()) {
      // If only one of the two permissions is missing, the one that is present is also
      // overwritten, so both end up as the private permissions.
      if (EntityOperations.equals(AssociationSemantics.getToOne(pcf, "readPermission"), null) || EntityOperations.equals(AssociationSemantics.getToOne(pcf, "writePermission"), null)) {
        DirectedAssociationSemantics.setToOne(pcf, "readPermission", privateRead);
        DirectedAssociationSemantics.setToOne(pcf, "writePermission", privateUpdate);
      }
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metadata, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metadata);
  }
}
