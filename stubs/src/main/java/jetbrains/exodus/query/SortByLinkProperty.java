// Stand-in for the query library: sorts by a property of the entity a link points to.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class SortByLinkProperty extends Sort {
  private final String linkEntityType;
  private final String propertyName;
  private final String linkName;

  public SortByLinkProperty(NodeBase child, String linkEntityType, String propertyName, String linkName, boolean ascending) {
    super(child, ascending);
    this.linkEntityType = linkEntityType;
    this.propertyName = propertyName;
    this.linkName = linkName;
  }

  protected int compare(Entity left, Entity right) {
    return compareKeys(key(left), key(right));
  }

  private Comparable key(Entity entity) {
    Entity target = entity.getLink(linkName);
    return target == null ? null : target.getProperty(propertyName);
  }

  public NodeBase getClone() {
    return new SortByLinkProperty(child == null ? null : child.getClone(), linkEntityType, propertyName, linkName, ascending);
  }

  public String getSimpleName() {
    return "sblp(" + linkName + "." + propertyName + ")";
  }
}
