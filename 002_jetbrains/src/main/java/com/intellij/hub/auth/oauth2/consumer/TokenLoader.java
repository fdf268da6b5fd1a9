/*
 * Loads token data that holds the raw access token, refresh token and expiry time, decoding the
 * access token lazily.
 */
package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.oauth2.token.AccessToken;

import org.jetbrains.annotations.NotNull;

public interface TokenLoader {

  @NotNull
  TokenData loadAccessToken() throws OAuth2TokenLoadException;

  final class TokenData {
    /**
     * Sixty seconds, so tokens count as expired a minute before their actual expiry time.
     */
    private static final int EXPIRATION_GAP = 1000 * 60;
    private AccessToken accessToken;
    private final String rawAccessToken;
    private final String refreshToken;
    private final long expirationTime;

    public TokenData(String accessToken, String refreshToken, long expirationTime) {
      // A null access token is rejected at construction, so getAccessToken always has raw text to
      // decode.
      if (accessToken == null) {
        throw new IllegalStateException("Hub returned empty response instead of auth token");
      }
      this.rawAccessToken = accessToken;
      this.refreshToken = refreshToken;
      this.expirationTime = expirationTime;
    }

    public AccessToken getAccessToken() {
      // Decodes on the first call and keeps the result for later calls.
      if (accessToken == null) {
        this.accessToken = AccessToken.decode(rawAccessToken);
      }
      return this.accessToken;
    }

    public String getRawAccessToken() {
      return this.rawAccessToken;
    }

    public String getRefreshToken() {
      return refreshToken;
    }

    /**
     * For example, a token expiring 30 seconds from now satisfies expiry < now + 60 s, so it
     * already reports expired.
     */
    public boolean isExpired() {
      return expirationTime < System.currentTimeMillis() + EXPIRATION_GAP;
    }
  }
}
