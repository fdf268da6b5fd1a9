/*
 * Stores one comparable value per issue as a primitive property on the entity, and filters issues
 * by that property. Every method finds the property name the same way: it takes the prototype's
 * persistent class as AbstractCustomFieldPrototypeImpl and calls getId(prototype). setValue and
 * getValue write and read that property directly. filterIssues and rangeFilterIssues query
 * entities of type "Issue" by equality or by range on it. Project-level fields for this type come
 * from SimpleProjectCustomFieldImpl.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

/**
 * V must be Comparable so that rangeFilterIssues can order values between two bounds.
 */
public abstract class SimpleComparableCustomFieldType<V extends Comparable> extends SimpleCustomFieldType<Entity, V> {

  @Override
  public void setValue(final Entity e, final Entity prototype, final V value) {
    // The prototype id is used as the property name, so each prototype gets its own column on the
    // issue entity.
    PrimitiveAssociationSemantics.set(e, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), value);
  }

  @Override
  public V getValue(final Entity e, final Entity prototype) {
    // The cast to V is unchecked and erased, so a stored value of another type only fails later,
    // where the caller uses it as V.
    return (V) PrimitiveAssociationSemantics.get(e, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), null);
  }

  @Override
  public Iterable<Entity> filterIssues(final Iterable<Entity> issues, final Entity prototype, final V value) {
    // Matches only issues whose property equals value exactly.
    return QueryOperations.query(issues, "Issue", new PropertyEqual(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), value));
  }

  /**
   * Both bounds must be non-null, as annotated; PropertyRange selects issues whose property lies
   * between left and right.
   */
  public Iterable<Entity> rangeFilterIssues(final Iterable<Entity> issues, final Entity prototype, final @NotNull V left, final @NotNull V right) {
    return QueryOperations.query(issues, "Issue", new PropertyRange(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), left, right));
  }

  @Override
  public FieldValueRenderer<V> getValueRenderer(final String nullValueText) {
    // A plain renderer that receives the caller's placeholder text for the empty case.
    return new FieldValueRenderer<V>(nullValueText);
  }

  @Override
  protected Entity createProjectCustomField(final Entity project, final Entity prototype) {
    return SimpleProjectCustomFieldImpl.constructor(project, prototype);
  }
}
