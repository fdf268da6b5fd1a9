/*
 * Supplies a user's LDAP login as extra user information. showInfo requires LDAP to be enabled on
 * the shared settings entity and at least one LdapUserData record linked to the user. getInfo then
 * returns the login of the first such record.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.charisma.plugins.UserInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LdapUserInfo extends UserInfo {
  @Override
  public boolean showInfo(final Entity user) {
    Entity serverSettings = (Entity) ServiceLocator.getBean("ldapServerSettings");
    return ((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(serverSettings, "LdapServerSettings")).enabled(serverSettings) && !QueryOperations.isEmpty(QueryOperations.query(null, "LdapUserData", new LinkEqual("user", user)));
  }

  @Override
  public String getInfo(final Entity user) {
    // Repeats the record query from showInfo and reads the login as a String, passing null as the
    // getter's default.
    return (String) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.query(null, "LdapUserData", new LinkEqual("user", user))), "login", String.class, null);
  }
}
