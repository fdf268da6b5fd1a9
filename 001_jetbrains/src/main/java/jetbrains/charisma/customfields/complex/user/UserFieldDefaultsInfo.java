/*
 * Collects default settings for a user-valued project field and writes them to that field in
 * apply. Callers set the default users and canBeEmpty first, then call apply with the field. When
 * the field must not be empty, a job from the userActionJobContainer later fills the issues that
 * have no value. That job runs in its own transaction, after the current changes have been
 * flushed.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.LinkedHashSet;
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

/**
 * Default settings for a user-valued custom field: the default users and whether the field may be
 * left empty.
 */
public class UserFieldDefaultsInfo extends AbstractDefaultInfo<Entity> {
  private boolean canBeEmpty;
  /**
   * A LinkedHashSet keeps the order values were given and drops repeats, so setting A, B, A stores
   * A, B.
   */
  private final Set<Entity> defaultValues = SetSequence.fromSet(new LinkedHashSet<Entity>());

  public UserFieldDefaultsInfo(String emptyFieldText, boolean canBeEmpty) {
    super(emptyFieldText);
    this.canBeEmpty = canBeEmpty;
  }

  public void setDefaultValues(Iterable<Entity> values) {
    // Replaces rather than adds: earlier defaults are cleared first.
    SetSequence.fromSet(defaultValues).clear();
    SetSequence.fromSet(defaultValues).addSequence(Sequence.fromIterable(values));
  }

  public Iterable<Entity> getDefaultValues() {
    // The live set is returned, not a copy, so a later setDefaultValues call changes what callers
    // already hold.
    return defaultValues;
  }

  public boolean canBeEmpty() {
    return canBeEmpty;
  }

  public void setCanBeEmty(boolean value) {
    this.canBeEmpty = value;
  }

  /**
   * Stores the defaults on the user field; when it must not be empty, a job first fills the issues
   * that have no value.
   */
  public void apply(final Entity field) {
    super.apply(field);
    Entity userField = DnqUtils.cast(field, "UserProjectCustomField");
    ((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(userField, "UserProjectCustomField")).setDefaultValues(defaultValues, userField);
    if (!(canBeEmpty)) {
      PrimitiveAssociationSemantics.set(field, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
      // Flushing saves the pending changes, including the new defaults, before the job that reads
      // them is handed over.
      DnqUtils.getCurrentTransientSession().flush();
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          // The job body opens its own transaction, because it runs outside the one apply was
          // called in.
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setDefaultValuesToIssuesWithNullValue(field);
            }
          });
        }
      }, "Set default values to field " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), field);
    }
    // Written last, after any job is queued, so the field ends up with the value held here.
    PrimitiveAssociationSemantics.set(userField, "canBeEmpty", Boolean.valueOf(canBeEmpty), Boolean.class);
  }
}
