// Stand-in for the query library: entities with a link target of the given type that the decorated node selects.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinksEqualDecorator extends FilterNode {
  private final String linkName;
  private final NodeBase decorated;
  private final String linkEntityType;

  public LinksEqualDecorator(String linkName, NodeBase decorated, String linkEntityType) {
    this.linkName = linkName;
    this.decorated = decorated;
    this.linkEntityType = linkEntityType;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    for (Entity target : entity.getLinks(linkName)) {
      if (target != null && decorated.matches(target, queryEngine)) {
        return true;
      }
    }
    return false;
  }

  public NodeBase getClone() {
    return new LinksEqualDecorator(linkName, decorated.getClone(), linkEntityType);
  }

  public String getSimpleName() {
    return "led";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + linkName + ":" + linkEntityType + " " + decorated.toString("") + ")";
  }
}
