// Stand-in for the entity store library: metadata of a primitive property with its Java type name.
package jetbrains.exodus.entitystore.metadata;

public class SimplePropertyMetaDataImpl extends PropertyMetaDataImpl {
  private String primitiveTypeName;

  public SimplePropertyMetaDataImpl() {
  }

  public SimplePropertyMetaDataImpl(String name, String primitiveTypeName) {
    super(name, PropertyType.PRIMITIVE);
    this.primitiveTypeName = primitiveTypeName;
  }

  public String getPrimitiveTypeName() {
    return primitiveTypeName;
  }

  public void setPrimitiveTypeName(String primitiveTypeName) {
    this.primitiveTypeName = primitiveTypeName;
  }
}
