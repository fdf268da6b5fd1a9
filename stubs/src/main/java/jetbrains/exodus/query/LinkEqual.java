// Stand-in for the query library: entities linked to a given entity (null: entities without the link).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinkEqual extends FilterNode {
  private final String name;
  private final Entity to;

  public LinkEqual(String name, Entity to) {
    this.name = name;
    this.to = to;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    for (Entity target : entity.getLinks(name)) {
      if (to == null || (target != null && target.getId().equals(to.getId()))) {
        return to != null;
      }
    }
    return to == null;
  }

  public NodeBase getClone() {
    return new LinkEqual(name, to);
  }

  public String getSimpleName() {
    return "le";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + name + "=" + (to == null ? null : to.getId()) + ")";
  }
}
