// Stand-in for the entity store library: an association with one end (directed) or two ends (bean). As a bean its properties
// mirror ModelMetaData.addAssociation; ModelMetaDataImpl.setAssociations adds it.
package jetbrains.exodus.entitystore.metadata;

public class AssociationMetaDataImpl implements AssociationMetaData {
  private AssociationType type = AssociationType.Directed;
  private AssociationEndMetaData sourceEnd;
  private AssociationEndMetaData targetEnd;
  // bean form
  private String sourceEntityName;
  private String targetEntityName;
  private String sourceName;
  private AssociationEndCardinality sourceCardinality = AssociationEndCardinality._0_1;
  private boolean sourceCascadeDelete;
  private boolean sourceClearOnDelete;
  private boolean sourceTargetCascadeDelete;
  private boolean sourceTargetClearOnDelete;
  private String targetName;
  private AssociationEndCardinality targetCardinality = AssociationEndCardinality._0_1;
  private boolean targetCascadeDelete;
  private boolean targetClearOnDelete;
  private boolean targetTargetCascadeDelete;
  private boolean targetTargetClearOnDelete;

  public AssociationMetaDataImpl() {
  }

  public AssociationMetaDataImpl(AssociationType type) {
    this.type = type;
  }

  void setEnds(AssociationEndMetaData sourceEnd, AssociationEndMetaData targetEnd) {
    this.sourceEnd = sourceEnd;
    this.targetEnd = targetEnd;
  }

  public AssociationType getType() {
    return type;
  }

  public void setType(AssociationType type) {
    this.type = type;
  }

  public AssociationEndMetaData getOppositeEnd(AssociationEndMetaData end) {
    return end == sourceEnd ? targetEnd : sourceEnd;
  }

  AssociationMetaData addTo(ModelMetaData model) {
    return model.addAssociation(sourceEntityName, targetEntityName, type, sourceName, sourceCardinality, sourceCascadeDelete, sourceClearOnDelete, sourceTargetCascadeDelete, sourceTargetClearOnDelete, targetName, targetCardinality, targetCascadeDelete, targetClearOnDelete, targetTargetCascadeDelete, targetTargetClearOnDelete);
  }

  public void setSourceEntityName(String sourceEntityName) {
    this.sourceEntityName = sourceEntityName;
  }

  public void setTargetEntityName(String targetEntityName) {
    this.targetEntityName = targetEntityName;
  }

  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  public void setSourceCardinality(AssociationEndCardinality sourceCardinality) {
    this.sourceCardinality = sourceCardinality;
  }

  public void setSourceCascadeDelete(boolean sourceCascadeDelete) {
    this.sourceCascadeDelete = sourceCascadeDelete;
  }

  public void setSourceClearOnDelete(boolean sourceClearOnDelete) {
    this.sourceClearOnDelete = sourceClearOnDelete;
  }

  public void setSourceTargetCascadeDelete(boolean sourceTargetCascadeDelete) {
    this.sourceTargetCascadeDelete = sourceTargetCascadeDelete;
  }

  public void setSourceTargetClearOnDelete(boolean sourceTargetClearOnDelete) {
    this.sourceTargetClearOnDelete = sourceTargetClearOnDelete;
  }

  public void setTargetName(String targetName) {
    this.targetName = targetName;
  }

  public void setTargetCardinality(AssociationEndCardinality targetCardinality) {
    this.targetCardinality = targetCardinality;
  }

  public void setTargetCascadeDelete(boolean targetCascadeDelete) {
    this.targetCascadeDelete = targetCascadeDelete;
  }

  public void setTargetClearOnDelete(boolean targetClearOnDelete) {
    this.targetClearOnDelete = targetClearOnDelete;
  }

  public void setTargetTargetCascadeDelete(boolean targetTargetCascadeDelete) {
    this.targetTargetCascadeDelete = targetTargetCascadeDelete;
  }

  public void setTargetTargetClearOnDelete(boolean targetTargetClearOnDelete) {
    this.targetTargetClearOnDelete = targetTargetClearOnDelete;
  }
}
