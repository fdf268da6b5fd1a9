// Stand-in for the sign-in server's client library: HTTP Basic credentials.
package com.intellij.hub.auth.basic;

import com.intellij.hub.auth.InvalidTokenException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthToken {
  public static final String SCHEME = "Basic";

  private final String username;
  private final String password;

  public BasicAuthToken(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  /**
   * The value of an Authorization header carrying these credentials.
   */
  public String encodeHeader() {
    String credentials = username + ":" + (password == null ? "" : password);
    return SCHEME + " " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }

  public static boolean isBasic(String header) {
    return header != null && header.regionMatches(true, 0, SCHEME + " ", 0, SCHEME.length() + 1);
  }

  public static BasicAuthToken decodeHeader(String header) throws InvalidTokenException {
    if (!isBasic(header)) {
      throw new InvalidTokenException("Not a Basic authorization header");
    }
    String decoded;
    try {
      decoded = new String(Base64.getDecoder().decode(header.substring(SCHEME.length() + 1).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new InvalidTokenException("Malformed Basic authorization header", e);
    }
    int colon = decoded.indexOf(':');
    if (colon < 0) {
      throw new InvalidTokenException("Malformed Basic authorization header");
    }
    return new BasicAuthToken(decoded.substring(0, colon), decoded.substring(colon + 1));
  }
}
