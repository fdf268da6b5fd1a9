/*
 * Exports the configured OpenId providers as provider holders, one for each distinct supported
 * provider. getOrCreate returns null when the openIdSettings bean is disabled. Otherwise it maps
 * each stored OpenIdOpURL url to an ExportedOpenId, logs a warning for any url that maps to
 * nothing, and gathers the rest in a set. It then looks up or creates one auth module for each set
 * entry. createAuthModule and getProviderName decide the module kind and name from the url. The
 * nested holder claims OpenIdUserData entities whose op url matches its ExportedOpenId.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogleauthmoduleJSON;
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogledetailsJSON;
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON;
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpeniddetailsJSON;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON;
import jetbrains.jetpass.client.accounts.AuthModuleClient;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdProviderFactory extends ProviderFactory {
  public OpenIdProviderFactory() {
  }

  @Override
  public List<ProviderHolder> getOrCreate(AuthModuleClient client, Entity log) {
    final Entity openIdSettings = (Entity) ServiceLocator.getBean("openIdSettings");
    if (!((Boolean) PrimitiveAssociationSemantics.get(openIdSettings, "enabled", Boolean.class, null))) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("OpenId integration is disabled.", log);
      return null;
    }

    // The set merges entries that ExportedOpenId's equals and hashCode treat as the same, so two
    // stored urls for one provider yield one holder. HashSet order is unspecified, so the order of
    // holders is too.
    Set<ExportedOpenId> exportedOpenIds = SetSequence.fromSet(new HashSet<ExportedOpenId>());
    for (Entity item : Sequence.fromIterable(QueryOperations.queryGetAll("OpenIdOpURL"))) {
      ExportedOpenId exportedOpenId = ExportedOpenId.getFromUrl((String) PrimitiveAssociationSemantics.get(item, "url", String.class, null));
      if (exportedOpenId == null) {
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).warn("OpenId with url = '" + (String) PrimitiveAssociationSemantics.get(item, "url", String.class, null) + "' was not exported: unsupported open id", log);
        continue;
      }
      SetSequence.fromSet(exportedOpenIds).addElement(exportedOpenId);
    }

    List<ProviderHolder> holders = ListSequence.fromList(new ArrayList<ProviderHolder>());
    for (ExportedOpenId item : SetSequence.fromSet(exportedOpenIds)) {
      // The lookup uses the url held by ExportedOpenId, not the raw stored url. A null module
      // drops only that entry, so the returned list may be empty but is never null here.
      final AuthmoduleJSON provider = getOrCreate(client, item.getUrl(), log);
      if (provider != null) {
        ListSequence.fromList(holders).addElement(new OpenIdProviderHolder(item, provider));
      }
    }
    return holders;
  }

  @Override
  protected AuthmoduleJSON createAuthModule(String baseUrl) {
    ExternalauthmoduleJSON authModule;
    // The GOOGLE case is chosen by identity comparison with the constant. Its module is created
    // disabled, and every other supported url gets a plain OpenId module.
    if (ExportedOpenId.GOOGLE == ExportedOpenId.getFromUrl(baseUrl)) {
      authModule = new GoogleauthmoduleJSON();
      authModule.setDisabled(true);
    } else {
      authModule = new OpenidauthmoduleJSON();
    }
    authModule.setServerUrl(baseUrl);
    return (AuthmoduleJSON) authModule;
  }

  @Override
  protected String getProviderName(String baseUrl) {
    ExportedOpenId id = ExportedOpenId.getFromUrl(baseUrl);
    if (id == null) {
      // An unrecognised url is named by the literal string "null".
      return "null";
    } else {
      return id.getName();
    }
  }

  private class OpenIdProviderHolder extends BaseProviderHolder<Entity, DetailsJSON> {
    private final ExportedOpenId exportedOpenId;

    public OpenIdProviderHolder(ExportedOpenId exportedOpenId, AuthmoduleJSON module) {
      super(module);
      this.exportedOpenId = exportedOpenId;
    }

    @Override
    public boolean matches(Entity data) {
      if (!(DnqUtils._instanceOf(data, "OpenIdUserData"))) {
        return false;
      }
      // The op url is read from the opUrl link of the user data and checked with
      // ExportedOpenId.matches, so each holder takes only its own provider's users.
      final String opUrl = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(data, "OpenIdUserData"), "opUrl"), "url", String.class, null);
      return exportedOpenId.matches(opUrl);
    }

    @Override
    public DetailsJSON create(Entity data) {
      // module is inherited from BaseProviderHolder. When it is null, creating details fails with
      // a runtime exception that names the op url.
      if (module == null) {
        throw new RuntimeException("OpenId data for op url: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(data, "opUrl"), "url", String.class, null) + " is prohibited in Ring");
      }
      DetailsJSON details;
      if (module instanceof GoogleauthmoduleJSON) {
        GoogledetailsJSON google = new GoogledetailsJSON();
        google.setIdentifier((String) PrimitiveAssociationSemantics.get(data, "openId", String.class, null));
        // Only the Google details carry the provider url; both kinds copy the stored openId value
        // as the identifier.
        google.setUrl(exportedOpenId.getUrl());
        details = google;
      } else {
        OpeniddetailsJSON openId = new OpeniddetailsJSON();
        openId.setIdentifier((String) PrimitiveAssociationSemantics.get(data, "openId", String.class, null));
        details = openId;
      }
      // Both kinds take their email from the linked user entity's email property.
      details.setEmail(new EmailJSON((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(data, "user"), "email", String.class, null)));
      return details;
    }
  }
}
