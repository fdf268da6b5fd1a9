// Stand-in for the entity store library: the model's metadata (bean: entityMetaDatas, associations; init-method init).
package jetbrains.exodus.entitystore.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelMetaDataImpl implements ModelMetaData {
  private final Map<String, EntityMetaData> entities = new LinkedHashMap<String, EntityMetaData>();
  private List<AssociationMetaDataImpl> associations = new ArrayList<AssociationMetaDataImpl>();
  private boolean inited;

  public void setEntityMetaDatas(Set<EntityMetaData> entityMetaDatas) {
    entities.clear();
    for (EntityMetaData emd : entityMetaDatas) {
      addEntityMetaData(emd);
    }
    if (inited) {
      update();
    }
  }

  public void setAssociations(List<AssociationMetaDataImpl> associations) {
    this.associations = associations;
  }

  public synchronized void init() {
    update();
    if (!(inited)) {
      inited = true;
      for (AssociationMetaDataImpl a : associations) {
        a.addTo(this);
      }
    }
  }

  private void update() {
    for (EntityMetaData emd : entities.values()) {
      String sup = emd.getSuperType();
      EntityMetaData parent = sup == null ? null : entities.get(sup);
      if (parent instanceof EntityMetaDataImpl) {
        ((EntityMetaDataImpl) parent).addSubType(emd.getType());
      }
    }
  }

  public void addEntityMetaData(EntityMetaData emd) {
    entities.put(emd.getType(), emd);
    if (emd instanceof EntityMetaDataImpl) {
      ((EntityMetaDataImpl) emd).setModelMetaData(this);
    }
    if (inited) {
      update();
    }
  }

  public EntityMetaData getEntityMetaData(String typeName) {
    return entities.get(typeName);
  }

  public Collection<EntityMetaData> getEntitiesMetaData() {
    return entities.values();
  }

  private EntityMetaDataImpl impl(String type) {
    EntityMetaData emd = entities.get(type);
    if (emd == null) {
      emd = new EntityMetaDataImpl(type);
      addEntityMetaData(emd);
    }
    return (EntityMetaDataImpl) emd;
  }

  public boolean hasAssociation(String sourceEntityName, String targetEntityName, String sourceName) {
    EntityMetaData source = entities.get(sourceEntityName);
    AssociationEndMetaData end = source == null ? null : source.getAssociationEndMetaData(sourceName);
    return end != null && end.getOppositeEntityMetaData().getType().equals(targetEntityName);
  }

  public synchronized AssociationMetaData addAssociation(String sourceEntityName, String targetEntityName, AssociationType type, String sourceName, AssociationEndCardinality sourceCardinality, boolean sourceCascadeDelete, boolean sourceClearOnDelete, boolean sourceTargetCascadeDelete, boolean sourceTargetClearOnDelete, String targetName, AssociationEndCardinality targetCardinality, boolean targetCascadeDelete, boolean targetClearOnDelete, boolean targetTargetCascadeDelete, boolean targetTargetClearOnDelete) {
    EntityMetaDataImpl source = impl(sourceEntityName);
    EntityMetaDataImpl target = impl(targetEntityName);
    AssociationMetaDataImpl result = new AssociationMetaDataImpl(type);
    AssociationEndType sourceEndType = type == AssociationType.Directed ? AssociationEndType.DirectedAssociationEnd : (type == AssociationType.Undirected ? AssociationEndType.UndirectedAssociationEnd : AssociationEndType.ParentEnd);
    AssociationEndMetaData sourceEnd = new AssociationEndMetaDataImpl(result, sourceName, target, sourceCardinality, sourceEndType, sourceCascadeDelete, sourceClearOnDelete, sourceTargetCascadeDelete, sourceTargetClearOnDelete);
    AssociationEndMetaData targetEnd = null;
    source.addAssociationEndMetaData(sourceEnd);
    if (type != AssociationType.Directed && targetName != null) {
      AssociationEndType targetEndType = type == AssociationType.Undirected ? AssociationEndType.UndirectedAssociationEnd : AssociationEndType.ChildEnd;
      targetEnd = new AssociationEndMetaDataImpl(result, targetName, source, targetCardinality, targetEndType, targetCascadeDelete, targetClearOnDelete, targetTargetCascadeDelete, targetTargetClearOnDelete);
      target.addAssociationEndMetaData(targetEnd);
    }
    result.setEnds(sourceEnd, targetEnd);
    return result;
  }

  public synchronized AssociationMetaData removeAssociation(String entityName, String associationName) {
    EntityMetaData emd = entities.get(entityName);
    if (!(emd instanceof EntityMetaDataImpl)) {
      return null;
    }
    AssociationEndMetaData end = ((EntityMetaDataImpl) emd).removeAssociationEndMetaData(associationName);
    if (end == null) {
      return null;
    }
    AssociationMetaData result = end.getAssociationMetaData();
    AssociationEndMetaData opposite = result == null ? null : result.getOppositeEnd(end);
    if (opposite != null && opposite != end) {
      EntityMetaData other = end.getOppositeEntityMetaData();
      if (other instanceof EntityMetaDataImpl) {
        ((EntityMetaDataImpl) other).removeAssociationEndMetaData(opposite.getName());
      }
    }
    return result;
  }
}
