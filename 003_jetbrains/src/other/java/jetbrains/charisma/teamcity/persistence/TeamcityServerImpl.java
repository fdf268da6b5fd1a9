/*
 * TeamcityServer entities hold a base url. Each href method appends a fixed path of the TeamCity
 * web UI and the given id to that url. getDefault returns the first server in the store.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityServerImpl extends BasePersistentClass
{

  public void run() {
    DnqUtils.setPersistentClassInstance("TeamcityServer", this);
  }

  public String getBuildHref(long buildId, Entity entity) {
    // With url "base" and buildId 42 this gives "base/viewLog.html?buildId=42". An unset url reads
    // as null, and string concatenation turns that into the text "null". A url ending in "/" gives
    // a double slash.
    return     PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/viewLog.html?buildId=" + buildId;
  }

  public String getChangeHref(long changeId, Entity entity) {
    // Always adds the tab parameter that opens the file list of the change.
    return    PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/viewModification.html?modId=" + changeId + "&tab=vcsModificationFiles";
  }

  public String getBuildHref(String buildId, Entity entity) {
    // Same form as the long overload. The string id is appended as is, with no encoding.
    return   PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/viewLog.html?buildId=" + buildId;
  }

  public String getBuildTypeHref(String buildTypeId, Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/viewType.html?buildTypeId=" + buildTypeId;
  }

  public String getProjectHref(String projectId, Entity entity) {
    return  PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/project.html?projectId=" + projectId;
  }

  /**
   * Sets no properties. When _entity is null, a new entity is created in the current transient
   * session.
   */
  public static Entity constructor(Entity _entity) {

    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("TeamcityServer");
    } else {
      entity = _entity;
    }

    return entity;
  }

  public static Entity getDefault() {
    // Returns null when no server exists. When there are several, the first in query order wins.
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "TeamcityServer", new QueryTree.GetAll()));
  }

}
