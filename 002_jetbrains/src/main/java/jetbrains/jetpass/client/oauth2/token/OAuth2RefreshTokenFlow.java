/*
 * Refresh-token grant: it sends grant_type "refresh_token" with the token given to its builder and
 * the configured scope, to obtain new token data. OAuth2CodeResponseFlow builds one of these
 * whenever it refreshes.
 */
package jetbrains.jetpass.client.oauth2.token;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;

public class OAuth2RefreshTokenFlow extends OAuth2TokenFlow {
  private final String token;

  private OAuth2RefreshTokenFlow(@NotNull final Builder builder) {
    super(builder);
    this.token = builder.token;
  }

  @Override
  protected MultivaluedMap<String, String> buildParams() {
    final MultivaluedMap<String, String> mMap = new MultivaluedMapImpl();
    param(mMap, "grant_type", "refresh_token");
    // The token is fixed when the flow is built, so each refresh token needs its own instance.
    param(mMap, "refresh_token", token);
    scope(mMap, "scope", scope, encodedScope);
    return mMap;
  }

  /**
   * Returns the token this flow was built with, not any new refresh token the server may issue in
   * response.
   */
  public String getRefreshToken() {
    return token;
  }

  public static class Builder extends OAuth2TokenFlow.Builder<Builder, OAuth2RefreshTokenFlow> {
    public Builder(@NotNull final Client client, @NotNull final URI authServerURI) {
      super(client, authServerURI);
    }

    private String token;

    @NotNull
    public Builder token(@NotNull final String token) {
      this.token = token;
      return this;
    }

    @Override
    @NotNull
    public OAuth2RefreshTokenFlow build() {
      return new OAuth2RefreshTokenFlow(this);
    }
  }
}
