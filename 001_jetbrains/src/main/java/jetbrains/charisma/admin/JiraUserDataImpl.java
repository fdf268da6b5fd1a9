/*
 * Persistent behaviour for per-user records that tie a remote login and a local user to the
 * integration settings that created them. Creation goes through the instance registered in run();
 * it reuses the base constructor for login and user and then links the settings.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JiraUserDataImpl extends BaseUserDataImpl {
  private static String __ENTITY_TYPE__ = "JiraUserData";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String login, Entity user, Entity integrationSettings, String entityType) {
    Entity entity = super._constructor(login, user, entityType);
    DirectedAssociationSemantics.setToOne(entity, "integrationSettings", integrationSettings);
    return entity;
  }

  /**
   * When the target user already has a JiraUserData record, the call does nothing and this record
   * stays with its current user, with no error reported.
   */
  @Override
  public void reassign(Entity to, Entity __this__) {
    // prevent duplicate jira user data for the same user
    if (QueryOperations.isEmpty(QueryOperations.query(null, "JiraUserData", new LinkEqual("user", to)))) {
      DirectedAssociationSemantics.setToOne(__this__, "user", to);
    }
  }

  /**
   * Used by the factory closure in JiraIntegrationSettingsImpl.getUserDataCreator to create one
   * record per call.
   */
  public static Entity constructor(String login, Entity user, Entity integrationSettings) {
    return ((JiraUserDataImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, user, integrationSettings, __ENTITY_TYPE__);
  }
}
