/*
 * Builds the browser-facing URIs of an OAuth 2.0 authorization server: the authorization request,
 * logout and registration. The auth URI's query comes from buildParams, which subclasses extend,
 * while the logout and register URIs use a fixed, shorter set. Every value comes from final fields
 * that the constructor copies once from a fluent Builder, except response_type, which the concrete
 * subclass passes in. The Builder's self-typed generics let each setter return the concrete
 * subclass builder, so calls chain through to that subclass's build.
 */
package jetbrains.jetpass.client.oauth2.auth;

import com.intellij.hub.auth.request.AuthRequestParameter;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import jetbrains.jetpass.client.oauth2.OAuth2Flow;
import jetbrains.jetpass.client.oauth2.OAuth2Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OAuth2AuthFlow extends OAuth2Flow {
  @NotNull
  public URI getAuthUri() {
    // The path is appended to authServerURI, and buildParams is dispatched virtually, so a
    // subclass override decides what the auth URI's query carries.
    final UriBuilder uriBuilder = UriBuilder.fromUri(authServerURI).path(OAuth2Path.AUTH.getPath());
    return queryParams(uriBuilder, buildParams());
  }

  @NotNull
  protected MultivaluedMap<String, String> buildParams() {
    final MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    // Unset fields are passed as null; what param does with a null value is left to the base
    // class.
    param(params, "response_type", responseType);
    param(params, "client_id", clientId);
    // Both the plain and the encoded scope are handed over, and scope chooses which one ends up in
    // the map.
    scope(params, "scope", scope, encodedScope);
    param(params, "message", message);
    // toASCIIString percent-escapes any non-ASCII characters, so the redirect target can be placed
    // in a query value.
    param(params, "redirect_uri", redirectUri == null ? null : redirectUri.toASCIIString());
    param(params, "state", state);
    param(params, "approval_prompt", approvalPrompt);
    // The enum constant's name is sent lower-cased rather than as declared.
    param(params, "request_credentials", credentials == null ? null : credentials.name().toLowerCase());
    return params;
  }

  @NotNull
  public URI getLogoutUri() {
    final UriBuilder uriBuilder = UriBuilder.fromUri(authServerURI).path(OAuth2Path.LOGOUT.getPath());
    // Logout and register carry only redirect_uri and request_credentials, with no client_id,
    // scope or state.
    final MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    param(params, "redirect_uri", redirectUri == null ? null : redirectUri.toASCIIString());
    param(params, "request_credentials", credentials == null ? null : credentials.name().toLowerCase());
    return queryParams(uriBuilder, params);
  }

  @NotNull
  public URI getRegisterUri() {
    final UriBuilder uriBuilder = UriBuilder.fromUri(authServerURI).path(OAuth2Path.REGISTER.getPath());
    final MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    param(params, "redirect_uri", redirectUri == null ? null : redirectUri.toASCIIString());
    param(params, "request_credentials", credentials == null ? null : credentials.name().toLowerCase());
    return queryParams(uriBuilder, params);
  }

  /**
   * These fields are set once in the constructor and shared by all three URI builders.
   */
  protected final AuthRequestParameter.RequestCredentials credentials;
  protected final String approvalPrompt;
  protected final String responseType;
  protected final String state;
  protected final String message;
  protected final URI redirectUri;

  /**
   * responseType comes from the subclass rather than the builder, so callers cannot change it: the
   * code flow passes "code" and the implicit flow passes "token".
   */
  protected OAuth2AuthFlow(@NotNull final Builder<? extends Builder<?, ?>, ? extends OAuth2AuthFlow> builder,
                           @NotNull final String responseType) {
    super(builder);
    this.credentials = builder.credentialsRequest;
    this.approvalPrompt = builder.approvalPromptValue;
    this.state = builder.state;
    this.message = builder.message;
    this.redirectUri = builder.redirectUri;

    this.responseType = responseType;
  }

  /**
   * B must be the concrete builder class itself, because each setter casts this to B unchecked.
   */
  public static abstract class Builder<B extends Builder<B, Flow>, Flow extends OAuth2AuthFlow> extends OAuth2Flow.Builder<B, Flow> {
    private AuthRequestParameter.RequestCredentials credentialsRequest;
    private String approvalPromptValue;
    private String state;
    private String message;
    private URI redirectUri;

    protected Builder(@NotNull final Client client, @NotNull final URI authServerURI) {
      super(client, authServerURI);
    }

    @SuppressWarnings("unchecked")
    public B credentials(@Nullable final AuthRequestParameter.RequestCredentials credentials) {
      this.credentialsRequest = credentials;
      return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B state(@Nullable final String state) {
      this.state = state;
      return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B message(@Nullable final String message) {
      this.message = message;
      return (B) this;
    }

    /**
     * Matching is case-insensitive and normalised, so "FORCE" is stored as "force", while any
     * other string such as "always", or null, clears a previously set value.
     */
    @SuppressWarnings("unchecked")
    public B approval(@Nullable final String approval) {
      String value = null;
      if ("auto".equalsIgnoreCase(approval)) {
        value = "auto";
      } else if ("force".equalsIgnoreCase(approval)) {
        value = "force";
      }
      this.approvalPromptValue = value;
      return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B redirectUri(@Nullable final URI redirectUri) {
      this.redirectUri = redirectUri;
      return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B redirectUri(@Nullable final String redirectUri) {
      // A null string clears the redirect URI, and a malformed one makes URI.create throw
      // IllegalArgumentException.
      return redirectUri(redirectUri != null ? URI.create(redirectUri) : null);
    }
  }
}
