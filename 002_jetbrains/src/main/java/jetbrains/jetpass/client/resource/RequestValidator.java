/*
 * Turns an Authorization header value into a verified access token or user id. A Bearer header is
 * decoded directly, and a Basic header is exchanged for a token through the accounts client's
 * token holder. Every token returned by getAccessToken is checked against this service's id and
 * the hub key from the validator's single DSAPublicKeySource. A missing or empty header yields
 * null, or the guest user's id, which is loaded once and cached.
 */
package jetbrains.jetpass.client.resource;

import com.intellij.hub.auth.InvalidAuthorizationHeaderException;
import com.intellij.hub.auth.InvalidTokenException;
import com.intellij.hub.auth.basic.BasicAuthToken;
import com.intellij.hub.auth.oauth2.provider.AccessTokenVerifier;
import com.intellij.hub.auth.oauth2.token.AccessToken;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequestValidator {
  private final BaseAccountsClient client;
  /**
   * volatile so that the double-checked lazy load in getGuestId publishes the id safely to other
   * threads.
   */
  private volatile String guestId;
  private final DSAPublicKeySource keySource;

  public RequestValidator(@NotNull BaseAccountsClient client) {
    this.guestId = null;
    this.keySource = new DSAPublicKeySource(client.getHubClient());
    this.client = client;
  }

  @Nullable
  public String getUserId(final String authorization) throws InvalidTokenException {
    // Null and empty are treated alike and return null without any validation.
    if (authorization != null && authorization.length() != 0) {
      return getAccessToken(authorization).getUser();
    } else {
      return null;
    }
  }

  @NotNull
  public String getUserIdOrGuestId(final String authorization) throws InvalidTokenException {
    if (authorization != null && authorization.length() != 0) {
      return getAccessToken(authorization).getUser();
    } else {
      return getGuestId();
    }
  }

  @NotNull
  public AccessToken getAccessToken(@Nullable final String authorization)
    throws InvalidTokenException
  {
    final AccessToken token;

    // Bearer is tested first; a header matching neither scheme throws, naming both accepted
    // schemes.
    if (AccessToken.isBearer(authorization)) {
      token = getAccessTokenFromBearer(authorization);
    } else if (BasicAuthToken.isBasic(authorization)) {
      token = getAccessTokenFromBasic(authorization);
    } else {
      throw new InvalidAuthorizationHeaderException("Bearer or Basic");
    }

    // Tokens from both schemes pass through the same verification.
    return verify(token);
  }

  @NotNull
  public AccessToken getAccessTokenFromBasic(@NotNull final String basicAuthorizationHeader)
    throws InvalidTokenException
  {
    final BasicAuthToken basic = BasicAuthToken.decodeHeader(basicAuthorizationHeader);
    return client.getTokenHolder().getToken(basic);
  }

  @NotNull
  public AccessToken getAccessTokenFromBearer(@NotNull final String bearerAuthorizationHeader)
    throws InvalidTokenException
  {
    return AccessToken.decodeHeader(bearerAuthorizationHeader);
  }

  @NotNull
  public AccessToken verify(@NotNull final AccessToken token) throws InvalidTokenException {
    final String serviceId = client.getClientServiceId();

    // serviceId is read from the client on each call, so this check runs every time.
    if (serviceId == null || serviceId.length() == 0) {
      throw new IllegalStateException("Unable to verify empty serviceId");
    }

    // A new verifier is made per call, but all of them share this validator's keySource.
    final AccessTokenVerifier verifier = new AccessTokenVerifier(serviceId, keySource);

    verifier.verify(token);

    return token;
  }

  public String getGuestId() {
    if (guestId == null) {
      // The lock is on the class, so all validators share it, yet each instance still loads its
      // own guest id once.
      synchronized (RequestValidator.class) {
        if (guestId == null) {
          guestId = client.getGuest(null).getId();
        }
      }
    }

    return guestId;
  }
}
