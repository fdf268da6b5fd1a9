/*
 * Stores and reads a per-user chat-bot state entity of type JabberBotState, which holds the last
 * issue the user was notified about, the time that notification was recorded and a flag saying
 * whether it followed the previous one closely. Callers reach a state through getState, which goes
 * through findOrCreate and a QueryingEntityCreator whose query() keeps only states linked to the
 * given user and whose created() links a new entity to that user. cleanExpiredParams and
 * setLastNotificationIssue then read and update the issue, issueChangeTime and
 * issuesCameWithoutDelay properties of that entity. Persistence and lookup run through the dnq
 * association helpers.
 */
package jetbrains.youtrack.jabber.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jabber.bot.JabberMessageListener;

import org.jetbrains.annotations.NotNull;

public class JabberBotStateImpl extends BasePersistentClassImpl {

  /**
   * Entity type name used both to register the shared instance and to build and query entities of
   * this type.
   */
  private static String __ENTITY_TYPE__ = "JabberBotState";

  public void run() {
    // Registers this instance under the type name, so that the static constructor below can find
    // it later.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity user, String entityType) {
    Entity entity = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }

  public Tuples._2<Entity, Long> getLastNotificationIssueWithTime(Entity entity) {
    // issueChangeTime is read with a null default, so the second value is null when no time has
    // been stored yet.
    return MultiTuple.from(AssociationSemantics.getToOne(entity, "issue"),(Long)PrimitiveAssociationSemantics.get(entity, "issueChangeTime", null));
  }

  // Forgets the last notified issue once too much time has passed since its notification.
  public void cleanExpiredParams(Entity entity) {
    Tuples._2<Entity, Long> issueAndTime = getLastNotificationIssueWithTime(entity);
    Long nowTime = System.currentTimeMillis();
    // Nothing happens when no issue is stored, whatever the stored time is.
    if (!(EntityOperations.equals(issueAndTime._0(), null)) && DateTimeOperations.convert(DateTimeArithmetics.minus(nowTime, issueAndTime._1())) > JabberMessageListener.MAX_TIME_AFTER_LAST_NOTIFICATION) {
      DirectedAssociationSemantics.setToOne(entity, "issue", null);
      // Resetting the time to 0 means the next setLastNotificationIssue takes the whole current
      // epoch time in milliseconds as the gap since the previous issue.
      PrimitiveAssociationSemantics.set(entity, "issueChangeTime", 0L);
    }
  }

  // Remembers the new issue and marks whether it came shortly after the previous one.
  public void setLastNotificationIssue(Entity newIssue, Entity entity) {
    Long nowTime = System.currentTimeMillis();
    // When the same issue is reported again, neither its time nor the flag changes, so expiry
    // keeps counting from the first notification about that issue.
    if (!(EntityOperations.equals(newIssue, AssociationSemantics.getToOne(entity, "issue")))) {
      // The previous time is read before it is overwritten below, because the flag compares the
      // new time with the old one.
      Long lastIssueChangeTime = (Long)PrimitiveAssociationSemantics.get(entity, "issueChangeTime", Long.class, null);
      DirectedAssociationSemantics.setToOne(entity, "issue", newIssue);
      PrimitiveAssociationSemantics.set(entity, "issueChangeTime", nowTime);
      // For example, if the previous issue was stored at time T and this one arrives at T plus d,
      // the flag is set to true only when the converted d is below the near-notification interval.
      if (DateTimeOperations.convert(DateTimeArithmetics.minus(nowTime, lastIssueChangeTime)) < JabberMessageListener.MAX_NEAR_NOTIFICATION_INTERVAL) {
        PrimitiveAssociationSemantics.set(entity, "issuesCameWithoutDelay", true, Boolean.class);
      } else {
        PrimitiveAssociationSemantics.set(entity, "issuesCameWithoutDelay", false, Boolean.class);
      }
    }
  }

  private static Entity constructor(Entity user) {
    // Uses the instance registered in run(). Calling this before run() has registered one leaves
    // nothing to cast and call.
    return ((JabberBotStateImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
  }

  public static Entity getState(Entity user) {
    // Only the "user" parameter is queried, so a state is matched by its user link alone.
    return findOrCreate(user, new String[]{"user"});
  }

  public static Entity getState() {
    // Works on the state of the user returned by CurrentUserResidence.getResident().
    return getState(CurrentUserResidence.getResident());
  }

  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final Entity user, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    // This final local is the user the anonymous creator below both filters on and links to.
    final Entity userCopy = user;
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {

      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        // Adds the user filter only when "user" is one of the queried parameter names. Otherwise
        // the parent's query result is returned unchanged.
        if (queriedParams.contains("user")) {
          result = QueryOperations.query(result, "JabberBotState", new LinkEqual("user", userCopy));
        }
        return result;
      }

      @Override
      public void created(@NotNull final Entity entity) {
        // Checks the @NotNull contract at run time and throws IllegalArgumentException for a null
        // entity.
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/youtrack/jabber/persistence/JabberBotStateImpl$1", "created"));
        }
        // Lets the parent set up the new entity first, then links it to the user so that it
        // matches this creator's own query.
        parent.created(entity);
        DirectedAssociationSemantics.setToOne(entity, "user", userCopy);
      }

    };
  }

  public static Entity findOrCreate(Entity user, String[] queriedParams) {
    // Turns the parameter names into a set for getEntityCreator and returns whatever the creator's
    // create() yields.
    return getEntityCreator(__ENTITY_TYPE__, user, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

}
