/*
 * Finds every bundle custom field defaults entity whose default values include a field about to be
 * deleted, and reports one problem per such entity. Each entity is classified as either a problem
 * that must be resolved or one that need not be, depending on whether removing the field would
 * leave a required, auto-attached prototype without any default.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class DefaultsFieldDeleteChecker extends DeleteFieldChecker {
  @Override
  public List<? extends DeleteFieldProblem> getDeleteFieldProblems(final Entity field) {
    final List<DefaultPrototypeValueProblem> problems = ListSequence.fromList(new ArrayList<DefaultPrototypeValueProblem>());
    // Scans all BundleCustomFieldDefaults and keeps those whose ordered defaultValues contain the
    // field.
    for (Entity cfDefault : Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("BundleCustomFieldDefaults")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(QueryOperations.query(AssociationSemantics.<Entity>getToMany(it, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)), field);
      }
    })) {
      // the field is the only default value of an auto-attached prototype that cannot be empty
      if (!((Boolean) PrimitiveAssociationSemantics.get(cfDefault, "canHaveNullValue", Boolean.class, true)) && (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cfDefault, "prototype"), "autoAttached", Boolean.class, false) && QueryOperations.isEmpty(QueryOperations.query(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(cfDefault, "defaultValues")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !EntityOperations.equals(it, field);
        }
      }), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)))) {
        // The problem class names are used exactly as declared.
        ListSequence.fromList(problems).addElement(new NesessaryDefaultPrototypeValueProblem(field, cfDefault));
      } else {
        ListSequence.fromList(problems).addElement(new NotNesessaryDefaultPrototypeValueProblem(field, cfDefault));
      }
    }
    return problems;
  }
}
