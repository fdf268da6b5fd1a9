/*
 * Implicit-grant variant of the auth flow: it adds nothing to the base parameters and only fixes
 * response_type to "token", so the auth URI asks for a token directly.
 */
package jetbrains.jetpass.client.oauth2.auth;

import com.sun.jersey.api.client.Client;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

public class OAuth2ImplicitFlow extends OAuth2AuthFlow {
  private OAuth2ImplicitFlow(@NotNull final Builder builder) {
    super(builder, "token");
  }

  public static class Builder extends OAuth2AuthFlow.Builder<Builder, OAuth2ImplicitFlow> {
    public Builder(@NotNull final Client client, @NotNull final URI authServerURI) {
      super(client, authServerURI);
    }

    @Override
    @NotNull
    public OAuth2ImplicitFlow build() {
      return new OAuth2ImplicitFlow(this);
    }
  }
}
