/*
 * Bean that pairs an entity class name with its per-property access entries, filled in by the
 * container through the setters. The getter returns the live list and does not copy it.
 */
package jetbrains.charisma.customfields.accessControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Which properties of an entity class workflows may see, and whether they may change them. Set up
 * in the bean configuration.
 */
public class ClassAccessControl {
  private String className;
  /**
   * Starts empty, not null, so a class with no configured properties yields an empty list;
   * setPropertiesAccessControl replaces the whole reference.
   */
  private List<PropertyAccessControl> propertiesAccessControl = new ArrayList<PropertyAccessControl>();

  public ClassAccessControl() {
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public List<PropertyAccessControl> getPropertiesAccessControl() {
    return propertiesAccessControl;
  }

  public void setPropertiesAccessControl(List<PropertyAccessControl> propertiesAccessControl) {
    this.propertiesAccessControl = propertiesAccessControl;
  }
}
