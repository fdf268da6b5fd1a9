/*
 * REST client for the "authproviders" resource under the given root. It creates a provider by POST
 * and reads one by id or by URL, asking only for the fields named in the partial. Every request
 * goes through apply(partial) and prepare, both inherited from BaseClient. The one-argument
 * constructor leaves the token holder null.
 */
package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import jetbrains.jetpass.client.BaseClient;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.rest.dto.AuthproviderJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuthProviderClient extends BaseClient {
  public AuthProviderClient(@NotNull WebResource rootResource) {
    // Passes a null TokenHolder, so the base client gets no token container.
    this(rootResource, null);
  }

  public AuthProviderClient(@NotNull WebResource rootResource, TokenHolder container) {
    // The "authproviders" segment is added once here, so every method below builds its path
    // beneath it.
    super(rootResource.path("authproviders"), container);
  }

  @NotNull
  public AuthproviderJSON createAuthProvider(@NotNull AuthproviderJSON entity, @Nullable FieldPartial<Partial.Authprovider> partial) {
    // The new entity is sent as the POST body, and the server's reply is read back as an
    // AuthproviderJSON.
    return prepare(apply(partial)).post(AuthproviderJSON.class, entity);
  }

  @Nullable
  public AuthproviderJSON getAuthProvider(@NotNull String authProviderId, @Nullable FieldPartial<Partial.Authprovider> partial) {
    return get(null, authProviderId, partial);
  }

  /**
   * The url is passed as one already encoded path segment.
   */
  @Nullable
  public AuthproviderJSON getAuthProviderByUrl(@NotNull String authProviderUrl, @Nullable FieldPartial<Partial.Authprovider> partial) {
    return get("byurl", authProviderUrl, partial);
  }

  /**
   * Builds .../authproviders[/byproperty]/key on the resource that apply returned. For example,
   * get("byurl", u, p) requests .../authproviders/byurl/u. A 404 gives null and any other failing
   * status is rethrown.
   */
  private AuthproviderJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Authprovider> partial) {
    WebResource resource = apply(partial);
    if (byproperty != null) {
      resource = resource.path(byproperty);
    }
    resource = resource.path(key);
    try {
      return prepare(resource).get(AuthproviderJSON.class);
    } catch (final UniformInterfaceException ex) {
      // an unknown provider yields null rather than an error
      if (ex.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw ex;
    }
  }
}
