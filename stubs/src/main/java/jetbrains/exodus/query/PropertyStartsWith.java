// Stand-in for the query library: entities whose string property starts with a prefix.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyStartsWith extends FilterNode {
  private final String name;
  private final String starts;

  public PropertyStartsWith(String name, String starts) {
    this.name = name;
    this.starts = starts;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    Comparable actual = entity.getProperty(name);
    return actual instanceof String && (starts == null || ((String) actual).startsWith(starts));
  }

  public NodeBase getClone() {
    return new PropertyStartsWith(name, starts);
  }

  public String getSimpleName() {
    return "psw";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + name + " starts " + starts + ")";
  }
}
