/*
 * Unchecked exception for a failed access-token load, made from a message alone or from a message
 * and a cause.
 */
package com.intellij.hub.auth.oauth2.consumer;

/**
 * Failure to get an access token from Hub.
 */
public class TokenLoadException extends RuntimeException {

  public TokenLoadException(String message) {
    super(message);
  }

  public TokenLoadException(String message, Throwable cause) {
    super(message, cause);
  }
}
