package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.admin.JiraSecurityImportUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JiraAuthenticationModule implements IAuthenticationModule {

  @Override
  public Entity authenticate(LoginContext context) {
    // check if Jira integration is on
    if (!(PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("jiraIntegrationSettings")), "enabled", Boolean.class, null))) {
      // A disabled integration contributes nothing, and the user found by other modules is left as
      // it is.
      return null;
    }
    // logged-in?
    Entity contextUser = context.getUser();
    if (EntityOperations.equals(contextUser, null)) {
      // Nobody is authenticated yet, so look the user up by Jira credentials; the result may be
      // null.
      return JiraSecurityImportUtil.findUserAndImportSecuritySettings(context.getLogin(), context.getPassword());
    }
    // logged in via Youtrack

    // see JiraSecurityImportUtil.findUserAndImportSecuritySettings
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(contextUser, "User")).isGuest(contextUser))) {
      // The user is already logged in. Guests get no import, and others are imported
      // asynchronously; returning null keeps the existing context user.
      UserService.asyncSecurityImport(contextUser);
    }
    return null;
  }

  @Override
  public int getPriority() {
    return 20;
  }

}
