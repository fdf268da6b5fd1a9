/*
 * Describes a single-valued primitive type by its YPrimitiveType name. The Java class is looked up
 * from YPrimitiveType on each call. The value is always primitive and never multiple, and no
 * property name resolves.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Resolver for single values of a primitive type, named as in YPrimitiveType.
 */
public class SimpleValueResolver extends ValueResolverImpl implements TypedValueResolver {

  private String typeName;

  public SimpleValueResolver(IterableWrapperFactory iterableWrapperFactory, String typeName) {
    super(iterableWrapperFactory);
    this.typeName = typeName;
  }

  public Class getType() {
    return YPrimitiveType.getPrimitiveTypeClass(typeName);
  }

  public String getTypeName() {
    return typeName;
  }

  public boolean isPrimitive() {
    return true;
  }

  public boolean isMultiple() {
    return false;
  }

  /**
   * Primitive values have no properties.
   */
  @Nullable
  public PropertyValueResolver resolveProperty(String name) {
    return null;
  }
}
