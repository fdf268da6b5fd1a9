/*
 * Adds type facts to a value resolver: the Java class and type name, whether values are primitive
 * or multiple, and the resolver for a named property, or null when there is none.
 */
package jetbrains.youtrack.workflow.wrappers;

import org.jetbrains.annotations.Nullable;

/**
 * A value resolver that knows the type of the values it resolves.
 */
public interface TypedValueResolver extends ValueResolver {

  Class getType();

  String getTypeName();

  boolean isPrimitive();

  boolean isMultiple();

  @Nullable
  PropertyValueResolver resolveProperty(String name);
}
