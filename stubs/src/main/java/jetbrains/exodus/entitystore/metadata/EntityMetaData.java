// Stand-in for the entity store library: metadata of one entity type.
package jetbrains.exodus.entitystore.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.Index;

public interface EntityMetaData {
  ModelMetaData getModelMetaData();

  String getType();

  String getSuperType();

  List<String> getThisAndSuperTypes();

  Set<String> getSubTypes();

  Collection<String> getAllSubTypes();

  boolean isAbstract();

  Runnable getInitializer();

  boolean getRemoveOrphan();

  AssociationEndMetaData getAssociationEndMetaData(String name);

  Collection<AssociationEndMetaData> getAssociationEndsMetaData();

  Set<String> getAggregationChildEnds();

  boolean hasAggregationChildEnds();

  Set<String> getIncomingAssociations(String sourceType);

  PropertyMetaData getPropertyMetaData(String name);

  Collection<PropertyMetaData> getPropertiesMetaData();

  Set<String> getRequiredProperties();

  Set<String> getRequiredIfProperties(jetbrains.exodus.entitystore.Entity e);

  Set<Index> getIndexes();

  boolean isHistoryIgnored(String propertyName);

  Set<String> getBlobs();
}
