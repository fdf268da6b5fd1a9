/*
 * Supplies an access token, or an authorization header built from one.
 */
package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.intellij.hub.auth.request.Header;

public interface TokenHolder {
  AccessToken getToken() throws OAuth2TokenLoadException;

  Header getHeader() throws OAuth2TokenLoadException;
}
