/*
 * Migration that switches every custom field prototype whose typeName is the BuildFieldType class
 * name to the SingleBuildFieldType class name. apply queries the matching prototypes, sets the new
 * typeName on each, flushes the session and then records the refactoring as applied on the root's
 * ApplicationMetaData.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameBuildFieldType extends Refactoring {
  public RefactoringRenameBuildFieldType() {
    super();
  }

  public void apply(Entity root) {
    Iterable<Entity> toEdit = QueryOperations.query("CustomFieldPrototype", new PropertyEqual("typeName", "jetbrains.charisma.customfields.complex.build.BuildFieldType"));
    for (Entity entity : toEdit) {
      PrimitiveAssociationSemantics.set(entity, "typeName", "jetbrains.charisma.customfields.complex.build.SingleBuildFieldType");
    }
    // The flush stores the retyped prototypes before the refactoring is marked as applied.
    DnqUtils.getCurrentTransientSession().flush();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(root, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), root);
  }
}
