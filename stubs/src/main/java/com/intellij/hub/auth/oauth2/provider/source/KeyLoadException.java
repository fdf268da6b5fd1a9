// Stand-in for the sign-in server's client library: failure to get the sign-in server's public key.
package com.intellij.hub.auth.oauth2.provider.source;

public class KeyLoadException extends RuntimeException {

  public KeyLoadException(String message) {
    super(message);
  }

  public KeyLoadException(Throwable cause) {
    super(cause);
  }
}
