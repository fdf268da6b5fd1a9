/*
 * Static checks for feed access, based on whether there is a logged-in resident or otherwise a
 * guest account supplied by the userService bean.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RssUtil {
  private RssUtil() {
  }

  public static boolean isFeedAccessible() {
    return !EntityOperations.equals(CurrentUserResidence.getResident(), null) || !EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null);
  }

  /**
   * The exact negation of isFeedAccessible, true only when there is no resident and no guest
   * account.
   */
  public static boolean feedRequiresAuthentication() {
    return EntityOperations.equals(CurrentUserResidence.getResident(), null) && EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null);
  }

  /**
   * If no resident is logged in but a guest account exists, logs the guest in through
   * securityNavigator with false as the second argument. Returns false only when neither user is
   * available.
   */
  public static boolean loginGuestIfNullIsLogged() {
    if (!EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
      return true;
    }
    if (!EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null)) {
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(((UserService) ServiceLocator.getBean("userService")).getGuest(), false);
      return true;
    }
    return false;
  }
}
