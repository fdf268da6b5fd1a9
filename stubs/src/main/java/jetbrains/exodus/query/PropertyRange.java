// Stand-in for the query library: entities whose property lies between two bounds, both included.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyRange extends FilterNode {
  private final String name;
  private final Comparable min;
  private final Comparable max;

  public PropertyRange(String name, Comparable min, Comparable max) {
    this.name = name;
    this.min = min;
    this.max = max;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    Comparable actual = entity.getProperty(name);
    if (actual == null) {
      return false;
    }
    return (min == null || QueryEngine.compareValues(actual, min) >= 0) && (max == null || QueryEngine.compareValues(actual, max) <= 0);
  }

  public NodeBase getClone() {
    return new PropertyRange(name, min, max);
  }

  public String getSimpleName() {
    return "pr";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + name + " in [" + min + "," + max + "])";
  }
}
