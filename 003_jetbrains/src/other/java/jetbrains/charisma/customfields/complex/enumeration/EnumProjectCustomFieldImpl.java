/*
 * Project-level behaviour for enum custom fields, registered under "EnumProjectCustomField": each
 * such field must link to a bundle, and that bundle supplies the values the field can take. The
 * bundle is read and set through an additional-parameters map whose "bundle" key holds the bundle
 * name, which is looked up by name on set. Values convert between strings and "EnumField" children
 * of the linked bundle. A value may move to another project only when that project has a field of
 * the same prototype using the same bundle. Validation failures are thrown as
 * ConstraintsValidationException wrapping a user message, bound to the entity when one is given.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumProjectCustomFieldImpl extends ProjectCustomFieldImpl {

  /**
   * Key under which the bundle name travels in the additional-parameters map, both when read and
   * when set.
   */
  private static final String BUNDLE_PARAM = "bundle";

  @Override
  public void run() {

    DnqUtils.setPersistentClassInstance("EnumProjectCustomField", this);
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {

    // A field without a bundle fails the flush; the null check on entity only decides whether the
    // message is bound to the entity.
    if ((EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null))) {
      throw ((EntityOperations.equals(entity, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Bundle is not set!")) : new ConstraintsValidationException(new UserConstraintValidationException("Bundle is not set!", (TransientEntity) entity))));
    }
  }

  @Override
  public Map<String, String> getAdditionalParameters(final Entity entity) {

    // Returns a one-entry map, e.g. {bundle=Priorities} for a field linked to a bundle named
    // Priorities.
    return MapSequence.fromKeysArray(BUNDLE_PARAM).withValues(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null));
  }

  @Override
  public void setAdditionalParameters(final Map<String, String> params, final Entity entity) {

    String bundleName = MapSequence.fromMap(params).get(BUNDLE_PARAM);
    // A missing "bundle" key is rejected before any lookup; since the link is set only after a
    // bundle is found, a failed call leaves the current link unchanged.
    if ((bundleName == null)) {
      throw ((EntityOperations.equals(entity, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BUNDLE_PARAM + "] is required")) : new ConstraintsValidationException(new UserConstraintValidationException("Parameter [" + BUNDLE_PARAM + "] is required", (TransientEntity) entity))));
    }
    // Takes the first "EnumFieldsBundle" whose name equals bundleName; if several share a name,
    // only the first one found is linked.
    Entity bundle = QueryOperations.getFirst(new TreeKeepingEntityIterable<Entity>(null, "EnumFieldsBundle", new QueryTree.PropertyEqual("name", bundleName)));
    if (!(EntityOperations.equals(bundle, null))) {
      DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
    } else {
      throw ((EntityOperations.equals(entity, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't find bundle with name [" + bundleName + "]", (TransientEntity) entity))));
    }
  }

  @Override
  protected boolean canMoveValue(final Entity project, final Entity newValue) {

    // The base rules are checked first, and a false from them ends the check.
    if ((super.canMoveValue(project, newValue) == false)) {
      return false;
    }
    // another enum field of the same prototype in the target project
    Entity thatField = QueryOperations.getFirst(QueryOperations.exclude(new TreeKeepingEntityIterable<Entity>(null, "EnumProjectCustomField", new QueryTree.And(new QueryTree.LinkEqual("project", project), new QueryTree.LinkEqual("prototype", AssociationSemantics.getToOne(newValue, "prototype")))), QueryOperations.singleton(newValue)));

    // Excluding newValue keeps it from matching itself. The result is true only when another field
    // of the same prototype exists in the target project and links to the same bundle as newValue.
    return !((EntityOperations.equals(thatField, null))) && EntityOperations.equals(AssociationSemantics.getToOne(newValue, "bundle"), AssociationSemantics.getToOne(thatField, "bundle"));
  }

  @Override
  public Object createValueFromString(final String value, final Entity entity) {

    // Finds the first child of the linked bundle, in stored element order, whose "value" equals
    // the given string.
    Entity f = QueryOperations.getFirst(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable<Entity>>() {

      public TreeKeepingEntityIterable<Entity> invoke() {
        return new TreeKeepingEntityIterable<Entity>(new StaticTypedIterableDecorator<Entity>("EnumField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")), "EnumField", new QueryTree.PropertyEqual("value", value));
      }
    }.invoke(), SortOperations.<Entity, Integer>toComparator(new ISelector<Entity, Integer>() {

      public Integer select(Entity e) {
        return PrimitiveAssociationSemantics.get(e, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
      }
    }), true));
    // The match is checked for membership in the same bundle's sorted children before it is
    // returned. A string naming no child, such as "Urgent" against a bundle of Low and High, ends
    // in the exception.
    if ((QueryOperations.contains(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new StaticTypedIterableDecorator<Entity>("EnumField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")), SortOperations.<Entity, Integer>toComparator(new ISelector<Entity, Integer>() {

      public Integer select(Entity e) {
        return PrimitiveAssociationSemantics.get(e, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
      }
    }), true), f) == false)) {
      throw ((EntityOperations.equals(entity, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't create value for unknown enum field!")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't create value for unknown enum field!", (TransientEntity) entity))));
    }

    return f;
  }

  @Override
  public String createStringFromValue(final Object value, final Entity entity) {

    // Inverse of createValueFromString: casts to "EnumField" and returns its "value" string, so a
    // value built from "High" turns back into "High".
    Entity f = DnqUtils.<Entity>cast(value, "EnumField");
    return PrimitiveAssociationSemantics.get(f, "value", String.class, null);
  }

  public static Entity constructor(final Entity project, final Entity prototype, Entity entity) {

    // Creates a new entity when none is given, then leaves project and prototype linking to the
    // base constructor. No bundle is set here, so the before-flush trigger rejects the field
    // unless it is linked before flush, for example through setAdditionalParameters.
    entity = (EntityOperations.equals(entity, null) ? DnqUtils.getCurrentTransientSession().newEntity("EnumProjectCustomField") : entity);

    ProjectCustomFieldImpl.constructor(project, prototype, entity);
    return entity;
  }

}
