/*
 * Exports the jiraIntegrationSettings bean as at most one provider holder. getOrCreate returns
 * null, after an info log entry, when the integration is disabled. Otherwise it hands the stored
 * jiraUrl to the inherited url-based getOrCreate and wraps the resulting module. The signature
 * lets a UniformInterfaceException from that REST lookup reach the caller. The nested holder
 * claims JiraUserData entities and maps their login into details JSON.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiraauthmoduleJSON;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiradetailsJSON;
import jetbrains.jetpass.client.accounts.AuthModuleClient;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JiraProviderFactory extends ProviderFactory {
  @Override
  public List<ProviderHolder> getOrCreate(AuthModuleClient client, Entity log) throws UniformInterfaceException {
    final Entity jiraSettings = (Entity) ServiceLocator.getBean("jiraIntegrationSettings");
    // A null enabled value would fail on unboxing rather than read as false.
    if (!((Boolean) PrimitiveAssociationSemantics.get(jiraSettings, "enabled", Boolean.class, null))) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Jira integration is disabled.", log);
      return null;
    }

    // The url property here is named jiraUrl, unlike the url property the LDAP and JBA settings
    // use.
    final AuthmoduleJSON provider = getOrCreate(client, (String) PrimitiveAssociationSemantics.get(jiraSettings, "jiraUrl", String.class, null), log);
    if (provider == null) {
      // A null module from the lookup also yields null, the same result as a disabled integration.
      return null;
    }
    return ListSequence.fromListAndArray(new ArrayList<ProviderHolder>(), new ProviderHolder[]{new JiraProviderHolder(provider)});
  }

  @Override
  protected AuthmoduleJSON createAuthModule(String baseUrl) {
    JiraauthmoduleJSON jira = new JiraauthmoduleJSON();
    jira.setServerUrl(baseUrl);
    return jira;
  }

  private static class JiraProviderHolder extends BaseProviderHolder<Entity, JiradetailsJSON> {
    public JiraProviderHolder(AuthmoduleJSON module) {
      super(module);
    }

    @Override
    public boolean matches(Entity data) {
      // Matching is by persistent type only, so every JiraUserData entity goes to this single
      // provider.
      return DnqUtils._instanceOf(data, "JiraUserData");
    }

    @Override
    public JiradetailsJSON create(Entity data) {
      JiradetailsJSON json = new JiradetailsJSON();
      json.setLogin((String) PrimitiveAssociationSemantics.get(data, "login", String.class, null));
      return json;
    }
  }
}
