// Stand-in for the entity store library: metadata of one simple property (bean).
package jetbrains.exodus.entitystore.metadata;

public class PropertyMetaDataImpl implements PropertyMetaData {
  private String name;
  private PropertyType type = PropertyType.PRIMITIVE;

  public PropertyMetaDataImpl() {
  }

  public PropertyMetaDataImpl(String name, PropertyType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public PropertyType getType() {
    return type;
  }

  public void setType(PropertyType type) {
    this.type = type;
  }
}
