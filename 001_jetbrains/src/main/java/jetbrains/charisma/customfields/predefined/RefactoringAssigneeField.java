/*
 * Moves assignment data from the issue's assignee link and the project assignee lists into the
 * assignee supplied field. The order inside apply matters. First, a conflicting prototype with the
 * field's name is renamed. Then the field is attached to every project, the project's individual
 * and group assignees are copied into its user bundle, and the old project links are cleared.
 * Issue assignees are then moved in batches. Flushes between steps make each step's writes visible
 * to the next, and the refactoring is recorded last.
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
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAssigneeField extends Refactoring {

  @Override
  public void apply(Entity metaDataEntity) {
    // Runs first, so a prototype of another type no longer holds the field name when the field is
    // installed in projects.
    renameExistingCustomFieldPrototype();
    DnqUtils.getCurrentTransientSession().flush();

    installToProjects();

    // Depends on installToProjects, because addValues looks up each project's field without asking
    // for it to be created.
    addValues();
    DnqUtils.getCurrentTransientSession().flush();

    // The callback handles up to amount issues per call and returns how many it handled. Clearing
    // each issue's assignee removes it from the LinkNotNull query, so each call picks up issues
    // not yet moved, and it returns 0 once none are left.
    doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(Integer amount) {
        Iterable<Entity> issues = QueryOperations.query("Issue", new LinkNotNull("assignee"));
        // Copies the page to a list before the loop clears assignees, which would otherwise change
        // the query being iterated.
        issues = Sequence.fromIterable(QueryOperations.take(issues, amount)).toListSequence();
        // Each issue's value is set through the prototype of its own project's assignee field,
        // using the issue's current assignee.
        for (Entity issue : issues) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false), "prototype"), "CustomFieldPrototype")).setValue(issue, AssociationSemantics.getToOne(issue, "assignee"), AssociationSemantics.getToOne(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.getToOne(issue, "project"), false), "prototype"));
          // Cleared only after the value is copied, so the assignee is never lost.
          DirectedAssociationSemantics.setToOne(issue, "assignee", null);
        }
        return QueryOperations.getSize(issues);
      }
    });
    DnqUtils.getCurrentTransientSession().flush();

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
  }

  private void installToProjects() {
    // Lets the prototype defaults accept a null value before the field is attached to projects.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getPrototype(), "defaults"), "canHaveNullValue", Boolean.valueOf(true), Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
    // Copies all projects to a list, then requests each project's field with the create argument
    // set to true.
    for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
      ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, true);
    }
    DnqUtils.getCurrentTransientSession().flush();
  }

  private void renameExistingCustomFieldPrototype() {
    String fieldNameBase = ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getFieldName();
    // Starts from the field's own name and, if that name is taken by a prototype of another type,
    // tries the base name with 2, 3 and so on appended. For example, if base and base2 are both
    // taken, the old prototype is renamed base3. A prototype of the same type keeps its name.
    String fieldName = fieldNameBase;
    Entity oldPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
    if (!EntityOperations.equals(oldPrototype, null) && notEqual(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(oldPrototype, "AbstractCustomFieldPrototype")).getType(oldPrototype), ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getCustomFieldType())) {
      Entity curPrototype = oldPrototype;
      int suffix = 2;
      while (!EntityOperations.equals(curPrototype, null)) {
        fieldName = fieldNameBase + suffix;
        curPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
        suffix++;
      }
      PrimitiveAssociationSemantics.set(oldPrototype, "name", fieldName, String.class);
    }
  }

  private void addValues() {
    for (final Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
      // Assumes installToProjects has already given every project a user project field with a
      // bundle.
      final Entity usersBundle = AssociationSemantics.getToOne(DnqUtils.cast(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, false), "UserProjectCustomField"), "bundle");
      Iterable<Entity> individuals = AssociationSemantics.getToMany(project, "manualAssignees");
      Iterable<Entity> groups = AssociationSemantics.getToMany(project, "assigneeGroups");
      Sequence.fromIterable(individuals).visitAll(new IVisitor<Entity>() {
        public void visit(Entity element) {
          DirectedAssociationSemantics.createToMany(usersBundle, "individuals", element);
        }
      });

      Sequence.fromIterable(groups).visitAll(new IVisitor<Entity>() {
        public void visit(Entity element) {
          DirectedAssociationSemantics.createToMany(usersBundle, "groups", element);
        }
      });

      // All three links are cleared, including assignees, which is not copied into the bundle.
      DirectedAssociationSemantics.clearToMany(project, "assignees");
      DirectedAssociationSemantics.clearToMany(project, "manualAssignees");
      DirectedAssociationSemantics.clearToMany(project, "assigneeGroups");

    }
  }

  /**
   * Null-aware inequality: two nulls are equal, and null differs from any non-null value.
   */
  private static boolean notEqual(Object first, Object second) {
    return ((first != null ?
      !first.equals(second) :
      first != second));
  }


}
