/*
 * Rewrites the issues of a project's bundle-typed custom field so that they hold `to` instead of
 * `from`. The work is done in units through RefactoringUtil.doUnit. The prototype's type and
 * multi-value flag are resolved once, and the unit callback reuses them for every issue it
 * touches.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectFieldsUtil {
  protected static Log log = LogFactory.getLog(ProjectFieldsUtil.class);

  /**
   * projectField's prototype must have a BundleCustomFieldType, or the cast below fails. `to` may
   * be null, which clears the value.
   */
  public static void replaceValueInIssues(final Entity projectField, final Entity from, final Entity to) {
    final Entity prototype = AssociationSemantics.getToOne(projectField, "prototype");

    final BundleCustomFieldType fieldType = (BundleCustomFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    // Computed once and captured by the callback. The trace block only logs it again next to a
    // fresh recomputation.
    final boolean isMultiValued = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isMultivalue(prototype);
    if (log.isTraceEnabled()) {
      log.trace("Test debug. After isMultiValued calculated: " + projectField + " " + AssociationSemantics.getToOne(projectField, "prototype") + " " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.getToOne(projectField, "prototype")) + " (calculated " + isMultiValued + ")");
    }

    // Each call takes at most `count` issues of the project that currently match `from`, rewrites
    // them and returns how many it handled. A processed issue no longer holds `from`, so a later
    // call to the same filter reaches other issues.
    RefactoringUtil.doUnit("%d issues processed", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(Integer count) {
        int amount = 0;
        // toListSequence fixes this batch before the loop changes the values it was filtered on.
        Iterable<Entity> issues = Sequence.fromIterable(QueryOperations.take(fieldType.filterIssuesByValue(AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectField, "project"), "issues"), prototype, from), count)).toListSequence();
        for (final Entity issue : Sequence.fromIterable(issues)) {

          amount++;
          if (isMultiValued) {
            List<Object> values = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValues(issue, prototype)).toListSequence();
            // Multi-valued fields drop `from` and add `to` only if `to` is non-null and absent.
            // For example, [from, X] becomes [X, to], and [from, X, to] becomes [X, to] with no
            // duplicate.
            ListSequence.fromList(values).removeElement(from);
            if (!EntityOperations.equals(to, null) && !(ListSequence.fromList(values).contains(to))) {
              ListSequence.fromList(values).addElement(to);
            }
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, values, prototype);
          } else {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, to, prototype);
          }
        }
        // The count reported to doUnit is the number of issues in this batch.
        return amount;
      }

    }, "");
  }
}
