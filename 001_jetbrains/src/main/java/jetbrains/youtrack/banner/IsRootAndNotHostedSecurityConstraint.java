/*
 * Throws ForbiddenException unless the current user holds ADMIN_APP, and also whenever the
 * application runs hosted.
 */
package jetbrains.youtrack.banner;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsRootAndNotHostedSecurityConstraint {
  
  /**
   * The permission check runs first, so a non-administrator on a hosted instance gets the
   * administrator message.
   */
  public static void check() {
    final UserImpl user = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"));
    if (!user.hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
      throw new ForbiddenException("You must be administrator.");
    }
    if (ConfigurationUtil.isYoutrackHosted()) {
      throw new ForbiddenException("Not supported for YouTrack InCloud");
    }
  }
}
