// Stand-in for the query library: entities with at least one target on the link.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinkNotNull extends FilterNode {
  private final String name;

  public LinkNotNull(String name) {
    this.name = name;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    return entity.getLinks(name).iterator().hasNext();
  }

  public NodeBase getClone() {
    return new LinkNotNull(name);
  }

  public String getSimpleName() {
    return "lnn";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + name + ")";
  }
}
