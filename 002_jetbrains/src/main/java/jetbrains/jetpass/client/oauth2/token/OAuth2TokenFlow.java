/*
 * Obtains OAuth2 access tokens from the hub's token endpoint and caches them. Subclasses supply
 * the grant-specific form parameters through buildParams. createTokenLoader joins those parameters
 * with the token path under authServerURI and the client id and secret to make a
 * SimpleTokenLoader. getTokenData keeps the last token data in one AtomicReference shared by all
 * callers, and reloads only when it is absent or expired. getToken, getRawToken and getHeader
 * therefore all read the same cached token.
 */
package jetbrains.jetpass.client.oauth2.token;

import com.intellij.hub.auth.basic.BasicAuthToken;
import com.intellij.hub.auth.oauth2.consumer.HubTokenSource;
import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException;
import com.intellij.hub.auth.oauth2.consumer.TokenHolder;
import com.intellij.hub.auth.oauth2.consumer.TokenLoader;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.intellij.hub.auth.request.Header;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.MultivaluedMap;

import jetbrains.jetpass.client.oauth2.OAuth2Flow;
import jetbrains.jetpass.client.oauth2.OAuth2Path;
import jetbrains.jetpass.client.oauth2.SimpleTokenLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OAuth2TokenFlow extends OAuth2Flow implements TokenHolder {
  @Nullable
  private final String clientSecret;

  @NotNull
  private final ClientAuth clientAuth;

  /**
   * Null until the first load; it is only replaced through compareAndSet, so a concurrent update
   * is never silently overwritten.
   */
  @NotNull
  private final AtomicReference<TokenLoader.TokenData> cache = new AtomicReference<>();

  protected OAuth2TokenFlow(Builder<? extends Builder, ? extends OAuth2TokenFlow> builder) {
    super(builder);
    this.clientSecret = builder.clientSecret;
    this.clientAuth = builder.clientAuth;
  }

  @Deprecated
  @NotNull
  public HubTokenSource getTokenSource() {
    // Each call builds a new loader and source, bypassing this flow's cache.
    return new HubTokenSource(createTokenLoader());
  }

  @Override
  @NotNull
  public AccessToken getToken() throws OAuth2TokenLoadException {
    return getTokenData().getAccessToken();
  }

  @NotNull
  public String getRawToken() throws OAuth2TokenLoadException {
    return getTokenData().getRawAccessToken();
  }

  @NotNull
  public final AccessToken getToken(@NotNull final BasicAuthToken token)
    throws OAuth2TokenLoadException
  {
    // A fresh password-grant flow with this flow's client settings is built on every call, and its
    // cache is dropped afterwards, so no token is reused between calls and this flow's cache is
    // untouched.
    return new OAuth2ResourceOwnerFlow.Builder(client, authServerURI)
      .scope(scope)
      .clientSecret(clientSecret)
      .clientId(clientId)
      .clientAuth(clientAuth)
      .username(token.getUsername())
      .password(token.getPassword())
      .build()
      .getToken();
  }

  @Override
  @NotNull
  public Header getHeader() throws OAuth2TokenLoadException {
    return Header.authorization(getToken());
  }

  /**
   * By default the old data is ignored and a full new load with buildParams is done; subclasses
   * may override this to use the expired data.
   */
  protected TokenLoader.TokenData refresh(@NotNull TokenLoader.TokenData data) {
    return createTokenLoader().loadAccessToken();
  }

  protected abstract MultivaluedMap<String, String> buildParams();

  protected final <B extends OAuth2TokenFlow.Builder<B, F>, F extends OAuth2TokenFlow>
  B appendSecret(final B builder)
  {
    // Copies this flow's secret and auth mode onto another builder, so a derived flow
    // authenticates its client the same way.
    return builder.clientSecret(clientSecret).clientAuth(clientAuth);
  }

  @NotNull
  protected TokenLoader.TokenData getTokenData() throws OAuth2TokenLoadException {
    // data is the snapshot that compareAndSet compares against below.
    TokenLoader.TokenData data = cache.get(), newData;

    if (data == null) {
      newData = createTokenLoader().loadAccessToken();
    } else {
      if (!data.isExpired()) {
        return data;
      } else {
        newData = refresh(data);
      }
    }

    // another thread replaced the cached token meanwhile: start over with its value
    if (cache.compareAndSet(data, newData)) {
      return newData;
    } else {
      // Example: threads A and B both see null and both load; A's swap from null succeeds, B's
      // fails, so B recurses, finds A's token and returns it if unexpired, discarding its own.
      return getTokenData();
    }
  }

  private TokenLoader createTokenLoader() {
    final WebResource res = client.resource(authServerURI).path(OAuth2Path.TOKEN.getPath());

    // buildParams runs each time a loader is made, which means on the first load and on every
    // default refresh.
    MultivaluedMap<String, String> params = buildParams();

    // The secret may be null here; clientAuth is handed to the loader along with the id and
    // secret.
    return new SimpleTokenLoader(res, params, new BasicAuthToken(clientId, clientSecret), clientAuth);
  }

  public enum ClientAuth {
    /**
     * HEADER is the builder's default.
     */
    HEADER, FORM
  }

  public static abstract class Builder<B extends Builder<B, Flow>, Flow extends OAuth2TokenFlow>
    extends OAuth2Flow.Builder<B, Flow>
  {
    private String clientSecret;

    @NotNull
    private ClientAuth clientAuth = ClientAuth.HEADER;

    protected Builder(@NotNull Client client, @NotNull URI authServerURI) {
      super(client, authServerURI);
    }

    public B clientSecret(@Nullable String serviceSecret) {
      this.clientSecret = serviceSecret;
      // The unchecked cast holds because B is bound to the concrete builder subclass, which keeps
      // fluent chains typed.
      return (B) this;
    }

    public B clientAuth(@NotNull ClientAuth clientAuth) {
      this.clientAuth = clientAuth;
      return (B) this;
    }
  }
}
