/*
 * Migration that turns the Version entities linked from issues through affectsVersions and
 * fixVersions into values of two supplied version fields fetched from the ServiceLocator. apply
 * installs both fields in every project and inserts every old version name through the
 * affected-versions field. Then, in batches, it copies each issue's accepted versions into new
 * field values and clears both links. It then empties each project's versions link, deletes the
 * Version entities in batches and records the refactoring on the root's ApplicationMetaData. It
 * flushes the session between stages, so each stage sees the writes of the one before.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.Or;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringVersionsSuppliedFields extends Refactoring {
  private static final String AFFECTS_VERSION_LINK_NAME = "affectsVersions";
  private static final String FIX_VERSION_LINK_NAME = "fixVersions";

  public RefactoringVersionsSuppliedFields() {
    super();
  }

  public void apply(final Entity root) {
    // Each field goes through its own install step, including the rename of any clashing
    // prototype, before any values or issues are touched.
    insatallToProjects((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions"));
    insatallToProjects((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions"));

    Iterable<Entity> oldEntities = QueryOperations.queryGetAll("Version");
    // All versions are copied into a list, and that whole list is passed to insertMissingValues
    // below.
    oldEntities = Sequence.fromIterable(oldEntities).toListSequence();
    DnqUtils.getCurrentTransientSession().flush();
    ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).insertMissingValues("name", oldEntities);
    DnqUtils.getCurrentTransientSession().flush();
    // Each call takes up to amount issues that have either link set. processField clears both
    // links, so handled issues drop out of the query and the next call picks up the rest.
    doUnit("Processed %d issues", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer amount) {
        Iterable<Entity> issues = QueryOperations.query("Issue", new Or(new LinkNotNull(AFFECTS_VERSION_LINK_NAME), new LinkNotNull(FIX_VERSION_LINK_NAME)));
        issues = Sequence.fromIterable(QueryOperations.take(issues, amount)).toListSequence();
        for (Entity issue : Sequence.fromIterable(issues)) {
          // Both links are processed for each issue, so no issue stays in the batch query after
          // its turn.
          processField(issue, (IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions"), AFFECTS_VERSION_LINK_NAME);
          processField(issue, (IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions"), FIX_VERSION_LINK_NAME);
        }
        return QueryOperations.getSize(issues);
      }
    });
    DnqUtils.getCurrentTransientSession().flush();
    // Every project's versions link is emptied before the Version entities are deleted.
    for (Entity project : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Project"))).toListSequence()) {
      DirectedAssociationSemantics.clearToMany(project, "versions");
    }
    DnqUtils.getCurrentTransientSession().flush();
    // Deletion is batched the same way. The query is rerun on each call, and removed versions drop
    // out of its results.
    doUnit("Deleted %d versions", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer amount) {
        Iterable<Entity> old = QueryOperations.queryGetAll("Version");
        old = Sequence.fromIterable(QueryOperations.take(old, amount)).toListSequence();
        for (Entity entity : Sequence.fromIterable(old)) {
          EntityOperations.remove(entity);
        }
        return QueryOperations.getSize(old);
      }
    });
    DnqUtils.getCurrentTransientSession().flush();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(root, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), root);
    // The second flush stores the applied-refactoring record.
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * New values are built from the names of the old versions that checkValue accepts for the issue,
   * and rejected versions are dropped. All the values are set at once through the prototype of the
   * project field, and then the old link is cleared. For example, if an issue links v1 and v2 and
   * only v1 passes, it ends with a single new value named v1.
   */
  private void processField(Entity issue, IssueVersionsSuppliedField suppliedField, String linkName) {
    Iterable<Entity> oldValues = AssociationSemantics.getToMany(issue, linkName);
    List<Object> newValues = ListSequence.fromList(new ArrayList<Object>());
    // The project field comes from the issue's project, using the same getProjectField call as
    // installation.
    Entity projectField = suppliedField.getProjectField(AssociationSemantics.getToOne(issue, "project"), true);
    for (Entity value : oldValues) {
      if (suppliedField.checkValue(issue, value)) {
        String valueName = (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null);
        ListSequence.fromList(newValues).addElement(suppliedField.createValueFromString(projectField, valueName, true));
      }
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "prototype"), "CustomFieldPrototype")).setValues(issue, newValues, AssociationSemantics.getToOne(projectField, "prototype"));
    // The link is cleared after setValues, so the issue leaves the batch query once both of its
    // links are handled.
    DirectedAssociationSemantics.clearToMany(issue, linkName);
  }

  /**
   * The flush stores a rename before getProjectField runs for each project in a list copy of all
   * projects.
   */
  private void insatallToProjects(IssueVersionsSuppliedField sField) {
    renameExistingCustomFieldPrototype(sField);
    DnqUtils.getCurrentTransientSession().flush();
    for (Entity project : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Project"))).toListSequence()) {
      sField.getProjectField(project, true);
    }
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * A prototype that already holds the field's name but has another custom field type is renamed.
   * The new name is the base name plus 2, then 3 and so on, until findPrototype finds nothing. A
   * prototype of the matching type stays as it is.
   */
  private void renameExistingCustomFieldPrototype(IssueVersionsSuppliedField sField) {
    String fieldNameBase = sField.getFieldName();
    String fieldName = fieldNameBase;
    Entity oldPrototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
    if (!(EntityOperations.equals(oldPrototype, null))) {
      if (notEqualNullSafe(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(oldPrototype, "AbstractCustomFieldPrototype")).getType(oldPrototype), sField.getCustomFieldType())) {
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
   * True when the values differ. Two nulls count as equal, and null against a non-null value
   * counts as different.
   */
  private static boolean notEqualNullSafe(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }
}
