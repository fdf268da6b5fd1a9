/*
 * TeamcityProjectBuild entities mark a ProjectBuild as coming from TeamCity and record which
 * server it came from. findOrCreate returns a marked build for a project and build number,
 * creating the build and its marker when needed. find returns the marker for a build.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ProjectBuildImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityProjectBuildImpl extends BasePersistentClassImpl {

  public void run() {
    DnqUtils.setPersistentClassInstance("TeamcityProjectBuild", this);
  }

  /**
   * When _entity is null, a new entity is created in the current transient session. Both links are
   * overwritten on a given entity.
   */
  public static Entity constructor(Entity build, Entity server, Entity _entity) {

    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("TeamcityProjectBuild");
    } else {
      entity = _entity;
    }

    DirectedAssociationSemantics.setToOne(entity, "build", build);
    DirectedAssociationSemantics.setToOne(entity, "server", server);

    return entity;
  }

  /**
   * Matches the project's builds by name equal to number and takes the first match. If build "123"
   * exists with a marker, it is returned without checking the server. If it exists without a
   * marker, a second ProjectBuild named "123" is created with a marker and returned.
   */
  public static Entity findOrCreate(final Entity project, Entity server, String number) {
    Entity pb = QueryOperations.getFirst(new TreeKeepingEntityIterable(
      new StaticTypedIterableDecorator("ProjectBuild", AssociationSemantics.getToMany(project, "builds")),
      "ProjectBuild",
      new QueryTree.PropertyEqual("name", number)
    ));
    if (EntityOperations.equals(pb, null) ||
      (!EntityOperations.equals(pb, null) && EntityOperations.equals(TeamcityProjectBuildImpl.find(pb), null))) {
      pb = ProjectBuildImpl.constructor(project, number, null);
      TeamcityProjectBuildImpl.constructor(pb, server, null);
    }
    return pb;
  }

  /**
   * Returns null when no marker links to the given build.
   */
  public static Entity find(Entity projectBuild) {
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "TeamcityProjectBuild",
      new QueryTree.LinkEqual("build", projectBuild)));
  }
}
