/*
 * Persistent-class logic for JiraUserData, a BaseUserData subtype that also links to an
 * integration settings entity. The static constructor creates the entity as "JiraUserData" when
 * none is given. It then passes that entity to BaseUserDataImpl.constructor, which sets login and
 * user on it rather than creating a new one, and finally sets "integrationSettings". reassign
 * moves a record to another user only under the condition checked there.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JiraUserDataImpl extends BaseUserDataImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("JiraUserData", this);
  }

  @Override
  public void reassign(final Entity to, final Entity entity) {
    // only reassign when the target user has no JIRA data yet
    if (QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "JiraUserData", new QueryTree.LinkEqual("user", to)))) {
      // If the target already has JIRA data, the record stays on its current user, so this call
      // never gives the target a second JiraUserData.
      DirectedAssociationSemantics.setToOne(entity, "user", to);
    }
  }

  /**
   * Creates a JiraUserData entity, or initializes the given one.
   */
  public static Entity constructor(String login, Entity user, Entity integrationSettings, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("JiraUserData");
    } else {
      entity = _entity;
    }
    BaseUserDataImpl.constructor(login, user, entity);
    DirectedAssociationSemantics.setToOne(entity, "integrationSettings", integrationSettings);
    return entity;
  }
}
