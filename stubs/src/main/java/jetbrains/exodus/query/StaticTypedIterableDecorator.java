// Stand-in for the query library: gives an iterable of entities (e.g. a to-many link) its entity type.
package jetbrains.exodus.query;

import java.util.Collections;
import jetbrains.exodus.entitystore.Entity;

public class StaticTypedIterableDecorator extends StaticTypedEntityIterable {
  private final String entityType;
  private final Iterable<Entity> decorated;

  public StaticTypedIterableDecorator(String entityType, Iterable<Entity> decorated, QueryEngine queryEngine) {
    super(queryEngine);
    this.entityType = entityType;
    this.decorated = decorated;
  }

  public StaticTypedIterableDecorator(String entityType, Iterable<Entity> decorated) {
    this(entityType, decorated, null);
  }

  public String getEntityType() {
    return entityType;
  }

  public Iterable<Entity> instantiate() {
    return decorated == null ? Collections.<Entity>emptyList() : getQueryEngine().query(decorated, entityType, null);
  }
}
