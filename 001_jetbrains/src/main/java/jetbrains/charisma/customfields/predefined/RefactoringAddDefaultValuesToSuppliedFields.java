/*
 * Gives the priority, state and type supplied fields a default value where none is set, then
 * records the refactoring as applied. Only prototypes whose type is a SingleBundleFieldType are
 * touched. For each of these, the named default value is looked up in the relevant bundle and
 * appended first to the prototype-level defaults, then to each project-level field instance with
 * an empty default list. Entities that already have defaults, or whose bundle has no value with
 * that name, are left as they are.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAddDefaultValuesToSuppliedFields extends Refactoring {
  public RefactoringAddDefaultValuesToSuppliedFields() {
  }

  public void apply(Entity metaDataEntity) {
    // The three fields are fixed here; other supplied fields are never visited.
    final BaseBundleSuppliedField[] fieldsToRefactor = new BaseBundleSuppliedField[]{((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")), ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")), ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType"))};
    for (BaseBundleSuppliedField field : fieldsToRefactor) {
      final Entity prototype = field.getPrototype();
      // Fields of any other type are skipped entirely, including their project instances below.
      if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof SingleBundleFieldType) {
        final Entity defaults = DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "BundleCustomFieldDefaults");
        // Proceeds only when defaults exist, hold no values yet and have a bundle; the sort inside
        // the query does not affect the emptiness check.
        if (!EntityOperations.equals(defaults, null) && QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(defaults, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))) && !EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), null)) {
          // Takes the first child of the defaults bundle whose name equals the field's default
          // value name; if none matches, the defaults stay empty.
          final Entity defaultValue = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(defaults, "bundle"), "children"), "Field", new PropertyEqual("name", field.getDefaultValueName())));
          if (field != null && !EntityOperations.equals(defaultValue, null)) {
            // Adds the value and bumps the defaults' association order counter by 256, then stores
            // the new counter as the value's element order. For example, a counter of 512 becomes
            // 768, and the value gets 768.
            new _FunctionTypes._return_P0_E0<Comparable>() {
              public Comparable invoke() {
                final Entity addend = defaultValue;
                DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);
                return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
              }
            }.invoke();
          }
        }
        // Visits every project instance of the prototype, whether or not the prototype-level
        // defaults were changed.
        for (Entity instance : Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances"))) {
          final Entity projectField = DnqUtils.cast(instance, "BundleProjectCustomField");
          if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(projectField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)))) {
            // The value is looked up in the project field's own bundle, which can differ from the
            // bundle of the prototype defaults.
            final Entity defaultValue = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectField, "bundle"), "children"), "Field", new PropertyEqual("name", field.getDefaultValueName())));
            if (!EntityOperations.equals(defaultValue, null)) {
              new _FunctionTypes._return_P0_E0<Comparable>() {
                public Comparable invoke() {
                  final Entity addend = defaultValue;
                  DirectedAssociationSemantics.createToMany(projectField, "defaultValues", addend);
                  // Same order scheme as above, using the project field's counter and element
                  // order properties.
                  return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(projectField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(projectField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
                }
              }.invoke();
            }
          }
        }
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
  }
}
