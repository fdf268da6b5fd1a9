// Stand-in for the sign-in server's client library: an authorization header or token that can't be accepted.
package com.intellij.hub.auth;

public class InvalidTokenException extends RuntimeException {

  public InvalidTokenException(String message) {
    super(message);
  }

  public InvalidTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
