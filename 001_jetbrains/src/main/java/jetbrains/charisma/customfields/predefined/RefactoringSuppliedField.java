/*
 * Configurable migration that replaces an issue's to-one link to a separate entity type with a
 * supplied custom field. The caller sets the new field, the old link name, the old entity type and
 * the property that holds each old entity's name, which defaults to "name". apply first moves
 * aside a clashing prototype of another type. It then allows empty values while it installs the
 * field in every project and inserts the old entities as values, and moves each old entity's
 * issues over in batches. Finally it restores the non-empty rule if the prototype had it and
 * records the refactoring. deleteOldEntities is separate and is not called by apply.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringSuppliedField extends Refactoring {
  /**
   * Every step of apply goes through this field, so it must be set before apply runs.
   */
  private BaseSuppliedField myNewField;
  /**
   * Name of the link from Issue to the old entity. It is queried for each old value and cleared on
   * every migrated issue.
   */
  private String myOldIssueField;
  private String myOldEntityType;
  private String myOldEntityNameProperty;

  public RefactoringSuppliedField() {
    super();
    // Callers whose old entities keep their label in another property override this with
    // setOldEntityNameProperty.
    setOldEntityNameProperty("name");
  }

  public void apply(final Entity root) {
    // This runs before installation, so a prototype of a different type is moved off the field
    // name before the new field is attached to projects.
    renameExistingCustomFieldPrototype();
    DnqUtils.getCurrentTransientSession().flush();
    // remember the original setting: it is relaxed while values are migrated and restored afterwards
    boolean canBeEmpty = (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getNewField().getPrototype(), "defaults"), "canHaveNullValue", Boolean.class, true);
    installToProjects();
    addValues();
    Iterable<Entity> oldValues = QueryOperations.queryGetAll(getOldEntityType());
    // The query result is copied into a list before the loop, which rewrites issues linked to
    // these entities.
    for (Entity oldValue : Sequence.fromIterable(oldValues).toListSequence()) {
      refactorOldValue(oldValue);
    }
    // Only a prototype that originally forbade empty values is set back. One that allowed them
    // keeps the true value set in installToProjects.
    if (!(canBeEmpty)) {
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(getNewField().getPrototype(), "defaults"), "canHaveNullValue", false, Boolean.class);
      for (Entity project : Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("Project"))) {
        // The project fields created during installation are also marked as not allowed to be
        // empty.
        PrimitiveAssociationSemantics.set(getNewField().getProjectField(project, true), "canBeEmpty", false, Boolean.class);
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(root, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), root);
  }

  protected void refactorOldValue(final Entity oldValue) {
    // The name is read once, before the batches, and each issue mapped for this value uses it.
    final String oldValueName = (String) PrimitiveAssociationSemantics.get(oldValue, getOldEntityNameProperty(), String.class, null);
    // Each call handles at most amount issues and returns how many it handled, which fills the
    // "Processed %d issues" message. refactorIssue clears the old link, so a rerun of the query no
    // longer returns issues that were already processed.
    doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer amount) {
        Iterable<Entity> issues = QueryOperations.query("Issue", new LinkEqual(getOldIssueField(), oldValue));
        // The batch is materialised so the loop does not iterate a live query whose results change
        // as links are cleared.
        issues = Sequence.fromIterable(QueryOperations.take(issues, amount)).toListSequence();
        for (Entity issue : Sequence.<Entity>fromIterable(issues)) {
          refactorIssue(issue, oldValueName, oldValue);
        }
        return QueryOperations.getSize(issues);
      }
    });
  }

  protected void refactorIssue(Entity issue, String oldValueName, Entity oldValue) {
    // The old link is cleared on both branches, so every handled issue leaves the batch query.
    DirectedAssociationSemantics.setToOne(issue, getOldIssueField(), null);
    // An issue whose old value passes checkValue gets the new value under the mapped name. Any
    // other issue falls back to the field's default value.
    if (getNewField().checkValue(issue, oldValue)) {
      getNewField().setValue(issue, getNewField().getNewValueName(oldValueName), true);
    } else {
      getNewField().setDefaultValue(issue);
    }
  }

  /**
   * Removes every entity of the old type and flushes. apply never calls this method.
   */
  protected void deleteOldEntities() {
    for (Entity entity : QueryOperations.queryGetAll(getOldEntityType())) {
      EntityOperations.remove(entity);
    }
    DnqUtils.getCurrentTransientSession().flush();
  }

  public void installToProjects() {
    // Null values are allowed while the field is attached to projects and issues are migrated.
    // apply sets this back to false afterwards if the original setting was false.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(getNewField().getPrototype(), "defaults"), "canHaveNullValue", true, Boolean.class);
    // Projects are iterated from a list copy. The returned project field is discarded, so the call
    // is made only for its effect on each project.
    for (Entity project : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Project"))).toListSequence()) {
      getNewField().getProjectField(project, true);
    }
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * A prototype that already holds the new field's name is moved aside only if its custom field
   * type differs from the new field's type. It is renamed to the base name plus the first free
   * suffix, starting from 2. For example, if the name and the name plus 2 are both taken, the loop
   * tries the name plus 3 and stops at the first name for which findPrototype finds nothing. A
   * prototype of the same type is left as it is.
   */
  private void renameExistingCustomFieldPrototype() {
    String fieldNameBase = getNewField().getFieldName();
    String fieldName = fieldNameBase;
    Entity oldPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
    if (!(EntityOperations.equals(oldPrototype, null))) {
      if (notEqualNullSafe(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(oldPrototype, "AbstractCustomFieldPrototype")).getType(oldPrototype), getNewField().getCustomFieldType())) {
        // move the conflicting prototype to the first free name with a numeric suffix
        Entity curPrototype = oldPrototype;
        int suffix = 2;
        while (!(EntityOperations.equals(curPrototype, null))) {
          fieldName = fieldNameBase + suffix;
          curPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
          suffix++;
        }
        PrimitiveAssociationSemantics.set(oldPrototype, "name", fieldName, String.class);
      }
    }
  }

  /**
   * All old entities and the name property are passed to insertMissingValues. The flush makes the
   * result visible to the issue migration that follows.
   */
  protected void addValues() {
    Iterable<Entity> oldValues = QueryOperations.queryGetAll(getOldEntityType());
    getNewField().insertMissingValues(getOldEntityNameProperty(), Sequence.fromIterable(oldValues).toListSequence());
    DnqUtils.getCurrentTransientSession().flush();
  }

  public BaseSuppliedField getNewField() {
    return myNewField;
  }

  public void setNewField(BaseSuppliedField value) {
    myNewField = value;
  }

  public String getOldIssueField() {
    return myOldIssueField;
  }

  public void setOldIssueField(String value) {
    myOldIssueField = value;
  }

  public String getOldEntityType() {
    return myOldEntityType;
  }

  public void setOldEntityType(String value) {
    myOldEntityType = value;
  }

  public String getOldEntityNameProperty() {
    return myOldEntityNameProperty;
  }

  public void setOldEntityNameProperty(String value) {
    myOldEntityNameProperty = value;
  }

  /**
   * True when the values differ. Two nulls count as equal, and null against a non-null value
   * counts as different.
   */
  private static boolean notEqualNullSafe(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }
}
