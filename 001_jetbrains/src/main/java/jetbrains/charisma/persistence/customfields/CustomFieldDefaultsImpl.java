/*
 * Base persistent behavior for default settings attached to a custom field prototype. New entities
 * allow null values. apply copies the null policy, and any null-value text, onto a project custom
 * field. Before flush, the trigger rejects defaults that forbid null values on an auto-attached
 * prototype when no non-null default exists. getPresentation, hasNonNullDefault and clone throw
 * here and need overriding, and the trigger depends on hasNonNullDefault.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings("UnusedDeclaration")
public class CustomFieldDefaultsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "CustomFieldDefaults";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity __result__ = super._constructor(_entityType_);
    // Nullable by default, which keeps the flush check below from firing until this is turned off.
    PrimitiveAssociationSemantics.set(__result__, "canHaveNullValue", true, Boolean.class);
    return __result__;
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Fails only when all three conditions hold. An unset autoAttached counts as false and an
    // unset canHaveNullValue counts as true. For example, autoAttached true, canHaveNullValue
    // false and no non-null default throws.
    if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "prototype"), "autoAttached", Boolean.class, false) && !((Boolean) PrimitiveAssociationSemantics.get(entity, "canHaveNullValue", Boolean.class, true)) && !(this.hasNonNullDefault(entity))) {
      // For a removed entity the error is built without the entity; otherwise it carries the
      // entity as a TransientEntity.
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldDefaults.You_should_set_non_null_defaults", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldDefaults.You_should_set_non_null_defaults", new Object[0]), (TransientEntity) entity));
    }
  }

  public void apply(Entity projectCustomField, Entity entity) {
    // canBeEmpty is always overwritten, with true when canHaveNullValue is unset.
    PrimitiveAssociationSemantics.set(projectCustomField, "canBeEmpty", (Comparable) PrimitiveAssociationSemantics.get(entity, "canHaveNullValue", Boolean.class, true), Boolean.class);
    // Null-value text is copied only when non-empty, so the project field keeps its own text
    // otherwise.
    if (isNotEmpty((String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null))) {
      PrimitiveAssociationSemantics.set(projectCustomField, "nullValueText", (Comparable) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null), String.class);
    }
  }

  public String getPresentation(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public boolean hasNonNullDefault(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public Entity clone(Entity prototype, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public static Entity constructor() {
    return ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
