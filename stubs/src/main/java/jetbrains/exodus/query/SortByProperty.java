// Stand-in for the query library: sorts by a property's value (entities without it last).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class SortByProperty extends Sort {
  private final String propertyName;

  public SortByProperty(NodeBase child, String propertyName, boolean ascending) {
    super(child, ascending);
    this.propertyName = propertyName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  protected int compare(Entity left, Entity right) {
    return compareKeys(left.getProperty(propertyName), right.getProperty(propertyName));
  }

  public NodeBase getClone() {
    return new SortByProperty(child == null ? null : child.getClone(), propertyName, ascending);
  }

  public String getSimpleName() {
    return "sbp(" + propertyName + ")";
  }
}
