/*
 * Collects the problems that deleting one bundle value would cause in each project field bound to
 * that value's bundle. For each project field it checks whether the value is among the field's
 * defaults and whether any issue of the project holds it. It picks a "necessary" problem when
 * removal would leave a field that may not be empty with nothing. Multi-value and single-value
 * fields follow different rules. The returned list is empty when nothing is affected.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EmptyFieldDeleteChecker extends DeleteFieldChecker {
  public List<? extends DeleteFieldProblem> getDeleteFieldProblems(Entity field) {
    // Finds the project fields that share the deleted value's bundle. Only these can refer to the
    // value.
    Iterable<Entity> fieldsUsingValue = QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", AssociationSemantics.getToOne(field, "bundle")));
    final List<DeleteFieldProblem> problems = ListSequence.fromList(new ArrayList<DeleteFieldProblem>());
    for (final Entity projectField : Sequence.fromIterable(fieldsUsingValue)) {
      // Unboxing: a null canBeEmpty property would throw NullPointerException here.
      final boolean projectFieldCanBeEmpty = (Boolean) PrimitiveAssociationSemantics.get(projectField, "canBeEmpty", Boolean.class, null);
      // Defaults are sorted by their stored list order, so getFirst below returns the first
      // default.
      final Iterable<Entity> defaultValues = QueryOperations.query(AssociationSemantics.<Entity>getToMany(projectField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true));
      final Entity prototype = AssociationSemantics.getToOne(projectField, "prototype");
      // Asks the prototype's bundle field type which issues of this project hold the deleted
      // value.
      Iterable<Entity> issuesWithValue = ((jetbrains.charisma.customfields.complex.common.BundleCustomFieldType) ((jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl) DnqUtils.<jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype)).filterIssuesByValue(AssociationSemantics.<Entity>getToMany(AssociationSemantics.getToOne(projectField, "project"), "issues"), prototype, field);
      boolean projectFieldIsMultiValued = ((jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl) DnqUtils.<jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(projectField, "prototype")).isMultiValue();
      if (projectFieldIsMultiValued) {
        if (QueryOperations.contains(defaultValues, field)) {
          // The value is a necessary default only when it is the sole default and the field may
          // not be empty. For example, defaults {A} with A deleted would leave no default at all.
          if (QueryOperations.getSize(defaultValues) == 1 && !(projectFieldCanBeEmpty)) {
            ListSequence.fromList(problems).addElement(new NesessaryDefaultValueProblem(field, projectField));
          } else {
            ListSequence.fromList(problems).addElement(new DefaultValueProblem(field, projectField));
          }
        }
        if (!(QueryOperations.isEmpty(issuesWithValue))) {
          // An issue would become empty only if the deleted value is its single value. If any such
          // issue exists and the field may not be empty, the problem is necessary. Otherwise
          // issues just lose one of several values.
          if (!(QueryOperations.isEmpty(Sequence.fromIterable(issuesWithValue).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return Sequence.fromIterable(((jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl) DnqUtils.<jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValues(it, prototype)).count() == 1;
            }
          }))) && !(projectFieldCanBeEmpty)) {
            ListSequence.fromList(problems).addElement(new NesessaryIssueFieldValueProblem(field, projectField));
          } else {
            ListSequence.fromList(problems).addElement(new IssueFieldValueProblem(field, projectField));
          }
        }
      } else
      {
        // For a single-value field the first default is the default. Deleting it always empties
        // the default, so canBeEmpty alone decides which problem is reported.
        if (EntityOperations.equals(QueryOperations.getFirst(defaultValues), field)) {
          if (projectFieldCanBeEmpty) {
            ListSequence.fromList(problems).addElement(new DefaultValueProblem(field, projectField));
          } else {
            ListSequence.fromList(problems).addElement(new NesessaryDefaultValueProblem(field, projectField));
          }
        }
        // Any issue holding the value would be left with none, so again only canBeEmpty chooses
        // the problem kind.
        if (!(QueryOperations.isEmpty(issuesWithValue))) {
          if (projectFieldCanBeEmpty) {
            ListSequence.fromList(problems).addElement(new IssueFieldValueProblem(field, projectField));
          } else {
            ListSequence.fromList(problems).addElement(new NesessaryIssueFieldValueProblem(field, projectField));
          }
        }
      }
    }
    return problems;
  }
}
