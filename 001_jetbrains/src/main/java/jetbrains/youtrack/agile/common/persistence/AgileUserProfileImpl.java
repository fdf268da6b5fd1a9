/*
 * Implements the persistent class for agile user profiles. A new profile is linked to its owner
 * and given default settings. getAgileUserProfile returns a user's profile, creating it if
 * missing, and gets guest profiles from a separate bean. The visited-sprint methods keep one
 * AgileUserProfileSprint record per board in visitedSprints, plus a lastVisitedAgile link.
 * setLastVisitedSprint writes in its own transaction and retries when the store raises a conflict.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserAux;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityStoreException;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class AgileUserProfileImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AgileUserProfile";

  /**
   * Codes stored in the integer detailLevel property; new profiles start at DETAIL_LEVEL_COMPACT
   * (1).
   */
  public static int DETAIL_LEVEL_MINIMAL = 0;
  public static int DETAIL_LEVEL_COMPACT = 1;
  public static int DETAIL_LEVEL_DETAILED = 2;
  public static int DETAIL_LEVEL_TV_CONTRAST = 3;

  protected static Log log = LogFactory.getLog(AgileUserProfileImpl.class);

  /**
   * Registers this instance under the entity type name, so the static constructor can fetch it
   * through getPersistentClassInstance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity owner, boolean trans, String entityTypeId) {
    Entity $this = super._constructor(entityTypeId);
    DirectedAssociationSemantics.setToOne(((Entity) $this), ("owner"), owner);
    PrimitiveAssociationSemantics.set(((Entity) $this), ("detailLevel"), DETAIL_LEVEL_COMPACT, Integer.class);
    PrimitiveAssociationSemantics.set(((Entity) $this), ("hideCreateSwimlaneSuggest"), false, Boolean.class);
    // With trans false the owner's agileProfile link is set too, so getAgileUserProfile finds this
    // profile later; with trans true only the profile-to-owner link exists.
    if (!trans) {
      DirectedAssociationSemantics.setToOne(owner, ("agileProfile"), ((Entity) $this));
    }
    return $this;
  }

  /**
   * Finds the visitedSprints record whose agile link equals the given board and follows its sprint
   * link.
   */
  public Entity getLastVisitedSprint(Entity agile, Entity $this) {
    return AssociationSemantics.<Entity>getToOne(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(((Entity) $this), ("visitedSprints")), "AgileUserProfileSprint", new LinkEqual("agile", agile))), ("sprint"));
  }

  public Entity setLastVisitedSprint(@NotNull final Entity sprint, final Entity $this) {
    if (sprint == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "sprint", "jetbrains/youtrack/agile/common/persistence/AgileUserProfileImpl", "setLastVisitedSprint"));
    }
    // The board is read from the sprint itself, so the record is keyed by that sprint's agile.
    final Entity agile = AssociationSemantics.<Entity>getToOne(sprint, ("agile"));
    // The check reads the counter before decrementing it, so failures one to ten see 10 down to 1
    // and retry, and the eleventh failure gives up.
    final Wrappers._int attempts = new Wrappers._int(10);
    // retried in a fresh session while the store reports a conflict, giving up after 10 attempts
    return (Entity) _Txn.evalNew(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        while (true) {
          // Records whether a session was already open; only a session begun here is committed or
          // aborted in finally.
          boolean needNewTransaction = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession transientSession = DnqUtils.beginTransientSession();
          // Set to false only on success; a failed attempt and the give-up exit leave it true, so a
          // session opened here is committed only when the save went through.
          boolean wasException = true;
          try {
            // Reuses the board's existing record and updates its sprint, or else creates a new
            // record aggregated under visitedSprints with profile as the back link.
            Entity s = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany($this, ("visitedSprints")), "AgileUserProfileSprint", new LinkEqual("agile", agile)));
            if (EntityOperations.equals(s, null)) {
              AggregationAssociationSemantics.createOneToMany($this, ("visitedSprints"), ("profile"), AgileUserProfileSprintImpl.constructor(sprint));
            } else {
              DirectedAssociationSemantics.setToOne(s, "sprint", sprint);
            }
            DirectedAssociationSemantics.setToOne($this, ("lastVisitedAgile"), agile);
            // Flushing inside the try makes a store conflict surface here as EntityStoreException,
            // where it can be reverted and retried.
            DnqUtils.getCurrentTransientSession().flush();
            wasException = false;
            return $this;
          } catch (EntityStoreException e) {
            // Drops this attempt's unsaved changes so the next loop pass starts again from a fresh
            // read.
            DnqUtils.getCurrentTransientSession().revert();
            if (attempts.value-- <= 0) {
              if (log.isErrorEnabled()) {
                log.error("Can not save last visited sprint after 10 attempts", e);
              }
              // On giving up, the profile is returned without the new sprint saved; the failure is
              // only logged, not thrown.
              return $this;
            }
          } finally {
            // Ends only a session this pass opened; a session that was already open is left to its
            // owner.
            if (needNewTransaction && transientSession.isOpened()) {
              if (wasException) {
                transientSession.abort();
              } else {
                transientSession.commit();
              }
            }
          }
        }
      }
    });
  }

  /**
   * Fetches the instance that run registered and builds an entity of type AgileUserProfile from
   * it.
   */
  public static Entity constructor(Entity owner, boolean trans) {
    return ((AgileUserProfileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, trans, __ENTITY_TYPE__);
  }

  /**
   * Non-guest users get their stored profile, which is created and linked on first access because
   * trans is false; guests get one from the userAux bean.
   */
  public static Entity getAgileUserProfile(Entity $this) {
    if (!((UserImpl) DnqUtils.getPersistentClassInstance($this, "User")).isGuest(($this))) {
      Entity result = AssociationSemantics.<Entity>getToOne($this, ("agileProfile"));
      if (EntityOperations.equals(result, null)) {
        return AgileUserProfileImpl.constructor($this, false);
      } else {
        return result;
      }
    } else {
      return ((UserAux) ServiceLocator.getBean("userAux")).getOrCreateGuestAgileProfile(($this));
    }
  }
}
