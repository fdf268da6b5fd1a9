/*
 * Holds the defaults edited for a project bundle field (a set of default values and a canBeEmpty
 * flag) and writes them onto a BundleProjectCustomField in apply. Unchanged settings on an
 * existing field are skipped. When the field must not be empty, apply first lets it accept empty
 * values and supplies placeholder null-value text, then flushes. It then queues a background job
 * that fills issues having a null value with the defaults and restores the flag and text.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.ui.master.AbstractDefaultInfo;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleFieldDefaultsInfo extends AbstractDefaultInfo<Entity> {

  private boolean canBeEmpty;

  /**
   * The set drops duplicate entities and keeps no order.
   */
  private final Set<Entity> defaultValues = SetSequence.fromSet(new HashSet<Entity>());

  public BundleFieldDefaultsInfo(String emptyFieldText, boolean canBeEmpty) {
    super(emptyFieldText);
    this.canBeEmpty = canBeEmpty;
  }

  @Override
  public void setDefaultValues(Iterable<Entity> values) {
    // The set's contents are replaced, never merged with what was there before.
    SetSequence.fromSet(defaultValues).clear();
    SetSequence.fromSet(defaultValues).addSequence(Sequence.fromIterable(values));
  }

  @Override
  public Iterable<Entity> getDefaultValues() {
    return defaultValues;
  }

  @Override
  public boolean canBeEmpty() {
    return canBeEmpty;
  }

  public void setCanBeEmpty(boolean value) {
    this.canBeEmpty = value;
  }

  @Override
  public void apply(Entity field) {
    super.apply(field);
    final Entity bundleField = DnqUtils.cast(field, "BundleProjectCustomField");
    // Nothing is written when the field is already persisted, its canBeEmpty equals ours and its
    // stored default values match ours as a set. The sort order of the query does not affect this
    // set comparison.
    if (!EntityOperations.isNew(bundleField) && canBeEmpty == ((Boolean) PrimitiveAssociationSemantics.get(bundleField, "canBeEmpty", Boolean.class, null)).booleanValue() && sameDefaultValues(defaultValues, SetSequence.fromSetWithValues(new HashSet<Entity>(), QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true))))) {
      return;
    }
    ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(bundleField, "BundleProjectCustomField")).setDefaultValues(defaultValues, bundleField);
    // Turning canBeEmpty on now keeps the field accepting null values until the queued job has
    // filled the issues that have none.
    if (!(canBeEmpty)) {
      PrimitiveAssociationSemantics.set(bundleField, "canBeEmpty", true, Boolean.class);
      final boolean shouldClearEmtpyFieldText;
      // Placeholder text like "No <prototype name>" is set only when none exists, and the flag
      // records whether the job must clear it again.
      if (isEmpty((String) PrimitiveAssociationSemantics.get(bundleField, "nullValueText", String.class, null))) {
        PrimitiveAssociationSemantics.set(bundleField, "nullValueText", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleFieldDefaultsInfo.No_{field_prototype_name}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(bundleField, "prototype"), "name", String.class, null)}), String.class);
        shouldClearEmtpyFieldText = true;
      } else {
        shouldClearEmtpyFieldText = false;
      }
      // The flush makes these changes visible before the job runs later in its own transaction.
      DnqUtils.getCurrentTransientSession().flush();
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(bundleField, "ProjectCustomField")).setDefaultValuesToIssuesWithNullValue(bundleField);
              PrimitiveAssociationSemantics.set(bundleField, "canBeEmpty", canBeEmpty, Boolean.class);
              if (shouldClearEmtpyFieldText) {
                PrimitiveAssociationSemantics.set(bundleField, "nullValueText", null, String.class);
              }
            }
          });
        }
      }, "Set default value to " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), field);
    } else {
      // An empty-capable field needs no backfill, so the flag is written directly.
      PrimitiveAssociationSemantics.set(field, "canBeEmpty", canBeEmpty, Boolean.class);
    }
  }

  private static boolean sameDefaultValues(Object value, Object other) {
    // Both arguments are Sets, so equals compares them by their elements.
    return value != null ? value.equals(other) : value == other;
  }

  public static boolean isEmpty(String text) {
    return (text == null) || (text.length() == 0);
  }
}
