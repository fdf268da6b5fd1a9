// Stand-in for the sign-in server's client library: an unexpected HTTP status from the public key endpoint.
package com.intellij.hub.auth.oauth2.provider.source;

public class UnexpectedKeyResponseCodeException extends KeyLoadException {
  private final int responseCode;

  public UnexpectedKeyResponseCodeException(int responseCode) {
    super("Unexpected response code " + responseCode + " for the public key");
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}
