/*
 * Keeps one global TeamcityServerSettings entity. getGlobal caches it in a static field after
 * finding the first one in the store, or after creating a disabled one and committing it at once.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityServerSettingsImpl extends BasePersistentClass
{

  public void run() {
    DnqUtils.setPersistentClassInstance("TeamcityServerSettings", this);
  }

  public static Entity constructor(Entity _entity) {

    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("TeamcityServerSettings");
    } else {
      entity = _entity;
    }

    // New settings always start disabled.
    PrimitiveAssociationSemantics.set(entity, "enabled", false, Boolean.class);

    return entity;
  }

  //GLOBAL
  private static Entity global;

  public static Entity getGlobal(){
    // Locking on the class keeps two concurrent first callers from each creating a settings
    // entity.
    synchronized (TeamcityServerSettingsImpl.class){
      if( EntityOperations.equals(global, null) ){
        global = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "TeamcityServerSettings", new QueryTree.GetAll()));
        if( EntityOperations.equals(global, null) ){
          global = TeamcityServerSettingsImpl.constructor(null);
          // A transient session must already be open, as the lifecycle listener provides.
          // intermediateCommit saves the new entity right away, so later lookups find it in the
          // store.
          TransientStoreSession session = DnqUtils.getCurrentTransientSession();
          session.intermediateCommit();
        }
      }
      return global;
    }
  }
}
