/*
 * Base converter for moving simple custom field values when a field's prototype changes.
 * Subclasses supply `getNewValue` for a single value. `getIssues` selects every issue whose
 * property named by the prototype id is set.
 */
package jetbrains.charisma.customfields.simple.common;

import java.util.Collections;

import jetbrains.charisma.customfields.complex.common.ChangingPrototypeCustomFieldConverter;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyNotNull;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class SimpleTypeConverter extends ChangingPrototypeCustomFieldConverter {

  public SimpleTypeConverter() {
    super();
  }

  @Override
  public Iterable<Object> getNewValues(Iterable<Object> oldValues) {
    // Only the first old value is converted. A null first value produces an empty result instead
    // of calling `getNewValue`.
    Object oldValue = Sequence.fromIterable(oldValues).first();
    if (oldValue == null) {
      return Sequence.fromIterable(Collections.emptyList());
    }
    return Sequence.singleton(getNewValue(oldValue));
  }

  protected abstract Object getNewValue(Object oldValue);

  @Override
  protected Iterable<Entity> getIssues(final Entity prototype) {
    // The property name is the prototype's id, so issues with no value for this field are not
    // returned.
    return QueryOperations.query(QueryOperations.queryGetAll("Issue"), "Issue", new PropertyNotNull(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype)));
  }
}
