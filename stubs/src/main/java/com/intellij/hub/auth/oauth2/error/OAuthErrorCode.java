// Stand-in for the sign-in server's client library: OAuth 2.0 error codes.
package com.intellij.hub.auth.oauth2.error;

import com.intellij.hub.core.Error;

import java.net.URI;

public interface OAuthErrorCode {

  String getASCIICode();

  int getCode();

  Error createError(String description, URI uri);
}
