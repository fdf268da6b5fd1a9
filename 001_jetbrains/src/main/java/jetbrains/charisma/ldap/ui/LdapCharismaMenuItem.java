/*
 * Shows the LDAP menu entry only when the shared ldapServerSettings entity reports itself
 * available and the base class's own visibility check also passes. The availability test runs
 * first.
 */
package jetbrains.charisma.ldap.ui;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.HiddenWhenInRingCharismaMenuItem;

public class LdapCharismaMenuItem extends HiddenWhenInRingCharismaMenuItem {
  @Override
  public boolean isVisible() {
    Entity serverSettings = (Entity) ServiceLocator.getBean("ldapServerSettings");
    return ((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(serverSettings, "LdapServerSettings")).available(serverSettings) && super.isVisible();
  }
}
