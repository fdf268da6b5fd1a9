/*
 * Builds the form parameters for an OAuth2 resource-owner password grant: grant type "password",
 * the user's name and password, and the scope. The Builder collects the name and password on top
 * of the shared token-flow settings. build() passes the Builder to the private constructor, which
 * copies them. Loading, caching and client authentication come from OAuth2TokenFlow, which calls
 * buildParams whenever it creates a token loader.
 */
package jetbrains.jetpass.client.oauth2.token;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;

public class OAuth2ResourceOwnerFlow extends OAuth2TokenFlow {
  private final String username;
  private final String password;

  /**
   * The constructor is private, so instances come only from Builder.build().
   */
  private OAuth2ResourceOwnerFlow(Builder builder) {
    super(builder);
    this.username = builder.username;
    this.password = builder.password;
  }

  @Override
  protected MultivaluedMap<String, String> buildParams() {
    final MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    param(params, "grant_type", "password");
    param(params, "username", username);
    param(params, "password", password);
    scope(params, "scope", scope, encodedScope);
    return params;
  }

  /**
   * Because the self type is this Builder, inherited setters such as clientId or clientAuth return
   * it, so username and password can be chained after them.
   */
  public static class Builder extends OAuth2TokenFlow.Builder<Builder, OAuth2ResourceOwnerFlow> {
    private String username;
    private String password;

    public Builder(@NotNull Client client, @NotNull URI authServerURI) {
      super(client, authServerURI);
    }

    @NotNull
    public Builder username(@NotNull String username) {
      this.username = username;
      return this;
    }

    @NotNull
    public Builder password(@NotNull String password) {
      this.password = password;
      return this;
    }

    @NotNull
    @Override
    public OAuth2ResourceOwnerFlow build() {
      return new OAuth2ResourceOwnerFlow(this);
    }
  }
}
