/*
 * Implements a custom field type whose values are Entity records drawn from named bundles, and
 * whose per-prototype defaults live in one BundleCustomFieldDefaults entity aggregated under the
 * prototype's "defaults" link. setDefaults reads a string map with keys "defaultBundle" and
 * "attachBundlePolicy" and creates, updates or removes that entity. getDefaults turns the entity
 * back into the same two keys. checkAutoAttachedConstraints rejects defaults that lack a live
 * bundle, unless the policy is 2. Values are ordered by their "ordinal" property, and subclasses
 * supply value selection, keys and bundle creation.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BundleCustomFieldType<V> extends CustomFieldType<Entity, V> {

  @Override
  public V createValueFromString(String s) {
    // No string parsing is done for bundle values, so this always yields null.
    return null;
  }

  @Override
  protected AloneCustomField createAloneCustomField() {
    return new ParserAloneBundleField<>(this);
  }

  @Override
  public void setDefaults(Entity prototype, Map<String, String> defaultsMap) {
    if (MapSequence.fromMap(defaultsMap).containsKey("defaultBundle")) {
      String bundleName = (String) MapSequence.fromMap(defaultsMap).get("defaultBundle");
      // An empty or null name is not looked up; it goes to the else branch and drops the defaults
      // entity.
      if (bundleName != null && bundleName.length() > 0) {
        // Takes the first FieldBundle whose "name" equals the requested name, or null when none
        // matches.
        Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", (String) MapSequence.fromMap(defaultsMap).get("defaultBundle"))));
        if (EntityOperations.equals(bundle, null)) {
          // The prototype is attached to the validation error only while it is not removed; a
          // removed prototype gets a message-only error.
          throw EntityOperations.isRemoved(prototype) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundleName + "]")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't find enumeration with name [" + bundleName + "]", (TransientEntity) prototype));
        }
        Entity defaults = DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "BundleCustomFieldDefaults");
        if (EntityOperations.equals(defaults, null)) {
          // With no defaults entity yet, a new one bound to the found bundle is created and
          // aggregated, with "prototype" as its back link.
          AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", BundleCustomFieldDefaultsImpl.constructor(bundle));
        } else {
          DirectedAssociationSemantics.setToOne(defaults, "bundle", bundle);
        }
      } else {
        Entity defaults = AssociationSemantics.getToOne(prototype, "defaults");
        if (!EntityOperations.equals(defaults, null)) {
          // The early return means any "attachBundlePolicy" in the same map is ignored once the
          // defaults are removed.
          EntityOperations.remove(defaults);
          return;
        }
      }
    }
    // Policies "0" and "1" only update an existing defaults entity and never create one. Policy
    // "2" creates the entity if missing, or otherwise unbinds its bundle and empties its default
    // values. Any other string changes nothing.
    if (MapSequence.fromMap(defaultsMap).containsKey("attachBundlePolicy")) {
      String attachBundlePolicyParam = (String) MapSequence.fromMap(defaultsMap).get("attachBundlePolicy");
      // The holder lets the branch below replace the entity while the anonymous function still
      // reads the current value.
      final Wrappers._T<Entity> existingDefaults = new Wrappers._T<Entity>(DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "BundleCustomFieldDefaults"));
      if (!EntityOperations.equals(existingDefaults.value, null)) {
        if (equalValues(attachBundlePolicyParam, "0")) {
          PrimitiveAssociationSemantics.set(existingDefaults.value, "attachBundlePolicy", Byte.valueOf((byte) 0), Byte.class);
        } else if (equalValues(attachBundlePolicyParam, "1")) {
          PrimitiveAssociationSemantics.set(existingDefaults.value, "attachBundlePolicy", Byte.valueOf((byte) 1), Byte.class);
        }
      }
      // Example: {"attachBundlePolicy":"2"} on a prototype without defaults yields a new defaults
      // entity with no bundle and policy 2.
      if (equalValues(attachBundlePolicyParam, "2")) {
        if (EntityOperations.equals(existingDefaults.value, null)) {
          existingDefaults.value = BundleCustomFieldDefaultsImpl.constructor();
          AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", existingDefaults.value);
        } else {
          DirectedAssociationSemantics.setToOne(existingDefaults.value, "bundle", null);
          new _FunctionTypes._return_P0_E0<Comparable>() {
            public Comparable invoke() {
              // Clearing the list and resetting its order counter to 0 together leaves the ordered
              // default-value list consistent and empty.
              DirectedAssociationSemantics.clearToMany(existingDefaults.value, "defaultValues");
              return PrimitiveAssociationSemantics.set(existingDefaults.value, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.valueOf(0), Integer.class);
            }
          }.invoke();
        }
        PrimitiveAssociationSemantics.set(existingDefaults.value, "attachBundlePolicy", Byte.valueOf((byte) 2), Byte.class);
      }
    }
  }

  @Override
  public Map<String, String> getDefaults(Entity prototype) {
    Entity defaults = DnqUtils.cast(AssociationSemantics.getToOne(prototype, "defaults"), "BundleCustomFieldDefaults");
    // The map keeps insertion order and is empty when the prototype has no defaults entity.
    Map<String, String> defaultsMap = MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false));
    if (!EntityOperations.equals(defaults, null)) {
      // A policy that was never stored reads as 0, so the string "0" is returned.
      MapSequence.fromMap(defaultsMap).put("attachBundlePolicy", String.valueOf((Object) PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0))));
      MapSequence.fromMap(defaultsMap).put("defaultBundle", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "bundle"), "name", String.class, null));
    }
    return defaultsMap;
  }

  @Override
  public void checkAutoAttachedConstraints(Entity defaults) {
    Entity bundle = null;
    if (DnqUtils._instanceOf(defaults, "BundleCustomFieldDefaults")) {
      Entity bundleDefaults = DnqUtils.cast(defaults, "BundleCustomFieldDefaults");
      // The (byte) 2 boxes to Byte, so equals matches a stored Byte 2. Policy 2 needs no bundle
      // and passes without checks.
      if (equalValues(PrimitiveAssociationSemantics.get(bundleDefaults, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0)), (byte) 2)) {
        return;
      }
      // A bundle that is linked but already removed is treated as missing.
      if (!EntityOperations.equals(AssociationSemantics.getToOne(bundleDefaults, "bundle"), null) && !EntityOperations.isRemoved(AssociationSemantics.getToOne(bundleDefaults, "bundle"))) {
        bundle = AssociationSemantics.getToOne(bundleDefaults, "bundle");
      }
    } else if (!EntityOperations.equals(defaults, null)) {
      // For a defaults entity of another type, the "bundle" link is read directly with no removal
      // check.
      bundle = AssociationSemantics.getToOne(defaults, "bundle");
    }
    if (bundle == null) {
      // The localized "bundle is required" error carries the defaults entity only when it is not
      // removed.
      throw EntityOperations.isRemoved(defaults) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldType.Bundle_is_required", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldType.Bundle_is_required", new Object[]{}), (TransientEntity) defaults));
    }
  }

  @Override
  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return BundleProjectCustomFieldImpl.constructor(project, prototype);
  }

  @Override
  public int compare(Object val1, Object val2) {
    // Both values are cast to Field and compared by "ordinal". For example, ordinals 3 and 5 give
    // -1, and equal ordinals give 0.
    int ord1 = (Integer) PrimitiveAssociationSemantics.get(DnqUtils.cast(val1, "Field"), "ordinal", Integer.class, null);
    int ord2 = (Integer) PrimitiveAssociationSemantics.get(DnqUtils.cast(val2, "Field"), "ordinal", Integer.class, null);
    if (ord1 > ord2) {
      return 1;
    } else if (ord1 < ord2) {
      return -1;
    }
    return 0;
  }

  public abstract Iterable<Entity> selectValues(Iterable<Entity> iterable, Entity entity);

  public abstract String getKey();

  public abstract Iterable<String> getTreeKeys();

  public abstract Entity createBundle(String name);

  public Iterable<Entity> filterIssuesByValue(Iterable<Entity> issues, Entity prototype, Entity value) {
    // The link name is the prototype's id, so this keeps the issues whose link of that name points
    // at the given value.
    return QueryOperations.query(issues, "Issue", new LinkEqual(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), value));
  }

  private static boolean equalValues(Object value, Object other) {
    // This is a null-safe equals: two nulls are equal, and null never equals a non-null value.
    return value != null ? value.equals(other) : value == other;
  }
}
