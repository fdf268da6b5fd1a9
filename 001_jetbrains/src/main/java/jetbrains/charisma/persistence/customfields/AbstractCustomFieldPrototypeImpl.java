/*
 * Stores custom field prototypes as entities with a name, the class name of their field type, and
 * read and write permission names. Value access and rendering go to the field type object, which
 * the "customTypesManager" bean resolves from that stored class name on each call. The static
 * constructor methods fetch the instance that run registered, so run must have executed before
 * they are used. New prototypes start non-private. Copies take id, name, type name and both
 * permission names, but not localizedName.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings("UnusedDeclaration")
public class AbstractCustomFieldPrototypeImpl extends BasePersistentClassImpl {
  /**
   * The entity type name, used to register and look up the shared instance; findById queries the
   * same string written out literally.
   */
  private static String __ENTITY_TYPE__ = "AbstractCustomFieldPrototype";

  public void run() {
    // Registers this object for the entity type; both static constructor methods depend on this
    // registration.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, CustomFieldType type, String _entityType_) {
    Entity __result__ = super._constructor(_entityType_);

    PrimitiveAssociationSemantics.set(__result__, "name", name, String.class);
    // Stores only the runtime class name of the type; getType later passes this string to the
    // types manager to get the type object back.
    PrimitiveAssociationSemantics.set(__result__, "typeName", type.getClass().getName(), String.class);
    // New prototypes get READ_ISSUE and UPDATE_ISSUE as their permission names.
    setPrivate(false, __result__);
    return __result__;
  }

  protected Entity _constructor(Entity copy, String _entityType_) {
    Entity __result__ = super._constructor(_entityType_);

    // The id is copied as well, so the copy and its source carry the same id value.
    PrimitiveAssociationSemantics.set(__result__, "id", (Comparable) PrimitiveAssociationSemantics.get(copy, "id", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(__result__, "name", (Comparable) PrimitiveAssociationSemantics.get(copy, "name", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(__result__, "typeName", (Comparable) PrimitiveAssociationSemantics.get(copy, "typeName", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(__result__, "readPermissionName", (Comparable) PrimitiveAssociationSemantics.get(copy, "readPermissionName", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(__result__, "writePermissionName", (Comparable) PrimitiveAssociationSemantics.get(copy, "writePermissionName", String.class, null), String.class);

    return __result__;
  }

  /**
   * The type is looked up again on every call, and each value and renderer method below goes
   * through this lookup.
   */
  public CustomFieldType getType(Entity entity) {
    return ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getType(((String) PrimitiveAssociationSemantics.get(entity, "typeName", String.class, null)));
  }

  /**
   * Both permission names are always written together. True sets PRIVATE_READ_ISSUE and
   * PRIVATE_UPDATE_ISSUE; false sets READ_ISSUE and UPDATE_ISSUE.
   */
  public void setPrivate(boolean isPrivate, Entity entity) {
    if (isPrivate) {
      PrimitiveAssociationSemantics.set(entity, "readPermissionName", Permission.PRIVATE_READ_ISSUE.name(), String.class);
      PrimitiveAssociationSemantics.set(entity, "writePermissionName", Permission.PRIVATE_UPDATE_ISSUE.name(), String.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "readPermissionName", Permission.READ_ISSUE.name(), String.class);
      PrimitiveAssociationSemantics.set(entity, "writePermissionName", Permission.UPDATE_ISSUE.name(), String.class);
    }
  }

  public FieldValueRenderer getValueRenderer(String nullValueText, Entity entity) {
    return getType(entity).getValueRenderer(nullValueText);
  }

  /**
   * The value as text, as commands and queries write it.
   */
  public String createStringFromValue(Object value, Entity entity) {
    // Uses the single-value renderer with null as the null-value text and PRIMITIVE detail, then
    // casts the presentation to String.
    return (String) getSingleValueRenderer(null, entity).getPresentation(value, DetalizationLevel.PRIMITIVE);
  }

  public FieldValueRenderer getSingleValueRenderer(String nullValueText, Entity entity) {
    return getType(entity).getSingleValueRenderer(nullValueText);
  }

  public Object getValue(Entity instance, Entity entity) {
    return getType(entity).getValue(instance, entity);
  }

  public Iterable<Object> getValues(Entity instance, Entity entity) {
    return getType(entity).getValues(instance, entity);
  }

  public String getId(Entity entity) {
    return ((String) PrimitiveAssociationSemantics.get(entity, "id", String.class, null));
  }

  /**
   * A non-empty localizedName wins over name. For example, localizedName "" with name "Priority"
   * gives "Priority".
   */
  public String getNamePresentation(Entity entity) {
    String _localizedName = ((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null));
    if (_localizedName != null && _localizedName.length() > 0) {
      return _localizedName;
    }
    return ((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
  }

  /**
   * True only when localizedName is set and non-empty.
   */
  public boolean canBeLocalized(Entity entity) {
    return isNotEmpty(((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)));
  }

  protected static Entity constructor(String name, CustomFieldType type) {
    // Builds the entity through the instance registered by run.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, type, __ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity copy) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(copy, __ENTITY_TYPE__);
  }

  /**
   * Returns the first prototype whose id property equals the argument.
   */
  public static Entity findById(String id) {
    return QueryOperations.getFirst(QueryOperations.query(null, "AbstractCustomFieldPrototype", new PropertyEqual("id", id)));
  }

  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
