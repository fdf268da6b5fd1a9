/*
 * Guards admin REST operations with one stateless static check. The check returns normally when
 * access is allowed and throws ForbiddenException otherwise.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CompositeMustBeRootOrSecretKeySecurityConstraint {
  public static void check(String secretKey) {
    // Either the global ADMIN_APP permission or the configured secret key lets the call through.
    if (!(ConfigurationUtil.isSecretKeyOk(secretKey)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()))) {
      // Reached only when both tests fail. Because the secret key is tested first, a valid key
      // lets the call through without the current user ever being looked up or asked for
      // ADMIN_APP.
      throw new ForbiddenException("You must be administrator or give a valid secret key.");
    }
  }
}
