// Stand-in for the entity store library: metadata of the whole model: entity types and associations.
package jetbrains.exodus.entitystore.metadata;

public interface ModelMetaData {
  EntityMetaData getEntityMetaData(String typeName);

  Iterable<EntityMetaData> getEntitiesMetaData();

  AssociationMetaData addAssociation(String sourceEntityName, String targetEntityName, AssociationType type, String sourceName, AssociationEndCardinality sourceCardinality, boolean sourceCascadeDelete, boolean sourceClearOnDelete, boolean sourceTargetCascadeDelete, boolean sourceTargetClearOnDelete, String targetName, AssociationEndCardinality targetCardinality, boolean targetCascadeDelete, boolean targetClearOnDelete, boolean targetTargetCascadeDelete, boolean targetTargetClearOnDelete);

  AssociationMetaData removeAssociation(String entityName, String associationName);
}
