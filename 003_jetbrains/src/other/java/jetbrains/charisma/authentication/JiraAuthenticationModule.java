/*
 * Authenticates through JIRA only when the integration is enabled, and returns null otherwise.
 * When the context has no user yet, it looks the user up by login and password through
 * JiraSecurityImportUtil. When an earlier module already found a non-guest user, it starts an
 * asynchronous security import for that user and returns null, so the earlier result stands.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.admin.JiraSecurityImportUtil;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JiraAuthenticationModule implements IAuthenticationModule {

  public Entity authenticate(LoginContext context) {
    if (!(Boolean) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "enabled", Boolean.class, null)) {
      return null;
    }

    Entity contextUser = context.getUser();
    if (EntityOperations.equals(contextUser, null)) {
      return JiraSecurityImportUtil.findUserAndImportSecuritySettings(context.getLogin(), context.getPassword());
    } else {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(contextUser, "User")).isGuest(contextUser)) {
        UserService.asyncSecurityImport(contextUser);
      }
      return null;
    }
  }

  public int getPriority() {
    return 1;
  }

}
