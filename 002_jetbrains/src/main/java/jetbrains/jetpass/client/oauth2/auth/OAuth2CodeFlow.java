/*
 * Authorization-code variant of the auth flow: response_type is fixed to "code", and the base
 * query gains an optional access_type. getCodeHandler pairs the auth URI and state with a
 * token-exchange builder that is already set up with the same client, server, redirect URI and
 * client id.
 */
package jetbrains.jetpass.client.oauth2.auth;

import com.intellij.hub.auth.request.AuthRequestParameter;
import com.sun.jersey.api.client.Client;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;

import jetbrains.jetpass.client.oauth2.token.OAuth2CodeResponseFlow;

import org.jetbrains.annotations.NotNull;

public class OAuth2CodeFlow extends OAuth2AuthFlow {
  @NotNull
  public CodeHandler getCodeHandler() {
    // The exchange builder repeats this flow's redirectUri and clientId, because a code redeemed
    // at the token endpoint must carry the same redirect_uri as the authorization request.
    return new CodeHandler(new OAuth2CodeResponseFlow.Builder(client, authServerURI).redirectUri(redirectUri).clientId(clientId), getAuthUri(), state);
  }

  @Override
  @NotNull
  protected MultivaluedMap<String, String> buildParams() {
    final MultivaluedMap<String, String> params = super.buildParams();
    // The access type enum name is sent lower-cased, or null when the builder never set one.
    param(params, "access_type", accessType != null ? accessType.name().toLowerCase() : null);
    return params;
  }

  private final AuthRequestParameter.AccessType accessType;

  /**
   * The constructor is private, so instances come only from Builder.build.
   */
  private OAuth2CodeFlow(@NotNull final Builder builder) {
    super(builder, "code");
    this.accessType = builder.accessType;
  }

  public static class Builder extends OAuth2AuthFlow.Builder<Builder, OAuth2CodeFlow> {
    public Builder(@NotNull final Client client, @NotNull final URI authServerURI) {
      super(client, authServerURI);
    }

    private AuthRequestParameter.AccessType accessType = null;

    public Builder accessType(final AuthRequestParameter.AccessType accessType) {
      this.accessType = accessType;
      return this;
    }

    @Override
    @NotNull
    public OAuth2CodeFlow build() {
      return new OAuth2CodeFlow(this);
    }
  }
}
