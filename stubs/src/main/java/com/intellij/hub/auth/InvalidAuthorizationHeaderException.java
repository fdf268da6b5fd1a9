// Stand-in for the sign-in server's client library: an authorization header of an unexpected scheme.
package com.intellij.hub.auth;

public class InvalidAuthorizationHeaderException extends InvalidTokenException {

  public InvalidAuthorizationHeaderException(String expectedSchemes) {
    super("Authorization header is invalid, expected " + expectedSchemes);
  }
}
