// Stand-in for the query library: the targets of one entity's link.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

public class GetLinks extends FilterNode {
  private final EntityId id;
  private final String linkName;

  public GetLinks(EntityId id, String linkName) {
    this.id = id;
    this.linkName = linkName;
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    Entity source = queryEngine.getEntity(id);
    if (source == null) {
      return false;
    }
    for (Entity target : source.getLinks(linkName)) {
      if (target != null && target.getId().equals(entity.getId())) {
        return true;
      }
    }
    return false;
  }

  public NodeBase getClone() {
    return new GetLinks(id, linkName);
  }

  public String getSimpleName() {
    return "gl";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + id + "." + linkName + ")";
  }
}
