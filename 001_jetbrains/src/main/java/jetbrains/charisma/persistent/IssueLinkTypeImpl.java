/*
 * Keeps issue link type entities consistent: the instance registers itself with DnqUtils for the
 * "IssueLinkType" entity type, new entities start out directed, and each entity is checked in the
 * before-flush trigger. The trigger first trims the name, inward name and outward name. It then
 * checks the inward and outward names against RESTRICTED_CHARS and requires both names to be
 * present. A directed type must have two different names. Last comes a case-insensitive check that
 * the names don't clash with other link types. Each failed check throws a
 * ConstraintsValidationException with a localized message.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkTypeImpl extends BasePersistentClassImpl  {
  private static String __ENTITY_TYPE__ = "IssueLinkType";
  /**
   * Must run before the static constructor() is called, because constructor() looks up this
   * registered instance by entity type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity result = super._constructor(entityType);
    // Every newly constructed link type is directed by default; callers must set "directed" to
    // false for a symmetric link.
    PrimitiveAssociationSemantics.set(result, "directed", true, Boolean.class);
    return result;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity __thisEntity__) {
    super.executeBeforeFlushTrigger(__thisEntity__);
    // Trimming happens before any check, so " relates to " and "relates to" are validated and
    // compared as the same text.
    String trimmedName = trimName((String) PrimitiveAssociationSemantics.get(__thisEntity__, "name", String.class, null));
    PrimitiveAssociationSemantics.set(__thisEntity__, "name", trimmedName, String.class);

    String trimmedInwardName = trimInwardName((String) PrimitiveAssociationSemantics.get(__thisEntity__, "inwardName", String.class, null));
    PrimitiveAssociationSemantics.set(__thisEntity__, "inwardName", trimmedInwardName, String.class);

    String trimmedOutwardName = trimOutwardName((String) PrimitiveAssociationSemantics.get(__thisEntity__, "outwardName", String.class, null));
    PrimitiveAssociationSemantics.set(__thisEntity__, "outwardName", trimmedOutwardName, String.class);

    // Both name fields are checked against RESTRICTED_CHARS; the localized field label goes to the
    // check for use in its message.
    Constraints.assertNoBadChars(__thisEntity__, "outwardName", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_name", new Object[]{}), RESTRICTED_CHARS);
    Constraints.assertNoBadChars(__thisEntity__, "inwardName", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Inward_name", new Object[]{}), RESTRICTED_CHARS);

    // Either name missing fails here, before any case-insensitive comparison runs on the names.
    if (PrimitiveAssociationSemantics.get(__thisEntity__, "inwardName", String.class, null) == null || PrimitiveAssociationSemantics.get(__thisEntity__, "outwardName", String.class, null) == null) {
      // For a removed entity the exception is built without the entity reference; otherwise the
      // entity is attached as a TransientEntity.
      throw EntityOperations.isRemoved(__thisEntity__) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_and_inward_names_are_both_required", new Object[]{}))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_and_inward_names_are_both_required", new Object[]{}), (TransientEntity) __thisEntity__));
    } else if ((Boolean) PrimitiveAssociationSemantics.get(__thisEntity__, "directed", Boolean.class, null) && ((String) PrimitiveAssociationSemantics.get(__thisEntity__, "inwardName", String.class, null)).equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(__thisEntity__, "outwardName", String.class, null))) {
      throw EntityOperations.isRemoved(__thisEntity__) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.inward_and_outward_names_should_be_different_for_directed_links", new Object[]{}))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.inward_and_outward_names_should_be_different_for_directed_links", new Object[]{}), (TransientEntity) __thisEntity__));
    } else {
      checkInwardAndOutwardNamesAreUnique(__thisEntity__);
    }
  }

  /**
   * Compares this type against every other stored link type, leaving this entity out with
   * EntityOperations.equals. Comparisons are lower-cased. This type's outward name must not equal
   * any other type's inward name. If this type is directed, its inward name must also not equal
   * any other type's outward name. Example: another type whose inward name is "is duplicated by"
   * makes outward "Is Duplicated By" fail here.
   */
  private void checkInwardAndOutwardNamesAreUnique(Entity __thisEntity__) {
    final Entity thisLinkType = __thisEntity__;
    // The query is lazy and is walked again by each of the two checks below.
    Iterable<Entity> otherLinkTypes = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll(__ENTITY_TYPE__))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, thisLinkType));
      }
    });

    if (Sequence.fromIterable(otherLinkTypes).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "inwardName", String.class, null)).toLowerCase();
      }
    }).distinct().contains(((String) PrimitiveAssociationSemantics.get(thisLinkType, "outwardName", String.class, null)).toLowerCase())) {
      throw EntityOperations.isRemoved(__thisEntity__) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_name_should_be_unique", new Object[]{}))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_name_should_be_unique", new Object[]{}), (TransientEntity) __thisEntity__));
    } else if ((Boolean) PrimitiveAssociationSemantics.get(thisLinkType, "directed", Boolean.class, null) && Sequence.fromIterable(otherLinkTypes).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "outwardName", String.class, null)).toLowerCase();
      }
    }).distinct().contains(((String) PrimitiveAssociationSemantics.get(thisLinkType, "inwardName", String.class, null)).toLowerCase())) {
      throw EntityOperations.isRemoved(__thisEntity__) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Inward_name_should_be_unique", new Object[]{}))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Inward_name_should_be_unique", new Object[]{}), (TransientEntity) __thisEntity__));
    }
  }

  /**
   * Builds a new entity through the instance registered in run(), so the directed default from
   * _constructor is applied.
   */
  public static Entity constructor() {
    return ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns the first link type whose name property equals the argument exactly, with no trimming
   * and no case folding.
   */
  public static Entity getLinkType(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }
  /**
   * Holds the characters that assertNoBadChars rejects in the inward and outward names.
   */
  public static final String RESTRICTED_CHARS = ":";

  /**
   * Null passes through unchanged, so the later null check still sees a missing name.
   */
  public static String trimName(String entityName) {
    return entityName == null ? null : entityName.trim();
  }

  public static String trimInwardName(String inwardName) {
    return inwardName == null ? null : inwardName.trim();
  }

  public static String trimOutwardName(String outwardName) {
    return outwardName == null ? null : outwardName.trim();
  }

}
