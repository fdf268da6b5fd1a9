/*
 * TeamcityIssue entities link one tracker issue to the TeamCity changes recorded for it. find
 * returns the link for an issue and creates one on request. addChange attaches a change, skipping
 * duplicates, and getChanges lists the attached changes typed as TeamcityChange.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityIssueImpl extends BasePersistentClassImpl
{

  public void run() {
    DnqUtils.setPersistentClassInstance("TeamcityIssue", this);
  }

  /**
   * entity is the TeamcityIssue. A duplicate means the same change id on the same server. Change 7
   * from server A and change 7 from server B are both kept, but a second change 7 from A is
   * ignored.
   */
  public void addChange(final Entity server, final Change change, Entity entity) {

    if (QueryOperations.isEmpty(new TreeKeepingEntityIterable(
      new StaticTypedIterableDecorator("TeamcityChange", AssociationSemantics.getToMany(entity, "changes")),
      "TeamcityChange",
      new QueryTree.And(
        new QueryTree.PropertyEqual("id", change.id),
        new QueryTree.LinkEqual("server", server)))
    )
      ) {
      // Creates the TeamcityChange in the current transient session and links it both ways: into
      // this entity's "changes" and back through its "issue".
      AggregationAssociationSemantics.createOneToMany(entity, "changes", "issue",
        TeamcityChangeImpl.constructor(server, change, null));
    }

  }

  public Iterable<Entity> getChanges(Entity entity) {
    return new StaticTypedIterableDecorator("TeamcityChange", AssociationSemantics.getToMany(entity, "changes"));
  }

  /**
   * Private, so new links are made only through find with create set to true.
   */
  private static Entity constructor(Entity issue, Entity _entity) {

    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("TeamcityIssue");
    } else {
      entity = _entity;
    }

    DirectedAssociationSemantics.setToOne(entity, "issue", issue);
    return entity;
  }

  /**
   * Returns the first TeamcityIssue whose issue link equals the given issue. If none exists and
   * create is false, it returns null. If create is true, a new link is made in the current session
   * and returned.
   */
  public static Entity find(Entity issue, boolean create){

    Entity teamcityIssue =  QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "TeamcityIssue",
      new QueryTree.LinkEqual("issue", issue) ));

    if( EntityOperations.equals(teamcityIssue, null) && create ){
      teamcityIssue = TeamcityIssueImpl.constructor(issue, null);
    }
    return teamcityIssue;
  }
}
