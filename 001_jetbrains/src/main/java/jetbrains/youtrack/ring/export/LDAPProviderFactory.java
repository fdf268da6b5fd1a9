/*
 * Exports the ldapServerSettings bean as at most one provider holder. getOrCreate returns null
 * with an info log entry when LDAP is disabled. Otherwise it gives the settings url to the
 * inherited url-based getOrCreate and wraps the module it returns. The nested holder takes
 * LdapUserData entities and turns each login into the user id of an LDAP details object.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapauthmoduleJSON;
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapdetailsJSON;
import jetbrains.jetpass.client.accounts.AuthModuleClient;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LDAPProviderFactory extends ProviderFactory {

  public LDAPProviderFactory() {
  }

  @Override
  public List<ProviderHolder> getOrCreate(AuthModuleClient client, Entity log) {
    final Entity ldapSettings = (Entity) ServiceLocator.getBean("ldapServerSettings");
    // Enablement comes from the enabled method on LdapServerSettingsImpl, not from a raw property
    // read as in the other factories, so whatever that method checks decides the outcome.
    if (!((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(ldapSettings, "LdapServerSettings")).enabled(ldapSettings)) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("LDAP integration is disabled.", log);
      return null;
    }

    final AuthmoduleJSON provider = getOrCreate(client, (String) PrimitiveAssociationSemantics.get(ldapSettings, "url", String.class, null), log);
    if (provider == null) {
      // Null from the lookup skips LDAP export entirely, as the disabled case does.
      return null;
    }
    return ListSequence.fromListAndArray(new ArrayList<ProviderHolder>(), new ProviderHolder[]{new LDAPProviderHolder(provider)});
  }

  @Override
  protected AuthmoduleJSON createAuthModule(String baseUrl) {
    LdapauthmoduleJSON ldap = new LdapauthmoduleJSON();
    ldap.setServerUrl(baseUrl);
    return ldap;
  }

  private static class LDAPProviderHolder extends BaseProviderHolder<Entity, LdapdetailsJSON> {
    public LDAPProviderHolder(AuthmoduleJSON provider) {
      super(provider);
    }

    @Override
    public boolean matches(Entity data) {
      return DnqUtils._instanceOf(data, "LdapUserData");
    }

    @Override
    public LdapdetailsJSON create(Entity data) {
      LdapdetailsJSON json = new LdapdetailsJSON();
      // The login value goes into the userid field, because the LDAP details type has no login
      // setter here.
      json.setUserid((String) PrimitiveAssociationSemantics.get(data, "login", String.class, null));
      return json;
    }
  }
}
