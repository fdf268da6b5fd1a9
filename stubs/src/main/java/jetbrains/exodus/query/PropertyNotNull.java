// Stand-in for the query library: entities with the property set.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyNotNull extends FilterNode {
  private final String name;

  public PropertyNotNull(String name) {
    this.name = name;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    return entity.getProperty(name) != null;
  }

  public NodeBase getClone() {
    return new PropertyNotNull(name);
  }

  public String getSimpleName() {
    return "pnn";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + name + ")";
  }
}
