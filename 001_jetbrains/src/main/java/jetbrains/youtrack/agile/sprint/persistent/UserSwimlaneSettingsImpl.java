/*
 * Stores, for one user in one sprint, which swimlanes that user has hidden, as a blob of
 * serialized long ids on a "UserSwimlaneSettings" entity owned by the sprint. Adding or removing a
 * single swimlane both go through updateHiddenSwimlanes. It decodes the blob into a set, applies
 * the additions and then the removals, and writes the whole set back. getOrCreate finds or creates
 * the settings for a user and sprint and flushes them, retrying when the store throws.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import jetbrains.charisma.misc.EntityIdsSerializer;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityStoreException;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserSwimlaneSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserSwimlaneSettings";

  public UserSwimlaneSettingsImpl() {
    super();
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The settings are aggregated under the sprint's "swimlaneSettings" and linked to the user; get
   * looks them up along these same links.
   */
  protected Entity _constructor(Entity user, Entity sprint, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(sprint, "swimlaneSettings", "sprint", entity);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }

  /**
   * Hides one swimlane by running a full update with a single id to add and none to remove.
   */
  public void addHiddenSwimlane(final long issueLocalId, Entity entity) {
    ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "UserSwimlaneSettings")).updateHiddenSwimlanes(ListSequence.fromListAndArray(new ArrayList<Long>(), issueLocalId), Sequence.fromIterable(Collections.<Long>emptyList()), entity);
  }

  /**
   * Unhides one swimlane by running a full update with nothing to add and a single id to remove.
   */
  public void removeHiddenSwimlane(final long issueLocalId, Entity entity) {
    ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "UserSwimlaneSettings")).updateHiddenSwimlanes(Sequence.fromIterable(Collections.<Long>emptyList()), ListSequence.fromListAndArray(new ArrayList<Long>(), issueLocalId), entity);
  }

  /**
   * Removals run after additions, so an id in both lists ends up removed. Duplicates collapse
   * because the ids live in a set.
   */
  public void updateHiddenSwimlanes(Iterable<Long> idsToAdd, Iterable<Long> idsToRemove, Entity entity) {
    final Set<Long> set = ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "UserSwimlaneSettings")).getHiddenSwimlanesSet(entity);
    SetSequence.fromSet(set).addSequence(Sequence.fromIterable(idsToAdd));
    SetSequence.fromSet(set).removeSequence(Sequence.fromIterable(idsToRemove));
    // The blob is rebuilt from scratch each time; buf is a scratch buffer reused by the serializer
    // for every id.
    ByteArrayOutputStream newWorldOrder = new ByteArrayOutputStream();
    byte[] buf = new byte[9];
    try {
      // Ids are written in the set's iteration order, so the blob's order carries no meaning.
      for (long id : set) {
        EntityIdsSerializer.serializeId(id, newWorldOrder, buf);
      }
      PrimitiveAssociationSemantics.setBlob(entity, "hiddenSwimlanes", new ByteArrayInputStream(newWorldOrder.toByteArray()));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Decodes the blob into a fresh mutable set that callers may change without touching the entity
   * until it is written back.
   */
  public Set<Long> getHiddenSwimlanesSet(Entity entity) {
    final LongHashSet res = new LongHashSet();
    for (long id : new OrderedLongIterable(PrimitiveAssociationSemantics.getBlob(entity, "hiddenSwimlanes"))) {
      res.add(id);
    }
    return res;
  }

  public static Entity constructor(Entity user, Entity sprint) {
    return ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, sprint, __ENTITY_TYPE__);
  }

  /**
   * The lookup, creation and flush all sit inside the try, so an EntityStoreException from the
   * flush also leads to another lookup. On a retry, settings already saved by someone else are
   * found and reused.
   */
  public static Entity getOrCreate(Entity user, Entity sprint) {
    int attempts = 10;
    while (true) {
      try {
        Entity settings = get(user, sprint);
        if (EntityOperations.equals(settings, null)) {
          settings = constructor(user, sprint);
        }
        DnqUtils.getCurrentTransientSession().flush();
        return settings;
      } catch (EntityStoreException ignore) {
        // The check uses the value before the decrement, so 10 is checked first; the exception is
        // thrown on the eleventh consecutive failure.
        if (attempts-- <= 0) {
          throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSwimlaneSettings.Can_not_save_settings_after_10_attempts", new Object[0]));
        }
      }
    }
  }

  /**
   * Searches only the sprint's own settings for the one linked to this user; null is returned when
   * none match, as getOrCreate relies on.
   */
  public static Entity get(Entity user, Entity sprint) {
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(sprint, "swimlaneSettings"), "UserSwimlaneSettings", new LinkEqual("user", user)));
  }
}
