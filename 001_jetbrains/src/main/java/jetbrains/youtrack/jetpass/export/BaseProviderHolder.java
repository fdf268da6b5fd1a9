/*
 * Base holder that builds a details object from one kind of auth record and tags it with the
 * provider it belongs to.
 */
package jetbrains.youtrack.jetpass.export;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.rest.dto.AuthproviderJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;

public abstract class BaseProviderHolder<U extends Entity, D extends DetailsJSON> implements ProviderHolder<U, D> {

  protected AuthproviderJSON providerJson;
  protected AuthproviderJSON idProvidersJson;

  public BaseProviderHolder(AuthproviderJSON providerJson) {
    this.providerJson = providerJson;
    // Only the provider id is copied into the reference attached to each details object. With a
    // null or empty id the reference stays null, so details go out with no provider set.
    if (isNotEmpty(providerJson.getId())) {
      idProvidersJson = new AuthproviderJSON();
      idProvidersJson.setId(providerJson.getId());
    }
  }

  public final D createUserDetails(U data) {
    D json = create(data);
    json.setProvider(idProvidersJson);
    return json;
  }

  public abstract D create(U data);

  public static boolean isNotEmpty(String value) {
    return null != value && value.length() > 0;
  }
}
