// Stand-in for the query library: an iterable of entities of a known type, evaluated on each use.
package jetbrains.exodus.query;

import java.util.Iterator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public abstract class StaticTypedEntityIterable implements Iterable<Entity> {
  protected final QueryEngine queryEngine;

  protected StaticTypedEntityIterable(QueryEngine queryEngine) {
    this.queryEngine = queryEngine;
  }

  public abstract String getEntityType();

  /**
   * Evaluates the iterable now.
   */
  public abstract Iterable<Entity> instantiate();

  /**
   * The engine given, else the "queryEngine" bean.
   */
  public QueryEngine getQueryEngine() {
    return queryEngine != null ? queryEngine : QueryOperations.getQueryEngine();
  }

  public Iterator<Entity> iterator() {
    return instantiate().iterator();
  }
}
