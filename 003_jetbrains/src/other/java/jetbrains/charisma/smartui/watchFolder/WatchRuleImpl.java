/*
 * Holds the behaviour of WatchRule entities, which tie an owner to a watch folder and store rule
 * flags in the integer property "mask". The instance methods read or rewrite that mask, either
 * through a RuleType or by bitwise OR with another rule. getOrCreate returns the owner's single
 * rule in a folder, creating it when absent. A thread-local flag lets the current thread switch
 * notification off and back on.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.EntityRemovedException;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class WatchRuleImpl extends BasePersistentClass {
  public void run() {
    // Registers this object as the persistent-class instance for the "WatchRule" entity type.
    DnqUtils.setPersistentClassInstance("WatchRule", this);
  }

  public void set(RuleType ruleType, boolean enabled, Entity t) {
    PrimitiveAssociationSemantics.set(t, "mask", ruleType.set((Integer) PrimitiveAssociationSemantics.get(t, "mask", Integer.class, null), enabled), Integer.class);
  }

  public void toggle(RuleType ruleType, Entity t) {
    PrimitiveAssociationSemantics.set(t, "mask", ruleType.toggle((Integer) PrimitiveAssociationSemantics.get(t, "mask", Integer.class, null)), Integer.class);
  }

  /**
   * Combines flags by OR-ing the other rule's mask into this one, so masks 1 and 2 give 3 and no
   * flag is ever cleared.
   */
  public void merge(Entity wr, Entity t) {
    PrimitiveAssociationSemantics.set(t, "mask", (Integer) PrimitiveAssociationSemantics.get(t, "mask", Integer.class, null) | (Integer) PrimitiveAssociationSemantics.get(wr, "mask", Integer.class, null), Integer.class);
  }

  public boolean is(RuleType ruleType, Entity t) {
    return ruleType.is((Integer) PrimitiveAssociationSemantics.get(t, "mask", Integer.class, null));
  }

  public boolean isEmpty(Entity t) {
    // True only when no flag bit is set in the mask.
    return (Integer) PrimitiveAssociationSemantics.get(t, "mask", Integer.class, null) == 0;
  }

  private static Entity constructor(Entity owner, Entity watchFolder, Entity t) {
    // Creates a new WatchRule when no entity is passed, links it to the owner and into the
    // folder's "watchRules", and resets the mask to 0.
    if (EntityOperations.equals(t, null)) {
      t = DnqUtils.getCurrentTransientSession().newEntity("WatchRule");
    }
    UndirectedAssociationSemantics.setManyToOne(owner, "watchRules", "owner", t);
    AggregationAssociationSemantics.setManyToOne(watchFolder, "watchRules", "watchFolder", t);
    PrimitiveAssociationSemantics.set(t, "mask", 0, Integer.class);
    return t;
  }

  public static Entity getOrCreate(Entity owner, Entity watchFolder) {
    Entity result = null;
    // Loops until a rule is found or created. The query takes the first WatchRule in the folder's
    // "watchRules" whose owner is the given owner. A folder that is still new gets its rule in the
    // current session.
    while (EntityOperations.equals(result, null)) {
      result = QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(watchFolder, "watchRules")), "WatchRule", new QueryTree.LinkEqual("owner", owner)));
      if (EntityOperations.equals(result, null)) {
        if (((TransientEntity) watchFolder).isNew()) {
          result = constructor(owner, watchFolder, null);
        } else {
          // the rule is created in its own transient session while the outer one is suspended
          TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
          if (superSession != null) {
            TransientStoreUtil.suspend(superSession);
          }
          try {
            TransientStoreSession ts = DnqUtils.beginTransientSession("getOrCreate_0", false);
            try {
              if (EntityOperations.equals(watchFolder, null)) {
                throw new EntityRemovedException((TransientEntity) watchFolder);
              }
              try {
                // A ConstraintsValidationException is swallowed, which leaves result null so the
                // loop runs the lookup again.
                result = constructor(owner, watchFolder, null);
              } catch (ConstraintsValidationException ignore) {
              }
            } catch (Throwable failure) {
              TransientStoreUtil.abort(failure, ts);
              throw new RuntimeException("Actual throws is inside about.");
            } finally {
              TransientStoreUtil.commit(ts);
            }
          } finally {
            // The outer session is resumed in a finally block, so it comes back even when creating
            // the rule fails.
            if (superSession != null) {
              DnqUtils.resumeTransientSession(superSession);
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Notification counts as disabled on a thread only while any object is stored here, so each
   * thread starts with notification enabled.
   */
  private static final ThreadLocal<Object> NOTIFICATION_DISABLED = new ThreadLocal<Object>();
  
  public static void setNotificationEnabled(boolean enabled) {
    if (enabled) {
      NOTIFICATION_DISABLED.remove();
    } else {
      NOTIFICATION_DISABLED.set(new Object());
    }
  }
  
  public static boolean isNotificationEnabled() {
    return NOTIFICATION_DISABLED.get() == null;
  }
}
