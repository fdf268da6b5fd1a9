// Stand-in for the entity store library: a property's old and new value in a session.
package jetbrains.exodus.database;

public class PropertyChange {
  private final String propertyName;
  private final Comparable oldValue;
  private Comparable newValue;

  public PropertyChange(String propertyName, Comparable oldValue, Comparable newValue) {
    this.propertyName = propertyName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public Comparable getOldValue() {
    return oldValue;
  }

  public Comparable getNewValue() {
    return newValue;
  }

  public void setNewValue(Comparable newValue) {
    this.newValue = newValue;
  }
}
