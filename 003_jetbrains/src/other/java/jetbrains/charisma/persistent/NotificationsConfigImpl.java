/*
 * Manages the single NotificationsConfig entity. isPropertyRequired makes the jabber settings
 * required only when enableJabber is true, and the SMTP settings required only when enableSmtp is
 * true. getInstance finds the first stored config, or creates and commits one, and caches it in a
 * volatile static. It uses double-checked locking on a private lock object, so only one thread
 * does the query or creation while later calls read the cache without locking.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationsConfigImpl extends BasePersistentClass {
  public NotificationsConfigImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("NotificationsConfig", this);
  }

  @Override
  public boolean isPropertyRequired(String propertyName, Entity thisEntity) {
    // Boolean.TRUE.equals treats a null or false enableJabber as "not required", so an unset flag
    // never makes these fields mandatory.
    if (propertyName.equals("jabberLogin")) {
      return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(thisEntity, "enableJabber", Boolean.class, null));
    }
    if (propertyName.equals("jabberPassword")) {
      return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(thisEntity, "enableJabber", Boolean.class, null));
    }
    if (propertyName.equals("jabberPort")) {
      return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(thisEntity, "enableJabber", Boolean.class, null));
    }
    if (propertyName.equals("jabberServer")) {
      return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(thisEntity, "enableJabber", Boolean.class, null));
    }
    if (propertyName.equals("smtpFrom")) {
      return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(thisEntity, "enableSmtp", Boolean.class, null));
    }
    if (propertyName.equals("smtpHost")) {
      return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(thisEntity, "enableSmtp", Boolean.class, null));
    }
    if (propertyName.equals("smtpPort")) {
      return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(thisEntity, "enableSmtp", Boolean.class, null));
    }
    // Any property not listed above is never required.
    return false;
  }

  private static Entity constructor(Entity _entity) {
    Entity entity;

    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("NotificationsConfig");
    } else {
      entity = _entity;
    }

    return entity;
  }

  private static volatile Entity config = null;
  private static Object syncObject = new Object();
  public static Entity getInstance() {
    // The first check skips the lock once config is set. The second check, inside the lock, stops
    // a second thread from querying or creating again after the first has finished.
    if (EntityOperations.equals(config, null)) {
      synchronized (syncObject) {
        if (EntityOperations.equals(config, null)) {
          Entity found = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "NotificationsConfig", new QueryTree.GetAll()));
          if (EntityOperations.equals(found, null)) {
            // Creates the entity, then calls intermediateCommit so the session's changes so far,
            // including the new config, are committed before it is cached.
            found = constructor(null);
            DnqUtils.getCurrentTransientSession().intermediateCommit();
          }
          // Once set, this cached entity is returned on every later call without a new query.
          config = found;
        }
      }
    }
    return config;
  }
}
