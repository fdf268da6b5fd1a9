// Stand-in for the entity store library: one field of a unique key (bean).
package jetbrains.exodus.database;

public class IndexFieldImpl implements IndexField {
  private String name;
  private boolean property = true;

  public IndexFieldImpl() {
  }

  public IndexFieldImpl(String name, boolean property) {
    this.name = name;
    this.property = property;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isProperty() {
    return property;
  }

  public void setProperty(boolean property) {
    this.property = property;
  }
}
