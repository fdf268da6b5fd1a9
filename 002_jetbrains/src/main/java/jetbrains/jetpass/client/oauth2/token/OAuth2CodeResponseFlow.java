/*
 * Redeems an authorization code at the token endpoint with grant_type "authorization_code", the
 * code, the redirect URI and the scope. It overrides refresh to run a separate refresh-token flow,
 * and caches the refresh token in a volatile field so it outlives token data that arrives without
 * one. getRefreshToken and getRefreshTokenFlow expose that token, and the refresh flow built from
 * it, to callers.
 */
package jetbrains.jetpass.client.oauth2.token;

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException;
import com.intellij.hub.auth.oauth2.consumer.TokenLoader;
import com.intellij.hub.auth.oauth2.error.OAuthTokenErrorCode;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OAuth2CodeResponseFlow extends OAuth2TokenFlow {
  private final String code;
  private final URI redirectUri;

  /**
   * Null until a refresh token is first seen; after that it is only ever replaced by another
   * non-null value.
   */
  private volatile String refreshToken = null;

  private OAuth2CodeResponseFlow(@NotNull final Builder builder) {
    super(builder);
    this.code = builder.code;
    this.redirectUri = builder.redirectUri;
  }

  @Override
  protected MultivaluedMap<String, String> buildParams() {
    final MultivaluedMap<String, String> mMap = new MultivaluedMapImpl();
    param(mMap, "grant_type", "authorization_code");
    param(mMap, "code", code);
    param(mMap, "redirect_uri", redirectUri == null ? null : redirectUri.toASCIIString());
    scope(mMap, "scope", scope, encodedScope);
    return mMap;
  }

  @Override
  protected TokenLoader.TokenData refresh(@NotNull final TokenLoader.TokenData currentData) {
    // The token in the current data wins, and the cached one is used only when that is null or
    // empty: with current "" and cached "r1", "r1" is sent.
    String refreshToken = currentData.getRefreshToken();
    if (refreshToken == null || refreshToken.length() <= 0) {
      refreshToken = this.refreshToken;
    }
    // With no usable token from either source, refreshing fails with an INVALID_GRANT error.
    if (refreshToken == null || refreshToken.length() <= 0) {
      throw new OAuth2TokenLoadException(OAuthTokenErrorCode.INVALID_GRANT.createError("Unable to refresh expired token"));
    }
    // The chosen token is cached so that a later refresh still works if the new token data lacks
    // one.
    this.refreshToken = refreshToken;
    // A new refresh flow is built for every refresh, and its token data becomes this flow's
    // result.
    return getRefreshTokenFlow(refreshToken).getTokenData();
  }

  @Nullable
  public OAuth2RefreshTokenFlow getRefreshTokenFlow() {
    return getRefreshTokenFlow(getRefreshToken());
  }

  @Nullable
  public String getRefreshToken() {
    // Reads the flow's current token data, so the cached token is not consulted first.
    return getRefreshToken(getTokenData());
  }

  @Nullable
  private String getRefreshToken(@NotNull final TokenLoader.TokenData currentData) {
    // The cached token takes precedence here, unlike in refresh. An empty string from the data is
    // returned and cached as is.
    String refreshToken = this.refreshToken;
    if (refreshToken == null) {
      refreshToken = currentData.getRefreshToken();
      if (refreshToken != null) {
        this.refreshToken = refreshToken;
      }
    }
    return refreshToken;
  }

  @Nullable
  private OAuth2RefreshTokenFlow getRefreshTokenFlow(@Nullable final String refreshToken) {
    // The refresh flow gets the same client, server and client id, and appendSecret is applied
    // before the token is set. A null token gives a null flow rather than a flow with no token.
    return refreshToken != null ? appendSecret((OAuth2RefreshTokenFlow.Builder) new OAuth2RefreshTokenFlow.Builder(client, authServerURI).clientId(clientId))
                                .token(refreshToken)
                                .build()
                                : null;
  }

  public static class Builder extends OAuth2TokenFlow.Builder<Builder, OAuth2CodeResponseFlow> {
    public Builder(@NotNull final Client client, @NotNull final URI authServerURI) {
      super(client, authServerURI);
    }

    private String code;

    @NotNull
    public Builder code(@Nullable final String code) {
      this.code = code;
      return this;
    }

    private URI redirectUri;

    @NotNull
    public Builder redirectUri(@Nullable final URI redirectUri) {
      this.redirectUri = redirectUri;
      return this;
    }

    @NotNull
    public Builder redirectUri(@Nullable final String redirectUri) {
      // A null string clears the redirect URI, and a malformed one makes URI.create throw
      // IllegalArgumentException.
      return redirectUri(redirectUri != null ? URI.create(redirectUri) : null);
    }

    @Override
    @NotNull
    public OAuth2CodeResponseFlow build() {
      return new OAuth2CodeResponseFlow(this);
    }
  }
}
