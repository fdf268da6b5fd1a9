/*
 * Base for converters that turn an integer custom field into a period field, with subclasses
 * supplying the minute count for each value. convert swaps the field prototype at once and hands
 * the rewriting of existing values to a job. getNewValue maps one old value to a period through
 * the work-time settings.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener;
import jetbrains.charisma.customfields.complex.common.CustomFieldReplaceListenersCollection;
import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter;
import jetbrains.charisma.persistence.customfields.RemovedCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.Period;

public abstract class IntegerToPeriodConverter extends SimpleTypeConverter {

  public IntegerToPeriodConverter() {
  }

  public abstract Integer getValueInMinutes(int value);

  /**
   * Steps run in a fixed order. A removed-prototype record is made from the source before the
   * source is deleted. Project fields and listeners then see the new prototype. Only after the
   * removal is flushed is the job queued to copy values from the removed record to the new
   * prototype.
   */
  public Entity convert(Entity fromCustomFieldPrototype, String reason, Entity originCustomField) {
    assertCanConvert(fromCustomFieldPrototype);
    // The holders let the anonymous job read both prototypes when it runs.
    final Wrappers._T<Entity> fromPrototype = new Wrappers._T<Entity>();
    final Wrappers._T<Entity> toPrototype = new Wrappers._T<Entity>();
    fromPrototype.value = (RemovedCustomFieldPrototypeImpl.constructor(fromCustomFieldPrototype));
    toPrototype.value = (getNewPrototype(fromCustomFieldPrototype));
    createProjectCustomFields(fromCustomFieldPrototype, toPrototype.value);
    for (CustomFieldPrototypeReplaceListener listener : ListSequence.fromList(((CustomFieldReplaceListenersCollection) ServiceLocator.getBean("customFieldPrototypeReplaceListeners")).getListeners())) {
      listener.replace(fromCustomFieldPrototype, toPrototype.value);
    }
    EntityOperations.remove(fromCustomFieldPrototype);
    // Flushing writes the new prototype, project fields and removal out before the job is
    // registered against the new prototype.
    DnqUtils.getCurrentTransientSession().flush();
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      public void run() {
        doConvert(fromPrototype.value, toPrototype.value);
      }
    }, reason, toPrototype.value, originCustomField);
    return toPrototype.value;
  }

  protected Period getNewValue(Object value) {
    Integer minutes = getValueInMinutes((Integer) value);
    // Negative minute counts become no value; zero still maps to a period.
    if (minutes < 0) {
      return null;
    }
    return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getPeriod(minutes, (Entity) ServiceLocator.getBean("workTimeSettings"));
  }
}
