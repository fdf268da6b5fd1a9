/*
 * Shows the JIRA user info section only when JIRA integration is enabled in the existing settings
 * and the user has at least one JiraUserData record linked through "user". The enabled flag is
 * checked first, so the query is skipped when the flag is false.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.plugins.UserInfo;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

public class JiraUserInfo extends UserInfo {

  @Override
  public boolean showInfo(Entity user) {
    return (Boolean) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "enabled", Boolean.class, null)
      && !QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "JiraUserData", new QueryTree.LinkEqual("user", user)));
  }

}
