/*
 * Client-credentials grant: a token request sent with only grant_type "client_credentials" and the
 * configured scope, with no user code or refresh token.
 */
package jetbrains.jetpass.client.oauth2.token;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;

public class OAuth2ClientFlow extends OAuth2TokenFlow {
  private OAuth2ClientFlow(@NotNull final Builder builder) {
    super(builder);
  }

  @Override
  protected MultivaluedMap<String, String> buildParams() {
    // A fresh map is built here rather than calling super.buildParams, so only these two entries
    // are sent.
    final MultivaluedMap<String, String> mMap = new MultivaluedMapImpl();
    param(mMap, "grant_type", "client_credentials");
    scope(mMap, "scope", scope, encodedScope);
    return mMap;
  }

  public static class Builder extends OAuth2TokenFlow.Builder<Builder, OAuth2ClientFlow> {
    public Builder(@NotNull final Client client, @NotNull final URI authServerURI) {
      super(client, authServerURI);
    }

    @Override
    @NotNull
    public OAuth2ClientFlow build() {
      return new OAuth2ClientFlow(this);
    }
  }
}
