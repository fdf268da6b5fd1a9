/*
 * Builds the value resolvers that workflow code uses to read entity and property values. Model
 * metadata and the two lookup maps are filled through setters, and must be set before the resolver
 * getters are called, since each getter reads them without a null check. getPropertyValueResolver
 * picks a resolver by trying candidates in a fixed order: project custom fields and issue link
 * names for issues, link type names for link prototypes, registered specific factories, plain
 * properties, and finally associations. It returns null if nothing matches. The link lookups query
 * IssueLinkPrototype entities by property values and take the first match.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.entitystore.metadata.PropertyMetaData;
import jetbrains.exodus.entitystore.metadata.SimplePropertyMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValueResolveUtil {

  protected static Log log = LogFactory.getLog(ValueResolveUtil.class);

  private ModelMetaData modelMetaData;
  /**
   * Keyed by each resolver's getTypeName(); if two resolvers share a type name, the later one in
   * the list wins.
   */
  private Map<String, EnumReferenceResolver> enumReferenceResolvers;
  /**
   * Keyed by getSpecificPropertyValueResolverKey(typeName, propertyName), so a lookup must build
   * the key the same way.
   */
  private Map<String, SpecificPropertyValueResolverFactory> specificPropertyValueResolvers;

  /**
   * A class type yields an entity resolver whose multiplicity comes from the reference
   * cardinality, and a primitive type yields a SimpleValueResolver for the mapped primitive name.
   */
  public TypedValueResolver getTypedValueResolver(IterableWrapperFactory iterableWrapperFactory, YTypeReference typeReference) {
    YType type = typeReference.getType();
    TypedValueResolver valueResolver = null;
    if (type instanceof YClazz) {
      YClazz yClazz = (YClazz) type;
      valueResolver = getEntityValueResolver(iterableWrapperFactory, yClazz.getName(), typeReference.getCardinality().isMultiple());
    } else if (type instanceof YPrimitiveType) {
      YPrimitiveType primitiveType = (YPrimitiveType) type;
      valueResolver = new SimpleValueResolver(iterableWrapperFactory, YPrimitiveType.getPrimitiveTypeName(primitiveType.getName()));
    }
    // Still null only when the type is neither a YClazz nor a YPrimitiveType.
    if (valueResolver == null) {
      throw new IllegalArgumentException("Can't find java class for type " + type.getName());
    }
    return valueResolver;
  }

  public EntityValueResolver getEntityValueResolver(IterableWrapperFactory iterableWrapperFactory, String entityType, boolean multiple) {
    return getProjectEntityValueResolver(iterableWrapperFactory, null, entityType, multiple);
  }

  public EntityValueResolver getProjectEntityValueResolver(IterableWrapperFactory iterableWrapperFactory, @Nullable Entity project, String entityType, boolean multiple) {
    // The enum resolver is null when no resolver is registered for entityType; the project is
    // passed through as is and may be null.
    return new EntityValueResolver(iterableWrapperFactory, project, entityType, multiple, enumReferenceResolvers.get(entityType));
  }

  public ValueResolver getValueResolver(IterableWrapperFactory iterableWrapperFactory) {
    return new ValueResolverImpl(iterableWrapperFactory);
  }

  @Nullable
  public PropertyValueResolver getPropertyValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, @NotNull String entityType, @NotNull String propertyName) {
    final EntityMetaData emd = modelMetaData.getEntityMetaData(entityType);
    // An entity type unknown to the model is logged and yields null rather than an exception.
    if (emd == null) {
      if (log.isWarnEnabled()) {
        log.warn("Attempt to call getPropertyValueResolver() for entityType [" + entityType + "]");
      }
      return null;
    }
    if (equalsNullSafe("Issue", entityType)) {
      final Entity customFieldPrototype = AssociationSemantics.getToOne(findProjectCustomField(project, propertyName), "prototype");

      // Only a field that has a prototype gets a custom field resolver; without one, control falls
      // through to the link lookup below.
      if (!EntityOperations.equals(customFieldPrototype, null)) {
        //根据prototype的类型创建具体的ValueResolver
        if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "AbstractCustomFieldPrototype")).getType(customFieldPrototype) instanceof SimpleCustomFieldType) {
          return new CustomSimpleFieldValueResolver(iterableWrapperFactory, customFieldPrototype);
        }

        // The association end is found by the prototype's id, not by propertyName, so the field's
        // display name and its stored link can differ.
        final AssociationEndMetaData aemd = emd.getAssociationEndMetaData(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "AbstractCustomFieldPrototype")).getId(customFieldPrototype));
        if (aemd != null) {
          return new CustomReferenceFieldValueResolver(iterableWrapperFactory, aemd, project, customFieldPrototype, this.enumReferenceResolvers.get(aemd.getOppositeEntityMetaData().getType()));
        }
      }
      // This is reached when no custom field matched, or when a non-simple prototype has no
      // association end; a name matching a link's outward or inward name then yields a link
      // resolver.
      PropertyValueResolver issueLinkResolver = findLinkProperty(iterableWrapperFactory, project, propertyName);
      if (issueLinkResolver != null) {
        return issueLinkResolver;
      }
    }
    // Here the property name is matched against a link type's "name", not against its direction
    // names as in the Issue branch.
    if (equalsNullSafeSecond("IssueLinkPrototype", entityType)) {
      PropertyValueResolver linkTypeResolver = findLinkTypeResolver(iterableWrapperFactory, project, propertyName);
      if (linkTypeResolver != null) {
        return linkTypeResolver;
      }
    }
    // Registered factories override the metadata-based resolvers below, and they receive a null
    // project.
    SpecificPropertyValueResolverFactory specificPropertyValueResolver = specificPropertyValueResolvers.get(getSpecificPropertyValueResolverKey(entityType, propertyName));
    if (specificPropertyValueResolver != null) {
      return specificPropertyValueResolver.create(iterableWrapperFactory, null, emd, propertyName);
    }
    final PropertyMetaData propertyMetaData = emd.getPropertyMetaData(propertyName);
    // Only SimplePropertyMetaDataImpl gets a simple resolver; other property metadata kinds fall
    // through to the association check.
    if (propertyMetaData instanceof SimplePropertyMetaDataImpl) {
      return new PredefinedSimpleFieldValueResolver(iterableWrapperFactory, (SimplePropertyMetaDataImpl) propertyMetaData, propertyName);
    }
    final AssociationEndMetaData aemd = emd.getAssociationEndMetaData(propertyName);
    if (aemd != null) {
      // The enum resolver is chosen by the entity type at the other end of the association, which
      // is not the type being queried.
      return new ReferencePropertyValueResolver(iterableWrapperFactory, null, aemd, this.enumReferenceResolvers.get(aemd.getOppositeEntityMetaData().getType()));
    }
    return null;
  }

  @Nullable
  public PropertyValueResolver findLinkProperty(IterableWrapperFactory iterableWrapperFactory, Entity project, String propertyName) {
    // The outward direction comes first, so a name used as both a sourceToTarget and a
    // targetToSource is resolved as outward (flag true).
    Entity linkType = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("sourceToTarget", propertyName)));
    if (!EntityOperations.equals(linkType, null)) {
      return new IssueLinkValueResolver(iterableWrapperFactory, project, propertyName, linkType, true, enumReferenceResolvers.get("Issue"));
    }

    // Only directed link types are searched by their inward name; a match is resolved with the
    // flag false.
    linkType = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new And(new PropertyEqual("directed", true), new PropertyEqual("targetToSource", propertyName))));
    if (!EntityOperations.equals(linkType, null)) {
      return new IssueLinkValueResolver(iterableWrapperFactory, project, propertyName, linkType, false, enumReferenceResolvers.get("Issue"));
    }
    return null;
  }

  @Nullable
  public PropertyValueResolver findLinkTypeResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, String linkName) {
    // If several link types share the name, only the first one the query returns is used.
    Entity linkType = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("name", linkName)));
    if (!EntityOperations.equals(linkType, null)) {
      return new LinkTypeValueResolver(iterableWrapperFactory, project, linkType, enumReferenceResolvers.get("Issue"));
    }
    return null;
  }


  public void setModelMetaData(ModelMetaData modelMetaData) {
    this.modelMetaData = modelMetaData;
  }

  public void setEnumReferenceResolvers(List<EnumReferenceResolver> enumReferenceResolvers) {
    // Each call replaces the whole map instead of merging into it, so resolvers registered earlier
    // are dropped.
    this.enumReferenceResolvers = new HashMap<String, EnumReferenceResolver>();
    ListSequence.fromList(enumReferenceResolvers).visitAll(new IVisitor<EnumReferenceResolver>() {
      public void visit(EnumReferenceResolver it) {
        ValueResolveUtil.this.enumReferenceResolvers.put(it.getTypeName(), it);
      }
    });
  }

  public void setSpecificProperyValueResolver(List<SpecificPropertyValueResolverFactory> resolvers) {
    // As with the enum resolvers, each call rebuilds the map from scratch, and a later factory
    // with the same key replaces an earlier one.
    specificPropertyValueResolvers = new HashMap<String, SpecificPropertyValueResolverFactory>();
    ListSequence.fromList(resolvers).visitAll(new IVisitor<SpecificPropertyValueResolverFactory>() {
      public void visit(SpecificPropertyValueResolverFactory it) {
        specificPropertyValueResolvers.put(getSpecificPropertyValueResolverKey(it.getTypeName(), it.getPropertyName()), it);
      }
    });
  }

  private static String getSpecificPropertyValueResolverKey(String entityType, String propertyName) {
    // For example, "Issue" and "state" give "Issue\nstate"; the newline keeps pairs such as ("a",
    // "bc") and ("ab", "c") apart as long as no name contains one.
    return entityType + "\n" + propertyName;
  }

  private static boolean equalsNullSafe(Object left, Object right) {
    // Two nulls compare equal, and a null left side never equals a non-null right side.
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean equalsNullSafeSecond(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  public Entity findProjectCustomField(Entity project, String customFieldId) {
    // The project-level lookup is tried first; the search over the project's "fields" association
    // runs only when that returns null.
    Entity customField = ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getProjectCustomField(customFieldId, project);
    if (EntityOperations.equals(customField, null)) {
      customField = CustomFieldPrototypeImpl.findProjectCustomField(AssociationSemantics.getToMany(project, "fields"), customFieldId);
    }
    return customField;
  }
}
