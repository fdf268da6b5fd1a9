/*
 * Exports the global JBA server settings as at most one provider holder. getOrCreate checks the
 * enabled flag and returns null when it is off. Otherwise it passes the stored url to the
 * inherited url-based getOrCreate and wraps the resulting auth module. createAuthModule builds the
 * module JSON from that url. The nested holder claims JbaUserData entities and copies their login
 * into details JSON.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbaauthmoduleJSON;
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbadetailsJSON;
import jetbrains.jetpass.client.accounts.AuthModuleClient;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jba.persistent.JbaServerSettingsImpl;

public class JbaProviderFactory extends ProviderFactory {
  @Override
  public List<ProviderHolder> getOrCreate(AuthModuleClient client, Entity log) {
    final Entity jbaSettings = JbaServerSettingsImpl.GLOBAL.get();
    // The flag is unboxed after the cast, so a missing (null) enabled value throws a
    // NullPointerException here instead of counting as disabled.
    if (!((Boolean) PrimitiveAssociationSemantics.get(jbaSettings, "enabled", Boolean.class, null))) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("JBA is disabled", log);
      // Null, not an empty list, means nothing is exported for this provider, so callers have to
      // test for null.
      return null;
    }

    final AuthmoduleJSON provider = getOrCreate(client, (String) PrimitiveAssociationSemantics.get(jbaSettings, "url", String.class, null), log);
    if (provider == null) {
      return null;
    }
    return ListSequence.fromListAndArray(new ArrayList<ProviderHolder>(), new ProviderHolder[]{new JbaProviderHolder(provider)});
  }

  @Override
  protected AuthmoduleJSON createAuthModule(String baseUrl) {
    JbaauthmoduleJSON jba = new JbaauthmoduleJSON();
    jba.setServerUrl(baseUrl);
    // Only on hosted installs is new-user creation switched off; elsewhere the field keeps the
    // JSON object's default.
    if (ConfigurationUtil.isYoutrackHosted()) {
      jba.setAllowedCreateNewUsers(false);
    }
    return jba;
  }

  private static class JbaProviderHolder extends BaseProviderHolder<Entity, JbadetailsJSON> {
    public JbaProviderHolder(AuthmoduleJSON module) {
      super(module);
    }

    @Override
    public boolean matches(Entity data) {
      return DnqUtils._instanceOf(data, "JbaUserData");
    }

    @Override
    public JbadetailsJSON create(Entity data) {
      JbadetailsJSON json = new JbadetailsJSON();
      // Only the login is carried over; no other JbaUserData field reaches the details.
      json.setLogin((String) PrimitiveAssociationSemantics.get(data, "login", String.class, null));
      return json;
    }
  }
}
