/*
 * Reads and writes one predefined scalar field of an entity, choosing between plain primitive
 * storage and text blob storage from the property metadata's type. The metadata also supplies the
 * primitive type name handed to the base class, which keeps the property name for every storage
 * call. Writes refuse read-only fields, unwrap workflow values, and accept only Comparable values
 * or null.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.PropertyType;
import jetbrains.exodus.entitystore.metadata.SimplePropertyMetaDataImpl;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;
import jetbrains.youtrack.workflow.rest.EntityAccessUtil;

public class PredefinedSimpleFieldValueResolver extends SimplePropertyValueResolver {

  /**
   * Its type, PRIMITIVE or TEXT, decides how each read and write below touches storage.
   */
  private SimplePropertyMetaDataImpl propertyMetaData;

  public PredefinedSimpleFieldValueResolver(IterableWrapperFactory iterableWrapperFactory, SimplePropertyMetaDataImpl propertyMetaData, String propertyName) {
    super(iterableWrapperFactory, propertyName, propertyMetaData.getPrimitiveTypeName());
    this.propertyMetaData = propertyMetaData;
  }

  public Object get(Entity value) {
    // Only PRIMITIVE and TEXT are handled; any other type leaves the switch and reaches the
    // IllegalArgumentException below.
    switch (propertyMetaData.getType()) {
      case PRIMITIVE:
        return PrimitiveAssociationSemantics.get(value, this.getPropertyName(), null);
      case TEXT:
        return PrimitiveAssociationSemantics.getBlobAsString(value, this.getPropertyName());
    }

    throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PredefinedSimpleFieldValueResolver.Fields_of_type_{0}{1}", PropertyType.BLOB, propertyMetaData.getType()));
  }

  public boolean has(Entity entity) {
    // Only TEXT is checked through the blob; every other type is checked as a primitive property,
    // including types that get rejects.
    if (propertyMetaData.getType() == PropertyType.TEXT) {
      return PrimitiveAssociationSemantics.getBlobAsString(entity, this.getPropertyName()) != null;
    }
    return PrimitiveAssociationSemantics.get(entity, this.getPropertyName(), null) != null;
  }

  /**
   * No access check applies to predefined simple fields, so every call returns true.
   */
  public boolean isAccessible(Entity fromEntity, Entity toEntity, boolean forExternalAccess) {
    return true;
  }

  public void set(Entity entity, Object value) {
    String entityType = entity.getType();
    // The read-only check uses the entity's own type name and runs before unwrapping, so a refused
    // write does no conversion.
    if (((EntityAccessUtil) ServiceLocator.getBean("entityAccessUtil")).isFieldReadOnly(entityType, this.getPropertyName())) {
      throw new UnsupportedOperationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PredefinedSimpleFieldValueResolver.Field_{0}_of_type_{1}_is_readonly", this.getPropertyName(), entityType));
    }
    value = unwrap(value);
    // null passes this check so the field can be cleared; any non-Comparable value throws
    // IllegalArgumentException.
    if (value instanceof Comparable || value == null) {
      Comparable valueComparable = (Comparable) value;
      switch (propertyMetaData.getType()) {
        case PRIMITIVE:
          PrimitiveAssociationSemantics.set(entity, this.getPropertyName(), valueComparable);
          break;
        case TEXT:
          // TEXT values are cast to String, so a Comparable of another type, such as a number,
          // throws ClassCastException here.
          PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, this.getPropertyName(), (String) valueComparable);
          break;
        default:
          throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PredefinedSimpleFieldValueResolver.Fields_of_type_{0}_not_supported", propertyMetaData.getType()));
      }
    } else
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PredefinedSimpleFieldValueResolver.Value_should_be_of_type_Comparable"));
  }
}
