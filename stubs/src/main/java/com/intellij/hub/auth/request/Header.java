// Stand-in for the sign-in server's client library: an HTTP request header to send to the sign-in server.
package com.intellij.hub.auth.request;

import com.intellij.hub.auth.basic.BasicAuthToken;
import com.intellij.hub.auth.oauth2.token.AccessToken;

public class Header {
  public static final String AUTHORIZATION = "Authorization";

  private final String name;
  private final String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public static Header authorization(BasicAuthToken token) {
    return new Header(AUTHORIZATION, token.encodeHeader());
  }

  public static Header authorization(AccessToken token) {
    return new Header(AUTHORIZATION, token.encodeHeader());
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
