// Stand-in for the sign-in server's client library: parameters of an authorization request; sent as lower-cased names.
package com.intellij.hub.auth.request;

public class AuthRequestParameter {

  private AuthRequestParameter() {
  }

  public enum AccessType {
    ONLINE,
    OFFLINE
  }

  public enum RequestCredentials {
    DEFAULT,
    SKIP,
    SILENT,
    REQUIRED
  }
}
