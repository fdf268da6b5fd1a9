/*
 * Behaviour for "LocalizableField" entities, which are bundle elements that carry an optional
 * localizedName next to their name. Before a flush, a changed localizedName is trimmed and, if it
 * is still non-empty, checked against character and name rules and against the name and
 * localizedName of every other element in the same bundle. A changed name is checked against the
 * other elements' localizedName. Presentation prefers the localizedName over the name, and copying
 * carries the localizedName across. The static factories look up the instance that run() registers
 * under the type name.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Objects;

import jetbrains.charisma.persistent.Constraints;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LocalizableFieldImpl extends FieldImpl {

  /**
   * Registers this instance under the type name, which is the key the static factories pass to
   * getPersistentClassInstance.
   */
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Serves as the registration key and as the entityType handed to the inherited constructors.
   */
  private static String __ENTITY_TYPE__ = "LocalizableField";

  /**
   * Adds no state of its own and defers entirely to FieldImpl, passing the concrete entity type
   * through.
   */
  protected Entity _constructor(final Entity bundle, final String name, final int ordinal, final String description, final String entityType) {
    final Entity entity = super._constructor(bundle, name, ordinal, description, entityType);
    return entity;
  }

  protected Entity _constructor(final Entity bundle, final String entityType) {
    final Entity entity = super._constructor(bundle, entityType);
    return entity;
  }

  /**
   * The base trigger runs first, then the localizedName check, then the name check. Example:
   * another element in the bundle has name "A", and this entity's localizedName is set to " A ".
   * It is trimmed to "A", matches that name and throws.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    if (EntityOperations.hasChanges((TransientEntity) entity, "localizedName")) {
      // Trimming happens before the emptiness test, so a whitespace-only value becomes "" and
      // skips every check below.
      PrimitiveAssociationSemantics.set(entity, "localizedName", trim(((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null))), String.class);
      if (isNotEmptyAfterTrim(((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)))) {
        // The localized label is only used to name the property in the constraint messages.
        String name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Localized_Name", new Object[0]);
        Constraints.assertNoBadChars(entity, "localizedName", name, "</>");
        Constraints.assertNameIsOk(entity, "localizedName", name, "..");


        // Fails when the entity has a bundle and some other element has a name or localizedName
        // equal to this localizedName. The exclude of the entity itself is what stops its own
        // localizedName from always matching.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), (null))) && !(QueryOperations.isEmpty(QueryOperations.exclude(Sequence.fromIterable((((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle"))).getElements(AssociationSemantics.getToOne(entity, "bundle"))).where(new IWhereFilter<Entity>() {
          public boolean accept(final Entity it) {
            // Each element is cast to LocalizableField to read its localizedName, and a match on
            // either property counts.
            return Objects.equals(PrimitiveAssociationSemantics.get(it, "name", String.class, null), PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)) || Objects.equals(PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "LocalizableField"), "localizedName", String.class, null), PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null));
          }
        }), (QueryOperations.singleton(entity)))))) {
          /* Localized_name should be empty or unique */
          throw (EntityOperations.isRemoved(entity) ?
            new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Localized_name_should_be_empty_or_unique", new Object[0]))) :
            new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Localized_name_should_be_empty_or_unique", new Object[0]), (TransientEntity) entity))
          );
        }
      }

    }
    // Runs whenever the name changes, with no trimming and no emptiness test. It compares only
    // against other elements' localizedName, so a clash between two plain names is not caught
    // here.
    if (EntityOperations.hasChanges((TransientEntity) entity, "name")) {
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), (null))) && !(QueryOperations.isEmpty(QueryOperations.exclude(Sequence.fromIterable((((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle"))).getElements(AssociationSemantics.getToOne(entity, "bundle"))).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return Objects.equals(PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "LocalizableField"), "localizedName", String.class, null), PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
        }
      }), (QueryOperations.singleton(entity)))))) {
        /* Name of one field value cannot be equal to localizedName of another field value in the same bundle */
        throw (EntityOperations.isRemoved(entity) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Name_of_one_field_value_cannot_be_equal_to_localizedName_of_another_field_value_in_the_same_bundle", new Object[0]))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LocalizableField.Name_of_one_field_value_cannot_be_equal_to_localizedName_of_another_field_value_in_the_same_bundle", new Object[0]), (TransientEntity) entity))
        );
      }
    }
  }

  /**
   * Returns the localizedName when it is non-null and non-empty, otherwise the name. A
   * localizedName of "" yields the name.
   */
  public String getPresentation(final Entity entity) {
    if (isNotEmptyForPresentation(((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)))) {
      return (String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null);
    }
    return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }

  /**
   * The base properties are copied first, then the localizedName is read from the source cast as a
   * LocalizableField.
   */
  public void copyProperties(final Entity from, final Entity entity) {
    super.copyProperties(from, entity);
    PrimitiveAssociationSemantics.set(entity, "localizedName", (Comparable) (PrimitiveAssociationSemantics.get(DnqUtils.cast(from, "LocalizableField"), "localizedName", String.class, null)), String.class);
  }

  /**
   * True only when localizedName is non-null and non-empty.
   */
  public boolean canBeLocalized(final Entity entity) {
    return isNotEmptyForCanBeLocalized(((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)));
  }

  /**
   * Creates the entity through the registered instance, so run() must have been called beforehand.
   */
  public static Entity constructor(final Entity bundle, final String name, final int ordinal, final String description) {
    return ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(
        null, __ENTITY_TYPE__
    ))._constructor(bundle, name, ordinal, description, __ENTITY_TYPE__);
  }

  protected static Entity constructor(final Entity bundle) {
    return ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(
        null, __ENTITY_TYPE__
    ))._constructor(bundle, __ENTITY_TYPE__);
  }

  /**
   * Null-safe trim: null stays null.
   */
  public static String trim(final String str) {
    return (str == null ? null : str.trim());
  }

  /**
   * No trimming happens here, so " " counts as non-empty. The trigger trims before calling this.
   */
  public static boolean isNotEmptyAfterTrim(final String str) {
    return (str != null) && (str.length() > 0);
  }

  /**
   * Same test as isNotEmptyAfterTrim, used by getPresentation.
   */
  public static boolean isNotEmptyForPresentation(final String str) {
    return (str != null) && (str.length() > 0);
  }

  /**
   * Same test again, used by canBeLocalized.
   */
  public static boolean isNotEmptyForCanBeLocalized(final String str) {
    return (str != null) && (str.length() > 0);
  }
}
