/*
 * Stores one row of attribute-based swimlane settings: an entity with a name, owned by its parent
 * settings entity through the values/parent link. Its methods reach the custom field through the
 * parent's "field" link and use the name in both directions. matches compares the field's
 * rendering of a value with the name, and getValueForProject turns the name back into a field
 * value for one project. getRowPresentation passes the settings' own parent, the field and the
 * name to AgileExt. New rows come from the static constructor, which uses the instance registered
 * in run.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AttributeValueImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AttributeValue";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, Entity parent, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    // Attaches the new row to the parent's values at creation time, so the parent owns it from the
    // start.
    AggregationAssociationSemantics.<Entity>setManyToOne(parent, "values", "parent", entity);
    return entity;
  }

  /**
   * Renders the value with a null context at the PRIMITIVE_NO_LOCALIZATION detail level, then
   * compares that text with the stored name; nullSafeEquals treats two nulls as equal.
   */
  public boolean matches(Object projectFieldValue, Entity attributeValue) {
    return nullSafeEquals(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(attributeValue, "parent"), "field"), "AbstractCustomFieldPrototype")).getValueRenderer(null, AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(attributeValue, "parent"), "field")).getPresentation(projectFieldValue, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION),
      (String) PrimitiveAssociationSemantics.get(attributeValue, "name", String.class, null)
    );
  }

  public String getRowPresentation(Entity attributeValue) {
    // The first argument is the parent of the settings entity that owns this row.
    return AgileExt.getValuePresentation(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(attributeValue, "parent"), "parent"), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(attributeValue, "parent"), "field"), (String) PrimitiveAssociationSemantics.get(attributeValue, "name", String.class, null));
  }

  public Object getValueForProject(Entity project, Entity attributeValue) {
    // Looks up the project field of the swimlane field for the given project; the result is null
    // when the project has none.
    Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(attributeValue, "parent"), "field"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(attributeValue, "parent"), "field"));
    // A conversion is tried only when a project field exists and reports that it can build a value
    // from the name. Otherwise null is returned, which addIssueToSwimlane treats as a value that
    // cannot be set.
    boolean canCreateValue = !EntityOperations.equals(projectCustomField, null) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).canCreateValueFromString((String) PrimitiveAssociationSemantics.get(attributeValue, "name", String.class, null), projectCustomField);
    if (canCreateValue) {
      return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).createValueFromString((String) PrimitiveAssociationSemantics.get(attributeValue, "name", String.class, null), projectCustomField);
    } else {
      return null;
    }
  }

  public static Entity constructor(String name, Entity parent) {
    return ((AttributeValueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, parent, __ENTITY_TYPE__);
  }

  private static boolean nullSafeEquals(Object o1, Object o2) {
    // Both null gives true; null against non-null gives false in either order.
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
