// Stand-in for the query library: the result of a query, kept as its source, type and tree until iterated.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class TreeKeepingEntityIterable extends StaticTypedEntityIterable {
  private final Iterable<Entity> source;
  private final String entityType;
  private final NodeBase tree;

  public TreeKeepingEntityIterable(Iterable<Entity> source, String entityType, NodeBase tree, QueryEngine queryEngine) {
    super(queryEngine);
    this.source = source;
    this.entityType = entityType;
    this.tree = tree;
  }

  public TreeKeepingEntityIterable(Iterable<Entity> source, String entityType, NodeBase tree) {
    this(source, entityType, tree, null);
  }

  public String getEntityType() {
    return entityType;
  }

  public NodeBase getTree() {
    return tree;
  }

  public Iterable<Entity> instantiate() {
    return getQueryEngine().query(source, entityType, tree);
  }
}
