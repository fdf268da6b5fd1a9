/*
 * Configuration bean for one named property. readOnly is a primitive that defaults to false, so an
 * entry that never sets the flag is not read-only.
 */
package jetbrains.charisma.customfields.accessControl;

/**
 * A property (or link) of an entity class that workflows may see; readOnly forbids changing it.
 */
public class PropertyAccessControl {
  private String name;
  private boolean readOnly;

  public PropertyAccessControl() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean getReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }
}
