/*
 * Exports the LDAP server configuration as one auth provider. It reads the ldapServerSettings bean
 * and, when LDAP is disabled, logs that and returns null. Otherwise it looks up or creates a
 * provider for the configured url through the inherited helper and wraps it in a single holder.
 * That holder claims LdapUserData entities and turns each one into LDAP details that carry the
 * user's login.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapdetailsJSON;
import jetbrains.jetpass.client.accounts.AuthProviderClient;
import jetbrains.jetpass.rest.dto.AuthproviderJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LDAPProviderFactory extends ProviderFactory {
  @Override
  public List<ProviderHolder> getOrCreate(final AuthProviderClient client, Entity log) {
    Entity ldapSettings = (Entity) ServiceLocator.getBean("ldapServerSettings");
    if (!((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(ldapSettings, "LdapServerSettings")).enabled(ldapSettings)) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("LDAP integration is disabled.", log);
      // Returns null rather than an empty list when LDAP is disabled, and does the same below when
      // the provider lookup and creation both fail.
      return null;
    }
    AuthproviderJSON provider = getOrCreate(client, PrimitiveAssociationSemantics.get(ldapSettings, "url", String.class, null), log);
    if (provider == null) {
      return null;
    }
    // Builds a mutable one-element list that holds the single LDAP holder.
    return ListSequence.fromListAndArray(new ArrayList<ProviderHolder>(), new LDAPProviderHolder(provider));
  }

  private static class LDAPProviderHolder extends BaseProviderHolder<Entity, LdapdetailsJSON> {
    @Override
    public boolean matches(Entity data) {
      return DnqUtils._instanceOf(data, "LdapUserData");
    }

    public LDAPProviderHolder(AuthproviderJSON provider) {
      super(provider);
    }

    @Override
    public LdapdetailsJSON create(Entity data) {
      final LdapdetailsJSON det = new LdapdetailsJSON();
      // The login becomes the userid, and a missing login gives null because null is the default
      // passed in.
      det.setUserid(PrimitiveAssociationSemantics.get(data, "login", String.class, null));
      return det;
    }
  }
}
