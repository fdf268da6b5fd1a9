// Stand-in for the query library: an entity iterable of a known type, evaluated anew on each use.
package jetbrains.exodus.query;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIdListIterable;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public abstract class StaticTypedEntityIterable implements EntityIterable {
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

  /**
   * The evaluated entities as the store's iterable.
   */
  private EntityIterable evaluate() {
    Iterable<Entity> result = instantiate();
    if (result instanceof EntityIterable) {
      return (EntityIterable) result;
    }
    List<Entity> list = new ArrayList<Entity>();
    for (Entity e : result) {
      list.add(e);
    }
    return new EntityIdListIterable(getQueryEngine().getCurrentTransaction(), list);
  }

  public EntityIterator iterator() {
    return evaluate().iterator();
  }

  public StoreTransaction getTransaction() {
    return getQueryEngine().getCurrentTransaction();
  }

  public EntityIterableHandle getHandle() {
    return evaluate().getHandle();
  }

  public EntityIterable getSource() {
    return evaluate().getSource();
  }

  public boolean isEmpty() {
    return evaluate().isEmpty();
  }

  public long size() {
    return evaluate().size();
  }

  public long count() {
    return evaluate().count();
  }

  public long getRoughCount() {
    return evaluate().getRoughCount();
  }

  public int indexOf(Entity entity) {
    return evaluate().indexOf(entity);
  }

  public boolean contains(Entity entity) {
    return evaluate().contains(entity);
  }

  public EntityIterable intersect(EntityIterable right) {
    return evaluate().intersect(right);
  }

  public EntityIterable intersectSavingOrder(EntityIterable right) {
    return evaluate().intersectSavingOrder(right);
  }

  public EntityIterable union(EntityIterable right) {
    return evaluate().union(right);
  }

  public EntityIterable minus(EntityIterable right) {
    return evaluate().minus(right);
  }

  public EntityIterable concat(EntityIterable right) {
    return evaluate().concat(right);
  }

  public EntityIterable skip(int number) {
    return evaluate().skip(number);
  }

  public EntityIterable take(int number) {
    return evaluate().take(number);
  }

  public EntityIterable distinct() {
    return evaluate().distinct();
  }

  public EntityIterable selectDistinct(String linkName) {
    return evaluate().selectDistinct(linkName);
  }

  public EntityIterable selectManyDistinct(String linkName) {
    return evaluate().selectManyDistinct(linkName);
  }

  public Entity getFirst() {
    return evaluate().getFirst();
  }

  public Entity getLast() {
    return evaluate().getLast();
  }

  public EntityIterable reverse() {
    return evaluate().reverse();
  }

  public boolean isSortResult() {
    return evaluate().isSortResult();
  }

  public EntityIterable asSortResult() {
    return evaluate().asSortResult();
  }
}
