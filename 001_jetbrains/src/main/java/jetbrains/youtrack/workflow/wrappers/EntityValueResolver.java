/*
 * Describes and converts the values of entity-typed properties for workflow code. A value is a
 * single entity or, for a multiple association, an iterable of entities. The second constructor
 * reads the target type name and multiplicity from association metadata. Unwrapping turns enum
 * references into values through an optional resolver and fails when nothing matches. Nested
 * property lookup goes to the valueResolveUtil bean, using this resolver's type name and project.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

import org.jetbrains.annotations.Nullable;

public class EntityValueResolver extends ValueResolverImpl implements TypedValueResolver {

  protected EnumReferenceResolver enumReferenceResolver;
  protected String typeName;
  @Nullable
  protected Entity project;
  /**
   * True for to-many associations, which makes getType report Iterable instead of Entity.
   */
  private boolean multi;

  public EntityValueResolver(IterableWrapperFactory iterableWrapperFactory, @Nullable Entity project, String typeName, boolean multi, EnumReferenceResolver enumReferenceResolver) {
    super(iterableWrapperFactory);
    this.project = project;
    this.typeName = typeName;
    this.multi = multi;
    this.enumReferenceResolver = enumReferenceResolver;
  }

  public EntityValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, AssociationEndMetaData associationEndMetaData, EnumReferenceResolver enumReferenceResolver) {
    this(iterableWrapperFactory, project, associationEndMetaData.getOppositeEntityMetaData().getType(), associationEndMetaData.getCardinality().isMultiple(), enumReferenceResolver);
  }

  public Class getType() {
    return multi ? Iterable.class : Entity.class;
  }

  public String getTypeName() {
    return typeName;
  }

  public boolean isPrimitive() {
    return false;
  }

  public boolean isMultiple() {
    return multi;
  }

  /**
   * After the parent unwraps, any remaining EnumReference is resolved from its string value.
   * Subclasses can override resolveEnumReference to add fallbacks.
   */
  public Object unwrap(Object wrapper) {
    Object res = super.unwrap(wrapper);
    if (res instanceof EnumReference) {
      res = resolveEnumReference(((EnumReference) wrapper).getValue());
      // No match is reported as IllegalArgumentException, with a localized message naming the type
      // and the original wrapper.
      if (res == null) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EntityValueResolver.Can_t_find_{0}_{1}", new Object[]{typeName, wrapper}));
      }
    }
    return res;
  }

  public Object resolveEnumReference(String enumReference) {
    // Without an enum reference resolver, every reference resolves to null, so unwrap throws for
    // it.
    Object resolvedValue = null;
    if (enumReferenceResolver != null) {
      resolvedValue = enumReferenceResolver.resolve(enumReference);
    }
    return resolvedValue;
  }

  @Nullable
  public PropertyValueResolver resolveProperty(String name) {
    return internalResolveProperty(typeName, name);
  }

  @Nullable
  protected PropertyValueResolver internalResolveProperty(String entityType, String name) {
    return ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getPropertyValueResolver(null, project, entityType, name);
  }

}
