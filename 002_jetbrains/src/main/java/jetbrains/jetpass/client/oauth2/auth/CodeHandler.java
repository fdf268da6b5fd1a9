/*
 * Holds the pieces of one authorization-code round trip: the URI the user is sent to, the state
 * expected back, and a response-flow builder. Callers show getAuthUri first. When the code comes
 * back they call exchange, which checks the returned state and then completes the builder with the
 * client secret and code to produce the token flow.
 */
package jetbrains.jetpass.client.oauth2.auth;

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException;
import com.intellij.hub.auth.oauth2.error.OAuthAuthErrorCode;

import java.net.URI;

import jetbrains.jetpass.client.oauth2.token.OAuth2CodeResponseFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exchanges the code Hub sends back to the redirect URI for a token, with the flow's redirect URI and
 * client id.
 */
public class CodeHandler {
  private final OAuth2CodeResponseFlow.Builder responseFlow;
  private final URI authUri;
  /**
   * A null state turns the check in exchange off, so any returned state is accepted, including
   * null.
   */
  private final String state;

  public CodeHandler(@NotNull OAuth2CodeResponseFlow.Builder responseFlow, @NotNull URI authUri, @Nullable String state) {
    this.responseFlow = responseFlow;
    this.authUri = authUri;
    this.state = state;
  }

  /**
   * The URI to send the user to for the code.
   */
  @NotNull
  public URI getAuthUri() {
    return authUri;
  }

  @NotNull
  public OAuth2CodeResponseFlow exchange(@Nullable String clientSecret, @NotNull String code, @Nullable String state) throws OAuth2TokenLoadException {
    // The state must come back unchanged, else the response answers another request.
    if (this.state != null && !this.state.equals(state)) {
      // A state mismatch is raised as a server_error OAuth error and no flow is built.
      throw new OAuth2TokenLoadException(OAuthAuthErrorCode.SERVER_ERROR.createError("Invalid CSRF token recieved."));
    }
    // The client secret may be null and is passed on as given. Code and secret are set on the
    // stored builder just before build.
    return responseFlow.clientSecret(clientSecret).code(code).build();
  }
}
