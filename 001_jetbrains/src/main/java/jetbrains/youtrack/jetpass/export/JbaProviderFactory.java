/*
 * Supplies the holder for JBA-backed accounts when JBA is enabled in the global settings. It
 * resolves the provider from the configured server URL through the inherited getOrCreate.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbadetailsJSON;
import jetbrains.jetpass.client.accounts.AuthProviderClient;
import jetbrains.jetpass.rest.dto.AuthproviderJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jba.persistent.JbaServerSettingsImpl;

public class JbaProviderFactory extends ProviderFactory {

  public List<ProviderHolder> getOrCreate(AuthProviderClient client, Entity log) {

    final Entity settings = JbaServerSettingsImpl.GLOBAL.get();
    // With JBA disabled, the factory logs that fact and returns null rather than an empty list. It
    // also returns null when no provider is obtained for the URL.
    if (!(PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null))) {
      ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("JBA is disabled", log);
      return null;
    }

    AuthproviderJSON provider = getOrCreate(client, (String)PrimitiveAssociationSemantics.get(settings, "url", String.class, null), log);
    if (provider == null) {
      return null;
    }
    // Returns a one-element list wrapping the resolved provider.
    return ListSequence.fromListAndArray(new ArrayList(), new ProviderHolder[]{new JbaProviderHolder(provider)});
  }

  private static class JbaProviderHolder extends BaseProviderHolder<Entity, JbadetailsJSON> {
    public JbaProviderHolder(AuthproviderJSON provider) {
      super(provider);
    }

    /**
     * Accepts records of entity type JbaUserData; create copies only the record's login into the
     * details.
     */
    public boolean matches(Entity data) {
      return DnqUtils._instanceOf(data, "JbaUserData");
    }

    public JbadetailsJSON create(Entity data) {
      JbadetailsJSON json = new JbadetailsJSON();
      json.setLogin((String)PrimitiveAssociationSemantics.get(data, "login", String.class, null));
      return json;
    }
  }
}
