// Stand-in for the query library: sorts with a caller's comparator.
package jetbrains.exodus.query;

import java.util.Comparator;
import jetbrains.exodus.entitystore.Entity;

public class GenericSort extends Sort {
  private final Comparator<Entity> comparator;

  public GenericSort(NodeBase child, Comparator<Entity> comparator, boolean ascending) {
    super(child, ascending);
    this.comparator = comparator;
  }

  protected int compare(Entity left, Entity right) {
    return comparator.compare(left, right);
  }

  public NodeBase getClone() {
    return new GenericSort(child == null ? null : child.getClone(), comparator, ascending);
  }

  public String getSimpleName() {
    return "gs";
  }
}
