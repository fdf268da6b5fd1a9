/*
 * Keeps a cached per-column issue count for a sprint as properties on a "SprintProgress" entity.
 * Counts are written by saveCount and read back by loadCount. The "total" property doubles as a
 * readiness flag: -1 marks the cache as stale, and any non-negative value means the counts are
 * filled in. Whenever loadCount finds the cache stale or incomplete, it resets the entity and
 * hands it to ProgressData.startCalculation, then returns null rather than partial data.
 * getProgress finds or creates the single progress entity linked to a sprint.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.NotNull;

public class SprintProgressImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SprintProgress";

  /**
   * Prefix for the per-state properties, so a state named "Open" is stored under "StateStat_Open".
   */
  private static String UNIQUE_PREFIX = "StateStat_";

  public SprintProgressImpl() {
    super();
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * A new progress entity starts with total -1, so isReady reports false until saveCount runs.
   */
  protected Entity _constructor(Entity sprint, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "sprint", sprint);
    PrimitiveAssociationSemantics.set(entity, "total", -1, Integer.class);
    return entity;
  }

  /**
   * Writes one property per state, keyed by the state's name, and stores the sum as total. For
   * example, {Open: 3, Done: 5} writes StateStat_Open=3 and StateStat_Done=5, then total=8, which
   * also makes isReady true. It also stamps lastUpdate with the current time.
   */
  public void saveCount(final Map<Entity, Integer> progress, Entity entity) {
    int total = 0;
    for (IMapping<Entity, Integer> data : MapSequence.fromMap(progress)) {
      final int count = data.value();
      save((String) PrimitiveAssociationSemantics.get(data.key(), "name", String.class, null), count, entity);
      total += count;
    }
    PrimitiveAssociationSemantics.set(entity, "total", total, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "lastUpdate", System.currentTimeMillis());
  }

  /**
   * Returns null, never a partial map, when the cache is stale or a column's count is missing;
   * either case also triggers a recalculation.
   */
  public Map<Entity, Integer> loadCount(Entity entity) {
    if (!(isReady(entity))) {
      recalculate(entity);
      return null;
    }

    final Map<Entity, Integer> progress = MapSequence.fromMap(new LinkedHashMap<Entity, Integer>());

    // Walks the visible columns of the sprint's agile board in sorted order, so the LinkedHashMap
    // keeps the board's column order.
    for (Entity state : Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sprint"), "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "sprint"), "agile")))) {
      final Integer count = load((String) PrimitiveAssociationSemantics.get(state, "name", String.class, null), entity);
      // A missing property means the column was added after the last save, so the whole cache is
      // treated as stale.
      if (count == null) {
        recalculate(entity);
        return null;
      }
      MapSequence.fromMap(progress).put(state, count);
    }

    return progress;
  }

  /**
   * Marks the cache stale; lastUpdate is cleared so no timestamp suggests fresh data.
   */
  protected void reset(Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "total", -1, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "lastUpdate", null);
  }

  protected void recalculate(Entity entity) {
    reset(entity);
    ProgressData.startCalculation(entity);
  }

  /**
   * Readiness rests only on total; the per-state properties are not checked here.
   */
  public boolean isReady(Entity entity) {
    return ((Integer) PrimitiveAssociationSemantics.get(entity, "total", Integer.class, null)).intValue() > -1;
  }

  private Integer load(String stateName, Entity entity) {
    return (Integer) PrimitiveAssociationSemantics.get(entity, UNIQUE_PREFIX + stateName, null);
  }

  private void save(String stateName, int count, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, UNIQUE_PREFIX + stateName, count);
  }


  public static Entity constructor(Entity sprint) {
    return ((SprintProgressImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(sprint, __ENTITY_TYPE__);
  }

  /**
   * Looks up the progress entity by its sprint link alone. A freshly created one is flushed at
   * once so it becomes visible to other sessions.
   */
  public static Entity getProgress(Entity sprint) {
    Entity result = findOrCreate(sprint, new String[]{"sprint",});
    if (EntityOperations.isNew(result)) {
      DnqUtils.getCurrentTransientSession().flush();
    }
    return result;
  }

  /**
   * Builds a creator that narrows the base query by the sprint link and the total property, each
   * filter applied only if that parameter name was requested. New entities get the same sprint and
   * total -1.
   */
  protected static QueryingEntityCreator getEntityCreator(final String entityType, final Entity sprint, final Set<String> queriedParams) {
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    // Fixed at -1, so a created entity starts stale, and querying on "total" matches only stale
    // entities.
    final int total = -1;
    return new QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("sprint")) {

          result = QueryOperations.query(result, "SprintProgress", new LinkEqual("sprint", sprint));
        }
        if (queriedParams.contains("total")) {

          result = QueryOperations.query(result, "SprintProgress", new PropertyEqual("total", total));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity entity) {
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/youtrack/agile/sprint/persistent/SprintProgressImpl$1", "created"));
        }
        parent.created(entity);
        DirectedAssociationSemantics.setToOne(entity, "sprint", sprint);
        PrimitiveAssociationSemantics.set(entity, "total", total, Integer.class);
      }
    };
  }

  /**
   * Finds the existing entity that matches the requested parameters, or creates one through the
   * creator's created callback.
   */
  public static Entity findOrCreate(Entity sprint, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, sprint, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }
}
