// Stand-in for the entity store library: one end of an association (bean).
package jetbrains.exodus.entitystore.metadata;

public class AssociationEndMetaDataImpl implements AssociationEndMetaData {
  private String name;
  private EntityMetaData oppositeEntityMetaData;
  private AssociationEndCardinality cardinality = AssociationEndCardinality._0_1;
  private AssociationMetaData associationMetaData;
  private AssociationEndType associationEndType = AssociationEndType.DirectedAssociationEnd;
  private boolean cascadeDelete;
  private boolean clearOnDelete;
  private boolean targetCascadeDelete;
  private boolean targetClearOnDelete;

  public AssociationEndMetaDataImpl() {
  }

  public AssociationEndMetaDataImpl(AssociationMetaData associationMetaData, String name, EntityMetaData oppositeEntityMetaData, AssociationEndCardinality cardinality, AssociationEndType associationEndType, boolean cascadeDelete, boolean clearOnDelete, boolean targetCascadeDelete, boolean targetClearOnDelete) {
    this.associationMetaData = associationMetaData;
    this.name = name;
    this.oppositeEntityMetaData = oppositeEntityMetaData;
    this.cardinality = cardinality;
    this.associationEndType = associationEndType;
    this.cascadeDelete = cascadeDelete;
    this.clearOnDelete = clearOnDelete;
    this.targetCascadeDelete = targetCascadeDelete;
    this.targetClearOnDelete = targetClearOnDelete;
  }

  public String getName() {
    return name;
  }

  public EntityMetaData getOppositeEntityMetaData() {
    return oppositeEntityMetaData;
  }

  public boolean getCascadeDelete() {
    return cascadeDelete;
  }

  public boolean getClearOnDelete() {
    return clearOnDelete;
  }

  public boolean getTargetCascadeDelete() {
    return targetCascadeDelete;
  }

  public boolean getTargetClearOnDelete() {
    return targetClearOnDelete;
  }

  public AssociationEndCardinality getCardinality() {
    return cardinality;
  }

  public AssociationMetaData getAssociationMetaData() {
    return associationMetaData;
  }

  public AssociationEndType getAssociationEndType() {
    return associationEndType;
  }

  public AssociationType getAssociationType() {
    return associationMetaData == null ? AssociationType.Directed : associationMetaData.getType();
  }

  public String toString() {
    return name;
  }
}
