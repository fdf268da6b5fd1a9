/*
 * Persistent behaviour for TeamcityChange entities. run registers this instance under the type
 * name for DnqUtils lookups. constructor copies one REST Change from a given server onto an
 * entity.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityChangeImpl extends BasePersistentClass
{

  public void run() {
    DnqUtils.setPersistentClassInstance("TeamcityChange", this);
  }

  /**
   * When _entity is null, a new entity is created in the current transient session, so a session
   * must be open. Otherwise the given entity's fields are overwritten.
   */
  public static Entity constructor(Entity server, Change change, Entity _entity) {

    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("TeamcityChange");
    } else {
      entity = _entity;
    }

    PrimitiveAssociationSemantics.set(entity, "id", change.id, Long.class);
    PrimitiveAssociationSemantics.set(entity, "teamcityUserName", change.username, String.class);
    // The REST date is converted with TeamcityRest.toDatetime before it is stored.
    PrimitiveAssociationSemantics.set(entity, "date", TeamcityRest.toDatetime(change.date));
    // The comment is stored as a blob rather than a plain string property.
    PrimitiveAssociationSemantics.setBlob(entity, "comment", change.comment);
    PrimitiveAssociationSemantics.set(entity, "version", change.displayVersion, String.class);
    // Only the number of changed files is kept, not the files themselves. fileChanges.files must
    // be non-null here.
    PrimitiveAssociationSemantics.set(entity, "files", change.fileChanges.files.size(), Integer.class);
    DirectedAssociationSemantics.setToOne(entity, "server", server);
    return entity;
  }
}
