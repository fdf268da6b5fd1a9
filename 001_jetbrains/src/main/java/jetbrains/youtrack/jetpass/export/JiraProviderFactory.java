/*
 * Supplies the holder for Jira-backed accounts when Jira integration is enabled, resolving the
 * provider from the configured Jira URL through the inherited getOrCreate. Its signature declares
 * UniformInterfaceException, the Jersey client's exception for non-success responses.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiradetailsJSON;
import jetbrains.jetpass.client.accounts.AuthProviderClient;
import jetbrains.jetpass.rest.dto.AuthproviderJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JiraProviderFactory extends ProviderFactory {

  public List<ProviderHolder> getOrCreate(AuthProviderClient client, Entity log) throws UniformInterfaceException {
    // Settings come from the "jiraIntegrationSettings" bean rather than from a global setting as
    // in the JBA factory.
    Entity settings = (Entity)ServiceLocator.getBean("jiraIntegrationSettings");
    // Disabled integration yields null rather than an empty list and is logged as info. A null
    // provider for the URL also yields null.
    if (!(PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null))) {
      ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Jira integration is disabled.", log);
      return null;
    }

    AuthproviderJSON provider = getOrCreate(client, (String)PrimitiveAssociationSemantics.get(settings, "jiraUrl", String.class, null), log);
    if (provider == null) {
      return null;
    }
    return ListSequence.fromListAndArray(new ArrayList(), new ProviderHolder[]{new JiraProviderFactory.JiraProviderHolder(provider)});
  }

  private static class JiraProviderHolder extends BaseProviderHolder<Entity, JiradetailsJSON> {
    public JiraProviderHolder(AuthproviderJSON provider) {
      super(provider);
    }

    /**
     * Accepts records of entity type JiraUserData; create copies only their login into the
     * details.
     */
    public boolean matches(Entity data) {
      return DnqUtils._instanceOf(data, "JiraUserData");
    }

    public JiradetailsJSON create(Entity data) {
      JiradetailsJSON json = new JiradetailsJSON();
      json.setLogin((String)PrimitiveAssociationSemantics.get(data, "login", String.class, null));
      return json;
    }
  }

}
