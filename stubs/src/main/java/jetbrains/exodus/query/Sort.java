// Stand-in for the query library: base of the sorting nodes; a stable sort of the child's (or the source's) entities.
package jetbrains.exodus.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;

public abstract class Sort extends NodeBase {
  protected final NodeBase child;
  protected final boolean ascending;

  protected Sort(NodeBase child, boolean ascending) {
    this.child = child;
    this.ascending = ascending;
  }

  public NodeBase getChild() {
    return child;
  }

  public boolean getAscending() {
    return ascending;
  }

  /**
   * Ascending comparison; sorting reverses it for descending order.
   */
  protected abstract int compare(Entity left, Entity right);

  public Iterable<Entity> instantiate(String entityType, QueryEngine queryEngine, ModelMetaData modelMetaData) {
    return sort(child == null ? queryEngine.getAll(entityType) : child.instantiate(entityType, queryEngine, modelMetaData));
  }

  public Iterable<Entity> apply(Iterable<Entity> source, String entityType, QueryEngine queryEngine) {
    return sort(child == null ? source : child.apply(source, entityType, queryEngine));
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    return child == null || child.matches(entity, queryEngine);
  }

  protected List<Entity> sort(Iterable<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : entities) {
      result.add(e);
    }
    Collections.sort(result, new Comparator<Entity>() {
      public int compare(Entity left, Entity right) {
        int c = Sort.this.compare(left, right);
        return ascending ? c : -c;
      }
    });
    return result;
  }

  /**
   * Compares two keys with entities without a key kept last.
   */
  protected int compareKeys(Comparable left, Comparable right) {
    if (left == null || right == null) {
      return left == right ? 0 : (ascending ? (left == null ? 1 : -1) : (left == null ? -1 : 1));
    }
    return QueryEngine.compareValues(left, right);
  }

  public String toString(String prefix) {
    return super.toString(prefix) + (ascending ? " asc" : " desc") + (child == null ? "" : " " + child.toString(""));
  }
}
