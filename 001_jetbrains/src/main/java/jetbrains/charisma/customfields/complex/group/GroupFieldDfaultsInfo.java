/*
 * Holds the default group values and the can-be-empty setting for a group custom field, and writes
 * both onto a field entity when apply is called. Callers fill the set through setDefaultValues and
 * the flag through the constructor or setCanBeEmpty; apply reads both as they stand when it is
 * called. When the field must not be empty, apply also queues a background job that gives issues
 * whose value is null the defaults.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.ui.master.AbstractDefaultInfo;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class GroupFieldDfaultsInfo extends AbstractDefaultInfo<Entity> {
  private boolean canBeEmpty;
  /**
   * Backed by a HashSet, so an entity passed twice is kept once; the field is final and only its
   * contents change.
   */
  private final Set<Entity> defaultValues = SetSequence.fromSet(new HashSet<Entity>());

  public GroupFieldDfaultsInfo(String emptyFieldText, boolean canBeEmpty) {
    super(emptyFieldText);
    this.canBeEmpty = canBeEmpty;
  }

  public void setDefaultValues(Iterable<Entity> values) {
    SetSequence.fromSet(defaultValues).clear();
    SetSequence.fromSet(defaultValues).addSequence(Sequence.fromIterable(values));
  }

  /**
   * Returns the internal set itself, so a later setDefaultValues call shows through a result
   * obtained earlier.
   */
  public Iterable<Entity> getDefaultValues() {
    return defaultValues;
  }

  public boolean canBeEmpty() {
    return canBeEmpty;
  }

  public void setCanBeEmpty(boolean value) {
    this.canBeEmpty = value;
  }

  public void apply(final Entity field) {
    super.apply(field);
    Entity groupField = (Entity) DnqUtils.cast(field, "GroupProjectCustomField");
    ((GroupProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(groupField, "GroupProjectCustomField")).setDefaultValues(defaultValues, groupField);

    // For a field that must not be empty, the flag is first written as true and the session is
    // flushed before the job is queued; the final write below then stores false. When canBeEmpty
    // is true this block is skipped and only that final write happens.
    if (!(canBeEmpty)) {
      PrimitiveAssociationSemantics.set(field, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
      DnqUtils.getCurrentTransientSession().flush();
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          // The queued job does its update inside its own _Txn.run block rather than in the
          // session that apply runs in.
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setDefaultValuesToIssuesWithNullValue(field);
            }
          });
        }
      }, "Set default values to field " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), field);
    }
    PrimitiveAssociationSemantics.set(groupField, "canBeEmpty", Boolean.valueOf(this.canBeEmpty), Boolean.class);
  }
}
