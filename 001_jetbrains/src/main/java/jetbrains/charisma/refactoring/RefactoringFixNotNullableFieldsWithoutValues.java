/*
 * Fills in default values on issues for project fields that are not allowed to be empty. For each
 * such field, the field's type narrows the project's issues through filterIssues, using a null
 * value argument. Every issue it returns then gets the field's default values. The session is
 * flushed before the refactoring is marked as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixNotNullableFieldsWithoutValues extends Refactoring {
  public RefactoringFixNotNullableFieldsWithoutValues() {
  }

  public void apply(Entity rootEntity) {
    // The filter keeps every field whose canBeEmpty is not equal to true. The result is copied to
    // a list before any issue is modified.
    for (Entity fields : Sequence.fromIterable(QueryOperations.query(null, "ProjectCustomField", new UnaryNot(new PropertyEqual("canBeEmpty", true)))).toListSequence()) {
      // The base query is all issues linked to this field's project. The field's prototype and a
      // null value are then passed to the type's filterIssues.
      Iterable<Entity> issuesToProcess = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(fields, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(fields, "prototype")).filterIssues(QueryOperations.query(null, "Issue", new LinkEqual("project", AssociationSemantics.getToOne(fields, "project"))), AssociationSemantics.getToOne(fields, "prototype"), null);
      for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(fields, "prototype"), "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fields, "ProjectCustomField")).getDefaultValues(fields), AssociationSemantics.getToOne(fields, "prototype"));
      }
    }

    // Flushing first stores the new values before the applied marker is written.
    DnqUtils.getCurrentTransientSession().flush();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(rootEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), rootEntity);
  }
}
