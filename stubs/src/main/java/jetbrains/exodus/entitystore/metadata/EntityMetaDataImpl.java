// Stand-in for the entity store library: metadata of one entity type (bean: type, superType, requiredProperties, indexes,
// propertiesMetaData, initializer ...; association ends come from ModelMetaDataImpl).
package jetbrains.exodus.entitystore.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jetbrains.exodus.database.Index;
import jetbrains.exodus.entitystore.Entity;

public class EntityMetaDataImpl implements EntityMetaData {
  private ModelMetaData modelMetaData;
  private String type;
  private String superType;
  private final Set<String> subTypes = new LinkedHashSet<String>();
  private boolean isAbstract;
  private Runnable initializer;
  private boolean removeOrphan;
  private final Map<String, AssociationEndMetaData> associationEnds = new LinkedHashMap<String, AssociationEndMetaData>();
  private final Map<String, PropertyMetaData> properties = new LinkedHashMap<String, PropertyMetaData>();
  private Set<String> requiredProperties = new LinkedHashSet<String>();
  private Set<String> requiredIfProperties = new LinkedHashSet<String>();
  private Set<Index> indexes = new LinkedHashSet<Index>();
  private Set<String> historyIgnoredFields = new LinkedHashSet<String>();
  private Set<String> blobs = new LinkedHashSet<String>();

  public EntityMetaDataImpl() {
  }

  public EntityMetaDataImpl(String type) {
    this.type = type;
  }

  public ModelMetaData getModelMetaData() {
    return modelMetaData;
  }

  public void setModelMetaData(ModelMetaData modelMetaData) {
    this.modelMetaData = modelMetaData;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getSuperType() {
    return superType;
  }

  public void setSuperType(String superType) {
    this.superType = superType;
  }

  public List<String> getThisAndSuperTypes() {
    List<String> result = new ArrayList<String>();
    for (EntityMetaData emd = this; emd != null;) {
      result.add(emd.getType());
      emd = emd.getSuperType() == null || modelMetaData == null ? null : modelMetaData.getEntityMetaData(emd.getSuperType());
    }
    return result;
  }

  public Set<String> getSubTypes() {
    return subTypes;
  }

  void addSubType(String subType) {
    subTypes.add(subType);
  }

  public Collection<String> getAllSubTypes() {
    List<String> result = new ArrayList<String>();
    for (String sub : subTypes) {
      result.add(sub);
      EntityMetaData emd = modelMetaData == null ? null : modelMetaData.getEntityMetaData(sub);
      if (emd != null) {
        result.addAll(emd.getAllSubTypes());
      }
    }
    return result;
  }

  public boolean isAbstract() {
    return isAbstract;
  }

  public void setAbstract(boolean isAbstract) {
    this.isAbstract = isAbstract;
  }

  public Runnable getInitializer() {
    return initializer;
  }

  public void setInitializer(Runnable initializer) {
    this.initializer = initializer;
  }

  public boolean getRemoveOrphan() {
    return removeOrphan;
  }

  public void setRemoveOrphan(boolean removeOrphan) {
    this.removeOrphan = removeOrphan;
  }

  /**
   * The end with this name, here or in a supertype.
   */
  public AssociationEndMetaData getAssociationEndMetaData(String name) {
    AssociationEndMetaData result = associationEnds.get(name);
    if (result == null && superType != null && modelMetaData != null) {
      EntityMetaData sup = modelMetaData.getEntityMetaData(superType);
      return sup == null ? null : sup.getAssociationEndMetaData(name);
    }
    return result;
  }

  /**
   * The ends of this type and its supertypes.
   */
  public Collection<AssociationEndMetaData> getAssociationEndsMetaData() {
    Map<String, AssociationEndMetaData> result = new LinkedHashMap<String, AssociationEndMetaData>();
    if (superType != null && modelMetaData != null) {
      EntityMetaData sup = modelMetaData.getEntityMetaData(superType);
      if (sup != null) {
        for (AssociationEndMetaData end : sup.getAssociationEndsMetaData()) {
          result.put(end.getName(), end);
        }
      }
    }
    result.putAll(associationEnds);
    return result.values();
  }

  void addAssociationEndMetaData(AssociationEndMetaData end) {
    associationEnds.put(end.getName(), end);
  }

  AssociationEndMetaData removeAssociationEndMetaData(String name) {
    return associationEnds.remove(name);
  }

  boolean hasOwnAssociationEnd(String name) {
    return associationEnds.containsKey(name);
  }

  public Set<String> getAggregationChildEnds() {
    Set<String> result = new LinkedHashSet<String>();
    for (AssociationEndMetaData end : getAssociationEndsMetaData()) {
      if (end.getAssociationEndType() == AssociationEndType.ChildEnd) {
        result.add(end.getName());
      }
    }
    return result;
  }

  public boolean hasAggregationChildEnds() {
    return !(getAggregationChildEnds().isEmpty());
  }

  /**
   * Names of the ends of sourceType that point at this type.
   */
  public Set<String> getIncomingAssociations(String sourceType) {
    Set<String> result = new LinkedHashSet<String>();
    EntityMetaData source = modelMetaData == null ? null : modelMetaData.getEntityMetaData(sourceType);
    if (source != null) {
      List<String> targets = getThisAndSuperTypes();
      for (AssociationEndMetaData end : source.getAssociationEndsMetaData()) {
        if (targets.contains(end.getOppositeEntityMetaData().getType())) {
          result.add(end.getName());
        }
      }
    }
    return result;
  }

  public PropertyMetaData getPropertyMetaData(String name) {
    return properties.get(name);
  }

  public Collection<PropertyMetaData> getPropertiesMetaData() {
    return properties.values();
  }

  public void setPropertiesMetaData(Collection<PropertyMetaData> propertiesMetaData) {
    properties.clear();
    for (PropertyMetaData p : propertiesMetaData) {
      properties.put(p.getName(), p);
    }
  }

  public Set<String> getRequiredProperties() {
    return requiredProperties;
  }

  public void setRequiredProperties(Set<String> requiredProperties) {
    this.requiredProperties = requiredProperties;
  }

  /**
   * Properties that may be required depending on the entity (the program's persistent class
   * decides).
   */
  public Set<String> getRequiredIfProperties(Entity e) {
    // The entity is ignored here and the whole required-if set is returned, unlike the library,
    // which keeps only the names that the entity's persistent class marks as required.
    return requiredIfProperties;
  }

  public void setRequiredIfProperties(Set<String> requiredIfProperties) {
    this.requiredIfProperties = requiredIfProperties;
  }

  public Set<Index> getIndexes() {
    return indexes;
  }

  public void setIndexes(Set<Index> indexes) {
    this.indexes = indexes;
  }

  public boolean isHistoryIgnored(String propertyName) {
    return historyIgnoredFields.contains(propertyName);
  }

  public void setHistoryIgnoredFields(Set<String> historyIgnoredFields) {
    this.historyIgnoredFields = historyIgnoredFields;
  }

  public Set<String> getBlobs() {
    return blobs;
  }

  public void setBlobs(Set<String> blobs) {
    this.blobs = blobs;
  }

  public String toString() {
    return type;
  }
}
