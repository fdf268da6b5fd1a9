/*
 * Serves access tokens from a loader and caches the loaded data until it counts as expired. On
 * expiry it clears the cache and reloads under a lock on the loader.
 */
package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.intellij.hub.auth.request.Header;

import org.jetbrains.annotations.NotNull;

/**
 * Caches access token fetched from given token loader.
 * If access token has expired, asks for a new token.
 */
@Deprecated
public final class HubTokenSource implements TokenHolder {
  public static final int ONE_MINUTE = 60 * 1000;

  private final TokenLoader loader;
  private volatile TokenLoader.TokenData cached;

  @Deprecated
  public HubTokenSource(@NotNull TokenLoader loader) {
    this.loader = loader;
  }

  @NotNull
  public AccessToken get() {
    TokenLoader.TokenData data = cached;
    if (data == null || data.isExpired()) {
      // Clears the cache first, so that the check inside the lock sees null and triggers a reload.
      cached = null;
      synchronized (loader) {
        // Rereads inside the lock, so threads that queued behind a reload reuse its result instead
        // of loading again.
        if ((data = cached) == null) {
          cached = data = loader.loadAccessToken();
        }
      }
    }
    // Decodes the token on first use, through TokenData.
    return data.getAccessToken();
  }

  @Override
  public Header getHeader() throws OAuth2TokenLoadException {
    return Header.authorization(getToken());
  }

  @Override
  public AccessToken getToken() throws OAuth2TokenLoadException {
    return get();
  }
}
