/*
 * A one-time data refactoring that fills in the emptiness settings on existing custom-field
 * entities and then records itself as applied. Non-bundle project fields get canBeEmpty set to
 * true. Non-bundle defaults get canHaveNullValue set to true. Project fields without a
 * nullValueText get the localized "Undefined" text.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAddEmptyFieldProperty extends Refactoring {
  @Override
  public void apply(Entity metaData) {
    // Bundle project fields are subtracted from all project fields, so only non-bundle ones are
    // changed by this step.
    Sequence.fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("ProjectCustomField"), QueryOperations.queryGetAll("BundleProjectCustomField"))).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
      }
    });

    // The same subtraction applies to defaults: BundleCustomFieldDefaults entities keep their
    // current canHaveNullValue.
    Sequence.fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("CustomFieldDefaults"), QueryOperations.queryGetAll("BundleCustomFieldDefaults"))).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "canHaveNullValue", Boolean.valueOf(true), Boolean.class);
      }
    });

    // Matches project fields of any kind whose nullValueText is null. Fields that already have a
    // text keep it.
    Sequence.fromIterable(QueryOperations.query(null, "ProjectCustomField", new PropertyEqual("nullValueText", (Comparable) null))).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity it) {
        // The text is resolved through the localizer at the time the refactoring runs, and that
        // string is what gets stored.
        PrimitiveAssociationSemantics.set(it, "nullValueText", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RefactoringAddEmptyFieldProperty.Undefined", new Object[0]), String.class);
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }
}
