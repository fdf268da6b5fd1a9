/*
 * Copies the aliases of each configured supplied field onto its prototype's aliases property, then
 * records the refactoring in the metadata entity. The field list comes from setFields and is read
 * by apply, so it has to be set before apply runs.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAliasesForCustomFields extends Refactoring {
  /**
   * Injected through setFields; apply iterates over it as given.
   */
  private List<BaseSuppliedField> myFields;

  public RefactoringAliasesForCustomFields() {
  }

  public void apply(Entity metaDataEntity) {
    for (BaseSuppliedField field : ListSequence.fromList(getFields())) {
      // A field with null aliases leaves its prototype's current aliases untouched.
      if (field.getAliases() != null) {
        PrimitiveAssociationSemantics.set(field.getPrototype(), "aliases", field.getAliases(), String.class);
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaDataEntity);
  }

  public List<BaseSuppliedField> getFields() {
    return myFields;
  }

  public void setFields(List<BaseSuppliedField> value) {
    myFields = value;
  }
}
