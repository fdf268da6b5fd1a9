/*
 * Returns a new roles service on each call: the hub one when hub security is enabled, otherwise
 * the internal one.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.persistence.user.SecurityDelegate;

public class RolesServiceProvider {

  public static RolesService getRolesService() {
    if (SecurityDelegate.isHubSecurityEnabled()) {
      return new HubRolesService();
    } else {
      return new InternalRolesService();
    }
  }

}
