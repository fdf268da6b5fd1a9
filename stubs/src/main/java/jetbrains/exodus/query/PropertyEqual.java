// Stand-in for the query library: entities whose property equals a value (null: property not set).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyEqual extends FilterNode {
  private final String name;
  private final Comparable value;

  public PropertyEqual(String name, Comparable value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Comparable getValue() {
    return value;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    Comparable actual = entity.getProperty(name);
    if (value == null || actual == null) {
      return value == actual;
    }
    return QueryEngine.compareValues(actual, value) == 0;
  }

  public NodeBase getClone() {
    return new PropertyEqual(name, value);
  }

  public String getSimpleName() {
    return "pe";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + name + "=" + value + ")";
  }
}
