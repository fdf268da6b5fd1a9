/*
 * Token-load failure that keeps the HTTP status code returned by the token endpoint, both in its
 * message and in a field callers can read.
 */
package com.intellij.hub.auth.oauth2.consumer;

public class UnexpectedTokenResponseCodeException extends TokenLoadException {
  private final int responseCode;

  public UnexpectedTokenResponseCodeException(int responseCode) {
    super("Unexpected response code " + responseCode + " from the token endpoint");
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}
