/*
 * Exports OpenId providers. When the openIdSettings bean is enabled, it looks up or creates one
 * provider per stored OpenIdOpURL entity. It keeps a holder only for urls whose lookup or creation
 * returned a provider. Each holder matches OpenIdUserData linked to its own OP url and converts it
 * into details with the OpenId identifier and the linked user's email. The two overrides give each
 * provider a url-specific name and a null type name.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpeniddetailsJSON;
import jetbrains.jetpass.client.accounts.AuthProviderClient;
import jetbrains.jetpass.rest.dto.AuthproviderJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdProviderFactory extends ProviderFactory {
  @Override
  public List<ProviderHolder> getOrCreate(final AuthProviderClient client, Entity log) {
    Entity openIdSettings = (Entity) ServiceLocator.getBean("openIdSettings");
    if (!PrimitiveAssociationSemantics.get(openIdSettings, "enabled", Boolean.class, null).booleanValue()) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("OpenId integration is disabled.", log);
      // When OpenId is disabled, the method logs a message and returns null rather than an empty
      // list.
      return null;
    }

    // If OpenId is enabled but no urls are stored, or every lookup fails, the result is an empty
    // list rather than null.
    List<ProviderHolder> res = ListSequence.fromList(new ArrayList<ProviderHolder>());

    for (final Entity url : Sequence.fromIterable(QueryOperations.queryGetAll("OpenIdOpURL"))) {
      AuthproviderJSON provider = getOrCreate(client, PrimitiveAssociationSemantics.get(url, "url", String.class, null), log);
      if (provider != null) {
        ListSequence.fromList(res).addElement(new OpenIdProviderHolder(url, provider));
      }
    }

    return res;
  }

  /**
   * Each holder is tied to one OP url entity, which matches() compares against.
   */
  private class OpenIdProviderHolder extends BaseProviderHolder<Entity, OpeniddetailsJSON> {
    private Entity opUrl;

    @Override
    public boolean matches(Entity data) {
      // Both the type and the same opUrl must match, so user data from a different OP url is left
      // to that url's holder.
      return DnqUtils._instanceOf(data, "OpenIdUserData") && EntityOperations.equals(AssociationSemantics.getToOne(DnqUtils.cast(data, "OpenIdUserData"), "opUrl"), this.opUrl);
    }

    public OpenIdProviderHolder(Entity opUrl, AuthproviderJSON provider) {
      super(provider);
      this.opUrl = opUrl;
    }

    @Override
    public OpeniddetailsJSON create(Entity data) {
      // If the holder has no provider json, it throws and names the OP url of the data in the
      // message.
      if (this.providerJson == null) {
        throw new RuntimeException("OpenId data for op url: " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(data, "opUrl"), "url", String.class, null) + " is prohibited in JetPass");
      }

      OpeniddetailsJSON res = new OpeniddetailsJSON();
      res.setIdentifier(PrimitiveAssociationSemantics.get(data, "openId", String.class, null));
      // The email comes from the user linked to the OpenId data and is wrapped in an EmailJSON.
      res.setEmail(new EmailJSON((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(data, "user"), "email", String.class, null)));
      return res;
    }

  }

  @Override
  protected AuthproviderJSON createNewAuthProviderJSON(String url) {
    AuthproviderJSON json = super.createNewAuthProviderJSON(url);
    // Clears the type name that the base sets, so a new OpenId provider is sent with no type name.
    json.setTypeName(null);
    return json;
  }

  @Override
  protected String getProviderName(String url) {
    // The url is appended as is, so each OP url gets its own provider name, unlike the base's
    // single name per type.
    return "YouTrack OpenId " + url;
  }
}
