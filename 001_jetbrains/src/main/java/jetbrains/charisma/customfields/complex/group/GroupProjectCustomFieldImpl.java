/*
 * Stores a project-level custom field whose values are user groups. It converts between group
 * names and group entities, and it keeps an ordered list of default groups. The default groups
 * live in the "defaultValues" link. Each added group gets an element-order number from a per-field
 * counter that grows by 256, and reads sort by that number. run must register the instance before
 * the static constructor can look it up. setDefaultValues, clearDefaults and clone all reset or
 * extend the same counter, and the prototype's multi-value flag decides whether callers get one
 * default or the whole list.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class GroupProjectCustomFieldImpl extends ProjectCustomFieldImpl {

  /**
   * Key under which run registers this instance and under which the static constructor looks it up
   * again.
   */
  private static String __ENTITY_TYPE__ = "GroupProjectCustomField";

  /**
   * constructor looks the instance up under the same key, so this registration has to happen
   * before any field is built.
   */
  public void run() {
    // register current instance
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Adds nothing to the inherited construction; the field is returned exactly as the superclass
   * builds it.
   */
  @Override
  protected Entity _constructor(Entity project, Entity prototype, String entityType) {
    Entity result = super._constructor(project, prototype, entityType);
    return result;
  }

  /**
   * Runs the inherited checks first, then handles any change to the default groups before the
   * entity is flushed.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    processDefaultValuesChange(entity);
  }

  /**
   * Renders a group value by its name. The value is cast to UserGroup, and the localized name of
   * the all-users group is passed as the fallback argument of the property read.
   */
  public String createStringFromValue(Object o, final Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(o, "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  /**
   * Resolves text to a group by exact name. Text that names no group is accepted only when it
   * matches this field's empty-value text, ignoring case, and then yields null. For example, with
   * nullValueText "no group", the input "No group" returns null, while text matching neither a
   * group nor that value throws.
   */
  @Override
  public Object createValueFromString(String s, final Entity entity) {
    // Takes the first group whose name property equals the text, so when names repeat only one of
    // the groups is returned.
    Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", s)));
    if (!EntityOperations.equals(group, null)) {
      return group;
    }

    // Text that matches no group is compared with the empty-value text configured on this field.
    String nullValueText = (String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null);
    if (!nullValueText.equalsIgnoreCase(s)) {
      // The message is localized, and the thrown exception carries it inside a user
      // constraint-validation error.
      String errMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GroupProjectCustomField.Can_t_create_value", new Object[0]);
      // a removed entity is not attached to the validation error
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(errMessage)) : new ConstraintsValidationException(new UserConstraintValidationException(errMessage, (TransientEntity) entity));
    }
    // Reaching here means the text matched the empty-value text, so the result is no group at all.
    return null;
  }

  @Override
  public boolean canCreateValueFromString(String s, Entity entity) {
    // Delegates to the variant spelled with a lowercase s, which holds the actual test.
    return canCreateValueFromstring(s, entity);
  }

  /**
   * True when the inherited check accepts the text or at least one group has exactly this name.
   * Unlike createValueFromString, it does not test the empty-value text itself.
   */
  public boolean canCreateValueFromstring(String s, Entity entity) {
    return super.canCreateValueFromString(s, entity) || !QueryOperations.isEmpty(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", s)));
  }

  /**
   * Removes all default groups and sets the order counter back to 0, so the next added default
   * gets order 256 again.
   */
  protected void clearDefaults(final Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.valueOf(0), Integer.class);
      }
    }.invoke();
  }

  /**
   * Returns null when there are no defaults. For a multi-value prototype it returns the full list
   * sorted by element order; otherwise it returns only the lowest-ordered group.
   */
  public Object getDefaultValue(Entity entity) {
    if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)))) {
      return null;
    } else {
      if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.getToOne(entity, "prototype"))) {
        return QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true));
      } else {
        return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)));
      }
    }
  }

  /**
   * Replaces the defaults with the given groups in iteration order. The link is cleared and the
   * counter reset to 0, then each group is linked, the counter is raised by 256, and the new value
   * is stored on that group as its element order. For groups A, B and C the counter goes 256, 512,
   * 768, so later sorted reads return A, B, C.
   */
  public void setDefaultValues(Iterable<Entity> newDefaultValues, final Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.valueOf(0), Integer.class);
      }
    }.invoke();

    Sequence.fromIterable(newDefaultValues).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity item) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = item;
            DirectedAssociationSemantics.createToMany(entity, "defaultValues", addend);
            // The inner set returns the new counter value, and the outer set stores it as the
            // added group's element order. The counter is unboxed here, so it must already hold an
            // integer, which the reset above ensures.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(entity, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(entity, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
  }

  /**
   * Unlike getDefaultValue, this always returns a sequence. A single-value prototype gets a
   * one-element sequence with the lowest-ordered group; a multi-value prototype gets every default
   * group in order.
   */
  public Iterable<Object> getDefaultValues(Entity entity) {
    if (!((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).isMultivalue(AssociationSemantics.getToOne(entity, "prototype"))) {
      return Sequence.singleton((Object)(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)))));
    } else {
      return Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))).select(new ISelector<Entity, Object>() {
        public Object select(Entity it) {
          return it;
        }
      });
    }
  }

  /**
   * Clones the inherited field state, then links the source field's defaults to the new field in
   * their existing order, numbering them from the new field's own counter.
   */
  public Entity clone(final Entity prototype, Entity entity) {
    final Entity newField = DnqUtils.cast(super.clone(prototype, entity), "GroupProjectCustomField");

    Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity item) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = item;
            DirectedAssociationSemantics.createToMany(newField, "defaultValues", addend);
            // Uses the same step of 256 as setDefaultValues, but on newField. Its counter is
            // unboxed, so the inherited clone has to leave it holding an integer.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(newField, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(newField, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });

    return newField;
  }

  /**
   * Default values are applied to drafts only when the field is new or its default-groups link
   * changed in the current transaction.
   */
  protected boolean shouldSetDefaultValuesForDrafts(Entity entity) {
    return EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "defaultValues");
  }

  /**
   * Builds a field through the instance that run registered, passing the fixed entity type so the
   * generic construction creates a GroupProjectCustomField.
   */
  public static Entity constructor(Entity project, Entity prototype) {
    return ((GroupProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }

}
