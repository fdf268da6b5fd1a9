/*
 * Looks up the current principal from the principalManager bean and returns it cast to the User
 * entity type through DnqUtils.cast; the private constructor keeps the class static-only.
 */
package jetbrains.charisma.main;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CurrentUserResidence {

  private CurrentUserResidence() {
  }

  public static Entity getResident() {
    final Entity issuePrincipal = (Entity) ((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal();
    return DnqUtils.cast(issuePrincipal, "User");
  }

}
