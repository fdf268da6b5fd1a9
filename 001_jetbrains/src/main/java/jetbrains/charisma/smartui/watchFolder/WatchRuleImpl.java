/*
 * Persists watch rules that tie an owner entity to a watch folder and keep an integer bit mask of
 * rule flags in the property "mask". New rules are made in one of two ways. The static constructor
 * factories fetch the instance registered for "WatchRule" and call _constructor. The getOrCreate
 * and findOrCreate methods build a QueryingEntityCreator whose query() narrows existing WatchRule
 * entities by the named parameters and whose created() links and initializes a new one. Instance
 * methods take the rule entity as _this_ and read or rewrite its mask, and a per-thread flag lets
 * callers switch notifications off for the current thread only.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class WatchRuleImpl extends BasePersistentClassImpl {
  /**
   * Entity type name used both to register this instance and to look it up again in the static
   * factories.
   */
  private static String __ENTITY_TYPE__ = "WatchRule";

  /**
   * Registers this object with DnqUtils as the persistent-class instance for "WatchRule"; the
   * static factories retrieve it by that same type name.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the raw entity, links it to owner's "watchRules" as a plain many-to-one, attaches it
   * to watchFolder's "watchRules" as an aggregated child, and starts the mask at 0, meaning no
   * flag is set.
   */
  protected Entity _constructor(Entity owner, Entity watchFolder, String _entityType_) {
    Entity w = super._constructor(_entityType_);
    UndirectedAssociationSemantics.setManyToOne(owner, "watchRules", "owner", w);
    AggregationAssociationSemantics.setManyToOne(watchFolder, "watchRules", "watchFolder", w);
    PrimitiveAssociationSemantics.set(w, "mask", Integer.valueOf(0), Integer.class);
    return w;
  }

  /**
   * Same linking as the overload above, but the initial mask comes from the caller instead of 0.
   */
  protected Entity _constructor(Entity owner, Entity watchFolder, int mask, String _entityType_) {
    Entity w = super._constructor(_entityType_);
    UndirectedAssociationSemantics.setManyToOne(owner, "watchRules", "owner", w);
    AggregationAssociationSemantics.setManyToOne(watchFolder, "watchRules", "watchFolder", w);
    PrimitiveAssociationSemantics.set(w, "mask", Integer.valueOf(mask), Integer.class);
    return w;
  }

  public WatchRuleImpl() {
  }

  /**
   * Reads the current mask, hands it together with value to tp.set, and stores the int that tp.set
   * returns as the new mask.
   */
  public void set(RuleType tp, boolean value, Entity _this_) {
    PrimitiveAssociationSemantics.set(_this_, "mask", Integer.valueOf(tp.set(((Integer) PrimitiveAssociationSemantics.get(_this_, "mask", Integer.class, null)).intValue(), value)), Integer.class);
  }

  /**
   * Like set, but tp.toggle receives only the current mask, and its return value replaces it.
   */
  public void toggle(RuleType tp, Entity _this_) {
    PrimitiveAssociationSemantics.set(_this_, "mask", Integer.valueOf(tp.toggle(((Integer) PrimitiveAssociationSemantics.get(_this_, "mask", Integer.class, null)).intValue())), Integer.class);
  }

  /**
   * Combines the flags of wr into this rule with bitwise OR, so no flag set on either side is
   * lost: masks 5 (binary 101) and 3 (011) give 7 (111). The mask of wr itself is left unchanged.
   */
  public void merge(Entity wr, Entity _this_) {
    PrimitiveAssociationSemantics.set(_this_, "mask", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(_this_, "mask", Integer.class, null)).intValue() | ((Integer) PrimitiveAssociationSemantics.get(wr, "mask", Integer.class, null)).intValue()), Integer.class);
  }

  /**
   * Passes the boxed mask straight to tp.is and returns its answer.
   */
  public boolean is(RuleType tp, Entity _this_) {
    return tp.is((Integer) PrimitiveAssociationSemantics.get(_this_, "mask", Integer.class, null));
  }

  /**
   * True only when no bit of the mask is set, that is, when the mask equals 0.
   */
  public boolean isEmpty(Entity _this_) {
    return ((Integer) PrimitiveAssociationSemantics.get(_this_, "mask", Integer.class, null)).intValue() == 0;
  }

  /**
   * Looks up the WatchFolder persistent-class instance for this rule's folder and asks it whether
   * that folder is visible for this rule's owner.
   */
  public boolean isVisible(Entity _this_) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "watchFolder"), "WatchFolder")).isVisibleFor(AssociationSemantics.getToOne(_this_, "owner"), AssociationSemantics.getToOne(_this_, "watchFolder"));
  }

  private static Entity constructor(Entity owner, Entity watchFolder) {
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).
      _constructor(owner, watchFolder, __ENTITY_TYPE__);
  }

  /**
   * Builds a new rule with the given mask through the registered instance; no existing rule is
   * queried first.
   */
  public static Entity constructor(Entity owner, Entity watchFolder, int mask) {
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).
      _constructor(owner, watchFolder, mask, __ENTITY_TYPE__);
  }

  /**
   * Matches on owner and watchFolder only; a null folder is rejected with IllegalArgumentException
   * before any query runs.
   */
  public static Entity getOrCreate(Entity owner, @NotNull Entity watchFolder) {
    if (watchFolder == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "watchFolder", "jetbrains/charisma/smartui/watchFolder/WatchRuleImpl", "getOrCreate"));
    }
    return WatchRuleImpl.findOrCreate(owner, watchFolder, new String[]{"owner", "watchFolder"});
  }

  /**
   * The mask is not among the queried parameter names, so query() ignores it, and the mask is
   * written only by created() for a new rule.
   */
  public static Entity getOrCreate(Entity owner, @NotNull Entity watchFolder, int mask) {
    if (watchFolder == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "watchFolder", "jetbrains/charisma/smartui/watchFolder/WatchRuleImpl", "getOrCreate"));
    }
    return WatchRuleImpl.findOrCreate(owner, watchFolder, mask, new String[]{"owner", "watchFolder"});
  }

  /**
   * Layers WatchRule filters on the base creator. In this overload mask is fixed at 0, so a "mask"
   * filter matches only rules with no flags, and new rules start with mask 0.
   */
  protected static QueryingEntityCreator getEntityCreator(final String entityType, final Entity owner, final Entity watchFolder, final Set<String> queriedParams) {
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final int mask = 0;
    return new QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        // Starts from the base creator's candidates, and each following filter narrows them
        // further; for example, queriedParams {owner, watchFolder} keeps only rules whose owner
        // and folder links both match.
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("owner")) {
          result = QueryOperations.query(result, "WatchRule", new LinkEqual("owner", owner));
        }
        if (queriedParams.contains("watchFolder")) {
          result = QueryOperations.query(result, "WatchRule", new LinkEqual("watchFolder", watchFolder));
        }
        if (queriedParams.contains("mask")) {
          result = QueryOperations.query(result, "WatchRule", new PropertyEqual("mask", Integer.valueOf(mask)));
        }
        return result;
      }
      @Override
      public void created(@NotNull Entity entity) {
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/charisma/smartui/watchFolder/WatchRuleImpl$1", "created"));
        }
        // Base initialization runs before the WatchRule links and the mask are set on the new
        // entity.
        parent.created(entity);
        UndirectedAssociationSemantics.setManyToOne(owner, "watchRules", "owner", entity);
        AggregationAssociationSemantics.setManyToOne(watchFolder, "watchRules", "watchFolder", entity);
        PrimitiveAssociationSemantics.set(entity, "mask", Integer.valueOf(mask), Integer.class);
      }
    };
  }

  /**
   * Converts the parameter names to a set and calls create() on the creator built with mask 0.
   */
  public static Entity findOrCreate(Entity owner, Entity watchFolder, String[] queriedParams) {
    return WatchRuleImpl.getEntityCreator(__ENTITY_TYPE__, owner, watchFolder, buildSet(queriedParams)).create();
  }

  /**
   * Same creator as above, except that the "mask" filter and new entities use the caller's mask
   * value.
   */
  protected static QueryingEntityCreator getEntityCreator(final String entityType, final Entity owner, final Entity watchFolder, final int mask, final Set<String> queriedParams) {
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    return new QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("owner")) {
          result = QueryOperations.query(result, "WatchRule", new LinkEqual("owner", owner));
        }
        if (queriedParams.contains("watchFolder")) {
          result = QueryOperations.query(result, "WatchRule", new LinkEqual("watchFolder", watchFolder));
        }
        if (queriedParams.contains("mask")) {
          result = QueryOperations.query(result, "WatchRule", new PropertyEqual("mask", Integer.valueOf(mask)));
        }
        return result;
      }
      @Override
      public void created(@NotNull Entity entity) {
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/charisma/smartui/watchFolder/WatchRuleImpl$2", "created"));
        }
        parent.created(entity);
        UndirectedAssociationSemantics.setManyToOne(owner, "watchRules", "owner", entity);
        AggregationAssociationSemantics.setManyToOne(watchFolder, "watchRules", "watchFolder", entity);
        PrimitiveAssociationSemantics.set(entity, "mask", Integer.valueOf(mask), Integer.class);
      }
    };
  }

  /**
   * queriedParams decides which of owner, watchFolder and mask must match an existing rule.
   */
  public static Entity findOrCreate(Entity owner, Entity watchFolder, int mask, String[] queriedParams) {
    return WatchRuleImpl.getEntityCreator(__ENTITY_TYPE__, owner, watchFolder, mask, buildSet(queriedParams)).create();
  }


  /**
   * Any non-null value stored for the current thread marks notifications as disabled there; other
   * threads keep their own state.
   */
  private static final ThreadLocal<Object> NOTIFICATION_DISABLED = new ThreadLocal<Object>();

  /**
   * Passing false stores a marker object, and passing true removes it, which restores the default
   * of enabled.
   */
  public static void setNotificationEnabled(boolean enabled) {
    if (enabled) {
      NOTIFICATION_DISABLED.remove();
    } else {
      NOTIFICATION_DISABLED.set(new Object());
    }
  }

  /**
   * Returns true unless setNotificationEnabled(false) was called on this thread without a later
   * call with true.
   */
  public static boolean isNotificationEnabled() {
    return NOTIFICATION_DISABLED.get() == null;
  }
}
